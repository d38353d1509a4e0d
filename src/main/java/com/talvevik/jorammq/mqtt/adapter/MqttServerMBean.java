/*
 * Management view of one connector: its settings and the connection and pending counters are
 * read-only here, and suspend and resume pause or restart accepting connections.
 */
package com.talvevik.jorammq.mqtt.adapter;

public interface MqttServerMBean {
  public int getMaxProducerWindowSize();
  public int getMaxConsumerWindowSize();
  public int getClientReceiveMaximum();
  public int getBrokerReceiveMaximum();
  public int getQos0WindowSize();
  public int getReceiveBufferSize();
  public int getSendBufferSize();
  public boolean isQueuedQos0();
  public int getMaxQueuedCount();
  public String getClientAuth();
  public int getConnectionCount();
  public byte getPriority();
  public boolean isReplicateSubscriptions();
  
  public int getPendingConnections();
  /**
   * Shows the length of the current run of overload rejections, not a lifetime total.
   */
  public int getPendingClose();
  public void suspend();
  public void resume(); 
}
