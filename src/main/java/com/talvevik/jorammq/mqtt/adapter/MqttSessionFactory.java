/*
 * Pluggable session factory: newInstance loads the class named by an agent-server property, or the
 * default class, and creates it through its no-argument constructor. Subclasses then build the
 * sessions.
 */
package com.talvevik.jorammq.mqtt.adapter;

import fr.dyade.aaa.agent.AgentId;
import fr.dyade.aaa.agent.AgentServer;

public abstract class MqttSessionFactory {

  public static final String FACTORY_CLASS_PROPERTY = "com.talvevik.jorammq.mqtt.adapter.session.factory";
  public static final String DEFAULT_FACTORY = "com.talvevik.jorammq.mqtt.adapter.JoramMqttSessionFactory";

  public static MqttSessionFactory newInstance() throws Exception {
    String factoryClassName = AgentServer.getProperty(FACTORY_CLASS_PROPERTY, DEFAULT_FACTORY);
    // A missing class or unusable constructor throws here, and a class that is not a
    // MqttSessionFactory fails at the cast.
    Class factoryClass = Class.forName(factoryClassName);
    return (MqttSessionFactory) factoryClass.newInstance();
  }

  public abstract AbstractMqttSession createSession(String clientId,
                                          AgentId proxyId,
                                          MqttSessionState sessionState,
                                          MqttSessionManager sessionManager,
                                          int sessionId);
  
}
