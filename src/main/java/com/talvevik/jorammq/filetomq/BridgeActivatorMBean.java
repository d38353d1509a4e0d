package com.talvevik.jorammq.filetomq;

/**
 * JMX management view of the bridge. start and stop let an operator rebuild or halt the stream
 * using the last parsed configuration, without restarting the bundle.
 */
public interface BridgeActivatorMBean {
  /**
   * Getter used to display bridge activator status (configuring, running, ...).
   * 
   * @return Bridge activator status
   */
  public abstract String getStatus();

  /**
   * Getter used to display JNDI parameters.
   * 
   * @return A string representing the JNDI URL and Connection Factory
   */
  public abstract String getJNDIParameters();

  /**
   * Getter used to display the bridge file scanning delay.
   * 
   * @return The bridge file scanning delay
   */
  public abstract long getDelay();

  /**
   * Getter used to display the property name used to store the file name in JMS message.
   * 
   * @return The property name used to store the file name in JMS message
   */
  public abstract String getJMSProperty();

  /**
   * Getter used to display list of directories scanned by the bridge.
   * 
   * @return The list of directories scanned by the bridge
   */
  public abstract String getDirectories();

  /**
   * Operation used to start the bridge.
   */
  public abstract void start();

  /**
   * Operation used to stop the bridge.
   */
  public abstract void stop();
}
