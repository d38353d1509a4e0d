/*
 * Holds one received MQTT message: Paho id, topic, QoS, payload and the destination parsed from
 * the topic.
 */
package com.talvevik.jorammq.mqtt.mqbridge;

public class PahoBridgeMessage implements BridgeMessage {
  private MQTTBridgeSubscriber subscriber;
  private int id;
  private String topic;
  private int qos;
  private byte[] payload;
  private String dest;
  public int getId() { return id; }
  public String getTopic()    { return topic; }
  public int getQos() { return qos; }
  public byte[] getPayload()  { return payload; }
  public String getDest() { return dest; }
  public PahoBridgeMessage(MQTTBridgeSubscriber subscriber, int id, String topic, int qos, byte[] payload, String dest) {
    this.subscriber = subscriber;
    this.id=id;
    this.topic=topic;
    this.qos=qos;
    this.payload=payload;
    this.dest=dest;
  }
  /**
   * Hands the message back to the subscriber that created it, which completes the broker
   * acknowledgement through its own client.
   */
  public void ack() throws Exception {
    subscriber.ack(this);
  }
}
