package com.talvevik.jorammq.mqtt.mqbridge;

/**
 * Client Paho Mqtt Information.
 */
public interface PahoMQTTBridgeSubscriberMBean extends MQTTBridgeSubscriberMBean {
  
}
