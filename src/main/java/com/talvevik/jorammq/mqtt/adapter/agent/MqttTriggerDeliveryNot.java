/*
 * Notification that batches MqttTriggerDelivery entries through addDelivery and returns them in
 * the order they were added. The constructor starts an empty list and marks the notification
 * non-persistent.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import java.util.ArrayList;
import java.util.List;

/**
 * Notification used to trigger the delivery of messages.
 */
public class MqttTriggerDeliveryNot extends MqttNot {
  /** Serial number helping to support evolution */
  private static final long serialVersionUID = -6355722471185118132L;

  private List<MqttTriggerDelivery> deliveries;

  public MqttTriggerDeliveryNot() {
    this.deliveries = new ArrayList<MqttTriggerDelivery>();
    this.persistent = false;
  }

  public List<MqttTriggerDelivery> getDeliveries() {
    return deliveries;
  }

  public void addDelivery(MqttTriggerDelivery delivery) {
    // Appends in call order; an entry added twice is counted twice by size.
    deliveries.add(delivery);
  }

  public int size() {
    return deliveries.size();
  }

  @Override
  public StringBuffer toString(StringBuffer output) {
    // Wraps the parent's fields and the delivery list together in one pair of parentheses.
    output.append('(');
    super.toString(output);
    output.append(",deliveries=").append(deliveries);
    output.append(')');
    return output;
  }
}
