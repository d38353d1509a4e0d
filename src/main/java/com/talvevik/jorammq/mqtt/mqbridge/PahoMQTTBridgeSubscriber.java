/*
 * Paho MQTT v5 implementation of the bridge subscriber. The constructor builds a client with file
 * or in-memory persistence and prepares the connection options. connectMQTT enables manual
 * acknowledgement, connects and subscribes to the topic filter. messageArrived checks the topic
 * against the prefix, extracts the destination segment, wraps the message in a PahoBridgeMessage
 * and puts it on the shared queue. The broker is acknowledged only when a consumer calls ack,
 * which calls messageArrivedComplete. disconnected and mqttErrorOccurred mark the stream
 * DISCONNECTED and close it unless a connect is in progress, and the still-scheduled StartTask
 * then reconnects on its next run.
 */
package com.talvevik.jorammq.mqtt.mqbridge;

import fr.dyade.aaa.common.Debug;

import java.util.concurrent.ArrayBlockingQueue;

import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.client.MqttClientPersistence;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.client.persist.MqttDefaultFilePersistence;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public class PahoMQTTBridgeSubscriber extends MQTTBridgeSubscriberImpl implements MQTTBridgeSubscriber, MqttCallback, PahoMQTTBridgeSubscriberMBean {

  public static Logger logger = Debug.getLogger(PahoMQTTBridgeSubscriber.class.getName());

  private MqttClient        mqttClient      = null;

  private int                    persistenceMode;
  private String                 persistenceDirectory;

  public PahoMQTTBridgeSubscriber(String          mqtturi,
                                  String          username,
                                  String          password,
                                  String          clientIdPrefix,
                                  int             qos,
                                  String          topicPrefix,
                                  int             persistenceMode,
                                  String          persistenceDirectory,
                                  String          name,
                                  long            delay,
                                  int             cardinality,
                                  ArrayBlockingQueue<BridgeMessage> queue
                                  ) throws Exception {
    // The superclass derives clientId and topicFilter and registers the MBean before the
    // persistence fields below are set.
    super(mqtturi, username, password, clientIdPrefix, qos, topicPrefix, name, delay, cardinality, queue);
    this.persistenceMode = persistenceMode;
    this.persistenceDirectory = persistenceDirectory;

    logger.log(BasicLevel.INFO, "Creates (Paho) MQBridgeStream: " + name + " -> " + mqtturi + '/' + topicPrefix);

    try {
      // Only builds the client; no network connection is made until StartTask calls doConnect.
      createMQTT();
    } catch (Exception exc) {
      logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".createMQTT", exc);
      throw new Exception(exc);
    }
  }

  private MqttConnectionOptions     connOpts = null;

  synchronized void createMQTT() throws MqttException {
    logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".createMQTT: " + mqtturi);

    MqttClientPersistence persistence = null;
    // File persistence, otherwise in memory
    if (persistenceMode == MQBridgeActivator.FILE_PERSISTENCE_MODE) {
      // Relative to the working directory; the default is also written back into the field.
      if (persistenceDirectory == null) {
        persistenceDirectory = "./PahoPersistence";
      }
      persistence = new MqttDefaultFilePersistence(persistenceDirectory);
    } else {
      persistence = new MemoryPersistence();
    }

    // clientId is the same on every run for a given name, so with cleanStart false the broker can
    // resume the earlier session.
    mqttClient = new MqttClient(mqtturi, clientId, persistence);
    mqttClient.setCallback(this);

    connOpts = new MqttConnectionOptions();
    // Together with the maximum session expiry below, the broker keeps the subscription and
    // unacknowledged messages across disconnects.
    connOpts.setCleanStart(false);
    //Infinite
    connOpts.setSessionExpiryInterval(0xFFFFFFFFL);
    // Zero disables the connect timeout in Paho, so connect waits until the connection succeeds or
    // fails, while doConnect's lock is held.
    connOpts.setConnectionTimeout(0);
    connOpts.setAutomaticReconnect(true);
    // Paho's own reconnection waits from 1 up to 120 seconds, in addition to the timer-driven
    // retries.
    connOpts.setAutomaticReconnectDelay(1, 120);
    if (username != null)
      connOpts.setUserName(username);
    if (password != null)
      connOpts.setPassword(password.getBytes());
    // Caps how many unacknowledged QoS 1 and 2 messages the broker sends at once; with manual
    // acks, this bounds messages waiting for ack().
    connOpts.setReceiveMaximum(receiveMaximum);

    logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".createMQTT Ok -> " + mqttClient);
  }

  void connectMQTT() throws MqttException {
    logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".connectMQTT: " + topicFilter + " -> " + qos);
    // Set before connecting so no arriving message is acknowledged automatically.
    mqttClient.setManualAcks(true);
    mqttClient.connect(connOpts);
    // Blocks until the subscription is confirmed, so doConnect marks the stream connected only
    // after it is subscribed.
    mqttClient.subscribe(topicFilter, qos).waitForCompletion();
  }


  void disconnectMQTT() throws Exception {
    if ((mqttClient != null) && (mqttClient.isConnected())) {
      mqttClient.disconnect();
    }
  }

  public void ack(BridgeMessage msg) throws Exception {
    try {
      // Sends the protocol acknowledgement for this id at the message's QoS.
      mqttClient.messageArrivedComplete(msg.getId(), msg.getQos());
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, mqBridgeStreamName + " acknowledges " + new String(msg.getPayload()) + " from " + msg.getTopic());
      }
    } catch (MqttException exc) {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.WARN, mqBridgeStreamName + ".ack(): Close MQTT Connection.", exc);
      else
        logger.log(BasicLevel.WARN, mqBridgeStreamName + ".ack(): Close MQTT Connection\n" + exc.getMessage());
      throw new Exception(exc);
    }
  }

  //Paho MQTT message received callback
  @Override
  public void messageArrived(String topic,final MqttMessage message) throws Exception {
    try {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, mqBridgeStreamName + " receives " + new String(message.getPayload()) + " from " + topic);
      }
      // topic must starts with topicPrefix 
      if (topic.startsWith(topicPrefix)) {
        int prefixLength = topicPrefix.length(); // [MQ]topic/
        int separatorIndex = topic.indexOf('/', topicPrefix.length()); // [MQ]topic/[Source(string)]/...
          
        if (separatorIndex == -1)
          separatorIndex = topic.length();

        String destName = topic.substring(prefixLength, separatorIndex);
        if (destName.length() == 0) {
          // bad topic
          logger.log(BasicLevel.WARN, mqBridgeStreamName + ".messageArrived: Receives bad message from " + topic);
        } else {
          final byte[] payload = message.getPayload();
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".messageArrived: Receives message \"" + new String(payload) + "\" -> \"" + destName + "\"");
          }
          // Keeps the Paho id and QoS so ack() can complete this exact message later.
          BridgeMessage msg = new PahoBridgeMessage(this, message.getId(), topic, message.getQos(), message.getPayload(), destName);
          nbReceivedMsg += 1;
          // Blocks the Paho callback thread while the queue is full.
          queue.put(msg);
          // Logs on the 999th, 1999th and later messages, each 1000 apart.
          if (nbReceivedMsg % 1000 == 999) {
            logger.log(BasicLevel.INFO,
                       mqBridgeStreamName + ".messageArrived: Receives " + nbReceivedMsg + " -> " + queue.size());
          }
        }
      
      } else {
        // bad topic
        logger.log(BasicLevel.WARN,  "Receives bad message from " + topic);
      }
    } catch (Throwable exc) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.WARN, "Error while receiving a message", exc);
      } else {
        logger.log(BasicLevel.WARN, "Error while receiving a message: " + exc.getMessage());
      }
      // Considers that the connexion with the MOM is down
      setStatus(Status.DISCONNECTED);
      throw exc;
    }
  }

  //called on disconnected
  @Override
  public void disconnected(MqttDisconnectResponse disconnectResponse) {
    // Ignored while a connection attempt is in progress
    if (inconnect) return;
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.WARN, mqBridgeStreamName + ".disconnected(): " + disconnectResponse.getReasonString(), disconnectResponse.getException());
    else
      logger.log(BasicLevel.WARN, mqBridgeStreamName + ".disconnected(): " + disconnectResponse.getReasonString() + (disconnectResponse.getException() != null ? ", " + disconnectResponse.getException().getMessage() : ""));
    // Considers that the connexion with the MOM is down
    setStatus(Status.DISCONNECTED);
    // Clears mqttConnected so the next StartTask run reconnects.
    doDisconnect();
  }

  /**
   * No enhanced authentication is used, so auth packets are ignored.
   */
  @Override
  public void authPacketArrived(int reasonCode, MqttProperties properties) {
  }

  // Called on MQTT errors, considers that the connexion is down
  @Override
  public void mqttErrorOccurred(MqttException exception) {
    if (inconnect) return;
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.WARN, mqBridgeStreamName + ".onException()", exception);
    } else {
      logger.log(BasicLevel.WARN, mqBridgeStreamName + ".onException(): " + exception.getMessage());
    }
     setStatus(Status.DISCONNECTED);
     // Same handling as disconnected: status first, then the local close.
     doDisconnect();
  }
  
  /**
   * Nothing is published, so there are no deliveries to track.
   */
  @Override
  public void deliveryComplete(IMqttToken token) {
  }

  /**
   * Connection success is recorded by doConnect and StartTask, not here.
   */
  @Override
  public void connectComplete(boolean reconnect, String serverURI) {
  }
}
