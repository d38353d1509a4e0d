package com.talvevik.jorammq.mqtt.mqbridge;

/** Management interface of the MQTT/JORAM bridge activator. */
public interface MQBridgeActivatorMBean {
  /**
   * returns the status of the bridge.
   *
   * @return the status of the bridge
   */
  public String getStatus();

  /**
   * returns the URI of the MQTT server.
   *
   * @return the URI of the MQTT server
   */
  public String getMQTTURI();

  /**
   * returns the prefix added to the MQTT topic names for the JORAM destination names.
   *
   * @return the prefix added to the MQTT topic names for the JORAM destination names
   */
  public String getTopicPrefix();

  /**
   * returns the MQTT topic filter.
   *
   * @return the MQTT topic filter
   */
  public String getTopicFilter();

  /**
   * returns the JNDI parameters used by the bridge.
   *
   * @return the JNDI parameters used by the bridge
   */
  public String getJNDIParameters();

  /**
   * returns the JMS property name used by the bridge.
   *
   * @return the JMS property name used by the bridge
   */
  public String getJMSProperty();

  /** starts the bridge. */
  public void start();

  /** stops the bridge. */
  public void stop();

  /**
   * returns the delay in ms between two restart attempts.
   *
   * @return the delay in ms between two restart attempts
   */
  public long getDelay();

}
