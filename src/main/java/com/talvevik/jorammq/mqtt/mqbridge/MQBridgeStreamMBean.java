/*
 * Management interface for one bridge stream: its name, the connection state of each side, its
 * status, a forwarded count, and start/stop control.
 */
package com.talvevik.jorammq.mqtt.mqbridge;

public interface MQBridgeStreamMBean {
  public String getName();

  public boolean isJMSConnected();
  public boolean isMQTTConnected();

  public String getStatus();
  public long getForwarded();
  public String printFullStatus();

  public void start();
  public void stop();

}
