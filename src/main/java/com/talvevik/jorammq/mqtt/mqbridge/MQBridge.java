package com.talvevik.jorammq.mqtt.mqbridge;

import java.util.Vector;

/**
 * Object describing a bridge: its name and the streams of its XML configuration, filled by
 * MQBridgeSaxWrapper.
 */
class MQBridge {
  /** Bridge name. */
  String name;

  /** The streams of the bridge, in document order. */
  Vector<Stream> streams = new Vector<Stream>();

  /** Constructs a <code>MQBridge</code> instance. <p> Simply
   * sets the bridge name.
   * 
   * @param name  Name of the bridge.
   */
  MQBridge(String name) {
    this.name = name;
  }

  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("MQBridge [name=").append(name).append(", streams=").append(streams).append("]");
    return builder.toString();
  }
}
