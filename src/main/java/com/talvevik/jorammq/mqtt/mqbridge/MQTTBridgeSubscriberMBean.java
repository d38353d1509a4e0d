/*
 * Management view of a bridge subscriber: name, status, connection statistics, client id and topic
 * filter, plus start and stop operations.
 */
package com.talvevik.jorammq.mqtt.mqbridge;

public interface MQTTBridgeSubscriberMBean {
  public String getName();

  public boolean isMQTTConnected();
  
  public String getStatus();

  public String getLastConnect();

  public String getLastDisconnect();

  public long getSuccessfulConnections();

  public long getReconnectAttempts();

  public String getMQTTClientId();

  public String getMQTTTopicFilter();

  public void start();
  
  public void stop();
}
