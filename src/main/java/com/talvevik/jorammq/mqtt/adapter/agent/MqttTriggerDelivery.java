/*
 * Carries one delivery request for a client session: the client context, the session id, the
 * messages and their delivery contexts, all held exactly as passed in. MqttTriggerDeliveryNot
 * gathers these objects in a list, and the getters return the same list references the constructor
 * received.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import java.util.List;

public class MqttTriggerDelivery {
  private MqttClientContext clientContext;

  private int sessionId;

  private List<MqttMessage> messages;

  private List<MqttDelivery> deliveryContexts;

  public MqttTriggerDelivery(MqttClientContext clientContext,
      int sessionId,
      List<MqttMessage> messages,
      List<MqttDelivery> deliveryContexts) {
    this.clientContext = clientContext;
    this.sessionId = sessionId;
    this.messages = messages;
    this.deliveryContexts = deliveryContexts;
  }

  public MqttClientContext getMqttClientContext() {
    return clientContext;
  }

  public int getSessionId() {
    return sessionId;
  }

  public List<MqttMessage> getMessages() {
    return messages;
  }

  public List<MqttDelivery> getDeliveryContexts() {
    return deliveryContexts;
  }

  /**
   * Prints the client id, the session id and the delivery contexts but not the messages;
   * clientContext must be non-null here or the call fails.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("MqttTriggerDelivery [clientContext=").append(clientContext.getClientId()).append(", sessionId=").append(sessionId).append(", deliveryContexts=").append(deliveryContexts).append("]");
    return sb.toString();
  }

}
