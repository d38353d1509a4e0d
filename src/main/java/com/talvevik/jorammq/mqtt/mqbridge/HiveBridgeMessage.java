package com.talvevik.jorammq.mqtt.mqbridge;

import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

/**
* A bridge MQTT message to be sent towards a JMS destination.
* 
*/
public class HiveBridgeMessage implements BridgeMessage {
    /** The listener object */
    private MQTTBridgeSubscriber subscriber;

    /** The received publish */
    Mqtt5Publish pub;

    /** Id of message */
    private int id;

    /** Destination */
    private String dest;

    /**
     * Returns the identifier.
     * 
     * @return the identifier
     */
    public int getId() {
        // Messages built by HiveMQTTBridgeSubscriber always carry id 0.
        return id;
    }

    /**
     * Returns the topic of the message.
     * 
     * @return the topic of the message
     */
    public String getTopic() {
        // Topic, QoS and payload are read from the wrapped publish on each call rather than stored
        // here.
        return pub.getTopic().toString();
    }

    /**
     * Returns the QoS of the message.
     * 
     * @return the QoS of the message
     */
    public int getQos() {
        return pub.getQos().getCode();
    }

    /**
     * Returns the payload.
     * 
     * @return the payload
     */
    public byte[] getPayload() {
        return pub.getPayloadAsBytes();
    }

    /**
     * Returns the JMS destination.
     * 
     * @return the JMS destination
     */
    public String getDest() {
        return dest;
    }

    /**
     * Constructor.
     * 
     * @param subscriber
     *            the listener object.
     * @param pub
     *            the received publish
     * @param id
     *            identifier of the messages
     * @param dest
     *            JMS destination
     */
    public HiveBridgeMessage(MQTTBridgeSubscriber subscriber, Mqtt5Publish pub,
                               int id, String dest) {
        this.subscriber = subscriber;
        this.pub = pub;
        this.id = id;
        this.dest = dest;
    }

    /**
     * Acknowledges the MQTTBridgeMessage.
     */
    public void ack() throws Exception {
        // The subscriber enables manual acknowledgement, so the publish stays unacknowledged on
        // the MQTT side until this is called; failures come back as a wrapped Exception.
        subscriber.ack(this);
    }
}
