/*
 * Pairs a topic filter with an integer QoS. MqttBridgeParser builds one for each outbound element
 * of the bridge configuration and adds it to the bridge being parsed.
 */
package com.talvevik.jorammq.mqtt.adapter.bridge;

import com.talvevik.jorammq.mqtt.MqttTopicFilter;

public class MqttBridgeOutbound {


  private MqttTopicFilter topic;

  private int qos;

  public MqttBridgeOutbound(MqttTopicFilter topic, int qos) {
    this.topic = topic;
    this.qos = qos;
  }

  public MqttTopicFilter getTopic() {
    return topic;
  }

  public int getQos() {
    return qos;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("MqttBridgeForward [topic=").append(topic).append(", qos=").append(qos).append("]");
    return sb.toString();
  }
}
