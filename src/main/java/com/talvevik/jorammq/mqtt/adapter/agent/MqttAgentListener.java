package com.talvevik.jorammq.mqtt.adapter.agent;

import java.util.List;

public interface MqttAgentListener {
 
  /**
   * Gets the non-acknowledged messages window size.
   */
  int getMaxConsumerWindowSize();
  
  /**
   * Gets the receive maximum of the client.
   */
  int getReceiveMaximum();
  
  /**
   * Tells whether QoS 0 messages are queued.
   */
  boolean isQueuedQos0();

  /**
   * Tells whether the oldest messages are discarded when the queue is full.
   */
  boolean isDiscardOld();

  /**
   * Gets the maximum number of queued messages.
   */
  int getMaxQueuedCount();

  /**
   * Called for a single delivery; onMessages takes parallel lists of messages and their
   * deliveries.
   */
  public void onMessage(MqttMessage message,
                        MqttDelivery delivery);

  public void onMessages(List<MqttMessage> messages,
                         List<MqttDelivery> deliveries);

  void resumePubRel(List<MqttDelivery> resumes);

  void onDisconnect();
}
