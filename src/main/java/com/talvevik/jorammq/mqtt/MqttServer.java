/*
 * Declares what a server offers to plugins: its start state, hostname, a Timer, typed
 * configuration lookups (most with defaults), hooks to install access control, a client listener
 * and named authentication plugins, and direct publication of a payload to a topic path.
 */
package com.talvevik.jorammq.mqtt;

import com.talvevik.jorammq.mqtt.authentication.AuthPlugin;

import java.util.Timer;

public interface MqttServer {

  boolean isStarted();

  String getHostname() throws Exception;

  Timer getTimer();

  String getProperty(String key, String defaultValue);

  Integer getInteger(String key, int defaultValue);

  Long getLong(String key, long defaultValue);

  boolean getBoolean(String key);

  void setAccessControl(MqttAccessControl accessControl);

  void setClientListener(MqttClientListener mqttClientListener);

  void registerAuthPlugin(String methodName, AuthPlugin authPlugin);

  void publishMqttMessage(MqttTopicPath path, byte[] payload) throws Exception;

}
