/*
 * Holds the MQTT settings of one stream. The constructor sets the uri, filter, client and qos that
 * the parser requires. The parser then fills in the optional implementation, retry delay,
 * persistence and credentials fields, which stay null, or -1 for delay, when not given. toString
 * renders every field for logging.
 */
package com.talvevik.jorammq.mqtt.mqbridge;

class MQTT {
  String impl = null;
  String uri;
  String filter;
  String client;

  int qos;
  /**
   * -1 matches the parser's default when the delay attribute is missing or non-numeric.
   */
  int delay = -1;

  String persistenceMode = null;
  String persistenceDirectory = null;

  String user = null;
  String password = null;

  MQTT(String uri,
       String filter,
       String client,
       int qos) {
    this.uri = uri;
    this.filter = filter;
    this.client = client;

    this.qos = qos;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("MQTT [impl=");
    builder.append(impl);
    builder.append(", uri=");
    builder.append(uri);
    builder.append(", filter=");
    builder.append(filter);
    builder.append(", client=");
    builder.append(client);
    builder.append(", qos=");
    builder.append(qos);
    builder.append(", delay=");
    builder.append(delay);
    builder.append(", persistenceMode=");
    builder.append(persistenceMode);
    builder.append(", persistenceDirectory=");
    builder.append(persistenceDirectory);
    builder.append(", user=");
    builder.append(user);
    builder.append(", password=");
    builder.append(password);
    builder.append("]");
    return builder.toString();
  }
}
