/*
 * A SyncNotification that carries only a quiet flag, read through isQuiet; toString wraps the base
 * description in parentheses and leaves quiet out.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import fr.dyade.aaa.agent.SyncNotification;

/**
 * Notification sent to an <code>MqttAgent</code> to check its messages.
 */
public class CheckMessagesNot extends SyncNotification {

  private static final long serialVersionUID = 18L;

  private boolean quiet;

  public CheckMessagesNot(boolean quiet) {
    this.quiet = quiet;
  }

  public boolean isQuiet() {
    return quiet;
  }

  public StringBuffer toString(StringBuffer output) {
    output.append('(');
    super.toString(output);
    output.append(')');
    return output;
  }
}
