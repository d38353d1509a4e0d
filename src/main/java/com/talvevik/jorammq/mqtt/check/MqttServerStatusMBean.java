package com.talvevik.jorammq.mqtt.check;

/**
 * Management interface of one connector's MQTT probe: status and failure counters, latencies and
 * last connect time, starting and stopping the periodic check, and its QoS, period and timeout
 * settings.
 */
public interface MqttServerStatusMBean {

  public int getStatus();
  public String getStatusInfo();
  public String getStatusMessage();

  public long getLatencyConnect();
  public String getLastConnectTime();
  public long getLatencyPubSub();

  public int getNbTry();
  public int getNbFailures();

  public void start();
  public void stop();

  public void setQoS(int qos);
  public int getQoS();

  public void setPeriod(int period);
  public int getPeriod();

  public void setTimeOut(int timeOut);
  public int getTimeOut();

  public String getUserName();    
}
