package com.talvevik.jorammq.mqtt.mqbridge;

/**
 * A bridge MQTT message to be sent towards a JMS destination.
 * 
 */
public interface BridgeMessage {
    /**
     * Returns the identifier.
     * 
     * @return the identifier
     */
    public int getId();

    /**
     * Returns the topic of the message.
     * 
     * @return the topic of the message
     */
    public String getTopic();

    /**
     * Returns the QoS of the message.
     * 
     * @return the QoS of the message
     */
    public int getQos();

    /**
     * Returns the payload.
     * 
     * @return the payload
     */
    public byte[] getPayload();

    /**
     * Returns the JMS destination.
     * 
     * @return the JMS destination
     */
    public String getDest();

    /**
     * Acknowledges the MQTTBridgeMessage.
     * 
     * @throws Exception
     *             if an error occurs
     */
    public void ack() throws Exception;
}
