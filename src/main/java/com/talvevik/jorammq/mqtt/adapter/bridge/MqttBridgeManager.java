/*
 * Owns the MQTT bridges for the adapter on this server, keyed by bridge name. init first fills the
 * shared map by parsing the configuration file and only then initializes each bridge. close closes
 * every bridge in the map. The proxy id is the default MqttAgent of the local server, computed
 * once at construction.
 */
package com.talvevik.jorammq.mqtt.adapter.bridge;

import com.talvevik.jorammq.mqtt.adapter.MqttAdapter;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttAgent;

import fr.dyade.aaa.agent.AgentId;
import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.common.Debug;

import java.util.HashMap;
import java.util.Iterator;

import org.objectweb.util.monolog.api.Logger;

/**
 * Class managing the MQTT bridges.
 */
public class MqttBridgeManager {
  /** Logger */
  public static Logger logger = Debug.getLogger(MqttBridgeManager.class.getName());

  private MqttAdapter adapter;

  private AgentId proxyId;

  /**
   * Filled in place by MqttBridgeParser; a later bridge that reuses a name replaces the earlier
   * one.
   */
  public HashMap<String, MqttBridge> bridges;

  public MqttBridgeManager(MqttAdapter adapter) {
    this.adapter = adapter;
    bridges = new HashMap<>();
    proxyId = MqttAgent.getDefault(AgentServer.getServerId());
  }
  
  public MqttAdapter getAdapter() {
    return adapter;
  }

  public AgentId getProxyId() {
    return proxyId;
  }

  public void init(String bridgeFilePath) throws Exception {
    MqttBridgeParser parser = new MqttBridgeParser(this, bridges);
    parser.parse(bridgeFilePath);
   
    // HashMap order, so bridges are initialized in no set order; an exception from one bridge
    // stops the loop and reaches the caller.
    for (MqttBridge bridge : bridges.values()) {
      bridge.init();
    }
  }

  public void close() {
    Iterator<MqttBridge> it = bridges.values().iterator();
    while (it.hasNext()) {
      MqttBridge b = it.next();
      b.close();
    }
  }
}
