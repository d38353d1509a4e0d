/*
 * Carries a quiet flag and a list of client ids to the agent: the sender adds ids one by one with
 * addClientId before sending, and the receiver reads the live list itself, not a copy, through
 * getClientIds.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import java.util.ArrayList;
import java.util.List;

import fr.dyade.aaa.agent.SyncNotification;

/**
 * Notification sent to an <code>MqttAgent</code> to delete the sessions of the listed
 * disconnected clients.
 */
public class CleanSessionNot extends SyncNotification {

  private static final long serialVersionUID = 1L;

  private boolean quiet;

  private List<String> clientIds = new ArrayList<String>();

  public CleanSessionNot(boolean quiet) {
    this.quiet = quiet;
  }

  public boolean isQuiet() {
    return quiet;
  }

  public void addClientId(String clientId) {
    clientIds.add(clientId);
  }

  public List<String> getClientIds() {
    return clientIds;
  }

  /**
   * Appends to the given buffer in place and returns it; the quiet flag is not written.
   */
  public StringBuffer toString(StringBuffer output) {
    output.append('(');
    super.toString(output);
    output.append(",clientIds=").append(clientIds);
    output.append(')');
    return output;
  }
}
