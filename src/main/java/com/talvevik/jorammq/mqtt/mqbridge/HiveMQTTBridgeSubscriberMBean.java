package com.talvevik.jorammq.mqtt.mqbridge;

/**
 * MBean interface of  <code>HiveMQTTBridgeSubscriber</code>.
 * 
 */
public interface HiveMQTTBridgeSubscriberMBean extends MQTTBridgeSubscriberMBean {
}
