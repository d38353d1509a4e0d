package com.talvevik.jorammq.mqtt.mqbridge;

/**
 * Object describing a data tunnel.
 */
class Stream {
  /** Stream name. */
  String name;

  /** Stream cardinality. */
  int cardinality = -1;
  
  /** Describe an MQTT broker if this stream is from or towards a broker. */
  MQTT mqtt = null;
  
  /** Describe a JMS server if this stream is from or towards a JMS server. */
  JMS jms = null;
  
  /** Constructs a <code>Stream</code> instance. <p> Simply
   * sets the stream name.
   * 
   * @param name  Name of the Stream.
   */
  Stream(String name) {
    this.name = name;
  }

  /**
   * Prints mqtt and jms on their own tab-indented lines under the stream; a missing part prints as
   * "null".
   */
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("\n\tStream [name=").append(name).append(", cardinality=").append(cardinality);
    builder.append(", \n\t\tmqtt=").append(mqtt);
    builder.append(", \n\t\tjms=").append(jms).append("]");
    return builder.toString();
  }
}
