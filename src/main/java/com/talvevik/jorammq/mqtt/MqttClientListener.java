/*
 * Declares callbacks for a client's life cycle: connect, subscribe, publish, unsubscribe and
 * disconnect, plus separate close and failure causes. These causes are I/O errors, failed
 * authentication, protocol errors, rejection, missing PINGREQ, a JMX-initiated close, a normal
 * close and will publication. The events after connect carry the client's CONNECT packet and
 * certificate chain rather than the connection, and init and close bracket the listener's use.
 */
package com.talvevik.jorammq.mqtt;

import com.talvevik.jorammq.mqtt.codec.CONNECT;
import com.talvevik.jorammq.mqtt.codec.DISCONNECT;
import com.talvevik.jorammq.mqtt.codec.PUBLISH;
import com.talvevik.jorammq.mqtt.codec.SUBSCRIBE;
import com.talvevik.jorammq.mqtt.codec.UNSUBSCRIBE;

import java.io.IOException;
import java.security.cert.X509Certificate;

public interface MqttClientListener  {

  void init() throws Exception;

  /**
   * Only this callback receives the MqttConnection, which exposes the remote address.
   */
  void onConnect(CONNECT connect, X509Certificate[] certificates, MqttConnection mconnection);

  void onSubscribe(MqttTopicFilter[] topicFilters, SUBSCRIBE subscribe, CONNECT connect, X509Certificate[] certificates);

  void onPublish(MqttTopicPath topicPath, PUBLISH publish, CONNECT connect, X509Certificate[] certificates);

  void onUnsubscribe(MqttTopicFilter[] topicFilters, UNSUBSCRIBE unsubscribe, CONNECT connect, X509Certificate[] certificates);

  void onDisconnect(DISCONNECT disconnect, CONNECT connect, X509Certificate[] certificates);

  void onConnectionFailure(IOException exc, CONNECT connect, X509Certificate[] certificates);

  void onAuthenticationFailure(String reason, CONNECT connect, X509Certificate[] certificates);

  void onProtocolFailure(String reason, Throwable throwable, CONNECT connect, X509Certificate[] certificates);

  void onReject(CONNECT connect, X509Certificate[] certificates);

  void onMissingPingReq(CONNECT connect, X509Certificate[] certificates);

  void onJmxClose(CONNECT connect, X509Certificate[] certificates);

  void onConnectionClosed(CONNECT connect, X509Certificate[] certificates);

  void onWillPublished(CONNECT connect, X509Certificate[] certificates);

  void close() throws Exception;
}
