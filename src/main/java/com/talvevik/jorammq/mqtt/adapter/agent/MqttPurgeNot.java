package com.talvevik.jorammq.mqtt.adapter.agent;

/**
 * Asks the <code>MqttAgent</code> to purge the messages of a client or a shared subscription.
 * It is marked as not persistent: the queue id is not serializable.
 */
public class MqttPurgeNot extends MqttNot {

  private static final long serialVersionUID = 1L;

  private MqttQueueId id;

  public MqttPurgeNot(MqttQueueId id) {
    super();
    this.id = id;
    this.persistent = false;
  }

  public MqttQueueId getId() {
    return id;
  }

  @Override
  public StringBuffer toString(StringBuffer output) {
    output.append('(');
    super.toString(output);
    output.append(",id=").append(id);
    output.append(')');
    return output;
  }
}
