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

  public String dumpConnections();
  public String dumpConnection(String clientId);
  public String closeConnection(String clientId);
  public void enableConnectionMBean(String clientId);
  public void disableConnectionMBean(String clientId);
}
