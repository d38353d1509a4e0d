package com.talvevik.jorammq.mqtt.adapter.bridge;

/**
 * Interface of the MBean managing the MQTT bridge.
 */
public interface MqttBridgeMBean
{
  public String getName();
  public String getUri();
  public String getLocalId();
  public String getClientId();
  public String getUser();
  public boolean getCleanSessionFlag();
  public String getTopicPrefix();
  public String[] getOutboundConfigs();
  public boolean isSubscribed();
  public boolean isMQTTConnected();
  public String getStatus();
  public String getLastConnect();
  public String getLastDisconnect();
  public long getSuccessfulConnections();
  public long getReconnectAttempts();
  public long getForwarded();
  public long getQueued();
  /**
   * Both keystore checks take the same delays, in days, before an expiry is a warning or an error.
   * One returns a textual report, the other a numeric status.
   */
  public String checkKeyStoreSanity(int warnDelay, int errorDelay);
  int checkKeyStoreSanityStatus(int warnDelay, int errorDelay);
}
