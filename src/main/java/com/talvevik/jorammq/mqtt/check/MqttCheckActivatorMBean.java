package com.talvevik.jorammq.mqtt.check;

/**
 * Management interface of MqttCheckActivator, exposed over JMX when registered under
 * getMBeanName(). Its period, threshold and delay setters change settings shared by every checked
 * connector. Enable and disable operations match connectors by URI suffix. Status is 0 only when
 * every connector is OK.
 */
public interface MqttCheckActivatorMBean{
  /**
   * MBean operation: get the current publish period in seconds.
   */
  public int getPeriod();

  /**
   * MBean operation: set the publish period in seconds.
   */
  public void setPeriod(int period);

  /**
   * MBean operation: get the current threshold (number of consecutive failed checks) for dump.
   */
  public int getThreshold();

  /**
   * MBean operation: set the threshold (number of consecutive failed checks) for dump.
   */
  public void setThreshold(int threshold);

  /**
   * MBean operation: get the minimum delay in seconds between two dumps.
   */
  public int getDelay();

  /**
   * MBean operation: set the minimum delay in seconds between two dumps.
   */
  public void setDelay(int delay);

  /**
   * MBean operation: get the publish qos.
   */
  public int getQoS();
  
  /**
   * MBean operation: get the key store file path.
   */
  public String getKeystore();

  /**
   * MBean operation: use this operation to update mqtt servers check.
   */
  public void updateMqttServers();

  /**
   * MBean operation: enable connector.
   */
  public void enableConnectorStatus(String connector);

  /**
   * MBean operation: disable connector.
   */
  public void disableConnectorStatus(String connector);

  /**
   * MBean operation: enable all connector.
   */
  public void enableAllConnector();

  /**
   * MBean operation: disable all connector.
   * It still exist but don't send check.
   */
  public void disableAllConnector();

  /**
   * MBean operation: get current healthcheck status.
   */
  public int getStatus ();

  /**
   * MBean operation: get current healthcheck status info.
   */
  public String getStatusInfo();

  /**
   * MBean operation: dump the server state in the indicated file.
   */
  public void dumpServerState(String path);
}
