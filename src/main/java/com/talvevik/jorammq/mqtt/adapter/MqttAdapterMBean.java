package com.talvevik.jorammq.mqtt.adapter;

/**
 * Management view of the MQTT adapter, registered as the "ConnectorManager".
 */
public interface MqttAdapterMBean {
  public String getJoramMQVersion();

  /** Publications received per second since the previous read. */
  public float getPublishReceivedRate();

  /** Publications sent per second since the previous read. */
  public float getPublishSentRate();

  /** Connected clients, on all connectors. */
  public int getConnectionCount();

  /** Subscriptions of all the MQTT topics. */
  public int getSubscriptionCount();

  // The statistics, counted while the setting sysTopic is true.
  public long getMessageReceivedCount();
  public long getMessageSentCount();
  public long getPublishReceivedCount();
  public long getPublishSentCount();
  public long getPublishDroppedCount();
  public int getInflightMessageCount();
  public int getStoredMessageCount();
  public int getDisconnectedClientCount();
  public int getRetainedMessageCount();
  public long getByteReceivedCount();
  public long getByteSentCount();

  public String dumpConnections();
  public String dumpConnection(String clientId);
  public String closeConnection(String clientId);
  public void enableConnectionMBean(String clientId);
  public void disableConnectionMBean(String clientId);
}
