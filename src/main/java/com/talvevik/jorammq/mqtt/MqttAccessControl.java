/*
 * Declares a pluggable access-control contract. init and isInitialized cover setup, and close
 * covers teardown. Boolean checks cover connect, subscribe, unsubscribe and publish, each taking
 * the decoded packet, the client's CONNECT and the peer certificate chain.
 */
package com.talvevik.jorammq.mqtt;

import com.talvevik.jorammq.mqtt.codec.CONNECT;
import com.talvevik.jorammq.mqtt.codec.PUBLISH;
import com.talvevik.jorammq.mqtt.codec.SUBSCRIBE;
import com.talvevik.jorammq.mqtt.codec.UNSUBSCRIBE;

import java.security.cert.X509Certificate;

public interface MqttAccessControl {

  public void init() throws Exception;

  public boolean checkConnect(CONNECT connect, X509Certificate[] chain, MqttConnection mconnection) throws Exception;

  public boolean isInitialized();

  /**
   * Subscribe can be checked either for a whole array of filters or for a single filter, and both
   * forms take the same SUBSCRIBE packet.
   */
  public boolean checkSubscribe(MqttTopicFilter[] topicFilters, SUBSCRIBE subscribe, CONNECT connect, X509Certificate[] chain) throws Exception;

  public boolean checkSubscribe(MqttTopicFilter topicFilter, SUBSCRIBE subscribe, CONNECT connect, X509Certificate[] chain) throws Exception;

  public boolean checkUnsubscribe(MqttTopicFilter topicFilter, UNSUBSCRIBE unsubscribe, CONNECT connect, X509Certificate[] chain) throws Exception;

  public boolean checkPublish(MqttTopicPath topicPath, PUBLISH publish, CONNECT connect, X509Certificate[] chain) throws Exception;

  public void close() throws Exception;
}
