/*
 * Callback notification whose inherited persistent flag can be set and read through public
 * accessors.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import fr.dyade.aaa.agent.CallbackNotification;

public class MqttNot extends CallbackNotification {

  private static final long serialVersionUID = 8766051148612496055L;

  public void setPersistent(boolean persistent) {
    this.persistent = persistent;
  }

  public boolean isPersistent() {
    return this.persistent;
  }
}
