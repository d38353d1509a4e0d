package com.talvevik.jorammq.mqtt.adapter.agent;

/**
 * Carries a client id and an MQTT message id, both boxed and possibly null. toString appends them
 * inside parentheses after the parent's output; the class defines no encode or decode of its own.
 */
public class MqttCompMessageNot  extends MqttNot {

  private static final long serialVersionUID = 1721337221656933208L;
  private String clientId;
  private Short mqttMsgId;
  
  public MqttCompMessageNot(String clientId, Short mqttMsgId) {
    this.clientId = clientId;
    this.mqttMsgId = mqttMsgId;
  }

  public String getClientId() {
    return clientId;
  }
  
  public Short getMqttMsgId() {
    return mqttMsgId;
  }
  
  @Override
  public StringBuffer toString(StringBuffer output) {
    output.append('(');
    super.toString(output);
    output.append(",clientId=").append(clientId);
    output.append(",mqttMsgId=").append(mqttMsgId);
    output.append(')');
    return output;
  }

}
