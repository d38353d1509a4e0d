/*
 * Keeps the ordered list of topic filters a client is subscribed to, stored apart from the session
 * state under its own MQTT_SUB_ key. Adding a topic already listed has no effect; the list can be
 * walked through an iterator and is cleared by the session when it unsubscribes everything. load
 * reads the record through a TxLog when MqttAgent has one and through the agent server transaction
 * otherwise, then reattaches the storage name, which the encoding leaves out. Only the topics are
 * encoded: a 16-bit count followed by each topic as a length-prefixed byte array.
 */
package com.talvevik.jorammq.mqtt.adapter;

import com.talvevik.jorammq.mqtt.adapter.agent.MqttAgent;
import com.talvevik.txlog.StringObjectId;
import com.talvevik.txlog.TxLog;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.EncodableFactory;
import fr.dyade.aaa.common.encoding.Encoder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.fusesource.hawtbuf.UTF8Buffer;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public class MqttSubscriptionState implements Encodable, Serializable {
  private static final long serialVersionUID = 6832115023874811530L;
  
  public static Logger logger = Debug.getLogger(MqttSubscriptionState.class.getName());

  public static MqttSubscriptionState load(String clientId) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttSubscriptionState.load(" + clientId + ')');
    
    MqttSubscriptionState mqttSubscriptionState;
    StringObjectId txName = createTxName(clientId);
    
    TxLog txLog = MqttAgent.getTxLog();
    // Same lookup order as the session load: the TxLog first, otherwise the agent server
    // transaction keyed by the name as text.
    if (txLog != null) {
      mqttSubscriptionState = (MqttSubscriptionState) txLog.load(txName);
    } else {
      mqttSubscriptionState = 
        (MqttSubscriptionState) AgentServer.getTransaction().load(txName.toString());
    }
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttSessionState.load(" + clientId + ')' +
                                   " -> " + mqttSubscriptionState);
    }

    // When no record is stored, the result is null, and the session then holds a null subscription
    // state.
    if (mqttSubscriptionState == null) {
      logger.log(BasicLevel.INFO, "MqttSubscriptionState.load(" + clientId + ')' +
                                  " -> null");
      return null;
    }
    
    // txName is not encoded, so a decoded instance has no name until it is set here.
    mqttSubscriptionState.txName = txName;

    return mqttSubscriptionState;
  }

  /**
   * For client c1 the key is MQTT_SUB_c1.
   */
  public static StringObjectId createTxName(String clientId) {
    return new StringObjectId("MQTT_SUB_" + clientId);
  }

  // -------------------------------------- Topic subscriptions
  private List<UTF8Buffer> subscriptionTopics;

  // -------------------------------------------------------------------------
  //                               MqttSubscriptionState
  // -------------------------------------------------------------------------
  
  /**
   * Used by the factory before decoding.
   */
  public MqttSubscriptionState() {}

  /**
   * Creates a list of subscription topics.
   */
  public MqttSubscriptionState(String clientId) {
    this.txName = createTxName(clientId);
    this.subscriptionTopics = new ArrayList<>();
  }
  
  private StringObjectId txName;
  
  public StringObjectId getTxName() {
    return txName;
  }
  
  public boolean isExist(final UTF8Buffer subscription) {
    return subscriptionTopics.contains(subscription); 
  }
  
  public void addSubscriptionTopic(final UTF8Buffer subscription) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "addSubscriptionTopic(" + 
                                   subscription.toString() + ')');
    // contains relies on UTF8Buffer equality, so adding a topic that is already listed leaves the
    // list unchanged.
    if (! subscriptionTopics.contains(subscription)) {
      subscriptionTopics.add(subscription);
    }
  }
  
  public void removeSubscriptionTopic(final UTF8Buffer subscription) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "removeSubscriptionTopic(" + 
                                   subscription.toString() + ')');
    // Removes the first matching entry; a topic not in the list is ignored.
    subscriptionTopics.remove(subscription);
  }
  
  public Iterator<UTF8Buffer> getSubscriptionTopics() {
    if (logger.isLoggable(BasicLevel.DEBUG)) 
      logger.log(BasicLevel.DEBUG, "subscriptionTopics=" + 
                                    subscriptionTopics);
    // The iterator runs over the live list, so the list must not change while it is being walked,
    // or the next call throws ConcurrentModificationException.
    return subscriptionTopics.iterator();
  }
  
  public int getSubscriptionTopicCount() {
    return subscriptionTopics.size();
  }
  
  public void clearSubscriptions() {
    subscriptionTopics.clear();
  }
  
  // -------------------------------------------------------------------------
  //                                Encodable
  // -------------------------------------------------------------------------

  /**
   * Returns the class identifier for the Encodable interface,
   * constant method.
   * 
   * @return The class identifier for the Encodable interface.
   */
  public int getEncodableClassId() {
    return 262153;
  }

  /**
   * Returns the size of the encoded object, mandatory for streamed 
   * Encodable object.
   * 
   * @return The size of the encoded object.
   * @exception Exception 
   */
  public int getEncodedSize() throws Exception {
    // 2 bytes for the count, then 4 bytes of length plus the bytes of each topic. Topics a/b and c
    // give 2 + (4+3) + (4+1) = 14.
    int encodedSize = 2;  // number of topics
    Iterator<UTF8Buffer> topics = subscriptionTopics.iterator();
    while (topics.hasNext()) {
      UTF8Buffer topic = topics.next();
      // length of the byte array followed by its content
      encodedSize += 4;
      encodedSize += topic.length;
    }
    return encodedSize;
  }

  /**
   * Encodes the object.
   * 
   * @param encoder Used encoder.
   */
  public void encode(Encoder encoder) throws Exception {
    // The count is written as 16 bits, so it must stay below 32768 to keep its value through the
    // cast to short.
    encoder.encode16((short) subscriptionTopics.size());
    Iterator<UTF8Buffer> topics = subscriptionTopics.iterator();
    while (topics.hasNext()) {
      UTF8Buffer topic = topics.next();
      if (logger.isLoggable(BasicLevel.DEBUG)) 
        logger.log(BasicLevel.DEBUG, topic.toString() + " topic.length=" +
                                     topic.length);
      // Only the buffer's own slice is written, from offset for length bytes, not the whole
      // backing array.
      encoder.encodeByteArray(topic.data, topic.offset, topic.length);
    }
  }

  /**
   * Decodes the content into an object.
   * 
   * @param decoder Used decoder.
   */
  public void decode(Decoder decoder) throws Exception {
    int numberTopics = decoder.decode16();
    // Each decoded byte array is wrapped in a UTF8Buffer, keeping the stored order.
    subscriptionTopics = new ArrayList<>(numberTopics);
    for (int i = 0; i < numberTopics; i++) {
      byte[] bytes = decoder.decodeByteArray();
      subscriptionTopics.add(new UTF8Buffer(bytes));
    }
  }
  
  /**
   * Factory for MqttSubscriptionState.
   */
  public static class Factory implements EncodableFactory {
    public Encodable createEncodable() {
       // Empty instance: decode fills in the topics and load sets txName.
       return new MqttSubscriptionState();
    }
  }

  @Override
  public String toString() {
    return "MqttSubscriptionState [subscriptionTopics=" + subscriptionTopics +
           ", txName=" + txName + "]";
  }
}
