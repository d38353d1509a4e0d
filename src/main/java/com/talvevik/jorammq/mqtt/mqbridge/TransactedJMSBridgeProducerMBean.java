/*
 * Management interface of the transacted producer, adding no members.
 */
package com.talvevik.jorammq.mqtt.mqbridge;

public interface TransactedJMSBridgeProducerMBean extends JMSBridgeProducerMBean {
  
}
