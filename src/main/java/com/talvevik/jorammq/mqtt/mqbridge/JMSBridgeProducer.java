/*
 * Adds close() to the start and stop lifecycle of a JMS producer. Because close is not declared in
 * the MBean interface, it is not exposed as an MBean operation.
 */
package com.talvevik.jorammq.mqtt.mqbridge;

public interface JMSBridgeProducer extends JMSBridgeProducerMBean {

    /*
     * (non-Javadoc)
     * 
     * @see com.talvevik.jorammq.mqtt.mqbridge.JMSBridgeProducerMBean#start()
     */
    public abstract void start();

    /*
     * (non-Javadoc)
     * 
     * @see com.talvevik.jorammq.mqtt.mqbridge.JMSBridgeProducerMBean#stop()
     */
    public abstract void stop();

    /**
     * Terminates the bridge.
     */
    public abstract void close();

}
