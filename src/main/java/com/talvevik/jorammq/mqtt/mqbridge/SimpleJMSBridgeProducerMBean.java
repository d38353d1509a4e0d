/*
 * Management interface for this producer, adding nothing to JMSBridgeProducerMBean.
 */
package com.talvevik.jorammq.mqtt.mqbridge;

public interface SimpleJMSBridgeProducerMBean  extends JMSBridgeProducerMBean {
}
