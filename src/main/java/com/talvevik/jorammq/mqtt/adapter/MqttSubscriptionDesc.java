/*
 * Value holder for one subscription's topic, QoS and clean flag, filled by its constructor and
 * read through getters.
 */
package com.talvevik.jorammq.mqtt.adapter;

public class MqttSubscriptionDesc {
  String topic;
  
  /** QoS of the Subscription.*/
  int qos;

  boolean clean;

  public String getTopic() {
    return topic;
  }

  public int getQos() {
    return qos;
  }
  
  public boolean isClean() {
    return clean;
  }
  
  public MqttSubscriptionDesc(String topic, int qos, boolean clean) {
    this.topic = topic;
    this.qos = qos;
    this.clean = clean;
  }
}
