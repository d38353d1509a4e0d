/*
 * Bridges an MQTT 5 subscription into a bounded in-memory queue of BridgeMessage objects using the
 * HiveMQ blocking client. The constructor reads host and port from the URI and builds a client
 * with automatic reconnect. connectMQTT then registers a manually acknowledged subscription and
 * connects with a persistent session. Each incoming publish runs through onMessage, which derives
 * a destination name from the topic and puts the wrapped message on the shared queue. The publish
 * is acknowledged to the broker only when a consumer calls ack on that message, which routes back
 * to ack here.
 */
package com.talvevik.jorammq.mqtt.mqbridge;

import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.datatypes.MqttUtf8String;
import com.hivemq.client.mqtt.lifecycle.MqttClientAutoReconnectBuilder;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.hivemq.client.mqtt.mqtt5.Mqtt5ClientBuilder;
import com.hivemq.client.mqtt.mqtt5.message.auth.Mqtt5SimpleAuthBuilder;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5ConnectBuilder;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5ConnectRestrictionsBuilder;
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAck;
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAckReasonCode;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.suback.Mqtt5SubAck;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.suback.Mqtt5SubAckReasonCode;

import fr.dyade.aaa.common.Debug;

import java.net.URI;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public class HiveMQTTBridgeSubscriber extends MQTTBridgeSubscriberImpl
                                     implements MQTTBridgeSubscriber, HiveMQTTBridgeSubscriberMBean {
    public static final Logger logger = Debug.getLogger(HiveMQTTBridgeSubscriber.class.getName());

    /**
     * Built once by createMQTT; disconnectMQTT checks for null before using it.
     */
    private Mqtt5BlockingClient mqttClient = null;

    /**
     * java.net.URI returns port -1 when the URI omits one, and that value is passed to the builder
     * unchanged.
     */
    private String serverHost;
    private int serverPort;
        
    public HiveMQTTBridgeSubscriber(String mqtturi,
    		                        String username,
    			                    String password,
                                    String clientIdPrefix,
                                    int qos,
                                    String topicPrefix,
                                    String name,
                                    long delay,
                                    int cardinality,
                                    ArrayBlockingQueue<BridgeMessage> queue) throws Exception {
    	// clientId, topicFilter, qos, receiveMaximum, queue, topicPrefix, username, password and
    	// the counters used below are inherited, not declared in this class.
    	super(mqtturi, username, password, clientIdPrefix, qos, topicPrefix, name, delay, cardinality, queue);

        URI uri = new URI(mqtturi);
    	serverHost = uri.getHost();
    	serverPort = uri.getPort();

        logger.log(BasicLevel.INFO, "Creates (Hive) MQBridgeStream: " + name + " -> " + serverHost + ":" + serverPort + "/" + topicPrefix);
        
        try {
        	// Must run after serverHost and serverPort are set, because the builder reads them.
        	createMQTT();
        } catch (Exception e) {
            // Wraps the failure so the caller receives a plain Exception with the original as its
            // cause.
            throw new Exception(e);
        }

        // finishing connector's creation
        logger.log(BasicLevel.INFO, "Creates (Hive) MQBridgeStream created.");
    }

    /** {@inheritDoc}
     * @throws Exception */
    @Override
    synchronized void createMQTT() throws Exception {
    	try {
    		// Only builds the client; nothing connects until connectMQTT. Reconnect attempts start
    		// after 1 second, and their delay is capped at 120 seconds.
    		mqttClient = Mqtt5Client.builder()
    			    .identifier(clientId)
    			    .serverHost(serverHost)
    			    .serverPort(serverPort)
    			    .automaticReconnect()
    			        .initialDelay(1, TimeUnit.SECONDS)
    			        .maxDelay(120, TimeUnit.SECONDS)
    			        .applyAutomaticReconnect()
    			    .buildBlocking();
    	} catch (Throwable t) {
    		// Logs, then rethrows the same throwable; the constructor wraps it.
    		logger.log(BasicLevel.ERROR, "createMQTT", t);
    		throw t;
    	}
    }

    @Override
    void connectMQTT() throws Exception {
        logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".connectMQTT: " + topicFilter + " -> " + qos);

        try {
            // The subscription is set up on the async view before connecting, so its callback
            // already exists when the resumed session (cleanStart false, no session expiry) starts
            // delivering. With manual acknowledgement, returning from onMessage does not
            // acknowledge the publish; only ack does.
            CompletableFuture<Mqtt5SubAck> subFuture = mqttClient.toAsync().subscribeWith()
                    .topicFilter(topicFilter)
                    .qos(MqttQos.fromCode(qos))
                    .callback(mqtt5Publish -> onMessage(mqtt5Publish))
                    .manualAcknowledgement(true)
                    .send();

            Mqtt5ConnAck connAck = null;
            if (username != null) {
				// receiveMaximum limits how many unacknowledged QoS 1 and 2 publishes the broker
				// may have in flight to this client. The two branches differ only in simple
				// authentication.
				connAck= mqttClient.connectWith()
	                    .restrictions()
	                        .receiveMaximum(receiveMaximum)
	                        .applyRestrictions()
	                    .simpleAuth()
	                    	.username(username)
	                    	.password(password.getBytes())
	                    	.applySimpleAuth()
	                    .cleanStart(false)
	                    .noSessionExpiry()
	                    .send();
			} else {
                // connect to the MQTT server
	            connAck = mqttClient.connectWith()
	                    .restrictions()
	                        .receiveMaximum(receiveMaximum)
	                        .applyRestrictions()
	                    .cleanStart(false)
	                    .noSessionExpiry()
	                    .send();				
			}

            logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".connectMQTT: connect return.");
            if (connAck.getReasonCode() != Mqtt5ConnAckReasonCode.SUCCESS) {
                // Stays empty when the broker sent no reason string, so the message then ends
                // right after the code.
                String reasonString = "";
            	if (connAck.getReasonString().isPresent()) {
            		reasonString = connAck.getReasonString().get().toString();
            	}
                throw new Exception("Cannot connect: (" + connAck.getReasonCode() + ") " + reasonString);
            }

            logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".connectMQTT: connected.");
            // Blocks until the SUBACK arrives. Only the first reason code is checked, because
            // exactly one topic filter was requested.
            Mqtt5SubAck subAck = subFuture.get();

            logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".connectMQTT: subscribe return.");
            if (subAck.getReasonCodes().get(0).isError()) {
                throw new Exception("Cannot subscribe: ("
                		+ subAck.getReasonCodes().get(0).getCode() + ") "
                		+ subAck.getReasonCodes().get(0).toString());
            }
            logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".connectMQTT: subscribed.");
        } catch (Throwable t) {
        	// Logged at DEBUG only and rethrown, so the caller decides how to handle the failure.
        	logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".connectMQTT.", t);
        	throw t;
        }
    }

    /**
     * Skips both a client that was never built and one that is neither connected nor reconnecting.
     */
    void disconnectMQTT() throws Exception {
    	if (mqttClient != null) {
    		if (mqttClient.getState().isConnectedOrReconnect()) {
    			mqttClient.disconnect();
    		}
    	}
    }

    /** 
     * Acknowledges a received message to the MQTT server.
     * 
     * @throws Exception
     *             when the acknowledgement fails.
     */
    public void ack(BridgeMessage msg) throws Exception {
        // The cast works only for HiveBridgeMessage; any other BridgeMessage raises
        // ClassCastException, which the catch wraps like any other failure. acknowledge() releases
        // the publish held back by manual acknowledgement.
        try {
        	((HiveBridgeMessage) msg).pub.acknowledge();
            if (logger.isLoggable(BasicLevel.DEBUG))
                logger.log(BasicLevel.DEBUG, mqBridgeStreamName + " acknowledges " + new String(msg.getPayload()) + " from " + msg.getTopic());
        } catch (Exception exc) {
            // At DEBUG the stack trace is logged; otherwise only the exception message.
            if (logger.isLoggable(BasicLevel.DEBUG))
                logger.log(BasicLevel.WARN, mqBridgeStreamName + ".ack(): Close MQTT Connection.", exc);
            else
                logger.log(BasicLevel.WARN, mqBridgeStreamName + ".ack(): Close MQTT Connection\n" + exc.getMessage());
            throw new Exception(exc);
        }
    }

    private void onMessage(Mqtt5Publish message) {
		try {
			// A received publish shows the link is up, so each one marks the stream CONNECTED.
			setStatus(Status.CONNECTED);
			final String topic = message.getTopic().toString();
			final byte[] payload = message.getPayloadAsBytes();
            if (logger.isLoggable(BasicLevel.DEBUG))
                logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".messageArrived: Receives message from " + topic);
	
			// Transfers message
			if (topic.startsWith(topicPrefix)) {
				// Example: prefix "bridge/" and topic "bridge/orders/eu" give prefixLength 7 and
				// separatorIndex 13, so destName is "orders". "bridge/orders" has no later slash,
				// so the topic length 13 is used instead.
				int prefixLength = topicPrefix.length();
				int separatorIndex = topic.indexOf('/', topicPrefix.length());
				if (separatorIndex == -1) separatorIndex = topic.length();
				   
				String destName = topic.substring(prefixLength, separatorIndex);
				// A topic equal to the prefix, or with a slash right after it, yields an empty
				// name. The publish is then neither queued nor acknowledged.
				if (destName.length() == 0) {
		            logger.log(BasicLevel.WARN, mqBridgeStreamName + ".messageArrived: Receives bad message from " + topic);
					return;
				}
		        if (logger.isLoggable(BasicLevel.DEBUG))
		            logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".messageArrived: Receives message \"" + new String(payload) + "\" -> \"" + destName + "\"");
	
				// The identifier is always 0 on this path; the destination is the derived name.
				final BridgeMessage msg = new HiveBridgeMessage(this, message, 0, destName);
				// Counted before put, and undone if the wait is interrupted, so the count matches
				// the messages actually queued.
				nbReceivedMsg += 1;
				try {
					// put blocks the callback thread while the bounded queue is full, until a
					// consumer takes a message.
					queue.put(msg);
				} catch (InterruptedException exc) {
					nbReceivedMsg -= 1;
					// Restores the interrupt flag, which is cleared when InterruptedException is
					// thrown.
					Thread.currentThread().interrupt();
					return;
				}
	
				// True at counts 999, 1999, 2999 and so on; logs the count and the current queue
				// length.
				if ((nbReceivedMsg % 1000) == 999) {
					logger.log(BasicLevel.INFO,
							   mqBridgeStreamName + ".messageArrived: Receives " + nbReceivedMsg + " -> " + queue.size());
				}
			} else {
				// Topics outside the prefix are neither queued nor acknowledged.
				logger.log(BasicLevel.WARN, mqBridgeStreamName + ".messageArrived: Receives bad message from " + topic);
			}
		} catch (Throwable exc) {
			// Marks the stream as disconnected on error.
            if (logger.isLoggable(BasicLevel.DEBUG))
                logger.log(BasicLevel.WARN, mqBridgeStreamName + ".messageArrived: Error while receiving a message", exc);
            else
                logger.log(BasicLevel.WARN, mqBridgeStreamName + ".messageArrived: Error while receiving a message: " + exc.getMessage());			
            // Reverses the CONNECTED status set at the top of the method.
            setStatus(Status.DISCONNECTED);
		}
    }
}
