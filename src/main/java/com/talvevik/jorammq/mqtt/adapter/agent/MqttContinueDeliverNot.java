/*
 * Carries only a client id. The constructor sets the inherited persistent flag to false, so every
 * instance is created non-persistent.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

public class MqttContinueDeliverNot extends MqttNot {
  
  private static final long serialVersionUID = -4331582625333148348L;
  
  private String clientId;

  public MqttContinueDeliverNot(String clientId) {
    this.clientId = clientId;
    persistent = false;
  }
  
  public String getClientId() {
    return clientId;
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
