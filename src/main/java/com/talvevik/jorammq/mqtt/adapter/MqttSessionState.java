/*
 * Holds the per-client MQTT session state that outlives a connection: the ids of received messages
 * used to spot duplicates, the session expiry setting and a link to the client's subscription
 * state. load rebuilds a session from storage and attaches its subscription state, which is stored
 * as a separate record. save and delete write or remove both records, through a TxLog when the
 * adapter has one and through the agent server transaction otherwise. Only the message ids and the
 * expiry are encoded, so load reattaches the storage name and subscription state after decoding.
 * doUnsubscribe sends an unsubscribe notification for each remembered topic and then empties the
 * list.
 */
package com.talvevik.jorammq.mqtt.adapter;

import com.talvevik.jorammq.mqtt.MqttTopicPath;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttAgent;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttUnsubscribeNot;
import com.talvevik.txlog.StringObjectId;
import com.talvevik.txlog.TxLog;

import fr.dyade.aaa.agent.AgentId;
import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.agent.Channel;
import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.EncodableFactory;
import fr.dyade.aaa.common.encoding.Encoder;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.fusesource.hawtbuf.UTF8Buffer;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public class MqttSessionState implements Serializable, Encodable {
  private static final long serialVersionUID = 4959410151465667477L;
  
  public static Logger logger =
    Debug.getLogger(MqttSessionState.class.getName());
  
  /**
   * Storage key for the session record. For client id c1 it is MQTT_SST_c1, distinct from the
   * MQTT_SUB_c1 key of the subscription record, so both records can be stored side by side.
   */
  public static StringObjectId createTxName(String clientId) {
    return new StringObjectId("MQTT_SST_" + clientId);
  }
  
  /**
   * Everything in the session is removed upon disconnection.
   */
  public void setDurable(boolean durable) {
    // A durable session keeps cleanSession false, which is what lets save write anything. A
    // non-durable one makes save skip storage and only run its callback.
    cleanSession = ! durable;
  }
  
  /**
   * Used by the factory before decoding.
   */
  public MqttSessionState() {

  }
  
  /**
   * Creates a session state.
   */
  public MqttSessionState(String clientId) {
    this.txName = createTxName(clientId);
    // Wrapped with Collections.synchronizedSet so that each single add, remove or contains call is
    // atomic.
    this.receivedMessageIds = Collections.synchronizedSet(new HashSet<>());
    this.subscriptionState = new MqttSubscriptionState(clientId);
  }
    
  // -------------------------------------------------------------------------
  //                               MqttSessionState
  // -------------------------------------------------------------------------
  
  /**
   * Loads session state.
   */
  public static MqttSessionState load(String clientId) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttSessionState.load(" + clientId + ')');
    
    MqttSessionState mqttSessionState;
    StringObjectId txName = createTxName(clientId);
    
    // A TxLog, when MqttAgent provides one, is used instead of the agent server transaction. Both
    // are keyed by the same name, passed as text to the transaction.
    TxLog txLog = MqttAgent.getTxLog();
    if (txLog != null) {
      mqttSessionState = (MqttSessionState) txLog.load(txName);
    } else {
      mqttSessionState =
        (MqttSessionState) AgentServer.getTransaction().load(txName.toString());
    }
    
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttSessionState.load(" + clientId + ')' +
                                   " -> " + mqttSessionState);
    }
    // When nothing is stored for this client, the result is null, and the caller must treat that
    // as no previous session.
    if (mqttSessionState == null) {
      logger.log(BasicLevel.INFO, "MqttSessionState.load(" + clientId + ')' +
                                  " -> null");
      return null;
    }
    
    // txName and subscriptionState are not part of the encoded form, so they are restored here.
    // subscriptionState may itself come back null if no subscription record was stored.
    mqttSessionState.txName = txName;
    mqttSessionState.subscriptionState = MqttSubscriptionState.load(clientId);
    
    return mqttSessionState;
  }
  
  /** Session expiry value:  
   * - -1 session does not expire on disconnect.
   * - positive: the delay in milliseconds the session is retained after disconnection.
   * - otherwise: the negated expiry date in milliseconds.
   */
  private long sessionExpiry = -1;
  
  /**
   * The time in seconds to keep  state after disconnect.
   * 0xFFFFFFFF is reserved for session that do not expire.
   * 
   * @param sessionExpiryDelay in seconds
   */
  public void setSessionExpiryDelay(int sessionExpiryDelay) {
    // 0xFFFFFFFF as an int equals -1, the value for a session that never expires. Otherwise
    // seconds become milliseconds, e.g. 30 gives 30000, and clearing the top bit keeps the stored
    // value non-negative so isSessionExpiry reads it as a delay.
    if (sessionExpiryDelay != 0xFFFFFFFF) {
      // expiry delay in millis, msB cleared to indicate a delay.
      this.sessionExpiry = (sessionExpiryDelay * 1000L) & 0x7FFFFFFFFFFFFFFFL;
    } else {
      this.sessionExpiry = -1;
    }
  }

  /**
   * Stores the date negated: a date of 5000 is held as -5000, and isSessionExpiry tells it apart
   * from a positive delay by its sign.
   */
  public void setSessionExpiryDate(long sessionExpiryDate) {
    // use msB bit to indicate date type 
    this.sessionExpiry = - (sessionExpiryDate & 0x7FFFFFFFFFFFFFFFL);
  }

  /**
   * Whether the session is expired or not.
   */
  public boolean isSessionExpiry(long connectionDate) {
    // -1 marks a session that never expires.
    if (this.sessionExpiry == -1) {
      return false;
    }

    // A delay counts from connectionDate: with a delay of 30000 and connectionDate 1000, the
    // session is expired once the clock reaches 31000. A stored 0, which comes from a zero delay,
    // falls to the date branch and reports expiry at once.
    if (this.sessionExpiry > 0) {
      // expiry initialized with delay.
      return ((connectionDate + sessionExpiry) - System.currentTimeMillis()) <= 0;
    } else {
      // expiry initialized with date.
      return (-sessionExpiry - System.currentTimeMillis()) <= 0;
    }
  }

  // -------------------------------------- Topic subscriptions
  private boolean cleanSession;
  /**
   * Storage key for this record. It is not encoded, so it is set by the constructor or by load.
   */
  private StringObjectId txName;
  /**
   * Kept as a separate stored record. It is null when load found no stored subscription state, and
   * the methods below check for that.
   */
  private MqttSubscriptionState subscriptionState;
  
  public MqttSubscriptionState getSubscriptionState() {
    return subscriptionState;
  }
  
  /**
   * Unsubscribes the connected client to a topic.
   * 
   * @param subscriptionContext description of a subscription topic
   * @throws Exception
   */
  private void unsubscribe(String clientId,
                           AbstractMqttSession.SubscriptionContext subscriptionContext)
                               throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttSessionState.unsubscribe(" +
                                   subscriptionContext + ')');
    
    // The filter is resolved to a concrete topic path. The repository then returns the nearest
    // registered topic on that path, and the notification targets that topic's agent.
    MqttTopicPath subscriptionTopicPath =
      subscriptionContext.getFilter().resolveSubscriptionTopicPath();
    
    TopicDesc topicDesc =
      MqttTopicRepository.getSingleton().getTopic(subscriptionTopicPath);
    // A missing topic is reported by throwing. doUnsubscribe catches this per topic, so the
    // remaining topics are still processed.
    if (topicDesc == null) {
      logger.log(BasicLevel.WARN, "Topic not found: " + 
                                  subscriptionTopicPath);
      throw new Exception("Topic not found: " +
                          subscriptionTopicPath);
    }
    
    MqttUnsubscribeNot mqttUnsubscribeNot =
      new MqttUnsubscribeNot(subscriptionContext.getFilter(), clientId);
    // For a shared subscription, the share name is added to the notification, so it names the
    // shared subscription and not only the filter.
    if (subscriptionContext.isShared()) {
      mqttUnsubscribeNot.setShareName(
        subscriptionContext.getSharedSubscriptionName());
    }
    // The notification is sent non-persistent. Channel.sendTo delivers it to the adapter's proxy
    // agent, not to the topic; the topic id travels inside the notification.
    mqttUnsubscribeNot.setPersistent(false);
    AgentId topicAgentId = topicDesc.getDesc().getId();
    mqttUnsubscribeNot.setTopicAgentId(topicAgentId);
    Channel.sendTo(MqttAdapter.getAdapter().getProxyId(), mqttUnsubscribeNot);
  }

  /**
   * Unsubscribes from subscribed topics.
   */
  public void doUnsubscribe(String clientId) {
    // With no subscription state there is nothing to iterate, so the method logs and returns
    // without clearing anything.
    MqttSubscriptionState subs = getSubscriptionState();
    if (subs == null) {
      logger.log(BasicLevel.WARN, "Unsubscription failed: " +
                                  "subscription state unknown.");
      return;
    }
    Iterator<UTF8Buffer> iterator = subs.getSubscriptionTopics();
    while (iterator.hasNext()) {
      // Each stored topic string is parsed back into a subscription context by AbstractMqttSession
      // before unsubscribing.
      String topicName = iterator.next().toString();
      try {
        unsubscribe(clientId, AbstractMqttSession.getSubscriptionContext(topicName));
      } catch (Exception e) {
        // Both branches log at WARN level. The full stack trace is logged only when debug is
        // enabled; otherwise only the exception text is logged.
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.WARN, "Unsubscription failed: " + 
                                      topicName, e);
        } else {
          logger.log(BasicLevel.WARN, "Unsubscription failed: " + 
                                      topicName + ", " + e);
        }
      }
    }
    // The list is cleared even when some unsubscriptions failed, so a later call does not retry
    // the failed topics.
    subs.clearSubscriptions();
  }
  
  // -------------------------------------- Duplicate management
  // Ids of received messages, checked for duplicates on each reception.
  private Set<Short> receivedMessageIds;
  
  /**
   * Adding an id that is already present leaves the set unchanged.
   */
  public void addReceivedMessageId(Short msgId) {
    receivedMessageIds.add(msgId);
  }
  
  /**
   * Returns false when the id was not recorded.
   */
  public boolean removeReceivedMessageId(Short msgId) {
    return receivedMessageIds.remove(msgId);
  }
  
  /**
   * True means a message with this id was received and not yet removed; this is the test for a
   * duplicate delivery.
   */
  public boolean alreadyReceivedMessageId(Short msgId) {
    return receivedMessageIds.contains(msgId);
  }
  
  public void clearReceivedMessageIds() {
    receivedMessageIds.clear();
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
    return 262144;
  }

  /**
   * Returns the size of the encoded object, mandatory for streamed 
   * Encodable object.
   * 
   * @return The size of the encoded object.
   * @exception Exception 
   */
  public int getEncodedSize() throws Exception {
    // The layout is a 4-byte count, 2 bytes per id, and 8 bytes for sessionExpiry. Three ids give
    // 4 + 6 + 8 = 18 bytes. This must stay in step with encode.
    int encodedSize = 4 + // size of message ids
                      receivedMessageIds.size() *   // message ids
                      2 + 8; // sessionExpiry
    return encodedSize;
  }

  /**
   * Encodes the object.
   * 
   * @param encoder Used encoder.
   */
  public void encode(Encoder encoder) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttSessionState.encode()");
    
    // The order here defines the stored format and must match decode: count, then each id, then
    // the expiry.
    encoder.encode32(receivedMessageIds.size());
    Iterator<Short> ids = receivedMessageIds.iterator();
    while (ids.hasNext()) {
      Short id = ids.next();
      encoder.encode16(id);
    }
    // cleanSession is not written, so a decoded session always has cleanSession false.
    encoder.encodeUnsignedLong(sessionExpiry);
  }

  /**
   * Decodes the content into an object.
   * 
   * @param decoder Used decoder.
   */
  public void decode(Decoder decoder) throws Exception {
    int numberIds = decoder.decode32();
    // The decoded set is rebuilt as a synchronized set, as in the constructor, and sized for the
    // number of ids read.
    receivedMessageIds = Collections.synchronizedSet(new HashSet<>(numberIds));
    for (int i = 0; i < numberIds; i++) {
      short id = decoder.decode16();
      receivedMessageIds.add(id);
    }
    sessionExpiry = decoder.decodeUnsignedLong();
  }
  
  /**
   * Factory for MqttSessionState.
   */
  public static class Factory implements EncodableFactory {
    public Encodable createEncodable() {
       // Leaves every field empty. decode fills in the ids and the expiry, and load sets the rest.
       return new MqttSessionState();
    }
  }
  
  // -------------------------------------------------------------------------
  //                                TxLog
  // -------------------------------------------------------------------------
  
  public void save(Runnable callback, boolean excludeSubscriptionState, boolean doCommit) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttSessionState.save() " + this);
    }
    
    // Clean sessions are never stored, but the callback still runs, so a caller waiting for the
    // save carries on.
    if (cleanSession) {
      // Nothing to save in clean session.
      if (callback != null) {
        callback.run();
      }
      return;
    }

    try {
      TxLog txLog = MqttAdapter.getTxLog();
      // Without a TxLog, the agent server transaction is used, and both records are written under
      // their names as text.
      if (txLog == null) {
        
        AgentServer.getTransaction().save(this, txName.toString());
        // Subscription state is written only when it is not excluded, so a save can skip rewriting
        // the topic list.
        if (! excludeSubscriptionState) {
          // Save the list of subscription (disconnect).
          if (subscriptionState == null) {
            logger.log(BasicLevel.WARN,
                       "MqttSessionState.save(), storage failed: " + 
                       "subscription state unknown.");
          } else {
            if (logger.isLoggable(BasicLevel.DEBUG)) {
              logger.log(BasicLevel.DEBUG, "MqttSessionState.save() save subscriptionState");
            }
            AgentServer.getTransaction().save(subscriptionState, 
                                              subscriptionState.getTxName().toString());
          }
        }
        
        // With doCommit, the transaction is committed and then the callback runs on this thread.
        // Without it, the writes wait for a later commit, and any callback given is never run,
        // only logged as an error.
        if (doCommit) {
          AgentServer.getTransaction().begin();
          AgentServer.getTransaction().commit(true);
          if (callback != null) {
            callback.run();
          }
        } else {
          if (callback != null) {
            if (logger.isLoggable(BasicLevel.ERROR)) {
              logger.log(BasicLevel.ERROR, "MqttSessionState.save() unexpected callback without commit");
            }
          }
        }

      } else {

        // The TxLog path writes the same two records, keyed by StringObjectId.
        txLog.save(txName, this);
        if (! excludeSubscriptionState) {
          // Save the list of subscription (disconnect).
          if (subscriptionState == null) {
            logger.log(BasicLevel.WARN,
                      "Storage failed: subscription state unknown.");
          } else {
            txLog.save(subscriptionState.getTxName(), subscriptionState);
          }
        }
        // Here the callback is handed to txLog.commit instead of being run directly, so the TxLog
        // decides when it runs.
        if (doCommit) {
          txLog.initValueRecords();
          txLog.commit(callback);
        } else {
          if (callback != null) {
            if (logger.isLoggable(BasicLevel.ERROR)) {
              logger.log(BasicLevel.ERROR, "MqttSessionState.save() unexpected callback without commit");
            }
          }
        }
      }
    } catch (Exception exc) {
      logger.log(BasicLevel.ERROR, "Storage error", exc);
      // On any storage error the callback still runs, so a waiting caller is released even though
      // nothing may have been saved.
      if (callback != null) {
        callback.run();
      }
    }
  }
  
  /**
   * Deletes this session state and its subscription state.
   */
  public void delete(Runnable callback) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttSessionState.delete() " + this);
    }
    
    try {
      TxLog txLog = MqttAdapter.getTxLog();
      // Both the session record and the subscription record are removed and then committed
      // together. The subscription record is removed only when a subscription state is attached.
      if (txLog == null) {
       
        AgentServer.getTransaction().delete(txName.toString());
        if (subscriptionState != null) {
          AgentServer.getTransaction().delete(subscriptionState.getTxName().toString());
        }

        // Unlike save, delete always commits.
        AgentServer.getTransaction().begin();
        AgentServer.getTransaction().commit(true);
        if (callback != null) {
          callback.run();
        }

      } else {
        txLog.delete(txName);
        if (subscriptionState != null) {
          txLog.delete(subscriptionState.getTxName());
        }
        // The callback goes to the TxLog commit, which decides when it runs.
        txLog.commit(callback);
      }
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.ERROR, "Storage error", exc);
      else
        logger.log(BasicLevel.ERROR, "Storage error: " + exc.getMessage());
      // As in save, a failure still runs the callback.
      if (callback != null) {
        callback.run();
      }
    }
  }

  @Override
  public String toString() {
    return "MqttSessionState [txName=" + txName + 
           ", receivedMessageIds=" + receivedMessageIds +
           ", cleanSession=" + cleanSession + ", sessionExpiry=" + sessionExpiry + "]";
  }
}
