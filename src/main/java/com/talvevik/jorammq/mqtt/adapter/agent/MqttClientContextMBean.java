package com.talvevik.jorammq.mqtt.adapter.agent;

/**
 * Standard JMX management interface: each getter is exposed as a read-only attribute, while
 * dumpNotAcked and purge are operations that can be invoked. MQTT packet ids are 16-bit unsigned,
 * but the counter is returned as a signed short, so ids above 32767 show as negative: 40000 reads
 * as -25536. getNotAckedSize reports a size, not a count, so it differs from
 * getNotAckedMessageCount. getToDeliverMessageCount covers only the local queue. That queue is
 * flushed to the delivery queue before the delivery agent is notified, so it can read zero while
 * deliveries are still pending.
 */
public interface MqttClientContextMBean {

  /**
   * Returns the number of messages queued before delivery on this agent. This queue is used when there is something to deliver and the delivery loop is already running. This queue is
   * flushed to the delivery queue before a notification is sent to the delivery agent.
   * 
   * @return he number of messages queued before delivery on this agent.
   */
  int getToDeliverMessageCount();

  /**
   * Returns the messages not yet released.
   * 
   * @return the messages not yet released.
   */
  int getNotReleasedMessageCount();

  /**
   * Returns the number of messages not yet acknowledged.
   * 
   * @return the number of messages not yet acknowledged.
   */
  int getNotAckedMessageCount();

  /**
   * Returns the size of messages not yet acknowledged.
   * 
   * @return the size of messages not yet acknowledged.
   */
  int getNotAckedSize();

  /**
   * Returns if queuing is in progress.
   * 
   * @return if queuing is in progress.
   */
  boolean isQueuing();

  /**
   * Returns the total number of messages delivered.
   * 
   * @return the total number of messages delivered.
   */
  int getQueuingCount();

  /**
   * Returns the number of times the client has connected.
   * 
   * @return the number of times the client has connected.
   */
  int getConnectCount();

  /**
   * Gets MQTT messages identifier counter.
   * 
   * return The MQTT messages identifier counter.
   */
  short getMqttMsgIdCounter();

  /**
   * Returns the number of delivered messages.
   * 
   * @return the number of delivered messages.
   */
  int getDeliveredMessageCount();

  /**
   * Returns the number of delivered reliable messages.
   * 
   * @return the number of delivered reliable messages.
   */
  int getDeliveredReliableMessageCount();

  /**
   * Returns the number of delivered transient messages.
   * 
   * @return the number of delivered transient messages.
   */
  int getDeliveredTransientMessageCount();

  /**
   * Returns the total number of messages published.
   * 
   * @return the total number of messages published.
   */
  int getPublishCount();
  
  /**
   * Indicates if this context is bound to a clean subscription.
   * 
   * @return true if this context is bound to a clean subscription, false otherwise.
   */
  boolean isClean();

  /**
   * Indicates if this context is bounded to a MQTT connection.
   * 
   * @return true if this connetion is bounded to a MQTT connection, false otherwise.
   */
  boolean isConnected();

  /**
   * Returns the client id.
   * 
   * @return the client id.
   */
  String getClientId();

  /**
   * Returns the session id.
   * 
   * @return the session id.
   */
  int getSessionId();

  /**
   * Returns the total number of acknowledgement messages received.
   * 
   * @return the total number of acknowledgement messages received.
   */
  int getAckCount();

  /**
   * Dumps the not yet acknowledged list.
   */
  void dumpNotAcked();
  
  /**
   * Returns the total number of messages dropped.
   * 
   * @return the total number of messages dropped.
   */
  int getDroppedMessageCount();

  /**
   * Clears the persistent data.
   */
  void purge();

  /**
   * Returns the number of newly created messages per minute.
   * 
   * @return the number of newly created messages per minute.
   */
  int getQueuingCountPerMinute();

  /**
   * Returns the last cnx.
   * 
   * @return the last cnx.
   */
  String getLastCnx();

  /**
   * Returns the remote adress.
   * 
   * @return the remote adress.
   */
  String getRemoteAdress();

}
