package com.talvevik.jorammq.mqtofile;

/**
 * Management view of BridgeActivator. Values are those read by the last start.
 */
public interface BridgeActivatorMBean {
  /**
   * Returns the bridge status.
   *
   * @return the bridge status.
   */
  public String getStatus();

  /**
   * Returns the JNDI URL and the connection factory name, as "url?cf".
   *
   * @return the JNDI parameters, or <code>null</code> if not configured.
   */
  public String getJNDIParameters();

  /**
   * Returns the base directory under which message files are written. It is "." by default; empty
   * means paths are used unrestricted.
   */
  public String getPrefix();

  /**
   * Returns the name of the property that will be read set in the message 
   * to get the filename.
   *
   * @return the name of the property.
   */
  public String getJMSProperty();

  /**
   * Returns the list of acquisition queues.
   *
   * @return the list of acquisition queues.
   */
  public String getQueues();

  /**
   * Returns the selector used for filtering messages.
   *
   * @return the selector used for filtering messages.
   */
  public String getSelector();

  /** Starts the connection. */
  public void start();
  /** Stops the connection. */
  public void stop();

  /**
   * Returns the temporary directory used to create temporary files.
   *
   * @return if not <code>null</code> the absolute pathname of the temporary directory.
   *         if <code>null</code> the system will use the default temporary-file directory.
   */
  public String getTmpDir();

  /**
   * Returns the delay used to regularly try to connect to JORAM.
   *
   * @return the delay in ms.
   */
  public long getDelay();
}
