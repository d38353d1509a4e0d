/*
 * Runs one bridge stream that hands a bounded ArrayBlockingQueue of BridgeMessage to an MQTT
 * subscriber and to one or more JMS producers. The constructor sizes the queue from the connection
 * factory count and the transacted value, picks the subscriber implementation from a system
 * property, and builds either one producer per factory or a single producer for all of them. It
 * then registers the stream as an MBean. start, stop and close fan out to the subscriber and every
 * producer in a fixed order. The status and counter methods read live state from those same
 * objects, so they rely on a fully completed constructor.
 */
package com.talvevik.jorammq.mqtt.mqbridge;

import fr.dyade.aaa.common.Debug;

import java.util.concurrent.ArrayBlockingQueue;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * The <code>MQBridgeStream</code> class is working as a bridge between MQTT
 * and JMS.
 */
public class MQBridgeStream implements MQBridgeStreamMBean {
  /** Logger */
  public static Logger logger = Debug.getLogger(MQBridgeStream.class.getName());

  /**
   * May be null, in which case the MBean name uses "dynamic" as the stream name.
   */
  String name;

  /**
   * Assigned once in the constructor, which throws if creation fails, so the later methods use it
   * without a null check.
   */
  private MQTTBridgeSubscriber mqttBridgeSubscriber;
  /**
   * Holds one producer without load balancing, otherwise one producer per connection factory.
   */
  private JMSBridgeProducer[] jmsBridgeProducer;

  /**
   * Capacity of the shared queue, which is also passed to the subscriber constructor.
   */
  private int cardinality;

  /**
   * Wires one MQTT subscriber to one or more JMS producers through a shared bounded queue. jndiCF,
   * jmsUser and jmsPass are read as parallel arrays by index. If the subscriber cannot be created,
   * the constructor throws an IllegalStateException before creating producers or registering the MBean.
   */
  public MQBridgeStream(String mqtturi,
                        String username,
                        String password,
                        String clientIdPrefix,
                        int qos,
                        String topicPrefix,
                        int persistenceMode,
                        String persistenceDirectory,
                        String name,
                        String jndiFactory,
                        String jndiURL,
                        String[] jndiCF,
                        String[] jmsUser,
                        String[] jmsPass,
                        long delay,
                        String jmsProperty,
                        boolean useTextMessage,
                        boolean loadBalancing,
                        int transacted,
                        long transactedTimeout) {
    // Kept as given, null included; string concatenation prints a null name as "null" in the log
    // lines below.
    this.name = name;

    // The queue holds one slot per connection factory, multiplied by transacted when transacted is
    // above 1. For example, 2 factories with transacted 10 give a capacity of 20.
    cardinality = jndiCF.length;
    // A transacted value of 0, 1 or below leaves the capacity at the factory count, so 3 factories
    // with transacted 1 give 3.
    if (transacted > 1)
      cardinality *= transacted;

    ArrayBlockingQueue<BridgeMessage> queue;

    // ArrayBlockingQueue rejects a capacity below 1 with IllegalArgumentException, so an empty
    // jndiCF stops the constructor here, before anything else is built.
    queue = new ArrayBlockingQueue<BridgeMessage>(cardinality);

    // The MBean name is computed here but registered only at the end, so a failure in between
    // leaves nothing registered.
    if (name != null) {
      // The stream name is appended as a stream key to the activator's base MBean name.
      mbeanName = MQBridgeActivator.getMBeanName() + ",stream=" + name;
    } else {
      mbeanName = MQBridgeActivator.getMBeanName() + ",stream=" + "dynamic";
    }

    try {
      // Only the exact value "PahoMQTTBridgeSubscriber" selects Paho; any other value, the default
      // included, selects HiveMQ. Only Paho receives the persistence settings.
      String subscriberClassName = System.getProperty("com.talvevik.jorammq.mqtt.mqbridge.MQTTSubscriberClassname", "HiveMQTTBridgeSubscriber");
      // Logged at INFO on every stream creation, so the chosen implementation is visible without
      // debug logging.
      logger.log(BasicLevel.INFO, "MQBridgeStream[" + name + "] MQTTSubscriberClassname: " + subscriberClassName);
      if ("PahoMQTTBridgeSubscriber".equals(subscriberClassName)) {
        // Both branches pass the same cardinality and queue, so the subscriber receives the
        // capacity of the queue it shares with the producers.
        mqttBridgeSubscriber = new PahoMQTTBridgeSubscriber(mqtturi,
                                                            username,
                                                            password,
                                                            clientIdPrefix,
                                                            qos,
                                                            topicPrefix,
                                                            persistenceMode,
                                                            persistenceDirectory,
                                                            name,                                       
                                                            delay,
                                                            cardinality,
                                                            queue);
      } else {
        mqttBridgeSubscriber = new HiveMQTTBridgeSubscriber(mqtturi,
                                                            username,
                                                            password,
                                                            clientIdPrefix,
                                                            qos,
                                                            topicPrefix,
                                                            name,                                       
                                                            delay,
                                                            cardinality,
                                                            queue);
      }
    } catch (Exception exc) {
      // The stack trace is logged only when debug is enabled.
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.ERROR, "MQBridgeStream[" + name + "] cannot start MQTTBridgeSubscriber.", exc);
      else
        logger.log(BasicLevel.ERROR, "MQBridgeStream[" + name + "] cannot start MQTTBridgeSubscriber: " + exc.getMessage());
      // The original exception is kept as the cause. No producer has been built at this point, so
      // nothing needs closing.
      throw new IllegalStateException("MQBridgeStream[" + name + "] cannot start MQTTBridgeSubscriber.", exc);
    }

