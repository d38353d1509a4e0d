/*
 * Exposes a client handler's overflow backlog and its count of accepted outgoing objects for
 * monitoring.
 */
package com.talvevik.jorammq.mom.tcp;

public interface ClientHandlerMBean {
  int getOverflowSize();
  
  long getSentCount();
}
