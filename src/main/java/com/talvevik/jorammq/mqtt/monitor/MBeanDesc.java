/*
 * Holds one MBean's JMX name, the attributes to publish and the attributes to turn into rates, and
 * sends their values to MQTT topics under a shared prefix. init must run before publish or cancel,
 * because it builds the topic and rate-context lists that those methods read. publish reads each
 * attribute over JMX and publishes its text. For rate attributes it keeps the previous sample in a
 * RateContext and publishes the change per second. cancel publishes empty payloads on the same
 * topics.
 */
package com.talvevik.jorammq.mqtt.monitor;

import com.talvevik.jorammq.mqtt.JoramMQJmxHelper;
import com.talvevik.jorammq.mqtt.MqttServer;
import com.talvevik.jorammq.mqtt.MqttTopicPath;

import fr.dyade.aaa.common.Debug;

import java.util.ArrayList;
import java.util.List;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * Generic MBean description.
 */
public class MBeanDesc {
  public static Logger logger = Debug.getLogger(MBeanDesc.class.getName());
  
  /** Id of this MBeanDesc instance.*/
  private String id;
  /** Unique JMX name in the server.*/
  private ObjectName jmxName;
  /** List of attribute names to publish.*/
  private List<String> attributes;
  /** List of attribute names to compute rates.*/
  private List<String> rates;
  /** Prefix of the MQTT topic.*/
  private String topicPrefix;
  
  /** List of topics for attributes.*/
  private List<MqttTopicPath> topics;
  /** List of rate contexts.*/
  private List<RateContext> rateContexts;
  
  /**
   * Only stores the arguments; no topic or rate context exists until init is called.
   */
  public MBeanDesc(String id, ObjectName jmxName, List<String> attributes, List<String> rates, String topicPrefix) throws Exception {
    this.id = id;
    this.jmxName = jmxName;
    this.attributes = attributes;
    this.rates = rates;
    this.topicPrefix = topicPrefix;
  }
  
  public String getId() { return id; }
  
  public ObjectName getJmxName() { return jmxName; }
  
  public String getTopicPrefix() { return topicPrefix; }
  
  public void init() throws Exception {
    // Topics are built in the same order as attributes, so publish can pair attributes.get(i) with
    // topics.get(i); prefix "a/b" and attribute "Count" give "a/b/Count".
    topics = new ArrayList<MqttTopicPath>(attributes.size());
    for (String attName : attributes) {
      topics.add(MqttTopicPath.parse(topicPrefix + '/' + attName));
    }
    
    rateContexts = new ArrayList<RateContext>(rates.size());
    for (String rate : rates) {
      // A rate on attribute "Pending" is published on "a/b/PendingRate", while the context keeps
      // the plain name for reading the attribute.
      rateContexts.add(new RateContext(rate, MqttTopicPath.parse(topicPrefix + '/' + rate + "Rate")));
    }
  }
  
  /**
   * Needs init first; sends a zero-length payload on every attribute and rate topic, and leaves
   * the stored rate samples unchanged.
   */
  public void cancel(MqttServer mqttServer) throws Exception {
    // Remove all retained messages associated to attributes
    for (int i=0; i< topics.size(); i++) {
      mqttServer.publishMqttMessage(topics.get(i), new byte[0]);
    }
    // Remove all retained messages associated to rates
    for (int i=0; i< rateContexts.size(); i++) {
      mqttServer.publishMqttMessage(rateContexts.get(i).getTopic(), new byte[0]);
    }
  }
  
  /**
   * Returns null on any failure after logging at INFO, so one bad attribute does not stop publish.
   * If the MBean is not found, it calls findInstance and retries once; a second failure also gives
   * null.
   */
  private Object getValue(String attName) {
    Object value = null;
    try {
      value = JoramMQJmxHelper.getHelper().getAttribute(jmxName, attName);
    } catch (InstanceNotFoundException exc) {
      try {
        findInstance();
        value = JoramMQJmxHelper.getHelper().getAttribute(jmxName, attName);
      } catch (Exception exc2) {
        if (logger.isLoggable(BasicLevel.INFO))
          logger.log(BasicLevel.INFO, "JMX attribute monitoring: " + exc2 + ", " + jmxName);
        value = null;
      }
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.INFO))
        logger.log(BasicLevel.INFO, "JMX attribute monitoring: " + exc + ", " + jmxName);
      value = null;
    }
    return value;
  }

  private final void publishValue(MqttServer mqttServer, MqttTopicPath topic, Object value) throws Exception {
    // Null values come from failed reads or from rates that can't be computed; nothing is sent for
    // them this round.
    if (value != null) 
      mqttServer.publishMqttMessage(topic, value.toString().getBytes());
  }
  
  /**
   * Hook run by getValue when the MBean is missing; here it does nothing, so the retry fails the
   * same way unless a subclass overrides it.
   */
  protected void findInstance() throws Exception {}
  
  /**
   * Publishes all attributes of the MBean.
   * Compute and publishes rates.
   * @param mqttServer The MQTT server to use for publishing attribute and rate values
   * @throws Exception error raised while publishing
   */
  public final void publish(MqttServer mqttServer) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MBeanDesc.publish(): " + id + " -> " + attributes.size() + ", " + rateContexts.size());
    }
    // Publish all attributes
    for (int i=0; i< attributes.size(); i++) {
      String attName = attributes.get(i);
      Object value = getValue(attName);
      // Relies on init having filled topics in the same order as attributes.
      publishValue(mqttServer, topics.get(i), value);
    }
    
    // Compute and publish rates
    for (int i=0; i< rateContexts.size(); i++) {
      RateContext rateCtx = rateContexts.get(i);
      Object value = getValue(rateCtx.getAttributeName());
      
      Double rate = null;
      if (value != null) {
        long now = System.currentTimeMillis();
        long lastTime = rateCtx.getTime();
        // Time and value are saved before any rate is computed, so the next call measures from
        // this sample even when none is produced now.
        rateCtx.setTime(now);
        Object pValue = rateCtx.getValue();
        rateCtx.setValue(value);

        // The first successful sample has no predecessor, so no rate is published for it.
        if (pValue != null) {
          // Only Integer and Long give a rate; other types leave it null. Example: 100 at 10000
          // ms, then 160 at 13000 ms gives 60 / 3.0 s = 20.0.
          if (value instanceof Integer) {
            Integer previousValue = (Integer) pValue;
            Integer currentValue = (Integer) value;
            double delta = currentValue.intValue() - previousValue.intValue();
            // Two samples in the same millisecond give a duration of 0, so the division yields
            // Infinity or NaN.
            double duration = (now - lastTime) / 1000.0;
            rate = delta / duration;
          } else if (value instanceof Long) {
            Long previousValue = (Long) pValue;
            Long currentValue = (Long) value;
            double delta = currentValue - previousValue;
            double duration = (now - lastTime) / 1000.0;
            rate = delta / duration;
          }
        }
      }
      // Skipped when rate is null: a failed read, the first sample, or a non-integer type.
      publishValue(mqttServer, rateCtx.getTopic(), rate);
    }
  }
}
