/*
 * Exposes a client connection's remote endpoint as a socket address or a host address string.
 */
package com.talvevik.jorammq.mqtt;

import java.net.SocketAddress;

public interface MqttConnection {

  SocketAddress getRemoteAddress();

  String getRemoteHostAddress();

}