    // Creates one LB JMSBridgeProducer for each connection factory.
    if (loadBalancing) {
      // Each producer gets one-element factory and credential arrays, and all producers take from
      // the same queue.
      jmsBridgeProducer = createLBJMSBridgeProducer(name,
                                                    jndiFactory,
                                                    jndiURL,
                                                    jndiCF,
                                                    jmsUser,
                                                    jmsPass,
                                                    delay,
                                                    jmsProperty,
                                                    useTextMessage,
                                                    queue,
                                                    transacted,
                                                    transactedTimeout);
    } else {
      // Without load balancing, a single producer receives every connection factory.
      jmsBridgeProducer = new JMSBridgeProducer[1];
      // Named plainly "JMS" because it is the only producer; the full jndiCF, jmsUser and jmsPass
      // arrays reach it unchanged.
      jmsBridgeProducer[0] = createJMSBridgeProducer("JMS",
                                                     name,
                                                     jndiFactory,
                                                     jndiURL,
                                                     jndiCF,
                                                     jmsUser,
                                                     jmsPass,
                                                     delay,
                                                     jmsProperty,
                                                     useTextMessage,
                                                     queue,
                                                     transacted,
                                                     transactedTimeout);
    }

    // Reached only if subscriber and producer creation did not throw.
    logger.log(BasicLevel.INFO, "Creates MQBridgeStream: " + name + " -> " + mqtturi + "/" + topicPrefix);

