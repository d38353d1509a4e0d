/*
 * Non-persistent notification about an MQTT queue: it names the queue, carries a clean flag, and
 * can hold an in-memory delivery list and a persistent delivery list, both attached after
 * construction through their setters.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

public class MqttGarbageNot extends MqttNot {

  private static final long serialVersionUID = 4519101410343874750L;

  private MqttQueueId id;
  private boolean clean;
  private MqttDeliveryLinkedList toGarbage;
  private MqttDeliveryPersistentList durableToGarbage;

  public MqttQueueId getId() {
    return id;
  }

  public boolean isClean() {
    return clean;
  }

  public MqttDeliveryLinkedList getToGarbage() {
    return toGarbage;
  }

  public void setToGarbage(MqttDeliveryLinkedList toGarbage) {
    this.toGarbage = toGarbage;
  }

  public MqttDeliveryPersistentList getDurableToGarbage() {
    return durableToGarbage;
  }

  public void setDurableToGarbage(MqttDeliveryPersistentList durableToGarbage) {
    this.durableToGarbage = durableToGarbage;
  }

  /**
   * Both lists start null until a caller sets them.
   */
  public MqttGarbageNot(MqttQueueId id, boolean clean) {
    super();
    this.id = id;
    this.clean = clean;
    this.persistent = false;
  }

  @Override
  public StringBuffer toString(StringBuffer output) {
    output.append('(');
    super.toString(output);
    output.append(",id=").append(id);
    output.append(",clean=").append(clean);
    // toGarbage may be unset when only the durable list is carried.
    output.append(",toGarbage.size=").append(toGarbage == null ? "null" : String.valueOf(toGarbage.size()));
    output.append(",durableToGarbage=").append(durableToGarbage);
    output.append(')');
    return output;
  }

}
