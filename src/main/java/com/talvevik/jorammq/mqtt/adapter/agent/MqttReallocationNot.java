/*
 * Notification naming one client id. It is built with the inherited persistent flag cleared, and
 * toString adds the client id to the parent's output.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

public class MqttReallocationNot extends MqttNot {

  private static final long serialVersionUID = -4314926023346652427L;
  private String clientId;
  
  public MqttReallocationNot(String clientId) {
    this.clientId = clientId;
    this.persistent = false;
  }
  
  public String getClientId() {
    return this.clientId;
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
