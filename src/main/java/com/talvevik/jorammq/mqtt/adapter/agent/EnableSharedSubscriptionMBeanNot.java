/*
 * A SyncNotification pairing a shared subscription name with an enable flag, both set once at
 * construction; toString appends both fields after the base description, all inside parentheses.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import fr.dyade.aaa.agent.SyncNotification;

public class EnableSharedSubscriptionMBeanNot extends SyncNotification {

  private static final long serialVersionUID = 9222330843990214425L;

  private String sharedSubscriptionName;

  private boolean enable;

  public EnableSharedSubscriptionMBeanNot(String sharedSubscriptionName, boolean enable) {
    this.sharedSubscriptionName = sharedSubscriptionName;
    this.enable = enable;
  }

  public String getSharedSubscriptionName() {
    return sharedSubscriptionName;
  }

  public boolean isEnable() {
    return enable;
  }

  public StringBuffer toString(StringBuffer output) {
    output.append('(');
    super.toString(output);
    output.append(",sharedSubscriptionName=").append(sharedSubscriptionName);
    output.append(",enable=").append(enable);
    output.append(')');
    return output;
  }
}
