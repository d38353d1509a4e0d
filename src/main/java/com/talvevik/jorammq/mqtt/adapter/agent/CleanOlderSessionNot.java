/*
 * A deprecated SyncNotification carrying a duration, an ignoreRegexp string and a quiet flag, all
 * fixed at construction and read through getters.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import fr.dyade.aaa.agent.SyncNotification;

/**
 * Notification sent at the adapter to cleanup all durable clients.
 */
@Deprecated
public class CleanOlderSessionNot extends SyncNotification {

  private static final long serialVersionUID = 18L;

  private long duration;
  
  private String ignoreRegexp;

  private boolean quiet;

  public CleanOlderSessionNot(long duration, String ignoreRegexp, boolean quiet) {
    this.duration = duration;
    this.ignoreRegexp = ignoreRegexp;
    this.quiet = quiet;
  }

  public long getDuration() {
    return duration;
  }

  public String getIgnoreRegexp() {
    return ignoreRegexp;
  }

  public boolean isQuiet() {
    return quiet;
  }

  @Override
  public StringBuffer toString(StringBuffer output) {
    output.append('(');
    super.toString(output);
    // toString lists duration and ignoreRegexp after the base description but not quiet; a null
    // pattern prints as "null".
    output.append(",duration=").append(duration);
    output.append(",ignoreRegexp=").append(ignoreRegexp);
    output.append(')');
    return output;
  }
}
