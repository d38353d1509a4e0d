/*
 * Management view of one bridge stream: read-only status, connection and forwarding counters, plus
 * start and stop operations.
 */
package com.talvevik.jorammq.filetomq;

public interface BridgeStreamMBean {
  public String getName();

  public boolean isJMSConnected();

  public String getStatus();

  public long getForwarded();
  public String getLastConnect();
  public String getLastDisconnect();
  public long getSuccessfulConnections();
  public long getReconnectAttempts();

  public void start();

  public void stop();
}
