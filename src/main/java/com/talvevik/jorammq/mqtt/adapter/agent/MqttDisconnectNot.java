/*
 * Non-persistent notification reporting the end of an MQTT client session, carrying the client id
 * and session number.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

public class MqttDisconnectNot extends MqttNot {

  private static final long serialVersionUID = 2224097808143856251L;

  private String clientId;
  private int sessionId;

  public MqttDisconnectNot(String clientId, int sessionId) {
    super();
    this.clientId = clientId;
    this.sessionId = sessionId;
    this.persistent = false;
  }

  public String getClientId() {
    return clientId;
  }

  public int getSessionId() {
    return sessionId;
  }

  @Override
  public StringBuffer toString(StringBuffer output) {
    output.append('(');
    super.toString(output);
    output.append(",clientId=").append(clientId);
    output.append(",sessionId=").append(sessionId);
    output.append(')');
    return output;
  }
}
