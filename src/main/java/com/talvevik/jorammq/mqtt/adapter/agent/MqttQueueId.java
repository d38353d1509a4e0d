/*
 * Pairs a queue id string with a flag marking a shared subscription; both are set in the
 * constructor and have no setters.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

public final class MqttQueueId {
  
  private String id;
  private boolean sharedSub;

  public MqttQueueId(String id, boolean sharedSub) {
    this.id = id;
    this.sharedSub = sharedSub;
  }
  
  public String getId() {
    return this.id;
  }
  
  public boolean isSharedSub() {
    return this.sharedSub;
  }
  
  @Override
  public String toString() {
    return "MqttQueueId[id=" + id + ", sharedSub=" + sharedSub + "]";
  }
}
