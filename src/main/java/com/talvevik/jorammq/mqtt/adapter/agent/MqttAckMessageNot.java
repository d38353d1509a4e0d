/*
 * An MqttNot carrying a client id, an MQTT message id and a message order, all fixed at
 * construction. The ids are boxed, so any of them may be null, which toString prints as "null"
 * after the base description.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

public class MqttAckMessageNot extends MqttNot {

  private static final long serialVersionUID = 1721337221656933208L;
  private String clientId;
  private Short mqttMsgId;
  private Long msgOrder;

  public MqttAckMessageNot(String clientId, Short mqttMsgId, Long msgOrder) {
    this.clientId = clientId;
    this.mqttMsgId = mqttMsgId;
    this.msgOrder = msgOrder;
  }
  
  public String getClientId() {
    return clientId;
  }
  
  public Short getMqttMsgId() {
    return mqttMsgId;
  }

  public Long getMsgOrder() {
    return msgOrder;
  }
  
  public StringBuffer toString(StringBuffer output) {
    output.append('(');
    super.toString(output);
    output.append(",clientId=").append(clientId);
    output.append(",mqttMsgId=").append(mqttMsgId);
    output.append(",msgOrder=").append(msgOrder);
    output.append(')');
    return output;
  }  
}
