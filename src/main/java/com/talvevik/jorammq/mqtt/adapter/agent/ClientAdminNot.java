package com.talvevik.jorammq.mqtt.adapter.agent;

import java.util.ArrayList;

import fr.dyade.aaa.agent.SyncNotification;

/**
 * Notification sent to an <code>MqttAgent</code> to run a client administration command:
 * 1 dumps the listed client contexts (all clients if none is listed), 2 checks the durable
 * client count.
 */
public class ClientAdminNot extends SyncNotification {

  private static final long serialVersionUID = 1L;

  private int command;

  private boolean quiet;

  /** The client ids, null when none is added. */
  private ArrayList<String> clientIds;

  public ClientAdminNot(int command, boolean quiet) {
    this.command = command;
    this.quiet = quiet;
  }

  public int getCommand() {
    return command;
  }

  public boolean isQuiet() {
    return quiet;
  }

  public void addClientId(String clientId) {
    if (clientIds == null) clientIds = new ArrayList<String>();
    clientIds.add(clientId);
  }

  public ArrayList<String> getClientIds() {
    return clientIds;
  }

  public StringBuffer toString(StringBuffer output) {
    output.append('(');
    super.toString(output);
    output.append(",command=").append(command);
    output.append(",clientIds=").append(clientIds);
    output.append(')');
    return output;
  }
}
