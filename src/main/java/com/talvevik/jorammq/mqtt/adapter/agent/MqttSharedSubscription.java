package com.talvevik.jorammq.mqtt.adapter.agent;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.agent.Channel;
import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.EncodableFactory;
import fr.dyade.aaa.common.encoding.EncodableHelper;
import fr.dyade.aaa.common.encoding.Encoder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * A shared subscription corresponds to a shared MQTT client.
 */
public class MqttSharedSubscription implements Serializable, Encodable, MqttSharedSubscriptionMBean {
  /**
   * Only the subscription QoS and the client ids go through encode/decode. The name, transaction
   * name, agent and client context are restored by load().
   */
  private static final long serialVersionUID = 5790655456205128526L;

  /**
   * Shared by all instances; every debug message is guarded by isLoggable so the strings are built
   * only when debug is on.
   */
  public static Logger logger = Debug.getLogger(MqttSharedSubscription.class.getName());

  /**
   * When set, a queuing client may be selected for delivery: the client with the smallest
   * ratio of messages to deliver to max inpipe value is chosen when no other client can
   * take the message.
   */
  public static boolean optimizeDelivery =
      AgentServer.getBoolean("com.talvevik.jorammq.mqtt.sharedSubscription.optimizeDelivery");

  /**
   * Use optimized algorithm to select client to deliver, enabled by default.
   * An optimized version uses categorisation of clients, dispatching the message to subscriber
   * with the best matching ratio for best load balancing.
   */
  public static boolean optimizedAllocation =
      !AgentServer.getBoolean("com.talvevik.jorammq.mqtt.sharedSubscription.removeOptimizedAllocation");

  /**
   * Name of this shared subscription.
   */
  private String sharedSubscriptionName;

  /**
   * Transaction identifier.
   * Is the concatenation of <code>MQTT_SHS_</code> "prefix" with the shared
   * subscription name.
   */
  private String txName;

  /** List of clients sharing this subscription. */
  private List<SharingClientContext> clients;

  /** Index of the next client to deliver a message. */
  private int index;

  /** QoS of the subscription. */
  private int subscriptionQos;

  /** Shared subscription identifier of the last selected client. */
  private Byte sharedSubscriptionId;

  /** This attribute is set to <code>true</code> when modified. */
  private boolean modified;

  /**
   * Indicates whether the JMX management bean is registered or not.
   */
  private boolean mbeanRegistered;
  
  /** The client context of the shared subscription. */
  private MqttClientContext sharedSubscription;

  /** MQTT agent. */
  private MqttAgent mqttAgent;

