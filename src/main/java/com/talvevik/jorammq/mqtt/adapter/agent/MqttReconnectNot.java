package com.talvevik.jorammq.mqtt.adapter.agent;

/**
 * Asks the <code>MqttAgent</code> to resend the pending PUBREL of a client that is still connected
 * through the same listener. It is marked as not persistent: it holds a live listener.
 */
public class MqttReconnectNot extends MqttNot {

  private static final long serialVersionUID = 1L;

  private String clientId;

  private MqttAgentListener listener;

  public MqttReconnectNot(String clientId, MqttAgentListener listener) {
    this.clientId = clientId;
    this.listener = listener;
    persistent = false;
  }

  public final String getClientId() {
    return clientId;
  }

  public final MqttAgentListener getListener() {
    return listener;
  }

  @Override
  public StringBuffer toString(StringBuffer output) {
    output.append('(');
    super.toString(output);
    output.append(",clientId=").append(clientId);
    output.append(')');
    return output;
  }
}
