/*
 * A SyncNotification carrying a filter, a delay, an except string and a quiet flag, all fixed at
 * construction and read through getters.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import fr.dyade.aaa.agent.SyncNotification;

/**
 * Notification sent at the adapter to cleanup all durable clients.
 */
public class DeleteOldSessionsNot extends SyncNotification {

  private static final long serialVersionUID = 113L;
  
  private String filter;
  
  private int delay;
  
  private String except;
  
  private boolean quiet;

  public String getFilter() {
    return filter;
  }

  public int getDelay() {
    return delay;
  }

  public String getExcept() {
    return except;
  }

  public boolean isQuiet() {
    return quiet;
  }
  
  public DeleteOldSessionsNot(String filter, int delay, String except, boolean quiet) {
    this.filter = filter;
    this.delay = delay;
    this.except = except;
    this.quiet = quiet;
  }

  public StringBuffer toString(StringBuffer output) {
    output.append('(');
    super.toString(output);
    // toString appends filter, delay and except after the base description, inside parentheses;
    // quiet is not shown, and a null string prints as "null".
    output.append(",filter=").append(filter);
    output.append(",delay=").append(delay);
    output.append(",except=").append(except);
    output.append(')');
    return output;
  }
}