    // Registration is the last step, so the MBean exists only for a stream whose subscriber and
    // producers were all created.
    registerMBean();
  }

  /**
   * Builds one producer per connection factory, named after its factory. jmsUser and jmsPass need
   * at least jndiCF.length entries.
   */
  JMSBridgeProducer[] createLBJMSBridgeProducer(String name,
                                                String jndiFactory,
                                                String jndiURL,
                                                String[] jndiCF,
                                                String[] jmsUser,
                                                String[] jmsPass,
                                                long delay,
                                                String jmsProperty,
                                                boolean useTextMessage,
                                                ArrayBlockingQueue<BridgeMessage> queue,
                                                int transacted,
                                                long transactedTimeout) {
    // One producer per factory; the queue capacity from the constructor equals this count,
    // multiplied by transacted when transacted is above 1.
    JMSBridgeProducer[] producers = new JMSBridgeProducer[jndiCF.length];

    for (int i=0; i<producers.length; i++) {
      // Each producer sees a one-entry view of the ith factory and credentials; for example,
      // jndiCF {cfA, cfB} gives producers named JMS[cfA] and JMS[cfB].
      String[] cf = new String[] {jndiCF[i]};
      String[] user = new String[] {jmsUser[i]};
      String[] pass = new String[] {jmsPass[i]};

      producers[i] = createJMSBridgeProducer("JMS[" + jndiCF[i] + "]",
                                             name,
                                             jndiFactory,
                                             jndiURL,
                                             cf,
                                             user,
                                             pass,
                                             delay,
                                             jmsProperty,
                                             useTextMessage,
                                             queue,
                                             transacted,
                                             transactedTimeout);
    }

    return producers;
  }

  /**
   * A transacted value below 2 gives a simple producer. A value of 2 or more gives a transacted
   * one, which also receives transacted and transactedTimeout.
   */
  JMSBridgeProducer createJMSBridgeProducer(String name,
                                            String destName,
                                            String jndiFactory,
                                            String jndiURL,
                                            String[] cf,
                                            String[] user,
                                            String[] pass,
                                            long delay,
                                            String jmsProperty,
                                            boolean useTextMessage,
                                            ArrayBlockingQueue<BridgeMessage> queue,
                                            int transacted,
                                            long transactedTimeout) {
    // The same transacted value is passed for every producer of a stream, so they are all simple
    // or all transacted.
    if (transacted < 2) {
      return new SimpleJMSBridgeProducer(name,
                                         destName,
                                         jndiFactory,
                                         jndiURL,
                                         cf,
                                         user,
                                         pass,
                                         delay,
                                         jmsProperty,
                                         useTextMessage,
                                         queue);
    } else {
      // Only this branch uses transactedTimeout; for simple producers the value is dropped.
      return new TransactedJMSBridgeProducer(name,
                                             destName,
                                             jndiFactory,
                                             jndiURL,
                                             cf,
                                             user,
                                             pass,
                                             delay,
                                             jmsProperty,
                                             useTextMessage,
                                             queue,
                                             transacted,
                                             transactedTimeout);
    }
  }

  @Override
  public void start() {
    // Starts the JMSBridgeProducers then the MQTTBridgeSubscriber.
    for (int i=0; i<jmsBridgeProducer.length; i++)
      jmsBridgeProducer[i].start();
    // The subscriber is started only after every producer's start call has returned.
    mqttBridgeSubscriber.start();
  }

  @Override
  public void stop() {
    // Stops the MQTTBridgeSubscriber then the JMSBridgeProducers.
    mqttBridgeSubscriber.stop();
    // Reverse of start: the subscriber is stopped before any producer.
    for (int i=0; i<jmsBridgeProducer.length; i++)
      jmsBridgeProducer[i].stop();

  }

  /**
   * Unregisters the MBean first, then closes the subscriber, then the producers.
   */
  public void close() {
    // The MBean is removed before the components it reads are closed. The registered flag makes a
    // second close skip this step.
    unregisterMBean();
    mqttBridgeSubscriber.close();
    for (int i=0; i<jmsBridgeProducer.length; i++)
      jmsBridgeProducer[i].close();
  }


  @Override
  public String getName() {
    return name;
  }

  private boolean isConnected() {
    // MQTT is checked first, and because of short-circuit evaluation the producers are polled only
    // when MQTT is connected.
    return isMQTTConnected() && isJMSConnected();
  }

  /**
   * CONNECTED needs MQTT connected and at least one JMS producer connected.
   */
  @Override
  public String getStatus() {
    if (isConnected())
      return "CONNECTED";
    return "DISCONNECTED";
  }

  @Override
  public String printFullStatus() {
    // Builds a multi-line report: a header line, an MQTT block, then one block per producer in
    // array order.
    StringBuilder strbuf = new StringBuilder();
    // getStatus and getForwarded query the subscriber and producers again, separately from the
    // checks below, so the header can disagree with the sections if connection state changes while
    // the report is built.
    strbuf.append("MQBridge stream=").append(name)
          .append(" ").append(getStatus())
          .append(", ").append(getForwarded())
          .append(" forwarded messages since last boot.\n");
    strbuf.append(" + MQTT ")
          .append(isMQTTConnected()?"CONNECTED":"DISCONNECTED")
          .append('\n');
    strbuf.append(" |      ClientId: ").append(mqttBridgeSubscriber.getMQTTClientId())
          .append(", TopicFilter: ").append(mqttBridgeSubscriber.getMQTTTopicFilter())
          .append('\n');
    strbuf.append(" |      Last connection: ")
          .append(mqttBridgeSubscriber.getLastConnect())
          .append(" / ").append(mqttBridgeSubscriber.getSuccessfulConnections())
          .append(" successful\n");
    strbuf.append(" |      Last disconnection: ").append(mqttBridgeSubscriber.getLastDisconnect())
          .append(" / ").append(mqttBridgeSubscriber.getReconnectAttempts())
          .append(" ongoing attempts\n");

    // With load balancing this prints one block per factory; otherwise it prints a single block
    // named JMS.
    for (int i=0; i<jmsBridgeProducer.length; i++) {
    strbuf.append(" + ").append(jmsBridgeProducer[i].getName())
          .append(' ').append(jmsBridgeProducer[i].isJMSConnected()?"CONNECTED":"DISCONNECTED")
          .append('\n');
    strbuf.append(" |     CurrentCF: ").append(jmsBridgeProducer[i].getCurrentCF())
          .append(", Destination: ").append(jmsBridgeProducer[i].getJMSDestinationName())
          .append('\n');
    strbuf.append(" |     Last connection: ")
          .append(jmsBridgeProducer[i].getLastConnect())
          .append(" / ").append(jmsBridgeProducer[i].getSuccessfulConnections())
          .append(" successful\n");
    strbuf.append(" |     Last disconnection: ").append(jmsBridgeProducer[i].getLastDisconnect())
          .append(" / ").append(jmsBridgeProducer[i].getReconnectAttempts())
          .append(" ongoing attempts\n");
    strbuf.append(" |     ").append(jmsBridgeProducer[i].getForwarded())
          .append(" forwarded messages since last boot\n");
    }
    return strbuf.toString();
  }

  @Override
  public long getForwarded() {
    long forwarded = 0;
    // Sums the counts of all producers into a long; for example, producers reporting 3 and 5 give
    // 8.
    for (int i=0; i<jmsBridgeProducer.length; i++)
      forwarded += jmsBridgeProducer[i].getForwarded();
    return forwarded;
  }
  
  @Override
  public boolean isMQTTConnected() {
    return mqttBridgeSubscriber.isMQTTConnected();
  }

  @Override
  public boolean isJMSConnected() {
    // Returns true at the first connected producer, so with load balancing one live factory is
    // enough; the result is false only when every producer reports disconnected.
    for (int i=0; i<jmsBridgeProducer.length; i++)
      if (jmsBridgeProducer[i].isJMSConnected())
        return true;
    return false;
  }

  /* MBean registration */

  private boolean registered = false;
  /**
   * Set once in the constructor and never changed, so unregistration uses the same name as
   * registration.
   */
  private String mbeanName;
  /**
   * The registered flag makes registration and unregistration run only once each.
   */
  void registerMBean() {
    // Guards against double registration if registerMBean is called again.
    if (! registered) {
      MQBridgeActivator.registerMBean(this, mbeanName);
      registered = true;
    }
  }

  void unregisterMBean() {
    // Only a registered MBean is unregistered, so calling close on an unregistered stream does not
    // call the activator.
    if (registered) {
      MQBridgeActivator.unregisterMBean(mbeanName);
      registered = false;
    }
  }
}
