/*
 * Keeps the delivery state of one MQTT client, or of one shared subscription, inside the MQTT
 * agent, and persists it through the agent server's transaction and persistent delivery lists.
 * Incoming messages enter through browseMessages. It adds pending deliveries to toDeliverList, and
 * for durable QoS>0 also to toDeliverDurableList. deliver moves them into deliveredTable and
 * batches them for the listener through a trigger notification. acknowledge, handlePubcomp, deny,
 * the reallocation methods, discardOldDeliveries and checkMessagesTTL take deliveries back out.
 * Flow control is a queuing flag set when unacked bytes or counts reach the listener's limits and
 * cleared at half those limits. State changes call setModified, which registers the context with
 * the agent so that save can later write it; load or the constructor must run init before any
 * other call.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import com.talvevik.jorammq.mqtt.MqttTopicFilter;
import com.talvevik.jorammq.mqtt.MqttTopicPath;
import com.talvevik.jorammq.mqtt.adapter.AbstractMqttSession;
import com.talvevik.jorammq.mqtt.adapter.MqttAdapter;
import com.talvevik.jorammq.mqtt.codec.QoS;
import com.talvevik.txlog.ObjectId;
import com.talvevik.txlog.StringObjectId;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.agent.CallbackNotification;
import fr.dyade.aaa.agent.Channel;
import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.EncodableFactory;
import fr.dyade.aaa.common.encoding.EncodableHelper;
import fr.dyade.aaa.common.encoding.Encoder;

import java.io.Serializable;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * Manages interactions with one client.
 */
public final class MqttClientContext implements MqttClientContextMBean, Serializable, Encodable {
  /** define serialVersionUID for interoperability */
  private static final long serialVersionUID = -2767605614048989317L;

  /**
   * Most debug logs below are guarded by isLoggable, so their message strings are only built when
   * DEBUG is enabled.
   */
  public static final Logger logger = Debug.getLogger(MqttClientContext.class.getName());

  /** Once processed GROUP_SIZE acknowledgments a save is done for this group.*/
  public static final int GROUP_SIZE = 100;
  
  /** Maximum number of messages reloaded per react. */
  public static final int MAX_RELOADED_COUNT_PER_REACT = 100;

  /** Maximum number of messages re-allocated per react. */
  public static final int MAX_REALLOCATE_COUNT_PER_REACT = 100;
  
  /** "C_" prefix used for Mqtt client name. */
  public static final String CLIENT_PREFIX = "C_";
  
  /** "S_" prefix used for shared subscription id. */
  public static final String SHARED_SUB_PREFIX = "S_";
  
  /**
   * Tells a client from a shared subscription: isSharedSub selects the C_ or S_ part of the
   * storage names and blocks MBean registration.
   */
  private MqttQueueId id;
  
  /**
   * True for a non-durable session; then QoS>0 deliveries are not written to toDeliverDurableList
   * and most setModified calls are skipped.
   */
  private boolean clean;

  /**
   * Non-null exactly while a session is attached; isConnected tests it, and without it deliver and
   * redoPubRel do nothing and unqueued QoS 0 messages are dropped.
   */
  private MqttAgentListener listener;
  
  /**
   * Persistent copy of pending durable QoS>0 deliveries, grouped by GROUP_SIZE; addToDeliver
   * appends to it, save writes it, clear moves its content to garbage.
   */
  private MqttDeliveryPersistentList toDeliverDurableList;
  
  /** List of deliveries in garbage collection. */
  private MqttDeliveryPersistentList toGarbageDurableList;
  
  /** Set true when some deliveries are in garbage collection. */
  private boolean hasGarbage;

  /** Id of the last group added to garbage. */
  private long lastGroupToGarbage;
  
  /**
   * In-memory FIFO of every pending delivery, whatever its QoS; deliver takes from the head, and
   * deny and id clashes put deliveries back at the head.
   */
  private MqttDeliveryLinkedList toDeliverList;
    
  /**
   * Deliveries handed to the listener and not yet acknowledged, keyed by MQTT packet id; a pending
   * delivery whose id is still here cannot be sent.
   */
  private Map<Short, MqttDelivery> deliveredTable;
  
  /**
   * QoS 2 deliveries acknowledged once and waiting for PUBCOMP; their count adds to
   * deliveredTable's in the flow-control test.
   */
  private Map<Short, MqttDelivery> releasedTable;
    
  /**
   * True while this context sits in the agent's modified set; setModified adds it only on a
   * false-to-true change and save resets it, so it is registered at most once per save.
   */
  private boolean modified;
  
  /**
   * Agent owning this context; it loads messages, sends notifications, adjusts ack counters and
   * collects modified contexts.
   */
  private MqttAgent mqttAgent;
  
  /** Total size of delivered messages not acked. */
  private int notAckedSize;
  
  /**
   * High-water mark for notAckedSize, taken from the listener's consumer window in setListener;
   * passing it enters queuing mode.
   */
  private int maxBytesDelivered;
  
  /**
   * Low-water mark, half of maxBytesDelivered; notAckedSize must fall to it or below before
   * queuing ends.
   */
  private int minBytesDelivered;

  /**
   * High-water mark for delivered plus released count, taken from the listener's receive maximum;
   * reaching it enters queuing mode.
   */
  private int maxMessagesDelivered;
  
  /**
   * Half of maxMessagesDelivered; the unacked count must fall to it or below before queuing ends.
   */
  private int minMessagesDelivered;

  /**
   * While true, deliver returns at once. Flow control or a packet id clash sets it;
   * decNotAckedSize or deny clears it.
   */
  private boolean queuing;

  /** Number of times this client has entered queuing mode. */
  private int queuingCount;

  /**
   * queuingCount as it was when getQueuingCountPerMinute last recomputed its rate.
   */
  private int lastQueuingCount;

  /**
   * Time of that recomputation, in milliseconds; init sets it.
   */
  private long lastQueuingCountTimestamp;

  /**
   * Last computed rate, returned unchanged until a full minute has passed.
   */
  private int queuingCountPerMinute;

  /**
   * Name under which save stores this object, set by init from getTxName.
   */
  private String txName;
  
  /** Message Id generator for this client. */
  private short mqttMsgIdCounter;
    
  /**
   * Messages placed in trigger batches by deliver; it may wrap past Integer.MAX_VALUE, which the
   * getters mask.
   */
  private int deliveryCount;
  
  /**
   * QoS 0 messages handed straight to the listener by browseMessages without queuing.
   */
  private int transientMessageCount;
  
  /**
   * Not among the encoded fields, so it counts connections since this object was constructed or
   * decoded.
   */
  private int connectCount;
  
  /**
   * Identifier of the current session, -1 when there is none; deliver copies it into each trigger
   * batch and clear resets it.
   */
  private int sessionId;
  
  /** Number of acked messages. */
  private int ackCount;

  /** Number of dropped messages. */
  private int droppedMessageCount;

  /**
   * When false, QoS 0 messages bypass the queue: they go to the listener at once, or are dropped
   * when no listener is attached.
   */
  private boolean queuedQos0;
  
  /**
   * Cap on toDeliverList's size checked by browseMessages; zero or below means no cap.
   */
  private int maxQueuedCount;

  /** Flag set true if one field with short term life has changed. */
  private boolean modifiedState;
  
  /** Flag set true after MBean registration. */
  private boolean mbeanRegistered;
  
  /** Map shared subscription id by shared subscription name. */
  private HashMap<String, Byte> sharedSubscriptionIds;
  
  /** Map shared subscription names by shared subscription id. */
  private HashMap<Byte, String> sharedSubscriptionNames;
  
  /**
   * Chooses the overflow action at maxQueuedCount: true discards the oldest pending deliveries,
   * false drops the incoming message.
   */
  private boolean discardOld;
  
  /**
   * Number of oldest deliveries discarded on each overflow, set by initDiscardCount.
   */
  private int discardCount;
  
  /** Timestamp of the last connection. */
  private long lastConnection;
  
  /**
   * Returns the transaction name associated with a client identifier
   * 
   * @param id
   *          client identifier
   * @return the transaction name
   */
  public static String getTxName(MqttQueueId id) {
    // Builds the context's storage name. Example: a non-shared id "dev1" gives "MQTT_CST_C_dev1",
    // and a shared one gives "MQTT_CST_S_dev1", so a client and a shared subscription with the
    // same name never collide.
    StringBuffer buf = new StringBuffer();
    buf.append("MQTT_CST_");
    if (id.isSharedSub()) {
      buf.append(SHARED_SUB_PREFIX);
    } else {
      buf.append(CLIENT_PREFIX);
    }
    buf.append(id.getId());
    return buf.toString();
  }

  /**
   * @param id
   *          of the client
   * @return List id
   */
  public static ObjectId getToDeliverListId(MqttQueueId id) {
    // Same scheme as getTxName with the "MQTT_MIL_" prefix. Example: "dev1" gives
    // "MQTT_MIL_C_dev1". The live list and the garbage list both use this id.
    StringBuffer buf = new StringBuffer();
    buf.append("MQTT_MIL_");
    if (id.isSharedSub()) {
      buf.append(SHARED_SUB_PREFIX);
    } else {
      buf.append(CLIENT_PREFIX);
    }
    buf.append(id.getId());
    return new StringObjectId(buf.toString());
  }

  /**
   * @return an empty persistent list for MQTT deliveries
   */
  public static MqttDeliveryPersistentList createToDeliverList(MqttQueueId id) {
    // Bound to the same id that load and delete use, so whatever this list saves is found again
    // later.
    return new MqttDeliveryPersistentList(id,
        getToDeliverListId(id), GROUP_SIZE);
  }
  
  /**
   * Loads a shared subscription context.
   * 
   * @param id
   *          Id of the shared subscription
   * @param mqttAgent
   *          the mqtt agent linked to shared subscription
   * @return the client context or null
   */
  static MqttClientContext loadSharedSubscriptionContext(MqttQueueId id,
      MqttAgent mqttAgent) throws Exception
  {
    // The assertion only runs when assertions are enabled; otherwise both loaders behave exactly
    // as load does.
    assert id.isSharedSub() : id.getId() + " should be a shared subscription";
    return load(id, mqttAgent);
  }

  /**
   * Loads a client context.
   * 
   * @param id
   *          Id of the client
   * @param mqttAgent
   *          the mqtt agent linked to the context
   * @return the client context or null
   */
  static MqttClientContext loadClientContext(MqttQueueId id,
      MqttAgent mqttAgent) throws Exception
  {
    assert !id.isSharedSub() : id.getId() + " should not be a shared subscription";
    return load(id, mqttAgent);
  }
  
