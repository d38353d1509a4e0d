package com.talvevik.jorammq.mqtt.monitor;

import com.talvevik.jorammq.mqtt.MqttTopicPath;

/**
 * Context of a rate computed from an MBean attribute: the topic the rate is published on, and the
 * time and value of the last sample (null until the first sample).
 */
public class RateContext {
  /** Name of the attribute the rate is computed from.*/
  private String attributeName;
  /** Topic the rate is published on.*/
  private MqttTopicPath topic;
  /** Time of the last sample (in ms).*/
  private long time;
  /** Value of the last sample.*/
  private Object value;

  public RateContext(String attributeName, MqttTopicPath topic) {
    this.attributeName = attributeName;
    this.topic = topic;
  }

  public String getAttributeName() { return attributeName; }

  public MqttTopicPath getTopic() { return topic; }

  public long getTime() { return time; }

  public void setTime(long time) { this.time = time; }

  public Object getValue() { return value; }

  public void setValue(Object value) { this.value = value; }
}
