package com.talvevik.jorammq.mqtt.adapter;

/**
 * Monitoring interface to MQTT connection for end user connection online 
 * debugging and small control of client state.
 */
public interface MqttConnectionHandlerMBean {
  /** Returns IP address and port of remote client.  */
  public String getRemoteHostAddress();
 
  /** Returns true if connection is overflowed on input.  */
  public boolean isInputOverflowed();
  /** Returns true if connection is overflowed on output.  */
  public boolean isOutputOverflowed();
  /** Returns the total size of messages in bytes waiting in output overflow.  */
  public int getOutputOverflowSize();
  /** Returns the total size of messages in bytes waiting in output overflow for QoS0.  */
  public int getOverflowedSizeQos0();

  /** Returns the number of message pushed to TCP. */
  public int getOutputCounter();
  
  /** Returns the total sum of PUBACK received. */
  public int getPubackInputCounter();
  /** Returns the total sum of PUBREC received. */
  public int getPubrecInputCounter();
  /** Returns the total sum of PUBREL received. */
  public int getPubrelInputCounter();
  /** Returns the total sum of PUBCOMP received. */
  public int getPubcompInputCounter();
  /** Returns the total sum of PINGREQ received. */
  public int getPingInputCounter();

  /** Dump in-flight QoS 1/2 PUBLISH messages on connection (Sent to consumer 
   * but not acknowledged yet). */
  public void dumpInFlightPublish();

  /** Force pending connection messages to be flushed. */
  public void flush();

  /**
   * Checks if MQTT connection is overflowed.
   * 
   * @return True if overflowed otherwise false.
   */
  public boolean isFull();
  
  /**
   * @return true if the connection is closed.
   */
  public boolean isClosed();

  /**
   * @return true if this connection is dead.
   */
  public boolean isDead();
  
  /**
   * @return true if this connection is disconnected.
   */
  public boolean isDisconnected();
  
  /** Returns the client identifier.*/
  public String getClientId();

  /** Returns the session identifier.*/
  public int getSessionId();

  /**
   * Returns the producer available window size.
   * 
   * @return Producer window size.
   */
  public int getProducerWindowSize();
  
  /**
   * Returns the number of In-Flight Qos1 or Qos2 PUBLISH that has been sent but 
   * not acknowledged yet.
   */
  public int getInFlightPublishCount();

  /**
   * Returns the number of PUBLISH frames pushed on that session (including QoS0).
   */
  public int getPublishCount();

  public int getFlowControlCounter();

  public int getFramesCounter();
  
  /** Returns currently count of dropped Qos0 messages.*/
  public int getDroppedPublishCount();

  /**
   * Resumes reading commands after calling {@link #suspendRead()}. 
   */
  public void resumeRead();

  /**
   * Suspends reading commands.
   */
  public void suspendRead();
  
  /**
   * @return maxProducerWindowSize
   */
  public int getMaxProducerWindowSize();

  /**
   * @return maxConsumerWindowSize
   */
  public int getMaxConsumerWindowSize();

  /**
   * @return RECEIVE_MAXIMUM
   */
  public int getReceiveMaximum();
  
  /**
   * @return maxQos0WindowSize
   */
  public int getQos0WindowSize();

  /**
   * @return receive buffer size allocated
   */
  public int getReceiveBufferSize();

  /**
   * @return send buffer size allocated
   */
  public int getSendBufferSize();
  
  /**
   * Returns true if QoS0 messages are being queued for that client.
   * 
   * @return Queued QoS0 state.
   */
  public boolean isQueuedQos0();

  /**
   * Closes MqttConnection instance link and session attached.
   */
  public void close();
  /**
   * Under the standard MBean naming rule, each getter in this interface is a read-only attribute
   * named without the get prefix, such as ServerUri here. Renaming a getter changes the attribute
   * name that monitoring tools see.
   */
  public String getServerUri();
  /**
   * This has no get or is prefix and returns nothing, so it is exposed as an operation, not an
   * attribute.
   */
  public void unsubscribe();
  public int getSubscriptionCount();
  public int getMaxServerTopicAlias();
  public int getMaxClientTopicAlias();
}
