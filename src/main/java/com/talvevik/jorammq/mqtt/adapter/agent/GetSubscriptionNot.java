/*
 * A SyncNotification carrying a single client id, set at construction; toString appends it after
 * the base description, inside parentheses.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import fr.dyade.aaa.agent.SyncNotification;

/**
 * Notification sent to every <code>MqttAgent</code> to search for client
 * subscriptions.
 */
public class GetSubscriptionNot extends SyncNotification {

  private static final long serialVersionUID = 113L;

  private String clientId;

  public GetSubscriptionNot(String clientId) {
    this.clientId = clientId;
  }

  public String getClientId() {
    return clientId;
  }

  public StringBuffer toString(StringBuffer output) {
    output.append('(');
    super.toString(output);
    output.append(",clientId=").append(clientId);
    output.append(')');
    return output;
  }
}