  /**
   * Loads the shared subscription identified by this name,
   * returns <code>null</code> if no such shared subscription exists.
   *
   * @param shareName name of the shared subscription.
   * @return The shared subscription loaded, null if no such shared subscription exists.
   * @throws Exception If an unexpected error occurs during loading.
   */
  public static MqttSharedSubscription load(String shareName, MqttAgent mqttAgent) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttSharedSubscription.load(" + shareName + ')');
    }
    String txName = getTxName(shareName);
    // Returns null when nothing was saved under this name, for instance for a clean subscription,
    // which save() never stores.
    MqttSharedSubscription sharedSub = (MqttSharedSubscription)AgentServer.getTransaction().load(txName);
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "sharedSub=" + sharedSub);
    }

    if (sharedSub != null) {
      // These fields are not part of the encoded form, so they must be set again after every load.
      sharedSub.sharedSubscriptionName = shareName;
      sharedSub.txName = txName;
      sharedSub.mqttAgent = mqttAgent;

      sharedSub.sharedSubscription = MqttClientContext
                                          .loadSharedSubscriptionContext(
                                              new MqttQueueId(shareName, true),
                                              mqttAgent);
    }
    return sharedSub;
  }

  /**
   * Returns the transaction identifier.
   *
   * @param shareName name of the shared subscription.
   * @return the transaction identifier.
   */
  public static String getTxName(String shareName) {
    return "MQTT_SHS_" + shareName;
  }

  /**
   * Empty constructor to enable loading.
   */
  public MqttSharedSubscription() {
  }

  /**
   * Constructs a new shared subscription with the specified name and the
   * specified subscription QoS.
   * The client context of the shared subscription is loaded if it exists,
   * else a new one is created.
   *
   * @param shareName          Name of the shared subscription.
   * @param clean              True if the shared subscription is cleaned on
   * subscribing.
   * @param subscriptionQos    The QoS required.
   * @param mqttAgent          MQTT agent.
   *
   * @exception Exception      If an error occurs while loading the client context.
   */
  public MqttSharedSubscription(String shareName, boolean clean,
                                int subscriptionQos,
                                MqttAgent mqttAgent) throws Exception {
    this.sharedSubscriptionName = shareName;
    this.subscriptionQos = subscriptionQos;
    this.mqttAgent = mqttAgent;
    MqttQueueId id = new MqttQueueId(shareName, true);

    sharedSubscription = MqttClientContext
                              .loadSharedSubscriptionContext(id, mqttAgent);

    // A loaded context keeps its stored settings. Only a newly created one is marked with
    // setQueuedQos0(true).
    if (sharedSubscription == null) {
      // First subscription, create a new one.
      sharedSubscription = new MqttClientContext(id, clean, mqttAgent);

      sharedSubscription.setQueuedQos0(true);
    }

    // Same key that load() and delete() use, "MQTT_SHS_" followed by the share name.
    txName = getTxName(shareName);

    clients = new ArrayList<>();
    index = 0;
  }

  /**
   * @see com.talvevik.jorammq.mqtt.adapter.agent.MqttSharedSubscriptionMBean#getName()
   */
  @Override
  public String getName() {
    return sharedSubscriptionName;
  }

  /**
   * @see com.talvevik.jorammq.mqtt.adapter.agent.MqttSharedSubscriptionMBean#isClean()
   */
  @Override
  public boolean isClean() {
    return sharedSubscription.isClean();
  }

  /**
   * @see com.talvevik.jorammq.mqtt.adapter.agent.MqttSharedSubscriptionMBean#getClientCount()
   */
  @Override
  public int getClientCount() {
    return clients.size();
  }

  /**
   * @see com.talvevik.jorammq.mqtt.adapter.agent.MqttSharedSubscriptionMBean#getToDeliverMessageCount()
   */
  @Override
  public int getToDeliverMessageCount() {
    return sharedSubscription.getToDeliverMessageCount();
  }

  /**
   * Adds a client accessing this shared subscription.<br>
   * If the client is already stored, updates its identifier.
   *
   * @param clientId              Client to add.
   * @param sharedSubscriptionId  Identifier of the client on this shared subscription.
   */
  public void addClient(String clientId, Byte sharedSubscriptionId) {
    // Clients are unique by client id. A second add for the same id only replaces its shared
    // subscription identifier and keeps its place in the rotation.
    SharingClientContext ctx = null;
    Iterator<SharingClientContext> it = clients.iterator();
    while (it.hasNext()) {
      SharingClientContext c = it.next();
      if (c.clientId.equals(clientId)) {
        ctx = c;
        break;
      }
    }

    if (ctx == null) {
      clients.add(new SharingClientContext(clientId, sharedSubscriptionId));
    } else {
      ctx.sharedSubscriptionId = sharedSubscriptionId;
    }

    // Set even when only the identifier changed, so the next save() writes the list.
    modified = true;
  }

  /**
   * Removes a  client from the sharing clients of this shared subscription.
   *
   * @param clientId Client to remove.
   */
  public void removeClient(String clientId) {
    // Only the first entry with this id is removed, and the object is marked modified only if one
    // was found.
    Iterator<SharingClientContext> it = clients.iterator();
    while (it.hasNext()) {
      if (it.next().clientId.equals(clientId)) {
        it.remove();
        modified = true;
        break;
      }
    }
  }

  /**
   * @see com.talvevik.jorammq.mqtt.adapter.agent.MqttSharedSubscriptionMBean#getSubscriptionQos()
   */
  @Override
  public int getSubscriptionQos() {
    return subscriptionQos;
  }

  /**
   * Get the shared subscription identifier.
   *
   * @return  The shared subscription identifier.
   */
  public Byte getSharedSubscriptionId() {
    return sharedSubscriptionId;
  }

  /**
   * Advances the round-robin cursor and wraps to 0 past the last client, so the next search starts
   * after the client just visited.
   */
  private void nextIndex() {
    index++;
    if (index >= clients.size()) {
      index = 0;
    }
  }

  /**
   * Brings the cursor back to 0 when it points past the end, which happens after a removal or when
   * the list has shrunk since the last call.
   */
  private void checkIndex() {
    if (index >= clients.size()) {
      index = 0;
    }
  }

  /**
   * Called when a client has been chosen to deliver message.
   * @param sharingClientCtx Sharing client to be selected.
   */
  private void selectClient(SharingClientContext sharingClientCtx) {
    // Remembered so getSharedSubscriptionId() returns the identifier of the client most recently
    // chosen by nextClient().
    sharedSubscriptionId = sharingClientCtx.sharedSubscriptionId;
  }

  /**
   * Returns the client context of this shared subscription.
   *
   * @return The client context of this shared subscription.
   */
  public MqttClientContext getSharedSubscription() {
    return sharedSubscription;
  }

  /**
   * Returns the client context to deliver a message.
   * If no sharing client is available, then it returns the client
   * context of this shared subscription.
   *
   * @return The client context to deliver the next message.
   */
  public MqttClientContext nextClient() {
    // Slot 0 holds the first fallback, slot 1 the second. The final loop tries them in index
    // order, so a client with exactly one free place wins over a queuing client.
    final int RECV_MAX = 0;
    final int LOAD_MIN = 1;
    final int NB_MAX = 2;
    int[] indexes = new int[NB_MAX];
    SharingClientContext[] contexts = new SharingClientContext[NB_MAX];

    int clientCount = clients.size();

    final int RATIO_MAX = 100;
    // Starts above the clamp limit of 100, so even a queuing client at full load is kept as a
    // candidate.
    int bestEnqueuedRatio = RATIO_MAX + 1;

    // The -1 values mark empty slots. In legacy mode the slots are never read, so they are left at
    // 0.
    if (optimizedAllocation)
      Arrays.fill(indexes, -1);

    // The search starts at the saved cursor and tries at most one pass over the clients, which
    // spreads messages in round-robin order.
    checkIndex();
    for (int i = 0; i < clientCount; i++) {
      SharingClientContext sharingClientCtx = clients.get(index);
      MqttClientContext c = sharingClientCtx.getClientContext();

      if (c == null) {
        // The client has been deleted, remove it from the clients list.
        clients.remove(index);
        checkIndex();

      } else if (!c.isConnected()) {
        // The client is not connected.
        nextIndex();

      } else if (c.isQueuing()) {
        // The client is in queuing mode.
        
        // If optimized delivery is set then save client with the best ratio "enqueued" messages / maximum messages that can be delivered.
        // The delivery to this client will be attempted if no client is deliverable, else this client will be leave untouched.
        if (optimizedAllocation && optimizeDelivery) {
          // Load in percent of the client's limit. With a limit of 50 and 20 pending messages the
          // ratio is 40. A limit of 0 or less is treated as 100, and the result is clamped to 100.
          int ratioMax = c.getMaxMessagesDelivered();
          if (ratioMax <= 0) ratioMax = RATIO_MAX;
          
          int ratio = c.getToDeliverMessageCount() * 100 / ratioMax;
          if (ratio > RATIO_MAX) ratio = RATIO_MAX;
          if (ratio < bestEnqueuedRatio) {
            // Save this subscriber and ratio found.
            indexes[LOAD_MIN] = index;
            contexts[LOAD_MIN] = sharingClientCtx;
            bestEnqueuedRatio = ratio;
          }
        }
        nextIndex();
      } else if (!optimizedAllocation) {
        // Legacy algorithm.
        if (c.getToDeliverMessageCount() < c.getMaxMessagesDelivered()) {
          // The client can deliver messages, select it for next message.
          selectClient(sharingClientCtx);
          nextIndex();
          return c;
        }
        nextIndex();
      } else {
        // The client is not queuing.
        // If this client can deliver messages under its threshold select it, else remember
        // the first client that can accept exactly one more message.
        int inpipeCount = c.getToDeliverMessageCount() + c.getNotAckedMessageCount() + c.getNotReleasedMessageCount();

        // A limit of 0 or less means no limit, and a client with nothing in flight is always
        // accepted. With a limit of 10, a client with 8 in flight is chosen at once, one with 9 is
        // kept as a fallback, and one with 10 is skipped.
        if (c.getMaxMessagesDelivered() <= 0
            || inpipeCount + 1 < c.getMaxMessagesDelivered()
            || inpipeCount == 0) {
          // The client can deliver messages under its threshold, or if all in pipe are completed.
          selectClient(sharingClientCtx);
          nextIndex();
          return c;

        } else if (indexes[RECV_MAX] < 0 && inpipeCount + 1 == c.getMaxMessagesDelivered()) {
          // If not already memorized, memorize client than will accept a next message.
          indexes[RECV_MAX] = index;
          contexts[RECV_MAX] = sharingClientCtx;
          nextIndex();
        } else {
          nextIndex();
        }
      }
    }
    if (optimizedAllocation) {
      for (int opt = 0; opt < NB_MAX; opt++) {
        if (indexes[opt] >= 0) {
          // The cursor is moved to the fallback client before nextIndex(), so round-robin resumes
          // just after it.
          index = indexes[opt];
          selectClient(contexts[opt]);
          nextIndex();
          return contexts[opt].getClientContext();
        }
      }

      // No client available, return the client for queuing.
      return sharedSubscription;
    }
    
    // No client available, look again for a connected client that can accept messages.
    // If no client can be found, return the client for queuing.
    if (optimizeDelivery) {
      // The first pass may have removed deleted clients, so the count is read again. This pass
      // also accepts clients in queuing mode.
      clientCount = clients.size();
      for (int i = 0; i < clientCount; i++) {
        SharingClientContext sharingClientCtx = clients.get(index);
        MqttClientContext c = sharingClientCtx.getClientContext();
      
        if (c == null) {
          // The client has been deleted, remove it from the clients list.
          clients.remove(index);
          checkIndex();
      
        } else if (!c.isConnected()) {
          // The client is not connected.
          nextIndex();
      
        } else {
          // If the client can accept messages then return it.
          if (c.isConnected() && c.getToDeliverMessageCount() < c.getMaxMessagesDelivered()) {
            selectClient(sharingClientCtx);
            nextIndex();
            return c;
          }
          nextIndex();
        }
      }
    }
    
    // No client available, return the client for queuing.
    return sharedSubscription;
  }

  /**
   * Idempotent: the flag prevents registering the same JMX name twice.
   */
  void registerMBean() {
    // Do not register the management bean if it is already registered
    if (! mbeanRegistered) {
      MqttAgent.registerMBean(this, MqttAgent.getSharedSubscriptionJmxName(sharedSubscriptionName));
      mbeanRegistered = true;
    }
  }

  void unregisterMBean() {
    // Unregister the management bean only if it is registered
    if (mbeanRegistered) {
      MqttAgent.unregisterMBean(MqttAgent.getSharedSubscriptionJmxName(sharedSubscriptionName));
      mbeanRegistered = false;
    }
  }

  /**
   * Saves the shared subscription when modified, unless it is clean.
   */
  public void save() {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttSharedSubscription.save()");

    // Do not save the shared subscription if it is clean
    if (sharedSubscription.isClean()) {
      return;
    }

    try {
      if (modified)
        AgentServer.getTransaction().save(this, txName);

    } catch (Exception exc) {
      logger.log(BasicLevel.ERROR,
                 "MqttSharedSubscription named [" + sharedSubscriptionName + "] could not be saved", exc);

    } finally {
      // Cleared even when the save fails, so a failed save is written again only after the next
      // change.
      modified = false;
    }
  }

  /**
   * Deletes the shared subscription.
   */
  public void delete() {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttSharedSubscription.delete(): " + sharedSubscriptionName);

    // Do not delete the shared subscription if it is clean
    if (sharedSubscription.isClean()) {
      return;
    }

    // Delete the shared subscription.
    AgentServer.getTransaction().delete(txName);
  }

  /**
   * Operation purging the shared subscription, that is deleting all messages
   * in the sending queue.
   */
  @Override
  public void purge() {
    // The purge runs later in the agent, when it handles the notification, not during this call.
    Channel.sendTo(mqttAgent.getId(),
                   new MqttPurgeNot(sharedSubscription.getId()));
  }

  @Override
  public String listClients() {
    return clients.toString();
  }

  /**
   * Returns the class identifier of this <code>MqttSharedSubscription</code> class.
   *
   * @return The class identifier.
   */
  public int getEncodableClassId() {
    return 262158;
  }

  /**
   * Evaluates the encoded size.
   *
   * @return The encoded size.
   */
  public int getEncodedSize() throws Exception {
    // subscriptionQos              (byte)    1o
    // clients size                 (int)   + 4o
    int encodedSize = 5;

    for (SharingClientContext c : clients) {
      encodedSize += EncodableHelper.getStringEncodedSize(c.clientId);
    }

    return encodedSize;
  }

  /**
   * Encodes the data.
   *
   * @param encoder The I/O stream to write to.
   */
  public void encode(Encoder encoder) throws Exception {
    // The QoS is written as one byte, so only values that fit a byte round-trip.
    encoder.encodeByte((byte)subscriptionQos);

    encoder.encodeUnsignedInt(clients.size());
    for (SharingClientContext c : clients) {
      encoder.encodeString(c.clientId);
    }
  }

  /**
   * Decodes the data.
   *
   * @param decoder The I/O stream to read from.
   */
  public void decode(Decoder decoder) throws Exception {
    subscriptionQos  = decoder.decodeByte();
    int clientCount  = decoder.decodeUnsignedInt();
    clients = new ArrayList<>(clientCount);
    for (int i = 0; i < clientCount; i++) {
      SharingClientContext c;
      // Identifiers are not encoded, so they stay null until addClient() sets them again.
      c = new SharingClientContext(decoder.decodeString(), null);
      clients.add(c);
    }
  }

  @Override
  public String dump(boolean details) {
    StringBuilder strbuf = new StringBuilder();
    dump(strbuf, details);
    return strbuf.toString();
  }

  /**
   * Displays the content of this shared subscription.<br>
   * The detailed display adds the list of clients sharing this subscription.
   *
   * @param strbuf        Where to put the result.
   * @param details       <code>true</code> to detailed display.
   */
  public void dump(StringBuilder strbuf, boolean details) {
    strbuf.append("MqttSharedSubscription name=").append(sharedSubscriptionName).append('\n');
    strbuf.append("# Clean: ").append(sharedSubscription.isClean())
          .append(", QoS: ").append(subscriptionQos)
          .append('\n');
    strbuf.append("# Clients: ").append(clients.size()).append(", Waiting: ").append(getToDeliverMessageCount()).append('\n');
    if (details) {
      strbuf.append("# Clients: ");
      for (SharingClientContext client : clients) {
        strbuf.append(client.clientId).append(", ");
      }
      strbuf.append("\n");
    }
  }

  @Override
  public String toString() {
    return "MqttSharedSubscription [sharedSubscriptionName=" + sharedSubscriptionName + ", txName=" + txName + ", clients=" + clients + ", index=" + index
        + ", subscriptionQos=" + subscriptionQos + ", modified=" + modified + "]";
  }

  /**
   * Factory class used to create <code>MqttSharedSubscription</code> instances,
   * when operations of the Joram API are processed.
   */
  public static class Factory implements EncodableFactory {
    /**
     * Creates a void <code>MqttSharedSubscription</code> instance.
     *
     * @return The created <code>MqttSharedSubscription</code> instance.
     */
    public Encodable createEncodable() {
      return new MqttSharedSubscription();
    }
  }

  /**
   * Class used to save the MQTT clients accessing this shared subscription.
   */
  class SharingClientContext {
    /** The client id. */
    String clientId;
    /** The client key for the request queue. */
    Byte sharedSubscriptionId;
    /** The client context. */
    MqttClientContext ctx;

    /**
     * Constructs a new <code>SharingClientContext</code>.
     *
     * @param clientId              Client identifier.
     * @param sharedSubscriptionId  Client key for the request queue
     */
    public SharingClientContext(String clientId, Byte sharedSubscriptionId) {
      this.clientId = clientId;
      this.sharedSubscriptionId = sharedSubscriptionId;
    }

    /**
     * Returns the matching <code>MqttClientContext</code>.
     *
     * @return The <code>MqttClientContext</code> matching the client identifier.
     */
    MqttClientContext getClientContext() {
      // Only a non-null lookup is cached. A client that is not found is looked up again on every
      // call, and nextClient() removes the entry once the result is null.
      if (ctx == null) {
        ctx = mqttAgent.getClientContext(clientId);
      }
      return ctx;
    }

    @Override
    public String toString() {
      return "ClientContext [clientId=" + clientId + ", sharedSubscriptionId=" + sharedSubscriptionId + "]";
    }
  }
}
