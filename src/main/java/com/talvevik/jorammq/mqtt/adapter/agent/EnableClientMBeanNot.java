/*
 * A SyncNotification pairing a client id with an enable flag, both fixed at construction; toString
 * appends both after the base description, inside parentheses.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import fr.dyade.aaa.agent.SyncNotification;

public class EnableClientMBeanNot extends SyncNotification {

  private static final long serialVersionUID = -4912367406327924835L;

  private String clientId;

  private boolean enable;

  public EnableClientMBeanNot(String clientId, boolean enable) {
    this.clientId = clientId;
    this.enable = enable;
  }

  public String getClientId() {
    return clientId;
  }

  public boolean isEnable() {
    return enable;
  }

  public StringBuffer toString(StringBuffer output) {
    output.append('(');
    super.toString(output);
    output.append(",clientId=").append(clientId);
    output.append(",enable=").append(enable);
    output.append(')');
    return output;
  }
}