  private static MqttClientContext load(MqttQueueId id,
      MqttAgent mqttAgent) throws Exception
  {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttClientContext.load(" + id + ')');
    }
    // Returns null when nothing is stored under the transaction name. Otherwise it reattaches the
    // persistent lists that are not part of the encoded state.
    MqttClientContext clientContext = (MqttClientContext) AgentServer.getTransaction()
        .load(getTxName(id));
    if (clientContext != null) {
      ObjectId listId = getToDeliverListId(id);
      // A missing list is replaced by an empty one, so init always receives a list.
      MqttDeliveryPersistentList toDeliverList = MqttDeliveryPersistentList
          .load(id, listId, GROUP_SIZE);
      if (toDeliverList == null) {
        toDeliverList = createToDeliverList(id);
      }
      MqttDeliveryPersistentList toGarbageDurableList;
      if (clientContext.hasGarbage) {
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "MqttClientContext.load rebuilds"
              + " the toGarbageDurableList");
        }
        // The garbage view shares the live list's storage id with group size 0. loadAll reads
        // groups up to lastGroupToGarbage, the boundary clear recorded when it moved deliveries to
        // garbage.
        toGarbageDurableList = new MqttDeliveryPersistentList(id, listId, 0);
        toGarbageDurableList.setToGarbage(true);
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "lastGroupToGarbage="
              + clientContext.lastGroupToGarbage);
        }
        toGarbageDurableList.loadAll(clientContext.lastGroupToGarbage);
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "toGarbageDurableList="
              + toGarbageDurableList);
        }
        // An empty rebuild means collection had already finished. The flag is dropped in memory
        // here; the stored flag keeps its value until the context record is next saved.
        if (toGarbageDurableList.isEmpty()) {
          clientContext.hasGarbage = false;
          toGarbageDurableList = null;
        }
      } else {
        toGarbageDurableList = null;
      }

      // init rebuilds the transient tables and, if garbage remains, asks the agent to collect it.
      clientContext.init(id, mqttAgent, toDeliverList , toGarbageDurableList);
      return clientContext;
    }
    return null;
  }

  /**
   * Removes everything stored for the id: the garbage groups if the record says there are any,
   * then the live list, then the record. Does nothing when there is no record.
   */
  public static void delete(MqttQueueId id) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttClientContext.delete(" + id + ')');
    }
    MqttClientContext clientContext = (MqttClientContext) AgentServer.getTransaction()
        .load(getTxName(id));
    if (clientContext != null) {
      ObjectId listId = getToDeliverListId(id);
      MqttDeliveryPersistentList toDeliverList;
      if (clientContext.hasGarbage) {
        // Group size 0 and loadAll(lastGroupToGarbage) rebuild the garbage part exactly as load
        // does, so its groups can be deleted too.
        toDeliverList = new MqttDeliveryPersistentList(id, listId, 0);
        toDeliverList.loadAll(clientContext.lastGroupToGarbage);
        toDeliverList.delete();
      }
      // Loaded again with GROUP_SIZE to delete the live groups.
      toDeliverList = MqttDeliveryPersistentList.load(
          id, listId, GROUP_SIZE);
      if (toDeliverList != null) {
        toDeliverList.delete();
      }
      AgentServer.getTransaction().delete(getTxName(id));
    }
  }
  
  /**
   * Is the client not durable?
   * 
   * @return the value of the clean attribute
   */
  @Override
  @Deprecated
  public boolean isClean() {
    return clean;
  }

  /**
   * If <code>clean</code> is <code>true</code> then the client is in clean session i.e.
   * non durable. The clean session is a simple cache it doesn't guarantee delivery of
   * messages in case of client failure.
   * 
   * @param clean
   */
  @Deprecated
  public void setClean(boolean clean) throws Exception {
    // modifiedState makes the next save rewrite the record; setModified schedules that save.
    this.clean = clean;
    modifiedState = true;
    setModified();
  }

  /**
   * Is the client durable?
   * 
   * @return the value of durable attribute.
   */
  public boolean isDurable() {
    return !clean;
  }

  public void setDurable(boolean durable) throws Exception {
    // Same effect as setClean with the value inverted.
    clean = !durable;
    modifiedState = true;
    setModified();
  }

  /**
   * Enters queuing mode. The client has reached a flow limit and messages must be queued
   * on disk without any further delivery.
   */
  private void setQueuing() {
    // Counts each call, which feeds getQueuingCount and the per-minute rate.
    queuingCount++;
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      // The new Exception only adds a stack trace to the debug log; nothing is thrown.
      logger.log(BasicLevel.DEBUG, getClientId() + " enters queueing mode "
          + deliveredTable.size() + '/' + releasedTable.size(), new Exception());
    }
    queuing = true;
  }

  /**
   * Exits queuing mode. The client is under flow control limits and can continue to
   * receive messages.
   */
  private void unsetQueuing() {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, getClientId() + " exits queueing mode "
          + deliveredTable.size() + '/' + releasedTable.size(), new Exception());
    }
    queuing = false;
  }

  @Override
  public boolean isQueuing() {
    return queuing;
  }

  @Override
  public int getQueuingCount() {
    return queuingCount;
  }

  @Override
  public int getQueuingCountPerMinute() {
    // The elapsed time is truncated to whole minutes. Example: 150 s since the last snapshot gives
    // 2, and a count rising from 10 to 16 gives (16-10)/2 = 3. Under one minute the previous rate
    // is returned unchanged.
    long currentTime = System.currentTimeMillis();
    int duration = (int) ((currentTime - lastQueuingCountTimestamp) / 60000);
    if (duration >= 1) {
      int currentQueuingCount = queuingCount;
      queuingCountPerMinute = (currentQueuingCount - lastQueuingCount) / duration;
      lastQueuingCount = currentQueuingCount;
      lastQueuingCountTimestamp = currentTime;
    }
    return queuingCountPerMinute;
  }

  /** Clean client ID TTL (stored for restart). */
  private int TTL = 0;

  /**
   * Empty constructor for deserialization.
   */
  public MqttClientContext() {
    // -1 means no session. Decode fills the stored fields, and load then calls init for the rest.
    sessionId = -1;
  }
  
  /**
   * Constructor called at agent initialization or when MQTT client context is created.
   * 
   * @param id
   *          Id of the client
   * @param clean
   *          is the client clean?
   * @param mqttAgent
   *          the mqtt agent linked to the context
   */
  public MqttClientContext(MqttQueueId id, boolean clean, MqttAgent mqttAgent) {
    this.clean = clean;
    // init is called before the other fields are set: it needs only the id and agent, and it fills
    // the tables and the TTL.
    init(id, mqttAgent, createToDeliverList(id), null);
    mqttMsgIdCounter = 0;
    sessionId = -1;
    modifiedState = true;
    if (!clean) {
      // A new durable context starts disconnected, so the adapter's disconnected gauge rises here
      // and falls in setListener on connect.
      MqttAdapter.getAdapter().getClientsDisconnected().incrementAndGet();
      setModified();
    }
  }
  
  public int getMaxMessagesDelivered() {
    return maxMessagesDelivered;
  }

  public MqttQueueId getId() {
    return id;
  }

  @Override
  public String getClientId() {
    return id.getId();
  }

  /**
   * @return the session identifier
   */
  @Override
  public int getSessionId() {
    return sessionId;
  }

  public void setSessionId(int sessionId) {
    this.sessionId = sessionId;
  }

  @Override
  public void dumpNotAcked() {
    // Logged at ERROR so the dump shows whatever the configured level.
    logger.log(BasicLevel.ERROR, deliveredTable.toString());
  }

  /**
   * Initializes the context.
   * 
   * @param id
   *          Id of the agent.
   * @param mqttAgent
   *          MQTT agent dealing with the client.
   * @param toDeliverDurableList
   *          List containing deliveries to deliver.
   * @param toGarbageDurableList
   *          Not<code>null</code> if some deliveries exist in this list. This
   *          list is going in toGarbage state.
   */
  private void init(MqttQueueId id,
                    MqttAgent mqttAgent,
                    MqttDeliveryPersistentList toDeliverDurableList,
                    MqttDeliveryPersistentList toGarbageDurableList)
  {
    logger.log(BasicLevel.DEBUG, "MqttClientContext.init(" + id + ','
          + toDeliverDurableList + ',' + toGarbageDurableList + ')');

    this.id = id;
    this.mqttAgent = mqttAgent;
    this.toDeliverDurableList = toDeliverDurableList;
    // Both tables always start empty; only deliveries dispatched into toRedoPubrel refill
    // releasedTable.
    deliveredTable = new HashMap<Short, MqttDelivery>();
    releasedTable = new HashMap<Short, MqttDelivery>();
    // decode builds these maps only when the stored flag said shared ids were present; otherwise
    // they are created empty here.
    if (sharedSubscriptionIds == null) {
      sharedSubscriptionIds = new HashMap<String, Byte>(0);
    }
    if (sharedSubscriptionNames == null) {
      sharedSubscriptionNames = new HashMap<Byte, String>(0);
    }

    toDeliverList = new MqttDeliveryLinkedList();
    List<MqttDelivery> toRedoPubrel = new ArrayList<MqttDelivery>();
    // Splits the stored deliveries: those still to send go to toDeliverList, and those waiting for
    // PUBREL go to toRedoPubrel.
    toDeliverDurableList.dispatchDeliveries(toDeliverList, toRedoPubrel);
    logger.log(BasicLevel.INFO, "MqttClientContext.init("
            + id.getId() + ") dispatch toDeliver="
            + toDeliverList.size() + " / " + toRedoPubrel.size());
    for (MqttDelivery delivery: toRedoPubrel) {
      // When two stored deliveries share a packet id, the later one is kept and the earlier is
      // marked FINAL.
      MqttDelivery old = releasedTable.put(delivery.getMqttMsgId(), delivery);
      if (old != null) {
        logger.log(BasicLevel.WARN, "MqttClientContext.init("
            + id + ") Unexpected previous entry in releasedTable for "
            + delivery.getMqttMsgId());
        old.setStatus(MqttDelivery.FINAL);
      }
    }
    if (toGarbageDurableList != null) {
      this.toGarbageDurableList = toGarbageDurableList;
      MqttDeliveryLinkedList toGarbage = new MqttDeliveryLinkedList();
      toGarbageDurableList.copyInto(toGarbage);
      // The agent receives both an in-memory copy and the durable list, so the leftover garbage
      // groups can be collected.
      MqttGarbageNot garbageNot = new MqttGarbageNot(id, false);
      garbageNot.setToGarbage(toGarbage);
      garbageNot.setDurableToGarbage(toGarbageDurableList);
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG , "MqttClientContext.clear("
            + id.getId() + ") sends GarbageNot=" + garbageNot + ')');
      }
      mqttAgent.send(garbageNot);
    }
    
    txName = getTxName(id);
    // Queuing statistics restart on each init, so they cover only the time since this context was
    // created or loaded.
    queuingCount = 0;
    lastQueuingCount = queuingCount;
    lastQueuingCountTimestamp = System.currentTimeMillis();
    queuingCountPerMinute = 0;
    // Must run after id is set, because it matches the client id against configured patterns.
    initClientIdTTL();
  }
  
  @Override
  public int getDroppedMessageCount() {
    return droppedMessageCount;
  }

  public short newMqttMsgIdCounter() {
    // The result is never 0. Example: from 0 it returns 1 and leaves 2. From 32767 it returns
    // 32767 and the short wraps to -32768. Negative ids then follow until the counter reaches 0
    // again and restarts at 1.
    if (mqttMsgIdCounter == 0) {
      mqttMsgIdCounter = 1;
    }
    modifiedState = true;
    // The return value is mqttMsgIdCounter with post-increment
    return mqttMsgIdCounter++;
  }

  boolean hasGarbage() {
    return hasGarbage;
  }

  void clearGarbage() {
    // Called once the agent no longer needs the garbage list; the stored hasGarbage flag changes
    // only when the record is next saved.
    toGarbageDurableList = null;
    hasGarbage = false;
  }

  @Override
  public int getToDeliverMessageCount() {
    return toDeliverList.size();
  }

  @Override
  public int getNotAckedMessageCount() {
    return deliveredTable.size();
  }

  @Override
  public int getNotReleasedMessageCount() {
    return releasedTable.size();
  }

  @Override
  public int getNotAckedSize() {
    return notAckedSize;
  }

  public void incConnectCount() {
    connectCount++;
  }

  @Override
  public int getConnectCount() {
    return connectCount;
  }

  @Override
  public short getMqttMsgIdCounter() {
    return mqttMsgIdCounter;
  }

  @Override
  public int getDeliveredReliableMessageCount() {
    // Clearing the sign bit keeps a wrapped counter non-negative. Example: Integer.MAX_VALUE + 1
    // wraps to Integer.MIN_VALUE, which shows as 0.
    return deliveryCount & 0x7fffffff;
  }

  @Override
  public int getDeliveredTransientMessageCount() {
    return transientMessageCount & 0x7fffffff;
  }

  @Override
  public int getDeliveredMessageCount() {
    // The sum is masked again because two masked values can still overflow when added.
    return (getDeliveredReliableMessageCount() + getDeliveredTransientMessageCount()) & 0x7fffffff;
  }

  @Override
  public int getPublishCount() {
    // Publishes are counted by the adapter per client id, not by this context.
    return MqttAdapter.getAdapter().getPublishCount(getClientId());
  }

  @Override
  public int getAckCount() {
    return ackCount;
  }

  @Override
  public boolean isConnected() {
    // Connection state is the presence of a listener; there is no separate flag.
    return (listener != null);
  }

  public boolean isQueuedQos0() {
    return queuedQos0;
  }

  public void setQueuedQos0(boolean queuedQos0) {
    this.queuedQos0 = queuedQos0;
  }

  public MqttAgentListener getListener() {
    return listener;
  }

  transient java.net.SocketAddress remoteAddress = null;
  
  @Override
  public String getRemoteAdress() {
    // The address is captured only for AbstractMqttSession listeners and is transient, so it is
    // empty after decode.
    if (remoteAddress != null) {
      return remoteAddress.toString();
    }
    return "";
  }

  public void setListener(MqttAgentListener newListener) {
    if (newListener != null) { // new connection
      // A second attach without a detach throws and leaves the current session in place.
      if (listener != null) { // Already connected, error
        String errorMsg = "Already connected: " + id.getId();
        if (logger.isLoggable(BasicLevel.ERROR)) {
          logger.log(BasicLevel.ERROR, errorMsg);
        }
        throw new RuntimeException(errorMsg);
      }
      listener = newListener;
      if (listener instanceof AbstractMqttSession) {
        remoteAddress = ((AbstractMqttSession) listener).getRemoteAddress();
      }
      // Each limit gets a low mark at half its value, giving flow control hysteresis. Example: a
      // receive maximum of 10 enters queuing at 10 unacked and leaves it only at 5 or fewer.
      maxBytesDelivered = listener.getMaxConsumerWindowSize();
      minBytesDelivered = maxBytesDelivered / 2;
      maxMessagesDelivered = listener.getReceiveMaximum();
      minMessagesDelivered = maxMessagesDelivered / 2;
      queuedQos0 = listener.isQueuedQos0();
      maxQueuedCount = listener.getMaxQueuedCount();
      discardOld = listener.isDiscardOld();
      // Must follow the two assignments above, since it reads discardOld and maxQueuedCount.
      initDiscardCount();
      // Only durable contexts are tracked in the disconnected gauge, matching the constructor; a
      // durable connect also schedules a save.
      if (!isClean()) {
        setModified();
        MqttAdapter.getAdapter().getClientsDisconnected().decrementAndGet();
      }
    } else if (listener != null) { // disconnection
      // The old listener is told first, then dropped; a detach when already detached does nothing.
      listener.onDisconnect();
      listener = null;
      if (!isClean()) {
        MqttAdapter.getAdapter().getClientsDisconnected().incrementAndGet();
      }
    }
  }
  
  void initDiscardCount() {
    if (discardOld) {
      // Half the queue cap, at most MAX_REALLOCATE_COUNT_PER_REACT. Example: maxQueuedCount 500
      // gives 250, capped to 100; 60 gives 30. When discardOld is false the value is left
      // unchanged.
      discardCount = maxQueuedCount / 2;
      if (discardCount > MAX_REALLOCATE_COUNT_PER_REACT) {
        discardCount = MAX_REALLOCATE_COUNT_PER_REACT;
      }
    }
  }
  
  /**
   * Add a new shared subscription for this client context.
   * 
   * @param sharedSubscriptionName
   *          Name of the shared subscription.
   * @return shared subscription id.
   */
  Byte addSharedSubscriptionName(String sharedSubscriptionName) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG,
          "MqttClientContext.addSharedSubscriptionName("
              + sharedSubscriptionName + ')');
    }
    // A name already registered keeps its id. Ids are bytes, so once all 256 values are taken a
    // new name gets null.
    Byte id = sharedSubscriptionIds.get(sharedSubscriptionName);
    if (id == null && sharedSubscriptionIds.size() < 256) {
      // The search starts at 0 and counts up; after 127 the byte wraps to -128. With fewer than
      // 256 entries a free value is always reached. Example: ids 0 and 1 in use give 2.
      byte res = 0;
      while (true) {
        if (sharedSubscriptionNames.get(res) == null) {
          sharedSubscriptionIds.put(sharedSubscriptionName, res);
          sharedSubscriptionNames.put(res, sharedSubscriptionName);
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, "sharedSubscriptionIds" + sharedSubscriptionIds + ')');
          }
          // Only durable contexts persist the new mapping; a clean one keeps it in memory.
          if (!isClean()) {
            modifiedState = true;
            setModified();
          }
          // The id we found in the map is not used.
          return res;
        }
        res++;
      }
    } else {
      // Return an existing id or null
      return id;
    }
  }
  
  /**
   * Remove shared subscription name.
   * 
   * @param sharedSubscriptionName
   *          Name of the shared subscription.
   */
  void removeSharedSubscriptionName(String sharedSubscriptionName) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttClientContext.removeSharedSubscriptionName("
          + sharedSubscriptionName + ')');
    }
    // Both maps are updated together so an id and its name never point to different entries.
    Byte id = sharedSubscriptionIds.remove(sharedSubscriptionName);
    if (id != null) {
      sharedSubscriptionNames.remove(id);
      if (!isClean()) {
        modifiedState = true;
        setModified();
      }
    }
  }

  /**
   * Browses messages received at the time of subscription.
   * 
   * @param messages
   *          List of received messages. Not null.
   * @param messageTable
   *          Object managing the internal representation of messages.
   * @param publishQos
   *          QoS of the published messages.
   * @param subscribeQoS
   *          QoS for the subscription.
   * @param subscriberId
   *          ID of the subscriber used by the client.
   */
  public void browseMessages(List<MqttMessage> messages,
      MqttMessageTable messageTable,
          int publishQos,
          int subscribeQoS,
          boolean publishRetain,
          String subscriberId,
          Byte sharedSubscriptionId,
          CallbackNotification not)
  {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG,
          "MqttClientContext.browseMessages(" + messages + ','
          + publishQos + ',' + subscribeQoS + ',' + subscriberId + ')');
    }
    // Shared subscriptions always queue, even with no listener.
    if (!id.isSharedSub() && isClean() && !isConnected()) {
      // Clean session and disconnected, there is no need to have a queue.
      return;
    }
    for (MqttMessage message: messages) {
      // The delivery QoS is the lower of the publish and subscribe QoS. Example: publish 2 with
      // subscribe 1 gives 1.
      int deliveryQos = publishQos;
      if (deliveryQos > subscribeQoS) {
        deliveryQos = subscribeQoS;
      }
      // A message here is either sent at once or dropped; it never enters toDeliverList or
      // deliveredTable.
      if (deliveryQos == 0 && !queuedQos0) {
        // queuedQos0 attribute set by client, only transient messages of qos 0 are queued.
        if (listener == null) {
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, "No listener, dropped message: " + message.getOrder());
          }
          droppedMessageCount++;
          if (MqttAdapter.sysTopicActive()) {
            MqttAdapter.getMessagesDropped().incrementAndGet();
          }
        } else {
          // Packet id 0 and no shared id, because this delivery is never tracked for
          // acknowledgement.
          MqttDelivery deliveryContext =
            new MqttDelivery(message.order, deliveryQos, publishRetain, false, (short) 0, null, (byte) message.getPriority());
          // Subscription identifiers are looked up under the shared subscription's name when
          // feeding a shared subscription, otherwise under the subscriber id.
          Map<String, List<Integer>> subscriptionIdentifiersMap = ((MqttPublishDeliverNot) not).getSubscriptionIdentifiers();
          if (subscriptionIdentifiersMap != null) {
            List<Integer> subscriptionIdentifiers = null;
            if (sharedSubscriptionId != null) {
              // Deliver to shared subscription feeder:
              // retrieve name associated to this shared subscription id.
              String sharedName = sharedSubscriptionNames.get(sharedSubscriptionId);
              if (sharedName != null) {
                // Get subscription identifiers with this shared name
                subscriptionIdentifiers = subscriptionIdentifiersMap.get(sharedName);
              }
            } 
            else {
              subscriptionIdentifiers = subscriptionIdentifiersMap.get(subscriberId);
            }
            if (subscriptionIdentifiers != null && subscriptionIdentifiers.size() > 0) { // may be null when feeding shared sub
              deliveryContext.setSubscriptionIdentifiers(subscriptionIdentifiers);
            }
          }
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, "MqttClientContext.browseMessages: deliveryContext = " + deliveryContext);
          }
          // The callback passed on lets the sender's callback fire once the listener is done with
          // this message.
          if (not != null) {
            CallbackNotification deliveryCallbackNot =
              new CallbackNotification();
            not.passCallback(deliveryCallbackNot);
            deliveryContext.setCallbackNot(deliveryCallbackNot);
          }
          transientMessageCount++;
          listener.onMessage(message, deliveryContext);
        }
      } else { // Persistent message
        // Discard the message does not respect flow control rules
        if ((maxQueuedCount > 0) && (toDeliverList.size() >= maxQueuedCount)) {
          if (!discardOld) {
            droppedMessageCount++;
            if (MqttAdapter.sysTopicActive()) {
              MqttAdapter.getMessagesDropped().incrementAndGet();
            }
            continue;
          } else {
            // Even a discardCount of 0 removes one delivery, since the count is checked after each
            // removal; the new delivery is still queued afterwards.
            discardOldDeliveries(discardCount);
          }
        }
        // Set the message expiration date when needed
        // if the message has a TTL and
        //   no listener on this context/shared sub (because browseMessages for deliveries or feeder)
        //   and the message has no expiration date set
        if (deliveryQos > 0 && 
            ((listener == null) && (message.getMsg().timestamp < 1)) && 
            ((TTL > 0) || MqttAdapter.isTopicTTLActive())) {
          // Stamps the enqueue time on QoS>0 messages that wait with no listener, so
          // checkMessagesTTL, which skips timestamps of 0, can age them later.
          message.getMsg().timestamp = System.currentTimeMillis();
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, "message set timestamp " + message.getMsg().timestamp);
          }
        }
        // Durable QoS>0 counts against durableAckCounter. The message goes into the message table
        // only while a listener is attached and fewer than maxMessagesDelivered deliveries are
        // pending; otherwise deliver fetches it later through loadMessage.
        if (isDurable() && deliveryQos > 0) {
          message.durableAckCounter++;
          setModified();
          if ((listener != null) && (toDeliverList.size() < maxMessagesDelivered)) {
            storeMessage(message, messageTable);
          }
        } else {
          // Clean or QoS 0 deliveries are held in the message table and counted in acksCounter
          // until acknowledged or dropped.
          storeMessage(message, messageTable);
          message.acksCounter++;
        }
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "MqttClientContext.browseMessages"
              + " durableAckCounter=" + message.durableAckCounter
              + ", acksCounter=" + message.acksCounter);
        }

        // Each queued delivery takes a fresh packet id here, even though it may wait a long time
        // before being sent.
        MqttDelivery mqttDelivery = 
            new MqttDelivery(message.order, deliveryQos, publishRetain, false, newMqttMsgIdCounter(), sharedSubscriptionId, (byte) message.getPriority());
        Map<String, List<Integer>> subscriptionIdentifiersMap = ((MqttPublishDeliverNot) not).getSubscriptionIdentifiers();
        if (subscriptionIdentifiersMap != null) {
          List<Integer> subscriptionIdentifiers = null;
          if (sharedSubscriptionId != null) {
            // Deliver to shared subscription feeder:
            // retrieve name associated to this shared subscription id.
            String sharedName = sharedSubscriptionNames.get(sharedSubscriptionId);
            if (sharedName != null) {
              // Get subscription identifiers with this shared name
              subscriptionIdentifiers = subscriptionIdentifiersMap.get(sharedName);
            }
          } 
          else {
            subscriptionIdentifiers = subscriptionIdentifiersMap.get(subscriberId);
          }
          if (subscriptionIdentifiers != null && subscriptionIdentifiers.size() > 0) { // may be null when feeding shared sub
            mqttDelivery.setSubscriptionIdentifiers(subscriptionIdentifiers);
          }
        }
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "MqttClientContext.browseMessages: addToDeliver mqttDelivery = " + mqttDelivery);
        }
        // Goes to memory, and for durable QoS>0 also to the persistent list.
        addToDeliver(mqttDelivery);
      }
    }
  }

  /**
   * Reallocates one delivery to this context.
   *
   * @param order The message order
   * @param deliveryQos The requested QOS for the message
   * @param publishRetain The delivered message is a retained message
   * @param dup The DUP flag for the delivered message
   * @param sharedSubscriptionId The shared subscription id (null if not a delivery of a shared subscription)
   * @param priority the priority of the message
   * @return The new MqttDelivery
   */
  MqttDelivery reallocateDelivery(long order,
          int deliveryQos,
          boolean publishRetain,
          boolean dup,
          Byte sharedSubscriptionId,
          byte priority) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttClientContext.reallocateDelivery("
          + order + ',' + deliveryQos + ',' + dup + ','
          + sharedSubscriptionId + ',' + priority + ')');
    }

    // A fresh packet id from this context replaces the one the delivery had in its source context.
    short mqttMsgId = newMqttMsgIdCounter();
    MqttDelivery newDelivery = new MqttDelivery(order, deliveryQos, publishRetain,
        false, mqttMsgId, sharedSubscriptionId, priority);
    addToDeliver(newDelivery);
    // addToDeliver already wrote to the durable list; setModified makes sure it is saved.
    if (!isClean() && newDelivery.getQos() > 0) {
      setModified();
    }
    return newDelivery;
  }

  private void addToDeliver(MqttDelivery deliveryContext) {
    // Appended at the tail, so reallocated deliveries wait behind those already queued.
    toDeliverList.offerLast(deliveryContext);
    if (!isClean() && deliveryContext.getQos() > 0) {
      toDeliverDurableList.add(deliveryContext);
    }
  }

  private final void storeMessage(final MqttMessage message,
      final MqttMessageTable messageTable) {
    // The stored flag makes a message shared by many subscribers enter the table only once.
    if (!message.isStored()) {
      messageTable.put(message);
      message.setStored(true);
    }
  }

  /**
   * Delivers as much messages as possible to the listener.
   */
  public void deliver() {
    MqttTriggerDeliveryNot triggerDeliveryNot = new MqttTriggerDeliveryNot();
    // Batches gathered here are sent as one notification, and only when there is something to
    // send.
    deliver(triggerDeliveryNot);
    // Notification created in the functional thread.
    if (triggerDeliveryNot.size() > 0) {
      mqttAgent.send(triggerDeliveryNot);
    }
  }

  /**
   * Delivers messages to the listener and add trigger delivery to the possibly multiple notification
   * sent from the functional thread.
   * 
   * @param triggerDeliveryNot
   *          Chain of trigger messages.
   */
  public void deliver(MqttTriggerDeliveryNot triggerDeliveryNot) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttClientContext.deliver(), queuing="+isQueuing());
    }
    // Nothing is sent while flow control or an id clash holds the context.
    if (isQueuing()) {
      // queuing mode or flow control use cases.
      return;
    }
    if (listener != null) {
      List<MqttMessage> toDeliver = new ArrayList<MqttMessage>();
      List<MqttDelivery> deliveryContexts = new ArrayList<MqttDelivery>();
      // The loop ends when the list is empty, on an id clash, when flow control triggers, or when
      // the reload budget is exceeded.
      while (!toDeliverList.isEmpty()) {
        MqttDelivery deliveryCtx = toDeliverList.removeFirst();
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "deliveryCtx=" + deliveryCtx);
        }
        Long msgOrder = deliveryCtx.getMsgOrder();
        MqttMessage message = mqttAgent.loadMessage(msgOrder,
            deliveryCtx.getQos(), isClean());
        // An unloadable message is skipped, and its delivery is not put back.
        if (message == null) {
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, "Message not delivered: " + msgOrder);
          }
        } else if (msgOrder.longValue() != message.order) {
          logger.log(BasicLevel.WARN, "Inconsistent message: " + message
              + " expected order = " + msgOrder + " txName = " + message.txName);
        } else {
          boolean indelivered = deliveredTable.containsKey(deliveryCtx.getMqttMsgId());
          boolean inreleased = releasedTable.containsKey(deliveryCtx.getMqttMsgId());
          // An id still in use cannot be reused: the delivery goes back to the head and queuing
          // stops further sends until acks free the id or deny runs.
          if (indelivered || inreleased) {
            // Should never occur: requeue the delivery and enter queuing mode.
            if (indelivered && deliveredTable.size() < 65535) {
              logger.log(BasicLevel.WARN, "Mqtt client " + id.getId()
                  + ", id already in delivered table #" + deliveryCtx.getMqttMsgId());
            }
            if (inreleased && releasedTable.size() < 65535) {
              logger.log(BasicLevel.INFO, "Mqtt client " + id.getId()
                  + ", id already in released table #" + deliveryCtx.getMqttMsgId());
            }
            toDeliverList.offerFirst(deliveryCtx);
            setQueuing();
            break;
          }
          // A delivery already marked DELIVERED was sent before without an ack, so it is resent
          // with DUP set.
          if (deliveryCtx.getStatus() == MqttDelivery.DELIVERED) {
            // Already delivered, possibly not acked in previous life of the server.
            deliveryCtx.setDup(true);
          } else {
            deliveryCtx.setStatus(MqttDelivery.DELIVERED);
          }
          // May switch queuing on, in which case the loop stops after this message.
          deliver(message, toDeliver, deliveryCtx);
          deliveryContexts.add(deliveryCtx);
          if (isQueuing()) {
            break;
          }
          // Limit the number of messages reloaded in a single react
          if (mqttAgent.currentReactReloadedMessageCount > MAX_RELOADED_COUNT_PER_REACT ) {
            mqttAgent.send(new MqttContinueDeliverNot(id.getId()));
            break;
          }
        }
      }
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG,
            "toDeliver=" + deliveryContexts + ", count=" + toDeliver.size());
      }
      if (!toDeliver.isEmpty()) {
        // Counts every message in the batch, reliable or transient.
        deliveryCount += toDeliver.size();
        MqttTriggerDelivery delivery =
          new MqttTriggerDelivery(this, sessionId, toDeliver, deliveryContexts);
        triggerDeliveryNot.addDelivery(delivery);
      }
      // Only an idle, drained client pulls work from its shared subscriptions.
      if (!isQueuing() && toDeliverList.isEmpty()) {
        handleSharedDeliveries();
      }
    }
  }
  
  /**
   * Checks all shared subscriptions linked to this client context
   * and reallocate amounts of deliveries according to maxMessagesDelivered
   */
  private void handleSharedDeliveries() {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttClientContext.handleSharedDeliveries()");
    }
    if (sharedSubscriptionIds.size() > 0) {
      // The budget is the smaller of MAX_REALLOCATE_COUNT_PER_REACT and maxMessagesDelivered.
      // Example: a receive maximum of 20 gives 20; one shared subscription yields 12, leaving 8,
      // and the next yields 8, ending the loop.
      int reallocateCount = MAX_REALLOCATE_COUNT_PER_REACT;
      if (reallocateCount > maxMessagesDelivered) {
        reallocateCount = maxMessagesDelivered;
      }
      Set<Map.Entry<String, Byte>> entries =
        sharedSubscriptionIds.entrySet();
      for (Iterator<Map.Entry<String, Byte>> iterator = entries.iterator(); iterator.hasNext();) {
        Map.Entry<String, Byte> entry = iterator.next();
        // Reallocate deliveries from shared subscriptions
        MqttSharedSubscription sharedSubscription =
            mqttAgent.getSharedSubscription(entry.getKey());
        // A name no longer known to the agent is skipped; the mapping stays in place.
        if (sharedSubscription == null) {
          continue;
        }
        MqttClientContext shared = sharedSubscription.getSharedSubscription();
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "ToDeliverMessageCount=" + shared.getToDeliverMessageCount());
        }
        if (shared.getToDeliverMessageCount() > 0) {
          reallocateCount -= shared.reallocateDelivery(reallocateCount,
              entry.getValue(), this);
        }
        if (reallocateCount == 0) {
          break;
        }
      }
      
      // Pulled deliveries now sit in this client's toDeliverList; a continue notification sends
      // them in a later reaction.
      if (!toDeliverList.isEmpty()) {
        // If not all pending deliveries reallocated, reschedule
        mqttAgent.send(new MqttContinueDeliverNot(id.getId()));
      }
    }
  }

  int reallocateDelivery(int reallocateCount,
      Byte sharedSubscriptionId,
      MqttClientContext clientContext) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG,
          "MqttClientContext.reallocateDelivery("
              + reallocateCount + ',' + clientContext + ')');
    }
    // Moves deliveries from the head of this shared queue to the client, marking each FINAL here.
    // A count of 0 never matches after the increment, so in that case the whole queue moves.
    int counter = 0;
    while (!toDeliverList.isEmpty()) {
      MqttDelivery deliveryCtx = toDeliverList.removeFirst();
      deliveryCtx.setStatus(MqttDelivery.FINAL);
      clientContext.reallocateDelivery(deliveryCtx.getMsgOrder(),
          deliveryCtx.getQos(),
          deliveryCtx.isRetain(),
          deliveryCtx.isDup(),
          sharedSubscriptionId,
          deliveryCtx.getPriority());
      // Removing a durable QoS>0 delivery changes the persistent list, so a save is scheduled.
      if (!isClean() && deliveryCtx.getQos() > 0) {
        setModified();
      }
      counter++;
      if (counter == reallocateCount) {
        break;
      }
    }
    return counter;
  }
  
  void triggerDelivery(MqttTriggerDelivery delivery) {
    if (listener != null) {
      // Runs when deliver's trigger notification is processed. If the session has gone in between,
      // the batch is not sent and its deliveries stay in deliveredTable.
      listener.onMessages(delivery.getMessages(), delivery.getDeliveryContexts());
    } else if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "Client disabled: " + id);
    }
  }
  
  private void deliver(final MqttMessage message,
      List<MqttMessage> toDeliver,
      MqttDelivery deliveryCtx) {
    int qos = deliveryCtx.getQos();
    // The length is kept on the delivery so acknowledge and reallocation can subtract exactly what
    // was added.
    deliveryCtx.setMessageBodyLength(message.msg.getBodyLength());
    deliveredTable.put(deliveryCtx.getMqttMsgId(), deliveryCtx);
    notAckedSize += message.msg.getBodyLength();
    int notAckedCount = deliveredTable.size() + releasedTable.size();
    // Flow control uses both limits. Example: with maxBytesDelivered 1000, a body that raises
    // notAckedSize from 900 to 1100 enters queuing even when the count is below its limit.
    if (!isQueuing() && (notAckedSize > maxBytesDelivered || notAckedCount >= maxMessagesDelivered)) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "deliver flow control activate, notAckedCount=" + notAckedCount);
      }
      setQueuing();
    }
    if (!isClean() && qos > 0) {
      setModified();
      // acksCounter is raised only for durable QoS>0 here; acknowledge lowers it through
      // decrAckCounters, and deny and reallocation undo it directly.
      message.acksCounter++;
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "deliver msg: " + message);
      }
    }
    toDeliver.add(message);
  }
  
  void acknowledge(MqttAckMessageNot not) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, this + ", acknowledges message: " + not);
    }
    Short mqttMsgId = not.getMqttMsgId();
    // Removing first means a duplicate ack finds nothing and is ignored.
    MqttDelivery deliveredMessageContext =
        deliveredTable.remove(mqttMsgId);
    if (deliveredMessageContext == null) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, this + ", acked unknown delivery context: "
            + mqttMsgId);
      }
      return;
    }
    Long msgOrder = deliveredMessageContext.getMsgOrder();
    // The packet id may have been reused; a different message order means this ack is for another
    // message, so the entry is restored.
    if (msgOrder.longValue() != not.getMsgOrder().longValue()) {
      logger.log(BasicLevel.WARN, id.getId()
          + ", inconsistent ack: " + not + ',' + deliveredMessageContext);
      // Re-add the delivery context to get the opportunity for a new ACK.
      deliveredTable.put(mqttMsgId, deliveredMessageContext);
      return;
    }
    ackCount++;
    // QoS 2 is not finished at PUBREC: the delivery becomes ACKED and waits in releasedTable for
    // PUBCOMP, while QoS 1 is FINAL at once.
    boolean isQoS2 = deliveredMessageContext.getQos() == QoS.EXACTLY_ONCE.ordinal();
    deliveredMessageContext.setStatus(
        isQoS2 ? MqttDelivery.ACKED : MqttDelivery.FINAL);
    if (isQoS2) {
      // Move the delivery context in the releasedTable
      MqttDelivery old = releasedTable.put(mqttMsgId,
          deliveredMessageContext);
      if (old != null) {
        logger.log(BasicLevel.WARN, id.getId()
            + ", unexpected previous entry in releasedTable for " + mqttMsgId);
        old.setStatus(MqttDelivery.FINAL);
      }
    }
    // Bytes are released now for every QoS, but a QoS 2 delivery keeps its place in the count
    // until PUBCOMP; this may end queuing and trigger delivery.
    decNotAckedSize(deliveredMessageContext.getMessageBodyLength());
    if (!isClean() && deliveredMessageContext.getQos() > 0) {
      setModified();
    }
    MqttMessage msg = mqttAgent.getMessageTable().get(msgOrder);
    if (msg != null) {
      // A counter already at 0 is not decremented further; the mismatch is only logged.
      if (msg.acksCounter > 0) {
        mqttAgent.decrAckCounters(msgOrder, msg, isClean());
      } else {
        logger.log(BasicLevel.WARN, id.getId()
            + ", ack counter not correct (" + msg.acksCounter + ") for message #" + msgOrder);
      }
    } else {
      logger.log(BasicLevel.WARN, id.getId()
          + ", could not ack message #" + msgOrder);
    }
  }

  /**
   * Send PUBREL messages in the order of the messages' order
   */
  public void redoPubRel() {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, this + ", redoPubRel");
    }

    // Without a session there is nowhere to send PUBREL; the entries stay in releasedTable.
    if (listener == null) return;

    List<MqttDelivery> toRedoPubrel = new ArrayList<MqttDelivery>();
    toRedoPubrel.addAll(releasedTable.values());

    // Ascending message order. Example: orders 7, 3, 5 are resent as 3, 5, 7.
    toRedoPubrel.sort(new Comparator<MqttDelivery>() {
      @Override
      public int compare(final MqttDelivery d1, final MqttDelivery d2) {
        if (d1.getMsgOrder() < d2.getMsgOrder()) {
          return -1;
        }
        if (d1.getMsgOrder() > d2.getMsgOrder()) {
          return 1;
        }
        return 0;
      }
    });

    listener.resumePubRel(toRedoPubrel);
  }

  void handlePubcomp(MqttCompMessageNot not) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, this + ": handle PUBCOMP message: " + not);
    }
    Short mqttMsgId = not.getMqttMsgId();
    // PUBCOMP ends a QoS 2 exchange; an unknown id is logged and ignored.
    MqttDelivery deliveredMessageContext =
        releasedTable.remove(mqttMsgId);
    if (deliveredMessageContext == null) {
      logger.log(BasicLevel.INFO, getClientId() + ": Unknown delivery context for PUBCOMP#" + mqttMsgId);
      return;
    }
    deliveredMessageContext.setStatus(MqttDelivery.FINAL);
    // The bytes were already subtracted at PUBREC, so 0 is passed; the call still rechecks the
    // count, which just dropped by one, and may end queuing.
    decNotAckedSize(0);
    if (!isClean()) {
      setModified();
    }
  }
  
  /**
   * Deletes a message because its Time To Live is elapsed.
   * 
   * @param not
   *            Notification message.
   */
  void deleteMessage(MqttDeleteMessageNot not) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, this + ": delete message: " + not);
    }
    // Only a delivery still awaiting acknowledgement is expired; otherwise nothing happens.
    MqttDelivery deliveryCtx = deliveredTable.remove(not.getMqttMsgId());
    if (deliveryCtx == null) {
      return;
    }
    Long msgOrder = not.getMsgOrder();
    MqttMessage msg = mqttAgent.loadMessage(msgOrder,
        deliveryCtx.getQos(), isClean());
    if (msg != null) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "deleteMessage: msg= " + msg.getId()
            + ", topicPath=" + msg.getMsg().toName);
      }
      mqttAgent.decrAckCounters(msgOrder, msg, isClean());
      // The delivery leaves deliveredTable without its bytes being subtracted from notAckedSize.
      droppedMessageCount++;
    }
    // Do not decrease acksCounter because the delivery is considered acked.
  }

  private void decNotAckedSize(int size) {
    notAckedSize -= size;
    int notAckedCount = deliveredTable.size() + releasedTable.size();
    // Queuing ends only when both measures are at or below their low marks. Example:
    // maxBytesDelivered 1000 and receive maximum 10 need at most 500 bytes and 5 unacked. delivery
    // then resumes immediately.
    if (isQueuing() && (notAckedSize <= minBytesDelivered)
        && (notAckedCount <= minMessagesDelivered)) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "deliver flow control desactivate, notAckedCount=" + notAckedCount);
      }
      unsetQueuing();
      deliver();
    }
  }

  private void setModified() {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttClientContext.setModified()");
    }
    if (!modified) {
      modified = true;
      // The agent keeps the context and calls save later, so several changes in one reaction cost
      // one save.
      mqttAgent.addModifiedClientContext(this);
    }
  }

  public void save() {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttClientContext.save(), clean="
          + isClean());
    }
    try {
      // The record is rewritten only when long-lived state changed; the persistent list is saved
      // on every call.
      if (modifiedState) {
        AgentServer.getTransaction().save(this, txName);
        modifiedState = false;
      }
      toDeliverDurableList.save();
    } catch (Exception exc) {
      logger.log(BasicLevel.ERROR, "MqttClientContext named ["
          + id + "] could not be saved", exc);
    } finally {
      // Reset even on failure, so the next setModified registers the context again.
      modified = false;
    }
  }

  /**
   * Initializes the client internal state, done by a clean session.
   * 
   * @param purge
   *          if true, only pending deliveries are discarded; delivered and
   *          released ones are kept.
   */
  public void clear(boolean purge) throws Exception {
    long start = System.currentTimeMillis();
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttClientContext.clear(" + purge + ')');
    }

    // The pending list itself becomes the garbage, and a new empty list replaces it below.
    MqttDeliveryLinkedList toGarbage = toDeliverList;
    // Move not acked and not released deliveries to garbage.
    if (!purge) {
      // A full clear also gives up unacked and unreleased deliveries and resets session and byte
      // state; a purge keeps them.
      toGarbage.addAll(deliveredTable.values());
      deliveredTable.clear();
      toGarbage.addAll(releasedTable.values());
      releasedTable.clear();
      sessionId = -1;
      notAckedSize = 0;
    }
    // The notification carries the clean flag so the agent knows whether durable counters are
    // involved.
    MqttGarbageNot garbageNot = new MqttGarbageNot(id, isClean());
    garbageNot.setToGarbage(toGarbage);
    toDeliverList = new MqttDeliveryLinkedList();
    if (!isClean()) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "toGarbageDurableList: " + toGarbageDurableList);
        logger.log(BasicLevel.DEBUG, "toDeliverDurableList: " + toDeliverDurableList);
      }
      // Created on first use with the live list's storage id and group size 0, as in load.
      if (toGarbageDurableList == null) {
        toGarbageDurableList = new MqttDeliveryPersistentList(id,
            getToDeliverListId(id), 0);
        toGarbageDurableList.setToGarbage(true);
      }
      if (!toDeliverDurableList.isEmpty()) {
        toGarbageDurableList.addToGarbage(toDeliverDurableList);
        if (!toGarbageDurableList.isEmpty()) {
          toGarbageDurableList.save();
          hasGarbage = true;
          // The group boundary is recorded before the live list resets its group id, so load and
          // delete can find the garbage groups.
          lastGroupToGarbage = toDeliverDurableList.getLastGroupId();
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, "lastGroupToGarbage="
                + lastGroupToGarbage);
          }
          toDeliverDurableList.resetLastGroupId();
          modifiedState = true;
          setModified();
          garbageNot.setDurableToGarbage(toGarbageDurableList);
        }
        // The live durable list is emptied whether or not anything reached garbage.
        toDeliverDurableList.clear();
      }
    }
    // A clean context whose garbage list exists but is empty has nothing left to collect, so its
    // stored state is deleted at once.
    if ((toGarbageDurableList != null && toGarbageDurableList.isEmpty()) && isClean()) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "Delete: " + this);
      }
      delete(id);
      if (!isClean()) {
        mqttAgent.getArrivalState().decrementDurableClientCount();
      }
      clearGarbage();
    }
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG , "MqttClientContext.clear("
          + id.getId() + ") sends GarbageNot=" + garbageNot + ')');
    }
    
    // Sent in every case, so in-memory garbage is always released.
    mqttAgent.send(garbageNot);
    
    logger.log(BasicLevel.INFO, "Clean session " + getClientId() + " -> " +
	    (System.currentTimeMillis() - start) + "ms");
  }
  
  /**
   * Iterates all pending deliveries and resets their ack counters.
   */
  public void resetAckCounters() {
    if (!toDeliverList.isEmpty()) {
      if (logger.isLoggable(BasicLevel.INFO)) {
        logger.log(BasicLevel.INFO, "MqttClientContext["
            + id.getId() + "].resetAckCounters: " + toDeliverList.size());
      }
      
      // Each pending delivery has the agent reset the counters of its message for that QoS.
      Iterator<MqttDelivery> deliveries = toDeliverList.iterator(true);
      while (deliveries.hasNext()) {
        MqttDelivery delivery = deliveries.next();
        Long msgOrder = delivery.getMsgOrder();
        mqttAgent.resetAckCounters(msgOrder, delivery.getQos());
      }
    }
  }
  
  /**
   * Purges all pending messages from the MQTT client context.
   */
  public void doPurge() throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG , "MqttClientContext.doPurge()");
    }
    // A purge is a clear that keeps delivered and released deliveries.
    clear(true);
  }

  public void deny() {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG , "MqttClientContext.deny(): "
          + deliveredTable.size());
    }
    // With nothing outstanding there is nothing to requeue, but queuing must still end.
    if (deliveredTable.size() == 0) {
      // The only one way to exit from such situation
      unsetQueuing();
      return;
    }

    Set<Map.Entry<Short, MqttDelivery>> denied = deliveredTable.entrySet();

    // Sort all denied entries by msgOrder desc.
    ArrayList<Map.Entry<Short, MqttDelivery>> sortedDenied = new ArrayList<Map.Entry<Short, MqttDelivery>>(deliveredTable.size());
    sortedDenied.addAll(denied);
    // Deliveries are requeued in descending message order.
    Collections.sort(sortedDenied, new Comparator<Map.Entry<Short, MqttDelivery>>() {
      @Override
      public int compare(Map.Entry<Short, MqttDelivery> o1, Map.Entry<Short, MqttDelivery> o2) {
        long order1 = o1.getValue().getMsgOrder();
        long order2 = o2.getValue().getMsgOrder();
        return (order1 < order2 ? 1 : (order1 == order2 ? 0 : -1));
      }
    });

    MqttMessageTable messageTable = mqttAgent.getMessageTable();
    for (Iterator<Map.Entry<Short, MqttDelivery>> iterator = sortedDenied.iterator(); iterator.hasNext();) {
      Map.Entry<Short, MqttDelivery> entry = iterator.next();
      Long msgOrder = entry.getValue().getMsgOrder();

      MqttDelivery deliveredMessageContext = entry.getValue();
      // QoS 0 deliveries are not requeued; clearing the table below drops them.
      if (deliveredMessageContext.getQos() == 0) {
        continue;
      }
      if (!isClean() && deliveredMessageContext.getQos() > 0) {
        setModified();
      }
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, this + ": deny message " + msgOrder
            + ", deliveredMessageContext=" + deliveredMessageContext);
      } 
      // DUP is set because the client has seen these deliveries once.
      deliveredMessageContext.setDup(true);
      toDeliverList.insertFromFirst(deliveredMessageContext);
      // deliver raised acksCounter for durable QoS>0; it is lowered here and raised again on
      // redelivery, keeping one count per outstanding delivery.
      if (!isClean() && deliveredMessageContext.getQos() > 0) {
        MqttMessage msg = messageTable.get(msgOrder);
        if (msg != null) {
          msg.acksCounter--;
        }
      }
    }
    // Every delivery is now either requeued or dropped, so bytes restart at 0.
    deliveredTable.clear();
    notAckedSize = 0;
    unsetQueuing();
  }
  
  /**
   * Reallocates all delivered deliveries of this client queue.
   */
  void reallocateDelivered() {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttClientContext.reallocateDelivered(): deliveredTable=" + deliveredTable);
    }
    // Reallocates shared-subscription deliveries from deliveredTable with no limit, letting the
    // agent choose any target.
    reallocateDeliveries(deliveredTable.values().iterator(), true, 0, null);
  }

  /**
   * Reallocates deliveries according to subscription.
   *
   * @param doReallocateDelivered
   *            Do reallocation of delivered messages
   * @param reallocateMax
   *            Number of message to be reallocated if the number of subscriptions on this or another
   *            broker has changed
   * @param sharedSubscription
   *            shared subscription context for reallocation
   */
  void reallocateSharedSubscription(boolean doReallocateDelivered, int reallocateMax,
          MqttClientContext sharedSubscription) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG,
          "MqttClientContext.reallocateSharedSubscription("
          + sharedSubscription.getClientId() + ")");
    }
    // Delivered deliveries are moved only when the agent's reallocateDelivered setting allows it.
    if (doReallocateDelivered
      // check if we need to reallocate delivered messages
      && MqttAgent.reallocateDelivered) {
      reallocateDeliveries(deliveredTable.values().iterator(), true, 0, sharedSubscription);
    }
    // Pending deliveries are always considered, limited by reallocateMax.
    reallocateDeliveries(toDeliverList.iterator(true), false, reallocateMax, sharedSubscription);
  }

  boolean reallocateToDeliver(int reallocateMax) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttClientContext.reallocateToDeliver(" + reallocateMax + "): toDeliverList=" + toDeliverList);
    }
    // Returns false when reallocateMax stopped the scan early, so the caller knows deliveries may
    // remain.
    return reallocateDeliveries(toDeliverList.iterator(true), false, reallocateMax, null);
  }

  private boolean reallocateDeliveries(Iterator<MqttDelivery> it,
      boolean delivered, int reallocateMax, MqttClientContext sharedContext) {
    // A context that is not shared, or whose name has no id here, makes the method return true at
    // once without moving anything.
    Byte sharedSubscriptionId = null;
    if (sharedContext != null) {
      if (!sharedContext.getId().isSharedSub()) {
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG,
              "reallocateDeliveries called with not shared context: "
              + sharedContext.getClientId());
        }
        return true;
      }
      sharedSubscriptionId = sharedSubscriptionIds.get(sharedContext.getClientId());
      if (sharedSubscriptionId == null) {
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG,
              "reallocateDeliveries shared context not found: "
              + sharedContext.getClientId());
        }
        return true;
      }
      if (reallocateMax > 0 && !MqttAgent.reallocateRefactored) {
        // This set of parameters is not consistent => reallocate without limit
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG,
              "reallocateDeliveries inconsistent set of parameters, reallocateMax > 0 && !MqttAgent.reallocateRefactored");
        }
        // 0 means no limit in the checks below.
        reallocateMax = 0; 
      }
    }
    int reallocateCount = 0;
    while (it.hasNext()) {
      MqttDelivery deliveryCtx = it.next();
      // Check whether the delivery target a shared subscription
      if (deliveryCtx.getSharedSubscriptionId() != null) {
        // Check whether the method is called to reallocate to a shared subscriber
        // and the delivery target the shared subscriber
        if (sharedSubscriptionId == null || 
            (sharedSubscriptionId != null
            && sharedSubscriptionId.equals(deliveryCtx.getSharedSubscriptionId()))) {
          // Skip QoS 2 deliveries already in progress
          if (deliveryCtx.getQos() == 2 && deliveryCtx.getStatus() != MqttDelivery.TO_DELIVER) {
            // A QoS 2 delivery past TO_DELIVER is mid-exchange and stays with this client.
            continue;
          }
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, "deliveryCtx=" + deliveryCtx);
          }
          // We get the sharedSubscriptionName from the deliveryCtx
          String sharedSubscriptionName = (sharedContext != null) ? 
              sharedContext.getClientId() :
              sharedSubscriptionNames.get(deliveryCtx.getSharedSubscriptionId());
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, "sharedSubscriptionName=" + sharedSubscriptionName);
          }
          // A shared subscription removed since queuing: the delivery loses its shared id and
          // stays here as a normal delivery.
          if (sharedSubscriptionName == null) {
            if (logger.isLoggable(BasicLevel.DEBUG)) {
              logger.log(BasicLevel.DEBUG, "Deleted shared subscription");
            }
            deliveryCtx.setSharedSubscriptionId(null);
            continue;
          }

          // The reallocation is always done
          // or when sharedContext != null the reallocation is done for a shared context
          // and when the reallocateMax is not reached
          boolean reallocated = false;
          // With the refactored mode and a shared context, the first reallocateMax deliveries go
          // through the agent and the rest go straight back to the shared context with no shared
          // id. Example: reallocateMax 3 and 5 deliveries gives 3 through the agent and 2 back to
          // the shared queue.
          if (MqttAgent.reallocateRefactored
              && reallocateMax != 0 && reallocateCount >= reallocateMax
              && sharedContext != null) {
            // link the message directly to the shared subscription
            sharedContext.reallocateDelivery(
                deliveryCtx.getMsgOrder(),
                deliveryCtx.getQos(),
                deliveryCtx.isRetain(),
                deliveryCtx.isDup(),
                null,
                deliveryCtx.getPriority());
            reallocated = true;
          }
          else {
            // The agent picks a target and returns false when it does not move the delivery, which
            // then stays here.
            reallocated = mqttAgent.reallocateDelivery(
                deliveryCtx,
                sharedSubscriptionName,
                isClean(),
                this);
          }
          if (reallocated) {
            // Removed through the iterator, so the underlying table or list is changed safely
            // during the scan.
            it.remove();
            reallocateCount++;
            deliveryCtx.setStatus(MqttDelivery.FINAL);
            if (delivered) {
              // A delivered delivery takes back its bytes and the acksCounter increment deliver
              // made, keeping both totals consistent.
              notAckedSize -= deliveryCtx.getMessageBodyLength();
              if (!isClean() && deliveryCtx.getQos() > 0) {
                MqttMessage message = mqttAgent.loadMessage(
                    deliveryCtx.getMsgOrder(),
                    deliveryCtx.getQos(),
                    isClean());
                message.acksCounter--;
                setModified();
              }
            }
          }
          // This part is for reallocateMax and checks when the method reallocateToDeliver is called
          // check if the maximum reallocation messages is reached and stop in this case
          if ((!MqttAgent.reallocateRefactored || sharedContext == null)) {
            // Outside the refactored shared case the scan stops once reallocateMax deliveries have
            // moved.
            if (reallocateMax > 0 && reallocateCount >= reallocateMax) {
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  private void discardOldDeliveries(int discardCount) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttClientContext.discardOldDeliveries(" + discardCount + ')');
    }
    int discardedCount = 0;
    while (!toDeliverList.isEmpty()) {
      MqttDelivery deliveryCtx = toDeliverList.removeFirst();
      deliveryCtx.setStatus(MqttDelivery.FINAL);
      discardedCount++;
      droppedMessageCount++;
      if (MqttAdapter.sysTopicActive()) {
        MqttAdapter.getMessagesDropped().incrementAndGet();
      }
      if (!isClean() && deliveryCtx.getQos() > 0) {
        setModified();
      }
      Long msgOrder = deliveryCtx.getMsgOrder();
      // The message is loaded with QoS 1 whatever the delivery's QoS.
      MqttMessage msg = mqttAgent.loadMessage(msgOrder, 1, isClean());
      if (msg != null) {
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "MqttClientContext.discardOldDeliveries msg#" + msgOrder
              + ", durableAckCounter=" + msg.durableAckCounter
              + ", acksCounter=" + msg.acksCounter);
        }
        // Durable QoS > 0 deliveries only raised durableAckCounter when queued, not acksCounter.
        // acksCounter is raised here so the following decrAckCounters call starts from a counted
        // delivery.
        if (!isClean() && deliveryCtx.getQos() > 0) {
          msg.acksCounter++;
        }
        mqttAgent.decrAckCounters(msgOrder, msg, isClean());
      } else if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger
            .log(BasicLevel.DEBUG, "Could not remove message #" + msgOrder);
      }
      // Checked after removal, so at least one delivery goes when the list is non-empty. Example:
      // discardCount 100 with 40 pending removes all 40.
      if (discardedCount >= discardCount) {
        break;
      }
    }
  }
  
  /**
   * Extract Clean Session TTL from agent configuration.
   */
  private void initClientIdTTL() {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG , "initClientIdTTL");
    }
    // The property holds comma-separated pattern=seconds pairs. The key is a regular expression
    // matched against the whole client id.
    String clientsTTL = AgentServer.getProperty("com.talvevik.jorammq.mqtt.clean.clients");
    if (clientsTTL != null) {
      StringTokenizer st = new StringTokenizer(clientsTTL, ",");
      while (st.hasMoreTokens()) {
        String token = st.nextToken();
        String[] values = token.split("=");
        // A token without exactly one '=' is logged and skipped.
        if (values.length != 2) {
          if (logger.isLoggable(BasicLevel.WARN)) {
            logger.log(BasicLevel.WARN, "initClientIdTTL: com.talvevik.jorammq.mqtt.clean.clients bad token " + token);
          }
          continue;
        }
        String key = values[0].trim();
        String value = values[1].trim();
        if (Pattern.matches(key, getClientId())) {
          // Every token is checked, so the last matching pair wins. Example:
          // "sensor.*=60,sensor1=30" gives 30 for id sensor1. A non-numeric value makes
          // Integer.parseInt throw NumberFormatException.
          TTL = Integer.parseInt(value);
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG , "initClientIdTTL: key " + key + " match " + getClientId()
                      + ", TTL = " + TTL);
          }
        }
      }
    }
    // No match, or a match of 0, falls back to the adapter's default.
    if (TTL == 0) {
      TTL = MqttAdapter.getDefaultMessageTTL(); // default values
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG , "initClientIdTTL: default TTL = " + TTL);
      }
    }
    // Converts seconds to milliseconds. Example: 60 becomes 60000, the unit checkMessagesTTL
    // compares against timestamps.
    TTL *= 1000;
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG , "initClientIdTTL = " + TTL);
    }
  }

  public int getTTL() {
    return TTL;
  }

  int checkMessagesTTL(long currentTime) {
    long start = System.currentTimeMillis();
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, id + "checkMessagesTTL(" + currentTime + ')');
    }
    List<MqttDelivery> newToDeliverList = new ArrayList<MqttDelivery>();
    int expired = 0;
    // The list is drained and rebuilt. Deliveries whose message cannot be loaded, or whose topic
    // cannot be parsed, are not put back.
    while (!toDeliverList.isEmpty()) {
      MqttDelivery deliveryCtx = toDeliverList.removeFirst();
      
      Long msgOrder = deliveryCtx.getMsgOrder();
      MqttMessage msg = mqttAgent.loadMessage(msgOrder, deliveryCtx.getQos(), isClean());
      if (msg != null) {
        int ttl = TTL;

        if (MqttAdapter.isTopicTTLActive()) {
          try {
            Integer topicTTL = getTopicTTL(MqttTopicPath.parse(msg.getMsg().toName));
            // A topic TTL is used when the client has none or when it is shorter. Example: client
            // 60000 and topic 30000 gives 30000; client 0 takes the topic value.
            if (topicTTL != null && (TTL == 0 || TTL > topicTTL)) {
              ttl = topicTTL; // topic TTL overwrites client id default value.
            }
          } catch(Exception e) {
            // should never happen
            if (logger.isLoggable(BasicLevel.DEBUG)) {
              logger.log(BasicLevel.DEBUG, "checkMessagesTTL", e);
            }
            continue;
          }
        }
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "checkMessagesTTL: msg= " + msg.getId()
              + ", topicPath=" + msg.getMsg().toName
              + ", ttl = " + ttl
              + ", expire = " + ((ttl > 0) && (currentTime > (msg.getMsg().timestamp + ttl)))
              + ", momMsg.isValid = " + msg.isValid(currentTime));
        }
        // Expired when a TTL applies, the message has a timestamp, and the TTL has elapsed, or
        // when the message reports itself invalid. Example: timestamp 1000, ttl 500, currentTime
        // 1600 means expired.
        if (((ttl > 0) && (msg.getMsg().timestamp > 0) && (currentTime > (msg.getMsg().timestamp + ttl)))
            || !msg.isValid(currentTime)) {
          mqttAgent.decrAckCounters(msgOrder, msg, isClean());
          // Do not decrease acksCounter because the delivery is considered acked.
          droppedMessageCount++;
          expired++;
        } else {
          newToDeliverList.add(deliveryCtx);
        }
      }
    }
    if (newToDeliverList.size() > 0) {
      // The survivors go back in their original order, since the list is empty at this point.
      toDeliverList.addAll(newToDeliverList);
    }
    logger.log(BasicLevel.INFO, "Clean messages " + getClientId() + " -> " + expired +
	            " messages in " + (System.currentTimeMillis() - start) + "ms");
    return expired;
  }

  private Integer getTopicTTL(MqttTopicPath topicPath) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG , "getTopicTTL topicPath = " + topicPath);
    }
    // Exact topic paths are looked up first in the adapter's cache.
    HashMap<MqttTopicPath, Integer> ttls = MqttAdapter.getTopicPathTTL();
    if (ttls != null) {
      Integer ttl = ttls.get(topicPath);
      if (ttl != null) {
        return ttl;
      }
    }
    Integer ret = null;
    HashMap<MqttTopicFilter, Integer> multiTTL = MqttAdapter.getMultiLevelTopicPathTTL();
    if (multiTTL != null) {
      // Otherwise the smallest TTL among all matching multi-level filters is chosen and cached
      // under the exact path, creating the cache when absent. No match returns null and caches
      // nothing.
      for (MqttTopicFilter mtf : multiTTL.keySet()) {
        if (mtf.match(topicPath)) {
          Integer ttl = multiTTL.get(mtf);
          if (ttl != null) {
            if ((ret == null) || (ttl < ret)) {
              if (ttls == null) {
                ttls = new HashMap<MqttTopicPath, Integer>();
                MqttAdapter.setTopicPathTTL(ttls);
              }
              ttls.put(topicPath, ttl);
              ret = ttl;
            }
          }
        }
      }
    }
    return ret;
  }

  public long getLastConnection() {
    return lastConnection;
  }
  
  public void setLastConnection(long lastConnection) {
    // Only durable contexts record and persist the last connection time.
    if (!isClean()) {
      this.lastConnection = lastConnection;
      modifiedState = true;
      setModified();
    } 
  }

  @Override
  public String getLastCnx() {
    if (isConnected()) {
      return "connected";
    } else if (lastConnection < 1) {
      return "";
    } else {
      StringBuffer buff = new StringBuffer();
      // Elapsed time is split into whole days, hours, minutes and seconds, omitting zero parts.
      // Example: 90061000 ms gives "1D1H1M1S"; less than a second gives "".
      long delta = System.currentTimeMillis() - lastConnection;
      long ddays = delta / (24 * 3600 * 1000L);
      if (ddays > 0) { delta -= (ddays * (24 * 3600 * 1000L)); buff.append(ddays + "D"); };
      long dhours = delta / (3600 * 1000L);
      if (dhours > 0) { delta -= (dhours * (3600 * 1000L)); buff.append(dhours + "H"); };
      long dminutes = delta / (60 * 1000L);
      if (dminutes > 0) { delta -= (dminutes * (60 * 1000L)); buff.append(dminutes + "M"); };
      long dsecs = delta / (1000L);
      if (dsecs > 0) { delta -= (dsecs * (1000L)); buff.append(dsecs + "S"); };
      return buff.toString();
    }
  }
  
  @Override
  public void purge() {
    // The purge is not done here: a MqttPurgeNot is sent to the agent, which handles it in its own
    // reaction.
    Channel.sendTo(mqttAgent.getId(), new MqttPurgeNot(id));
  }
  
  public String status() {
    StringBuilder strbuf = new StringBuilder();
    strbuf.append("MQTTClientContext ClientId=").append(getClientId())
      .append(isConnected()? " CONNECTED" : " DISCONNECTED");
    strbuf.append("\n # Clean: ").append(isClean())
      .append(", Queued QoS0: ").append(isQueuedQos0())
      .append(", TTL: ").append(getTTL());
    strbuf.append("\n # Last connection: ").append(lastConnection > 0 ? new java.util.Date(lastConnection): "-")
      .append(", Connections since last boot: ").append(getConnectCount());
    // Delivered here means delivered and acknowledged: the total sent minus those still in
    // deliveredTable.
    strbuf.append("\n # Delivered: ").append(getDeliveredMessageCount() - getNotAckedMessageCount())
      .append(", Queued: ").append(getNotAckedMessageCount())
      .append(", Waiting: ").append(getToDeliverMessageCount())
      .append(", Dropped: ").append(getDroppedMessageCount());
    return strbuf.toString();
  }

  void registerMBean() {
    if (id.isSharedSub()) {
      logger.log(BasicLevel.WARN, "Should not register shared-subscription MBean: "
          + id.getId());
      return;
    }
    // The flag makes registration happen once, and unregisterMBean only undoes a real
    // registration.
    if (! mbeanRegistered) {
      MqttAgent.registerMBean(this, MqttAgent.getClientJmxName(id.getId()));
      mbeanRegistered = true;
    }
  }
  
  void unregisterMBean() {
    if (id.isSharedSub()) {
      logger.log(BasicLevel.WARN, "Should not unregister shared-subscription MBean: "
          + id.getId());
      return;
    }
    if (mbeanRegistered) {
      MqttAgent.unregisterMBean(MqttAgent.getClientJmxName(id.getId()));
      mbeanRegistered = false;
    }
  }

  @Override
  public String toString() {
    // lastConnection 0 is printed as the epoch date.
    return "MqttClientContext[" + id + ", durable=" 
        + !isClean() + ", connected=" + isConnected()
        + ", last=" + new Date(lastConnection) + ", modified=" + modified + "]";
  }
  
  public int getEncodableClassId() {
    // Identifies this type in encoded data; decode relies on Factory building an empty instance
    // for it.
    return 262149;
  }

  // -----------------------
  //  Encodable attributes
  // -----------------------
  // mqttMsgIdCounter 2
  // lastGroupToGarbage 8
  // maxQueuedCount 4
  // lastConnection 8
  // boolean bit encoded :
  //  queuedQos0 1
  //  discardOld 1
  //  hasSharedSubscriptionIds 1
  //  hasGarbage 1
  //  clean 1
  // 23
  // ---------------------
  // sharedSubscriptionIds ?
  //  size 4
  //  ... size * (string, byte)
  // 
  public int getEncodedSize() throws Exception {
    // 23 fixed bytes: 2 counter, 8 group id, 4 queue cap, 8 connection time, 1 flag byte. A
    // shared-id map adds a 4-byte size plus each name's encoded size and 1 id byte.
    int res = 2 + 8 + 4 + 8 + 1;
    if (sharedSubscriptionIds != null) {
      res += 4;
      Set<Map.Entry<String, Byte>> entries =
          sharedSubscriptionIds.entrySet();
      for (Iterator<Map.Entry<String, Byte>> iterator = entries.iterator(); iterator.hasNext();) {
        Map.Entry<String, Byte> entry = iterator.next();
        res += EncodableHelper.getStringEncodedSize(entry.getKey());
        res += 1;
      }
    }
    return res;
  }
  
  /**
   * Field order here must match decode exactly; only these fields survive. The lists, tables, TTL
   * and counters are rebuilt by load and init.
   */
  public void encode(Encoder encoder) throws Exception {
    encoder.encode16(mqttMsgIdCounter);
    encoder.encode64(lastGroupToGarbage);
    encoder.encode32(maxQueuedCount);
    encoder.encode64(lastConnection);
    boolean hasShared = (sharedSubscriptionIds != null);
    // One byte carries five flags: 0x10 queuedQos0, 0x08 discardOld, 0x04 map present, 0x02
    // hasGarbage, 0x01 clean. Example: a durable client with queuedQos0 and a shared map encodes
    // 0x14.
    byte bitArray = 0x00000000; // clean == false
    if (queuedQos0) { bitArray = (byte)(bitArray | 0x00000010); }
    if (discardOld) { bitArray = (byte)(bitArray | 0x00000008); }
    if (hasShared) { bitArray = (byte)(bitArray | 0x00000004); }
    if (hasGarbage) { bitArray = (byte)(bitArray | 0x00000002); }
    if (clean) { bitArray = (byte)(bitArray | 0x00000001); }
    encoder.encodeByte(bitArray);
    if (hasShared) {
      encoder.encode32(sharedSubscriptionIds.size());
      Set<Map.Entry<String, Byte>> entries =
          sharedSubscriptionIds.entrySet();
      for (Iterator<Map.Entry<String, Byte>> iterator = entries.iterator(); iterator.hasNext();) {
        Map.Entry<String, Byte> entry = iterator.next();
        encoder.encodeString(entry.getKey());
        encoder.encodeByte(entry.getValue());
      }
    }
  }

  public void decode(Decoder decoder) throws Exception {
    // decode reads the same order as encode; a mismatch would shift every later field.
    mqttMsgIdCounter = decoder.decode16();
    lastGroupToGarbage = decoder.decode64();
    maxQueuedCount = decoder.decode32();
    lastConnection = decoder.decode64();
    byte bitArray = decoder.decodeByte();
    int queuedQos0Flag = (bitArray & 0x00000010);
    queuedQos0 = (queuedQos0Flag == 0x00000010);
    int discardOldFlag = (bitArray & 0x00000008);
    discardOld = (discardOldFlag == 0x00000008);
    int hasSharedFlag = (bitArray & 0x00000004);
    boolean hasShared = (hasSharedFlag == 0x00000004);
    int hasGarbageFlag = (bitArray & 0x00000002);
    hasGarbage = (hasGarbageFlag == 0x00000002);
    int cleanFlag = (bitArray & 0x00000001);
    clean = (cleanFlag == 0x00000001);
    // Both maps are rebuilt from the one stored map, so each id maps back to its name.
    if (hasShared) {
      int sharedSubscriptionIdSize = decoder.decode32();
      sharedSubscriptionIds = new HashMap<String, Byte>(sharedSubscriptionIdSize);
      sharedSubscriptionNames = new HashMap<Byte, String>(sharedSubscriptionIdSize);
      for (int i = 0; i < sharedSubscriptionIdSize; i++) {
        String subscriptionName = decoder.decodeString();
        Byte subscriptionId = decoder.decodeByte();
        sharedSubscriptionIds.put(subscriptionName, subscriptionId);
        sharedSubscriptionNames.put(subscriptionId, subscriptionName);
      }
    }
    // Recomputes discardCount, which is not stored, from the decoded discardOld and
    // maxQueuedCount.
    initDiscardCount();
  }
  
  public static class Factory implements EncodableFactory {
    public Encodable createEncodable() {
      // Returns an empty context for decode to fill.
      return new MqttClientContext();
    }
  }
  
}
