package com.talvevik.jorammq.mqtt.mqbridge;

/**
 * MBean interface of <code>JMSBridgeProducer</code> class.
 * 
 */
public interface JMSBridgeProducerMBean {
    /**
     * Returns the name of the MQTTBridge.
     * 
     * @return the name of the MQTTBridge
     */
    public String getName();

    /**
     * Returns the status of the JMS connection.
     * 
     * @return true if the JMS connection is active
     */
    public boolean isJMSConnected();

    /**
     * Returns the status of the MQBridge.
     * 
     * @return the status of the MQBridge
     */
    public String getStatus();

    /**
     * Returns the current connection factory.
     * 
     * @return the current JNDI name of the connection factory
     */
    public String getCurrentCF();

    /**
     * Returns the number of forwarded messages.
     * 
     * @return the number of forwarded messages
     */
    public long getForwarded();

    /**
     * Returns the date of the last connection.
     * 
     * @return the date of the last connection
     */
    public String getLastConnect();

    /**
     * Returns the date of the last disconnection.
     * 
     * @return the date of the last disconnection
     */
    public String getLastDisconnect();

    /**
     * Returns the number of successful reconnections since creation.
     * 
     * @return the number of successful reconnections since creation
     */
    public long getSuccessfulConnections();

    /**
     * Returns the total number of connections attempts since creation.
     * 
     * @return the total number of connections attempts since creation
     */
    public long getReconnectAttempts();

    /**
     * Returns the JMS destination.
     * 
     * @return the JMS destination
     */
    public String getJMSDestinationName();

    /**
     * Starts the bridge.
     */
    public void start();

    /**
     * Stops the bridge.
     */
    public void stop();
}
