package com.talvevik.jorammq.mqtofile;

/**
 * Management view of BridgeStream. Counters and status are updated from the timer and JMS listener
 * threads, so each read is a snapshot.
 */
public interface BridgeStreamMBean {
  /** @return the name of the Stream, "in" for this class. */
  public String getName();

  /** @return <code>true</code> if the connection is currently up. */
  public boolean isJMSConnected();

  /** @return the stream status. */
  public String getStatus();

  /** @return the number of stored messages. */
  public long getStored();

  /**
   * @return The date of the last successful connection, "-" if none.
   */
  public String getLastConnect();

  /**
   * @return The date of the last disconnection, "-" if none.
   */
  public String getLastDisconnect();

  /**
   * @return The total number of successful connections.
   */
  public long getSuccessfulConnections();

  /**
   * @return The number of connection attempts since the last successful connection.
   */
  public long getReconnectAttempts();

  /** Starts the connection. */
  public void start();
  /** Stops the connection. */
  public void stop();

}
