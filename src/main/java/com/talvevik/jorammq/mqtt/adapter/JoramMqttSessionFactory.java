/*
 * Produces JoramMqttSession instances for code written against MqttSessionFactory, passing every
 * createSession argument through unchanged.
 */
package com.talvevik.jorammq.mqtt.adapter;

import fr.dyade.aaa.agent.AgentId;

public class JoramMqttSessionFactory extends MqttSessionFactory {
  @Override
  public AbstractMqttSession createSession(String clientId, AgentId proxyId, MqttSessionState sessionState, MqttSessionManager sessionManager, int sessionId) {
    return new JoramMqttSession(clientId, proxyId, sessionState, sessionManager, sessionId);
  }
}
