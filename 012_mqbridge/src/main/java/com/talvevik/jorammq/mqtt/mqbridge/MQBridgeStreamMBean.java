/*
 * Management view of a bridge stream: connection flags, status text, counters, MQTT and JMS
 * identifiers and a full status report, plus operations to start and stop.
 */
package com.talvevik.jorammq.mqtt.mqbridge;

public interface MQBridgeStreamMBean {
  public String getName();

  public boolean isJMSConnected();

  public boolean isMQTTConnected();

  public String getStatus();

  public long getForwarded();

  public String printFullStatus();

  public String getLastConnect();
  public String getLastDisconnect();
  public long getSuccessfulConnections();
  public long getReconnectAttempts();

  public String getMQTTClientId();
  public String getMQTTTopicFilter();
  public String getJMSDestinationName();

  /** Start the stream. */
  public void start();

  /** Stop the stream. */
  public void stop();
}
