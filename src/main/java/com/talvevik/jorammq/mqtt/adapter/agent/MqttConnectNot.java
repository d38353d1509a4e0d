package com.talvevik.jorammq.mqtt.adapter.agent;

/**
 * A <code> MqttConnectNot </code> instance configures the link between the
 * MQTT agent and the MQTT connection.
 */
public class MqttConnectNot extends MqttNot {

  /**
   * Marked non-persistent in the constructor.
   */
  private static final long serialVersionUID = 68865L;
  
  private String clientId;

  private int sessionId;
  
  private boolean cleanStart;
  
  private boolean durable;
  
  /**
   * The listener is held but left out of toString.
   */
  private MqttAgentListener listener;
  
  /**
   * cleanStart and durable are separate flags; isClean returns cleanStart.
   */
  public MqttConnectNot(String clientId, int sessionId, boolean cleanStart, boolean durable, MqttAgentListener listener) {
    this.clientId = clientId;
    this.sessionId = sessionId;
    this.cleanStart = cleanStart;
    this.durable = durable;
    this.listener = listener;
    // Non-persistent, unlike notifications that leave the inherited setting.
    persistent = false;
  }

  /**
   * Returns the client id of the MQTT client.
   *
   * @return the client id of the MQTT client.
   */
  public final String getClientId() {
    return clientId;
  }

  public final int getSessionId() {
    return sessionId;
  }

  /**
   * Sets the id of the MQTT client.
   *
   * @param clientId the id of the MQTT client.
   */
  public final void setClientId(String clientId) {
    this.clientId = clientId;
  }

  /**
   * Returns true if the connections has an empty start.
   *
   * @return true if the connections has an empty start.
   */
  public final boolean isClean() {
    return cleanStart;
  }
  
  public final boolean isDurable() {
    return durable;
  }
  
  public final MqttAgentListener getListener() {
    return listener;
  }

  @Override
  public StringBuffer toString(StringBuffer output) {
    output.append('(');
    super.toString(output);
    output.append(",clientId=").append(clientId);
    output.append(",sessionId=").append(sessionId);
    output.append(",cleanStart=").append(cleanStart);
    output.append(",durable=").append(durable);
    output.append(')');
    return output;
  }

}
