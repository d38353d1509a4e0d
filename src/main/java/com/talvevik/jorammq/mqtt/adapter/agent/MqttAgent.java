/*
 * Manages MQTT client sessions on one agent server. react passes each incoming notification,
 * matched by its exact class, to a private doReact handler for connect, disconnect, publish
 * delivery, acknowledgement, subscription, garbage collection or administration. Client contexts
 * and shared subscriptions sit in in-memory tables that are filled from the transaction store the
 * first time an id is looked up. Messages are kept in a message table and stored under names built
 * from their arrival order. agentSave writes back the arrival state and the client contexts
 * modified since the last save. The static helpers and the nested MBean controller send
 * administrative notifications to this agent, and a timer task periodically logs clients that
 * cross configured thresholds.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import com.talvevik.jorammq.mqtt.adapter.FlowChecker;
import com.talvevik.jorammq.mqtt.adapter.MqttAdapter;
import com.talvevik.jorammq.mqtt.codec.QoS;
import com.talvevik.txlog.BlobObjectId;
import com.talvevik.txlog.ObjectId;
import com.talvevik.txlog.StringObjectId;
import com.talvevik.txlog.TxLog;
import com.talvevik.txlog.TxLogTransaction;

import fr.dyade.aaa.agent.Agent;
import fr.dyade.aaa.agent.AgentId;
import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.agent.Channel;
import fr.dyade.aaa.agent.Notification;
import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.util.Transaction;
import fr.dyade.aaa.util.management.MXWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.joram.shared.messages.Message;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public final class MqttAgent extends Agent {
  private static final long serialVersionUID = 3825109131855713804L;
 
  public static final Logger logger = Debug.getLogger(MqttAgent.class.getName());

  /**
   * Read once when the class loads. When true, disconnect calls reallocateDelivered on the
   * disconnecting client context before any other reallocation.
   */
  public static final boolean reallocateDelivered = AgentServer.getBoolean("com.talvevik.jorammq.mqtt.sharedSubscription.reallocateDelivered");
  /**
   * True unless the removal property is set. unsubscribe reallocates a departing client's
   * shared-subscription deliveries only while this flag is true.
   */
  public static final boolean reallocateRefactored = !AgentServer.getBoolean("com.talvevik.jorammq.mqtt.sharedSubscription.removeReallocateRefactored");
  /**
   * Passed as the first argument of reallocateSharedSubscription when a client leaves a shared
   * subscription that still has other members.
   */
  public static final boolean reallocateDeliveredOnUnsubscribe = AgentServer.getBoolean("com.talvevik.jorammq.mqtt.sharedSubscription.reallocateDeliveredOnUnsubscribe");

  /** Logger for adapter tracking. */
  public static Logger tracker = Debug.getLogger("com.talvevik.tracker.MqttAgent");

  /**
   * Created on first use in the publish handler, and only while the tracker logger is enabled at
   * INFO. It stays null otherwise.
   */
  private transient FlowChecker checker = null;

  /**
   * Uses the server id as both the source and destination server, with the fixed MQTT agent stamp.
   * Every static helper below addresses the agent of the local server through this id.
   */
  public static AgentId getDefault(short server) {
    return new AgentId(server, server, AgentId.MqttAgentStamp);
  }

  /**
   * A registration failure is only logged at WARN and never reaches the caller, so agent start-up
   * and client handling continue without the MBean.
   */
  public static void registerMBean(Object mbean, String name) {
    try {
      MXWrapper.registerMBean(mbean, "com.talvevik.jorammq", name);
    } catch (Exception exc) {
      logger.log(BasicLevel.WARN, "registerMBean: " + name, exc);
    }
  }

  /**
   * As with registration, failures are logged at WARN and swallowed.
   */
  public static void unregisterMBean(String name) {
    try {
      MXWrapper.unregisterMBean("com.talvevik.jorammq", name);
    } catch (Exception exc) {
      logger.log(BasicLevel.WARN, "unregisterMBean: " + name, exc);
    }
  }

  /**
   * Sends the notification without waiting for it. The handler's report is never read back here,
   * so the quiet flag only decides whether the handler builds one.
   */
  public static void cleanExpiredMessages(final boolean quiet) {
    Channel.sendTo(getDefault(AgentServer.getServerId()), new CheckMessagesNot(quiet));
  }

  /**
   * The delay is in seconds (removeOldClientContext multiplies it by 1000). No except pattern is
   * given, and quiet is forced to true, so no report is produced.
   */
  public static void deleteOldSessions(final String filter,
                                       final int delay) throws Exception {
    Channel.sendTo(getDefault(AgentServer.getServerId()),
        new DeleteOldSessionsNot(filter,
                                 delay,
                                 null,
                                 true));
  }

  /**
   * Builds a quiet clean-session command for a single id. A client that is connected when the
   * command runs is left untouched by the handler.
   */
  public static void cleanSession(final String clientId) {
    CleanSessionNot not = new CleanSessionNot(true);
    not.addClientId(clientId);
    Channel.sendTo(getDefault(AgentServer.getServerId()), not);
  }

  /**
   * Runs removeOldClientContext with no filter, using the regexp as the exception pattern and the
   * duration as the delay.
   */
  @Deprecated
  public static void cleanOlderSession(final long duration,
                                       final String ignoreRegexp) {
    Channel.sendTo(getDefault(AgentServer.getServerId()),
        new CleanOlderSessionNot(duration, ignoreRegexp, true));
  }

  /**
   * The ids of the durable clients, read from their stored contexts.
   */
  public static String dumpDurableClientIds() {
    // Stored contexts are listed by this name prefix, and the prefix is stripped from each name,
    // e.g. "MQTT_CST_C_sensor1" becomes "sensor1". Unlike the MBean version, this one does not
    // compare the result with the durable client count.
    String prefix = "MQTT_CST_C_";
    String[] names = AgentServer.getTransaction().getList(prefix);
    for (int i = 0; i < names.length; i++)
      names[i] = names[i].substring(prefix.length());
    return Arrays.toString(names);
  }

  /** Transaction log manager */
  private static TxLog txLog = null;

  /**
   * Returns null unless the platform transaction is a TxLogTransaction. agentInitialize sets the
   * value, so it stays null before the agent starts.
   */
  public static TxLog getTxLog() {
    return txLog;
  }

  /** Persistent state of MqttAgent. */
  private transient MqttAgentArrivalState arrivalState;

  /**
   * Holds the in-memory copies of messages, keyed by arrival order. Entries are removed when a
   * message's acksCounter reaches zero.
   */
  private transient MqttMessageTable messageTable;

  /**
   * Table of ClientContexts indexed by ids. Concurrent, as the check task and the MBeans iterate it
   * from other threads while the agent adds and removes clients.
   */
  private transient ConcurrentHashMap<String, MqttClientContext> clientTable;

  /**
   * Looks only in memory and never loads from storage. getClientContext is the variant that falls
   * back to the stored context.
   */
  private MqttClientContext getClientTable(String clientId) {
    return clientTable.get(clientId);    
  }

  /**
   * Registers the client MBean after the put, and only when the prefix rules in
   * needToRegisterClientMbean allow it.
   */
  private void putClientTable(MqttClientContext clientContext) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttAgent.putClientContext(" + clientContext.getClientId() + ')');
    }
    clientTable.put(clientContext.getClientId(), clientContext);

    registerClientMbeanIfNeeded(clientContext);
  }

  /**
   * Unregisters the MBean of the removed context. An unknown id changes nothing apart from the
   * debug log.
   */
  private void removeClientTable(String clientId) {
    MqttClientContext clientContext = clientTable.remove(clientId);
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttAgent.removeClientTable(" + clientId + ") -> " + clientContext);
    }
    if (clientContext != null) {
      clientContext.unregisterMBean();
    }
  }

  /** property to register all clientContexts MBeans */
  public static final String REGISTER_MBEAN_ALL_CLIENT = "com.talvevik.jorammq.mqtt.registerAllClientMbean";

  /** flag to register clientContexts MBeans */
  private static boolean registerAllClientMbean = AgentServer.getBoolean(REGISTER_MBEAN_ALL_CLIENT);

  /** separator for the two next lists */
  public static final String LIST_SEPARATOR = ",";

  /** the list of authorized clientid prefixes to register mbean */
  private static Collection<String> registerMbeanClientAllowedList = null;
  /** property to set the list of authorized clientid prefixes to register mbean */
  public static final String REGISTER_MBEAN_ALLOWED_CLIENT_ID_PREFIX = "com.talvevik.jorammq.mqtt.registerMbeanAllowedClientIdPrefix";
  public static final String REGISTER_MBEAN_ALLOWED_CLIENT_ID_PREFIX_DFLT = "";

  /**
   * Splits the property on commas, trims each entry and drops empty ones. For example, "app-, test
   * ,," gives ["app-", "test"]. The empty default therefore gives an empty list.
   */
  private static void initRegisterMbeanAllowedList() {
    registerMbeanClientAllowedList = new ArrayList<String>();
    String list = AgentServer.getProperty(REGISTER_MBEAN_ALLOWED_CLIENT_ID_PREFIX, REGISTER_MBEAN_ALLOWED_CLIENT_ID_PREFIX_DFLT);

    String[] allowed = list.split(LIST_SEPARATOR);
    for (String prefix : allowed) {
      prefix = prefix.trim();
      if (!prefix.isEmpty()) {
         registerMbeanClientAllowedList.add(prefix);
      }
    }
  }

  /** the list of forbidden clientid prefixes to register mbean */
  private static Collection<String> registerMbeanClientForbiddenList = null;
  /** property to set the list of forbidden clientid prefixes to register mbean */
  public static final String REGISTER_MBEAN_FORBIDDEN_CLIENT_ID_PREFIX = "com.talvevik.jorammq.mqtt.registerMbeanForbiddenClientIdPrefix";
  public static final String REGISTER_MBEAN_FORBIDDEN_CLIENT_ID_PREFIX_DFLT = "Jorammq-MQTT-check-";

  /**
   * Same parsing as the allowed list. The default forbids ids that start with the health-check
   * prefix, so those clients get no MBean even when all clients are registered.
   */
  private static void initRegisterMbeanForbiddenList() {
    registerMbeanClientForbiddenList = new ArrayList<String>();
    String list = AgentServer.getProperty(REGISTER_MBEAN_FORBIDDEN_CLIENT_ID_PREFIX, REGISTER_MBEAN_FORBIDDEN_CLIENT_ID_PREFIX_DFLT);

    String[] forbidden = list.split(LIST_SEPARATOR);
    for (String prefix : forbidden) {
      prefix = prefix.trim();
      if (!prefix.isEmpty()) {
         registerMbeanClientForbiddenList.add(prefix);
      }
    }
  }

  /** true if automatic registering of client mbeans is disabled */
  private static boolean preventAutomaticRegisterClientMbean = false;

  /**
   * Two modes. When registering all clients is off, an id qualifies only if it starts with an
   * allowed prefix. When it is on, any id qualifies unless it starts with a forbidden prefix. For
   * example, with registerAll on and the default list, "Jorammq-MQTT-check-7" returns false and
   * "sensor1" returns true. Each list is built lazily on first use.
   */
  private static boolean needToRegisterClientMbean(String clientId) {
    if (! registerAllClientMbean) {
      if (registerMbeanClientAllowedList == null) {
        initRegisterMbeanAllowedList();
      }
      // if no prefix is defined, by default no client can register its MBean
      preventAutomaticRegisterClientMbean = registerMbeanClientAllowedList.isEmpty();
      for (String prefix : registerMbeanClientAllowedList) {
        if (clientId.startsWith(prefix)) {
          return true;
        }
      }
      return false;
    } else {
      if (registerMbeanClientForbiddenList == null) {
        initRegisterMbeanForbiddenList();
      }
      for (String prefix : registerMbeanClientForbiddenList) {
        if (clientId.startsWith(prefix)) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * Only automatic registration is blocked by the flag. EnableClientMBeanNot still calls
   * registerMBean directly.
   */
  private static void registerClientMbeanIfNeeded(MqttClientContext clientContext) {
    if (!preventAutomaticRegisterClientMbean) {
      if (needToRegisterClientMbean(clientContext.getClientId())) {
        clientContext.registerMBean();
      }
    }
  }

  /** Table of SharedSubscriptionContexts indexed by names. */
  private transient HashMap<String, MqttSharedSubscription> sharedSubscriptionTable;

  /**
   * Name given to the message table when agentInitialize creates it.
   */
  public static final String MQTT_MESSAGE_TABLE = "mqtt-msg-swap";
  /**
   * Byte forms of the same prefixes that getMsgTxName and getDurableAckCounterTxName use as
   * strings. They are meant as the prefix argument of createObjectId.
   */
  public static final byte[] MQTT_MESSAGE_PREFIX_BYTES = "MQTT_AMS_".getBytes();
  public static final byte[] MQTT_DURABLE_ACK_COUNTER_PREFIX_BYTES = "MQTT_DAC_".getBytes();

  /**
   * Client contexts reported as changed between saves. agentSave saves each one and then clears
   * the list.
   */
  private transient List<MqttClientContext> modifiedClientContexts;

  /**
   * Clients that received a reallocated shared delivery during the current reaction. Each is added
   * only once, and triggerDeliveryForSharingClients delivers to them and empties the list.
   */
  private transient List<MqttClientContext> sharingClientContexts;

  /**
   * The fixed stamp matches the one in getDefault, which is how the static helpers reach this
   * agent.
   */
  public MqttAgent() {
    super("MqttAgent", true, AgentId.MqttAgentStamp);
  }
  
  /**
   * Arrival count read at start-up, so the MBean can report arrivals since this start. For
   * example, if the stored counter is 1000 and it is now 1250, getMessageCount returns 250.
   */
  transient long initialMessageCount = 0L;

  public void agentInitialize(boolean firstTime) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttAgent[" + getId() + "].agentInitialize(" + firstTime + ')');
    }

    super.agentInitialize(firstTime);

    // Indicate a MqttAgent has been deployed.
    MqttAdapter.mqttAgentDeployed = true;

    Transaction transaction = AgentServer.getTransaction();
    // The transaction log is exposed through getTxLog only when the platform runs on a
    // TxLogTransaction.
    if (transaction instanceof TxLogTransaction) {
      txLog = ((TxLogTransaction) transaction).getTxlog();
    }

    modifiedClientContexts = new ArrayList<MqttClientContext>();

    // A first start creates fresh arrival state. A restart loads it and records its arrival count
    // as the baseline for getMessageCount.
    if (firstTime) {
      arrivalState = new MqttAgentArrivalState("MQTT_AAS");
    } else {
      arrivalState = MqttAgentArrivalState.load("MQTT_AAS");
      initialMessageCount = arrivalState.getArrivalCount();
    }

    // The arrival state must exist before this call, because it compares the stored durable count
    // with the number of stored client contexts and overwrites the count when they differ. The
    // returned list is discarded.
    getDurableClientIds(null); // check integrity

    messageTable = new MqttMessageTable(MQTT_MESSAGE_TABLE);

    clientTable = new ConcurrentHashMap<>();
    sharedSubscriptionTable = new HashMap<>();

    sharingClientContexts = new ArrayList<MqttClientContext>();

    // Seeds the adapter gauges from the persisted counts, which getDurableClientIds may just have
    // corrected.
    MqttAdapter.getClientsDisconnected().set(arrivalState.getDurableClientCount());
    MqttAdapter.getMessagesQueued().set(arrivalState.getStoredMessageCount());

    mbean = new MqttAgentController();
    registerMBean(mbean, getMBeanName());

    // Idempotent. The timer task is scheduled only if the period property is positive.
    enableCheckClientContext();
  }

  @Override
  public void agentFinalize(boolean lastTime) {
    // Unregisters the agent MBean and cancels the timer task. Client and shared-subscription
    // MBeans are not touched here.
    super.agentFinalize(lastTime);

    unregisterMBean(getMBeanName());
    disableCheckClientContext();
  }
  
  public MqttAgentArrivalState getArrivalState() {
    return arrivalState;
  }

  void addModifiedClientContext(MqttClientContext clientContext) {
    modifiedClientContexts.add(clientContext);
  }

  /**
   * Each pending context is saved, then the list is emptied so the next save starts empty.
   */
  private void saveModifiedClientContexts() {
    for (MqttClientContext modifiedClientContext: modifiedClientContexts) {
      modifiedClientContext.save();
    }
    modifiedClientContexts.clear();
  }

 /**
   * Tries to load a ClientContext.
   * the loaded ClientContext is added to clientTable.
   */
  private MqttClientContext loadClientContext(String clientId) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttAgent.loadClientContext(" + clientId + ')');
    }

    MqttClientContext clientContext;
    try {
      // The false flag marks the id as a client rather than a shared subscription. A stored
      // context that cannot be read is logged and reported as null, exactly like a missing one.
      clientContext = MqttClientContext.loadClientContext(new MqttQueueId(clientId, false), this);
      if (clientContext != null) {
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "loaded: " + clientContext + ')');
        }
        putClientTable(clientContext);
      }
    } catch (Exception exc) {
      // The full stack trace is logged only when debug is enabled; otherwise only the exception
      // message is logged.
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.WARN, "ClientContext named [" + clientId + "] could not be loaded", exc);
      } else {
        logger.log(BasicLevel.WARN, "ClientContext named [" + clientId + "] could not be loaded: " + exc.getMessage());
      }
      return null;
    }
    return clientContext;
  }

  /**
   * Tries to load a shared subscription.
   * the loaded shared subscription is added to sharedSubscriptionTable.
   */
  private MqttSharedSubscription loadSharedSubscription(String shareName) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttAgent.loadSharedSubscription(" + shareName + ')');
    }

    MqttSharedSubscription sharedSubscription;
    try {
      // A shared subscription that loads successfully is cached here, so later lookups by name hit
      // the table.
      sharedSubscription = MqttSharedSubscription.load(shareName, this);
      if (sharedSubscription != null) {
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "loaded: " + sharedSubscription + ')');
        }
        sharedSubscriptionTable.put(shareName, sharedSubscription);
      }
    } catch(Exception exc) {
      if (logger.isLoggable(BasicLevel.WARN)) {
        logger.log(BasicLevel.WARN, "MqttSharedSubscription named [" + shareName + "] could not be loaded", exc);
      }
      return null;
    }
    return sharedSubscription;
  }

  /**
   * Number of messages reloaded from storage during the current reaction. react resets it to zero
   * before each dispatch.
   */
  transient int currentReactReloadedMessageCount;

  /**
   * Reads both the message record and its durable ack counter, under names derived from msgOrder.
   * Any failure is logged and returns null, and loadMessage treats that as a missing message.
   */
  public MqttMessage reloadMessage(Long msgOrder) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttAgent.reloadMessage(" + msgOrder + ')');
    }

    MqttMessage message;
    try {
      currentReactReloadedMessageCount += 1;

      message = MqttMessage.load(getMsgTxName(msgOrder), getDurableAckCounterTxName(msgOrder));
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "message: " + message);
      }
    } catch(Exception exc) {
      if (logger.isLoggable(BasicLevel.WARN)) {
        logger.log(BasicLevel.WARN, "Message could not be loaded: " + msgOrder, exc);
      }
      return null;
    }
    return message;
  }

  /**
   * Dispatch compares exact classes, so a subclass of a handled notification falls through to
   * super.react. Connect, publish, disconnect and delete handling is followed by
   * checkConsumedMemory on the message table. The counters read by the MBean are incremented
   * before their handlers run, so they also count reactions that throw.
   */
  public void react(AgentId from, Notification not) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttAgent.react(" + from + ',' + not + ')');
    }

    // Cleared at the start of every reaction, together with the per-reaction reload counter.
    setNoSave();

    currentReactReloadedMessageCount = 0;

    if (not.getClass() == MqttConnectNot.class) {
      connectCount++;

      doReact((MqttConnectNot) not);
      messageTable.checkConsumedMemory();

    } else if (not.getClass() == MqttReconnectNot.class) {
      doReact((MqttReconnectNot) not);

    } else if (not.getClass() == MqttPublishDeliverNot.class) {
      publishDeliverCount++;

      doReact((MqttPublishDeliverNot) not);
      messageTable.checkConsumedMemory();

    } else if (not.getClass() == MqttTriggerDeliveryNot.class) {
      triggerDeliveryCount++;

      doReact((MqttTriggerDeliveryNot) not);

    } else if (not.getClass() == MqttAckMessageNot.class) {
      ackCount++;

      doReact((MqttAckMessageNot) not);

    } else if (not.getClass() == MqttCompMessageNot.class) {

      doReact((MqttCompMessageNot) not);

    } else if (not.getClass() == MqttDisconnectNot.class) {
      disconnectCount++;

      doReact((MqttDisconnectNot) not);
      messageTable.checkConsumedMemory();

    } else if (not.getClass() == MqttPurgeNot.class) {

      doReact((MqttPurgeNot) not);

    } else if (not.getClass() == MqttGarbageNot.class) {

      doReact((MqttGarbageNot) not);

    } else if (not.getClass() == EnableClientMBeanNot.class) {

      doReact((EnableClientMBeanNot) not);

    } else if (not.getClass() == EnableSharedSubscriptionMBeanNot.class) {

      doReact((EnableSharedSubscriptionMBeanNot) not);

    } else if (not.getClass() == MqttSubscribeNot.class) {

      doReact((MqttSubscribeNot) not);

    } else if (not.getClass() == MqttUnsubscribeNot.class) {

      doReact((MqttUnsubscribeNot) not);

    } else if (not.getClass() == MqttReallocationNot.class) {

      doReact((MqttReallocationNot) not);

    } else if (not.getClass() == MqttContinueDeliverNot.class) {

      doReact((MqttContinueDeliverNot) not);

    } else if (not.getClass() == CleanSessionNot.class) {

      doReact((CleanSessionNot) not);

    } else if (not.getClass() == CleanOlderSessionNot.class) {

      doReact((CleanOlderSessionNot) not);

    } else if (not.getClass() == DeleteOldSessionsNot.class) {

      doReact((DeleteOldSessionsNot) not);

    } else if (not.getClass() == CheckMessagesNot.class) {

      doReact((CheckMessagesNot) not);

    } else if (not.getClass() == MqttDeleteMessageNot.class) {

      doReact((MqttDeleteMessageNot) not);
      messageTable.checkConsumedMemory();

    } else if (not.getClass() == ClientAdminNot.class) {

      doReact((ClientAdminNot) not);

    } else {
      super.react(from, not);
    }
  }

  MqttMessageTable getMessageTable() {
    return messageTable;
  }

  /**
   * Saves the arrival state first, then every client context collected through
   * addModifiedClientContext since the last save.
   */
  protected void agentSave() throws IOException {
    super.agentSave();

    arrivalState.save();

    saveModifiedClientContexts();
  }

  // JMX stuff

  private transient MqttAgentController mbean;

  /**
   * Operations exposed over JMX. Counters and sizes are read straight from the agent's fields and
   * tables. Cleaning, session deletion, client dumps, durable-count checks and MBean toggling are
   * sent as notifications, and the handler's reply is returned.
   */
  public interface MqttAgentControllerMBean {
    public int getLoadedClientCount();

    public int getLoadedSharedSubscriptionCount();

    public String dumpSharedSubscriptions(boolean full);

    public String dumpSharedSubscriptions(String subs, boolean details);

    public int getMessageTableSize();

    public int getMaxToDeliverMessageCount();

    public String checkToDeliverMessageCount(int threshold);

    public int getMaxNotAckedSize();

    public String checkNotAckedSize(int threshold);

    public String checkDisconnectionTime(long threshold);

    public int getConsumedMemory();

    public int getConnectCount();

    public int getDisconnectCount();

    public int getMessageSaveCount();

    public int getMessageDeleteCount();

    public long getMessageCounter();

    public int getPublishDeliverCount();

    public int getTriggerDeliveryCount();

    public int getAckCount();

    public int getGarbageCount();

    public int getSwappedMessageCount();
    
    public int getSwappedLoadedCount();
    
    public int getSwappedDeletedCount();
    
    public int getSwappedToDeleteSize();

    public String logClients();

    public String dumpClients();

    Object[] checkDurableClientCount() throws Exception;

    public String dumpClient(String clientIds)  throws Exception;

    public String logClientIds();

    public String dumpClientIds();

    public String logDurableClientIds();

    public String dumpDurableClientIds();

    public String cleanExpiredMessages(boolean quiet) throws Exception;

    public String deleteSessions(String clientIds, boolean quiet) throws Exception;

    public String deleteOldSessions(String filter, int delay, String except, boolean quiet) throws Exception;

    public String enableClientMBean(String clientId) throws Exception;

    public String enableSharedSubscriptionMBean(String subscriptionSharedName) throws Exception;

    public String disableClientMBean(String clientId) throws Exception;

    public String disableSharedSubscriptionMBean(String subscriptionSharedName) throws Exception;

    public long getMessageCount();

    public int getStoredMessageCount();
    
    public int getDurableClientCount();
  }

  /**
   * Inner class, so each method reads the enclosing agent's tables and counters directly. The
   * client table is a concurrent map and can be iterated from the JMX thread.
   */
  class MqttAgentController implements MqttAgentControllerMBean {

    public int getLoadedClientCount() {
      return clientTable.size();
    }

    public int getLoadedSharedSubscriptionCount() {
      return sharedSubscriptionTable.size();
    }

    public int getMessageTableSize() {
      return messageTable.size();
    }

    public int getConsumedMemory() {
      return messageTable.getConsumedMemory();
    }

    public int getSwappedMessageCount() {
      return messageTable.getSwappedCount();
    }

    public int getSwappedLoadedCount() {
      return messageTable.getLoadedCount();
    }

    public int getSwappedDeletedCount() {
      return messageTable.getDeletedCount();
    }

    public int getSwappedToDeleteSize() {
      return messageTable.getToDeleteSize();
    }

    public int getConnectCount() {
      return connectCount;
    }

    public int getDisconnectCount() {
      return disconnectCount;
    }

    public int getPublishDeliverCount() {
      return publishDeliverCount;
    }

    public int getTriggerDeliveryCount() {
      return triggerDeliveryCount;
    }

    public int getAckCount() {
      return ackCount;
    }

    /**
     * Each context is followed by a comma, including the last one, e.g. "[a,b,]". An empty table
     * gives "[]".
     */
    public String dumpClients() {
      StringBuilder ret = new StringBuilder();
      ret.append('[');
      for (MqttClientContext c : getClientContexts()) {
        ret.append(c.toString());
        ret.append(',');
      }
      ret.append(']');

      return ret.toString();
    }

    public String logClients() {
      String ret = dumpClients();
      if (logger.isLoggable(BasicLevel.WARN)) {
        logger.log(BasicLevel.WARN, ret);
      }

      return ret;
    }

    public String dumpClientIds() {
      StringBuilder ret = new StringBuilder();
      ret.append('[');
      for (MqttClientContext c : getClientContexts()) {
        ret.append(c.getClientId()).append(',');
      }
      ret.append(']');

      return ret.toString();
    }

    public String logClientIds() {
      String ret = dumpClientIds();
      if (logger.isLoggable(BasicLevel.WARN)) {
        logger.log(BasicLevel.WARN, ret);
      }

      return ret;
    }

    /**
     * Lists only clients whose pending count is strictly above the threshold, one per line. It
     * returns an empty string when none are found.
     */
    public String checkToDeliverMessageCount(int threshold) {
      StringBuilder strbuf = new StringBuilder();

      for (MqttClientContext clientContext : getClientContexts()) {
        int size = clientContext.getToDeliverMessageCount();
        if (size > threshold)
          strbuf.append(clientContext.getClientId()).append(": MaxToDeliver=").append(size).append('\n');
      }

      return strbuf.toString();
    }

    /**
     * Returns zero when no client is loaded or all counts are zero.
     */
    public int getMaxToDeliverMessageCount() {
      int res = 0;
      for (MqttClientContext clientContext : getClientContexts()) {
        int size = clientContext.getToDeliverMessageCount();
        if (size > res)
          res = size;
      }
      return res;
    }

    /**
     * Same scan as the pending-message check, but it compares each client's not-acknowledged size
     * with the threshold.
     */
    public String checkNotAckedSize(int threshold) {
      StringBuilder strbuf = new StringBuilder();

      for (MqttClientContext clientContext : getClientContexts()) {
        int size = clientContext.getNotAckedSize();
        if (size > threshold)
          strbuf.append(clientContext.getClientId()).append(": NotAckedSize=").append(size).append('\n');
      }

      return strbuf.toString();
    }

    public int getMaxNotAckedSize() {
      int res = 0;
      for (MqttClientContext clientContext : getClientContexts()) {
        int size = clientContext.getNotAckedSize();
        if (size > res)
          res = size;
      }
      return res;
    }

    /**
     * Connected clients are skipped. For example, a threshold of 60 becomes 60000 ms, and a client
     * disconnected 90 s ago is listed.
     */
    public String checkDisconnectionTime(long threshold) {
      // threshold is in s, we translate it in ms
      threshold *= 1000;

      StringBuilder strbuf = new StringBuilder();

      for (MqttClientContext clientContext : getClientContexts()) {
        if (clientContext.isConnected()) continue;

        // setLastConnection is called at connect and at disconnect, so for a disconnected client
        // this measures the time since disconnection.
        long time = System.currentTimeMillis() - clientContext.getLastConnection();
        if (time > threshold) 
          strbuf.append(clientContext.getClientId()).append(": LastConnection=").append(clientContext.getLastCnx()).append('\n');
      }

      return strbuf.toString();
    }

    public int getMessageSaveCount() {
      return messageSaveCount;
    }

    public int getMessageDeleteCount() {
      return messageDeleteCount;
    }

    /**
     * Arrivals since this start: the current counter minus the value captured in agentInitialize.
     */
    public long getMessageCount() {
      return arrivalState.getArrivalCount() - initialMessageCount;
    }

    public long getMessageCounter() {
      return arrivalState.getArrivalCount();
    }

    public int getStoredMessageCount() {
      return arrivalState.getStoredMessageCount();
    }

    public int getDurableClientCount() {
      return arrivalState.getDurableClientCount();
    } 

    public int getGarbageCount() {
      return garbageCount;
    }

    /**
     * The handler sets its report with Return, and the value is read back with getValue(0). In
     * quiet mode the handler returns null, so an empty string is returned instead.
     */
    public String cleanExpiredMessages(boolean quiet) throws Exception {
      CheckMessagesNot cmd = new CheckMessagesNot(quiet);
      cmd.invoke(getId());
      if (!quiet) {
        return (String) cmd.getValue(0);
      }
      return "";
    }

    public Object[] checkDurableClientCount() throws Exception {
      // command 2: check the durable client count
      ClientAdminNot cmd = new ClientAdminNot(2, false);
      // The reply is the pair built by checkDurableClientCount: a Boolean saying whether the
      // stored count was right, then the message text.
      return cmd.invoke(getId());
    }

    /**
     * Ids are comma-separated and blank entries are dropped. With no id at all, the handler dumps
     * every client in memory or in storage.
     */
    public String dumpClient(String clientIds)  throws Exception {
      // command 1: dump the client contexts
      ClientAdminNot cmd = new ClientAdminNot(1, false);
      if (clientIds != null && !clientIds.isEmpty()) {
        StringTokenizer token = new StringTokenizer(clientIds, ",");
        while (token.hasMoreTokens()) {
          String clientId = token.nextToken().trim();
          if (clientId.length() > 0) cmd.addClientId(clientId);
        }
      }
      cmd.invoke(getId());

      return (String) cmd.getValue(0);
    }

    /**
     * Looks up names only in the in-memory table. A name that is not loaded, or is blank, is
     * skipped without any message.
     */
    public String dumpSharedSubscriptions(String subs, boolean details) {
      StringBuilder strbuf = new StringBuilder();
      if (subs != null && !subs.isEmpty()) {
        StringTokenizer token = new StringTokenizer(subs, ",");
        while (token.hasMoreTokens()) {
          String subname = token.nextToken().trim();
          MqttSharedSubscription sharedSubscription = sharedSubscriptionTable.get(subname);
          if (subname.length() > 0 && sharedSubscription != null) {
            sharedSubscription.dump(strbuf, details);
          }
        }
      } else {
        for (MqttSharedSubscription sharedSubscription : sharedSubscriptionTable.values()) {
          sharedSubscription.dump(strbuf, details);
        }
      }

      return strbuf.toString();
    }

    /**
     * With full set, each subscription's toString goes on its own tab-indented line. Otherwise
     * only the names are listed, each followed by ", ".
     */
    public String dumpSharedSubscriptions(boolean full) {
      StringBuilder strbuf = new StringBuilder();
      strbuf.append("SharedSubscriptions=[");
      if (full) strbuf.append("\n\t");
      for (MqttSharedSubscription sharedSubscription:  sharedSubscriptionTable.values()) {
        if (full) {
          strbuf.append(sharedSubscription).
                 append("\n\t");
        } else {
          strbuf.append(sharedSubscription.getName()).
                 append(", ");
        }
      }
      strbuf.append(']');
      return strbuf.toString();
    }

    /**
     * Logs at INFO when the persisted durable count differs from the number of stored contexts,
     * but leaves the count as it is. Only checkDurableClientCount and getDurableClientIds correct
     * it.
     */
    public String dumpDurableClientIds()  {
      String prefix = "MQTT_CST_C_";
      String[] names = AgentServer.getTransaction().getList(prefix);
      if (arrivalState.getDurableClientCount() != names.length) 
        logger.log(BasicLevel.INFO, "DurableClientCount is " + arrivalState.getDurableClientCount() + ", should be " + names.length);
      for(int i=0; i<names.length; i++)
        names[i] = names[i].substring(prefix.length());
      return Arrays.toString(names);
    }

    public String logDurableClientIds()  {
      String ret = dumpDurableClientIds();
      if (logger.isLoggable(BasicLevel.WARN)) {
        logger.log(BasicLevel.WARN, ret);
      }

      return ret;
    }

    /**
     * clientIds must not be null, because StringTokenizer reads it at once. Blank-only tokens are
     * passed on as empty ids.
     */
    public String deleteSessions(String clientIds, boolean quiet) throws Exception {
      CleanSessionNot cmd = new CleanSessionNot(quiet);
      StringTokenizer token = new StringTokenizer(clientIds, ",");
      while (token.hasMoreTokens()) {
        String clientId = token.nextToken().trim();
        cmd.addClientId(clientId);
      }

      cmd.invoke(getId());
      if (!quiet) {
        return (String) cmd.getValue(0);
      }
      return "";
    }

    /**
     * All four arguments are carried unchanged to removeOldClientContext. The filter and except
     * values are regular expressions matched against the whole client id, and delay is in seconds.
     */
    public String deleteOldSessions(String filter, int delay, String except, boolean quiet) throws Exception {
      DeleteOldSessionsNot cmd = new DeleteOldSessionsNot(filter, delay, except, quiet);
      cmd.invoke(getId());
      if (!quiet) {
        return (String) cmd.getValue(0);
      }
      return "";
    }

    /**
     * The handler throws if the client can be found neither in memory nor in storage, and that
     * error reaches the JMX caller through invoke.
     */
    public String enableClientMBean(String clientId) throws Exception {
      EnableClientMBeanNot cmd = new EnableClientMBeanNot(clientId, true);
      cmd.invoke(getId());
      return (String) cmd.getValue(0);
    }

    public String enableSharedSubscriptionMBean(String subscriptionSharedName) throws Exception {
      EnableSharedSubscriptionMBeanNot cmd = new EnableSharedSubscriptionMBeanNot(subscriptionSharedName, true);
      cmd.invoke(getId());
      return (String) cmd.getValue(0);
    }

    /**
     * Uses the same notification as enableClientMBean with the flag set to false.
     */
    public String disableClientMBean(String clientId) throws Exception {
      EnableClientMBeanNot cmd = new EnableClientMBeanNot(clientId, false);
      cmd.invoke(getId());
      return (String) cmd.getValue(0);
    }

    public String disableSharedSubscriptionMBean(String subscriptionSharedName) throws Exception {
      EnableSharedSubscriptionMBeanNot cmd = new EnableSharedSubscriptionMBeanNot(subscriptionSharedName, false);
      cmd.invoke(getId());
      return (String) cmd.getValue(0);
    }

  }

  /**
   * Resolves the context from memory, then from storage, and only then creates a new one. A new
   * context starts clean when the connect is not durable, and a durable one raises the durable
   * client count. An existing context has its session type reconciled by cleanSession.
   */
  private void doReact(MqttConnectNot not) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttAgent.doReact(" + not + ')');
    }

    long currentTime = System.currentTimeMillis();

    MqttClientContext clientContext = getClientTable(not.getClientId());
    if (clientContext == null) {
      // load from storage
      clientContext = loadClientContext(not.getClientId());
      if (clientContext == null) {
        // Create a new ClientContext
        clientContext = new MqttClientContext(new MqttQueueId(not.getClientId(), false), !not.isDurable(), this);
        if (not.isDurable()) {
          arrivalState.incrementDurableClientCount();
        }
        putClientTable(clientContext);
      } else {
        cleanSession(not.isClean(), not.isDurable(), clientContext);
      }
    } else {
      // A context still marked connected belongs to a stale session. It is disconnected without
      // removing it from the table, so the new session reuses the same object.
      if (clientContext.isConnected()) {
        // Ok, this client still appear to be
        // connected but it is not.
        disconnect(clientContext, false);
      }
      cleanSession(not.isClean(), not.isDurable(), clientContext);
    }
    // Records the connection time, the new listener and the new session id. Later disconnect and
    // delivery notifications are accepted only if they carry this session id.
    clientContext.setLastConnection(currentTime);
    clientContext.setListener(not.getListener());
    clientContext.setSessionId(not.getSessionId());

    clientContext.incConnectCount();
    clientContext.deny();

    // Expired messages are dropped before delivery starts, but only when topic TTL is active or
    // the client has its own TTL.
    if (MqttAdapter.isTopicTTLActive() || clientContext.getTTL() > 0) {
      clientContext.checkMessagesTTL(currentTime);
    }

    // Pending PUBREL exchanges are redone before new deliveries are pushed.
    clientContext.redoPubRel();
    clientContext.deliver();
  }

  /**
   * Acts only when the notification comes from the current listener object (identity comparison)
   * of a connected client. A reconnect from an older connection is ignored.
   */
  private void doReact(MqttReconnectNot not) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttAgent.doReact(" + not + ')');
    }

    MqttClientContext clientContext = getClientTable(not.getClientId());
    if (clientContext != null &&
        clientContext.isConnected() &&
        clientContext.getListener() == not.getListener()) {
      clientContext.redoPubRel();
    }

  }

  /**
   * Trace: a durable request on a clean context (durable true, isClean true) makes it durable and
   * increments the durable count. A non-durable request on a durable context makes it clean and
   * resets its ack counters. Any other combination leaves the type unchanged. A clean start on a
   * durable context clears its state first.
   */
  private void cleanSession(boolean cleanStart,
                            boolean durable,
                            MqttClientContext clientContext) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttAgent.cleanSession(" + cleanStart + ',' + durable + ',' + clientContext + ')');
    }

    if (cleanStart && clientContext.isDurable()) {
      clientContext.clear(false);
    }

    if (durable != clientContext.isClean()) {
      // The session type is unchanged.
      return;
    }

    clientContext.setDurable(durable);

    if (durable) {
      arrivalState.incrementDurableClientCount();
    } else {
      clientContext.resetAckCounters();
    }
  }

  /**
   * Removes messages referenced by clientContext before removing
   * it from storage.
   *
   * @param clientContext the actual client to clean
   */
  private void deepCleanSession(MqttClientContext clientContext) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttAgent.deepCleanSession(" + clientContext + ')');
    }

    // Only durable contexts have stored session state to remove. Calling this on an already clean
    // context only logs a warning.
    if (!clientContext.isClean()) {
      // First remove Session states
      MqttAdapter.getAdapter().getSessionManager().removeSessionState(clientContext.getClientId());

      // must removes clientContext which become "clean" ClientContext
      clientContext.clear(false);
      clientContext.setClean(true);
    } else {
      logger.log(BasicLevel.WARN, "MqttAgent.deepCleanSession(" + clientContext + ") clean=true");
    }
  }

  private void doReact(MqttDisconnectNot not) throws Exception {
    MqttClientContext clientContext = getClientTable(not.getClientId());
    if (clientContext != null) {
      // A disconnect from an earlier session is ignored, so it cannot tear down a session that has
      // already reconnected.
      if (not.getSessionId() == clientContext.getSessionId()) { 
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "clientContext=" + clientContext);
        }
        disconnect(clientContext, true);
      } else {
        logger.log(BasicLevel.WARN, "Ignored disconnect: " + not + "(session id = " + clientContext.getSessionId() + ')');
      }
    }
  }

  /**
   * unregister is false when a connect replaces a stale session, so the context stays in the
   * table. For clean contexts everything is reallocated at once (limit 0) and the state is
   * cleared. Durable contexts are reallocated in bounded batches and kept.
   */
  private void disconnect(MqttClientContext clientContext, boolean unregister) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttAgent.disconnect(" + clientContext.getClientId() + ')');
    }

    clientContext.setLastConnection(System.currentTimeMillis());
    clientContext.setListener(null);

    if (reallocateDelivered) {
      clientContext.reallocateDelivered();
    }

    if (clientContext.isClean()) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "remove client=" + clientContext.getClientId());
      }

      // Check all reallocated deliveries and reallocate to delivered
      clientContext.reallocateToDeliver(0);
      // Trigger delivery for all clients that are currently sharing deliveries of the client context
      triggerDeliveryForSharingClients();

      // Removes the clientContext from the table unless it still has garbage
      if (unregister & !clientContext.hasGarbage()) {
        removeClientTable(clientContext.getClientId());
      }
      clientContext.clear(false);
    } else {
      reallocateToDeliver(clientContext);
      clientContext.deny();
    }
  }

  /**
   * Works in batches of MAX_REALLOCATE_COUNT_PER_REACT. When a batch does not finish, the agent
   * sends itself a reallocation notification, and that notification calls this method again for
   * the next batch.
   */
  private void reallocateToDeliver(MqttClientContext clientContext) {
    // Limit the number of message for reallocation during one react
    // We send a message to continue reallocation.

    // Check all reallocated deliveries and reallocate to delivered
    boolean reallocationCompleted = clientContext.reallocateToDeliver(MqttClientContext.MAX_REALLOCATE_COUNT_PER_REACT);
    // Trigger delivery for all clients that are currently sharing deliveries of the client context
    triggerDeliveryForSharingClients();
    if (!reallocationCompleted) {
      // If the reallocation is not completed, send message to the same agent to continue the reallocation
      send(new MqttReallocationNot(clientContext.getClientId()));
    }
  }

  /**
   * Handles the follow-up batches scheduled by reallocateToDeliver. If the client has reconnected
   * in the meantime, the remaining reallocation is dropped.
   */
  private void doReact(MqttReallocationNot not) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttAgent.doReact(" + not + ')');
    }

    MqttClientContext clientContext = getClientContext(not.getClientId());

    if (clientContext == null) {
      // Unknown client
      return;
    }

    if (!clientContext.isConnected()) {
      // Reallocation could have been requested and then the client disconnected
      reallocateToDeliver(clientContext);
    }
  }

  /**
   * Delivery continues only if the client is still connected when the notification arrives.
   */
  private void doReact(MqttContinueDeliverNot not) throws Exception {
    MqttClientContext clientContext = getClientContext(not.getClientId());

    if (clientContext == null) {
      // Unknown client
      return;
    }

    if (clientContext.isConnected()) {
      // Other tasks may have been scheduled in between
      clientContext.deliver();
    }
  }

  /**
   * Return a client context from the client table.
   * If not in cache, client context is loaded from storage.
   * @param clientId the client id
   * @return the client context if found, null otherwise
   */
  MqttClientContext getClientContext(String clientId) {
    MqttClientContext clientContext = getClientTable(clientId);
    if (clientContext == null) {
      // load from storage
      clientContext = loadClientContext(clientId);
    }
    return clientContext;
  }

  /**
   * Return a shared subscription from the shared subscription table.
   * If not in cache, shared subscription is loaded from storage.
   * @param shareName the shared subscription name
   * @return the shared subscription if found, null otherwise
   */
  MqttSharedSubscription getSharedSubscription(String shareName) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttAgent.getSharedSubscription(" + shareName + ')');
    }
    MqttSharedSubscription sharedSubscription = sharedSubscriptionTable.get(shareName);
    if (sharedSubscription == null) {
      // load from storage
      sharedSubscription = loadSharedSubscription(shareName);
    }
    return sharedSubscription;
  }

  /**
   * Builds the agent prefix followed by ",client=" and the client id escaped by
   * MqttAdapter.toJmxValue.
   */
  static String getClientJmxName(String clientId) {
    StringBuffer buf = new StringBuffer();
    appendAgentPrefix(buf);
    buf.append(",");
    buf.append("client");
    buf.append("=");
    buf.append(MqttAdapter.toJmxValue(clientId));

    return buf.toString();
  }

  /**
   * Same layout as client names, with the sharedSubscription key in place of client.
   */
  static String getSharedSubscriptionJmxName(String sharedSubscriptionName) {
    StringBuffer buf = new StringBuffer();
    appendAgentPrefix(buf);
    buf.append(",");
    buf.append("sharedSubscription");
    buf.append("=");
    buf.append(MqttAdapter.toJmxValue(sharedSubscriptionName));

    return buf.toString();
  }

  /**
   * Appends the adapter's server prefix followed by ",manager=ClientManager". The agent MBean name
   * is exactly this prefix.
   */
  public static void appendAgentPrefix(StringBuffer buf) {
    MqttAdapter.appendServerPrefix(buf);
    buf.append(",");
    buf.append("manager");
    buf.append("=");
    buf.append("ClientManager");
  }

  public static String getMBeanName() {
    StringBuffer buf = new StringBuffer();
    appendAgentPrefix(buf);

    return buf.toString();
  }

  /**
   * Wraps each message, gives it the next arrival order, and offers the batch to each plain
   * subscriber and to one member of each shared subscription. It then stores persistent messages
   * that have durable acks, and finally asks connected target clients to deliver, using a single
   * grouped notification.
   */
  private void doReact(MqttPublishDeliverNot not) {
    List<Message> messages = not.getMessages();
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttAgent.doReact(MqttPublishDeliverNot), messages=" + messages);
    }

    List<MqttMessage> momMessages = new ArrayList<>(messages.size());
    for (Message message : messages) {
      if (tracker.isLoggable(BasicLevel.INFO)) {
        if (checker == null) {
          checker = new FlowChecker("MqttAgent.doReact(MqttPublishDeliverNot)", tracker);
        }
        checker.check(message.body,
                      0,
                      message.getBodyLength(),
                      QoS.values()[not.getQos()],
                      (short)0);
      }

      MqttMessage momMessage = new MqttMessage(message);
      // Orders are taken from the persistent arrival counter. For example, with the counter at 10,
      // three messages get orders 10, 11 and 12, and the counter ends at 13. The order is the
      // message table key and the suffix of its storage names.
      momMessage.order = arrivalState.getAndIncrementArrivalCount();
      momMessage.retain = not.isRetain();
      momMessages.add(momMessage);
    }

    Collection<MqttSubscriberContext> subscribers = not.getSubscriberIds();
    Collection<MqttSharedSubscriberContext> sharedSubscribers = not.getSharedSubscriberIds();
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttAgent.doReact(MqttPublishDeliverNot): subscribers=" + subscribers + ", sharedSubscribers=" + sharedSubscribers);
    }

    List<String> subscriberIds = new ArrayList<>(subscribers.size());

    for (MqttSubscriberContext subscriber : subscribers) {

      MqttClientContext clientContext = getClientContext(subscriber.getId());
      if (clientContext != null) {

        // The message might be delivered to the publisher if a subscription made by it matches the topic name:
        // The No Local subscription option must not be set to 1 without a Shared Subscription Name defined
        // 3.8.3.1 Subscription Options

        // Ignore the event if it is a publish sent by this client and the subscription match has the No Local option set
        String clientId = clientContext.getClientId();
        // The No Local option skips only the publisher's own subscription. Other subscribers of
        // the same message are still served.
        if (subscriber.getNoLocal() && clientId.equals(not.getClientId())) {
          continue;
        }

        subscriberIds.add(clientId);
        clientContext.browseMessages(momMessages, messageTable, not.getQos(), subscriber.getQos(),
                                     not.isRetain(),
                                     subscriber.getId(), null, not);
      } else {
        logger.log(BasicLevel.WARN, "doReact(MqttPublishDeliverNot): Client not found: " + subscriber.getId());
      }
    }

    for (MqttSharedSubscriberContext sharedSubscriber : sharedSubscribers) {
      MqttSharedSubscription sharedSubscription = getSharedSubscription(sharedSubscriber.getShareName());
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "sharedSubscription: " + sharedSubscription);
      }
      if (sharedSubscription != null) {
        // Exactly one member receives the batch for each shared subscription, chosen by
        // nextClient.
        MqttClientContext clientContext = sharedSubscription.nextClient();
        if (clientContext != null) {
          String clientId = clientContext.getClientId();
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, "clientId: " + clientId);
          }
          // Only actual clients are triggered, not the shared subscription context
          if (!clientContext.getId().isSharedSub())    
            subscriberIds.add(clientId);
          clientContext.browseMessages(momMessages, messageTable, not.getQos(),
                                       sharedSubscription.getSubscriptionQos(),
                                       false,
                                       sharedSubscriber.getShareName(),
                                       sharedSubscription.getSharedSubscriptionId(),
                                       not);
        } else {
          logger.log(BasicLevel.WARN, "doReact(MqttPublishDeliverNot): No client found for shared Subscription " + sharedSubscriber.getShareName());
        }
      } else {
        logger.log(BasicLevel.WARN, "doReact(MqttPublishDeliverNot): Shared subscription not found: " + sharedSubscriber.getShareName());
      }
    }

    for (MqttMessage message : momMessages) {
      // The queued-messages gauge counts a message once, and only if some subscriber took a
      // reference to it in browseMessages.
      if (MqttAdapter.sysTopicActive() && (message.acksCounter > 0 || message.durableAckCounter > 0)) {
        MqttAdapter.getMessagesQueued().incrementAndGet();
      }

      // Only persistent messages that a durable subscriber still has to acknowledge are written to
      // storage. Their names are fixed first by setMsgTxName.
      if (message.isPersistent() && message.durableAckCounter > 0) {
        arrivalState.incrementStoredMessageCount();

        setMsgTxName(message);
        message.save();
        messageSaveCount++;
        message.saveDurableAckCounter(true);
      }
    }

    if (subscriberIds.size() > 0) {
      MqttTriggerDeliveryNot triggerDeliveryNot = new MqttTriggerDeliveryNot();

      for (String subscriberId : subscriberIds) {
        // Uses the memory table only; every id in the list was resolved earlier in this reaction.
        MqttClientContext clientContext = getClientTable(subscriberId);

        if (clientContext == null) {
          logger.log(BasicLevel.DEBUG, "Client not found in clientTable: " + subscriberId);
          continue;
        }

        if (clientContext.isConnected()) {
          // Connected clients add their deliveries to the shared trigger notification instead of
          // each sending their own.
          clientContext.deliver(triggerDeliveryNot);
        }
      }

      // We send a group MqttTriggerDeliveryNot for all the client context to deliver
      if (triggerDeliveryNot.getDeliveries().size() > 0) {
        // Sent to this same agent, so the actual delivery happens in a later reaction.
        send(triggerDeliveryNot);
      }
    }
  }

  /**
   * Returns false when the subscription is unknown, has no member, or nextClient picks the client
   * that is giving the delivery up. In that last case the delivery is not handed to anyone. On
   * success, the new holder is queued for a delivery trigger.
   */
  boolean reallocateDelivery(MqttDelivery deliveryCtx, String sharedSubscriptionName, boolean clean, MqttClientContext reallocatingClient) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttAgent.reallocateDelivery(" + deliveryCtx + ')');
    }
    MqttSharedSubscription sharedSubscription = getSharedSubscription(sharedSubscriptionName);
    if (sharedSubscription != null) {
      MqttClientContext clientContext = sharedSubscription.nextClient();
      if (clientContext != null) {
        if (clientContext == reallocatingClient) {
          return false;
        }
        
        String clientId = clientContext.getClientId();
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "clientId: " + clientId);
        }
       
        clientContext.reallocateDelivery(deliveryCtx.getMsgOrder(),
                                         deliveryCtx.getQos(),
                                         deliveryCtx.isRetain(),
                                         deliveryCtx.isDup(),
                                         sharedSubscription.getSharedSubscriptionId(),
                                         deliveryCtx.getPriority());
        if (sharingClientContexts.indexOf(clientContext) < 0) {
          // Add it to the list of client contexts that need to be triggered for delivery
          sharingClientContexts.add(clientContext);
        }
        return true;
      } else {
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG,"No client found for shared Subscription " + sharedSubscriptionName);
        }
        return false;
      }
    } else {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG,"Shared subscription not found: " + sharedSubscriptionName);
      }
      return false;
    }
  }

  /**
   * Called after each reallocation pass so the clients that received deliveries push them.
   * Clearing the list keeps one pass's clients from being triggered again later.
   */
  void triggerDeliveryForSharingClients() {
    for (MqttClientContext client : sharingClientContexts) {
      client.deliver();
    }
    sharingClientContexts.clear();
  }

  /**
   * Posts to this agent's own id. Continuation and trigger notifications use it to spread work
   * over several reactions.
   */
  public void send(MqttNot not) {
    Channel.sendTo(getId(), not);
  }

  private void doReact(MqttTriggerDeliveryNot not) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "Trigger delivery");
    }

    List<MqttTriggerDelivery> deliveries = not.getDeliveries();
    for (MqttTriggerDelivery delivery : deliveries) {
      // Ignore deliveries to a previous session of the client
      MqttClientContext clientContext = delivery.getMqttClientContext();
      // The session id captured when the trigger was built must match the client's current one, so
      // deliveries queued before a reconnect are dropped.
      if (clientContext.getSessionId() == delivery.getSessionId()) {
        clientContext.triggerDelivery(delivery);
      } else {
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "Ignored delivery to a previous session: " + delivery.getSessionId());
       }
      }
    }
  }

  /**
   * A shared-subscription id purges the subscription's own context. A client id purges that
   * client, loading it from storage if needed.
   */
  private void doReact(MqttPurgeNot not) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttAgent.doReact(" + not + ')');
    }

    if (not.getId().isSharedSub()) {
      MqttSharedSubscription sharedSubscription = getSharedSubscription(not.getId().getId());
      if (sharedSubscription != null) {
        sharedSubscription.getSharedSubscription().doPurge();
      } else {
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG,"Shared subscription not found: " + not.getId().getId());
        }
      }
    } else {
      MqttClientContext clientContext = getClientContext(not.getId().getId());

      if (clientContext == null) {
        // Unknown client
        return;
      }

      clientContext.doPurge();
    }
  }


  /**
   * Acknowledgements and PUBCOMPs load the context from storage if it is not in memory, while
   * MqttDeleteMessageNot below looks in memory only.
   */
  private void doReact(MqttAckMessageNot not) {
    MqttClientContext clientContext = getClientContext(not.getClientId());
    if (clientContext != null) {
      clientContext.acknowledge(not);
    } else if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "Disconnected client could not handle: " + not);
    }
  }

  private void doReact(MqttCompMessageNot not) {
    MqttClientContext clientContext = getClientContext(not.getClientId());
    if (clientContext != null) {
      clientContext.handlePubcomp(not);
    } else if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "Disconnected client, could not handle: " + not);
    }
  }

  private void doReact(MqttDeleteMessageNot not) {
    MqttClientContext clientContext = getClientTable(not.getClientId());
    if (clientContext != null) {
      clientContext.deleteMessage(not);
    } else if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "Disconnected client, could not handle: " + not);
    }
  }

  /**
   * Prefix bytes followed by msgOrder in little-endian order. For example, for msgOrder 258
   * (0x102) the eight bytes are 0x02, 0x01, then six zeros.
   */
  public static ObjectId createObjectId(byte[] prefix,
                                        long msgOrder) {
    byte[] bytes = new byte[prefix.length + 8];
    System.arraycopy(prefix, 0, bytes, 0, prefix.length);
    int i = prefix.length;
    bytes[i++] = (byte) (msgOrder >>> 0);
    bytes[i++] = (byte) (msgOrder >>> 8);
    bytes[i++] = (byte) (msgOrder >>> 16);
    bytes[i++] = (byte) (msgOrder >>> 24);
    bytes[i++] = (byte) (msgOrder >>> 32);
    bytes[i++] = (byte) (msgOrder >>> 40);
    bytes[i++] = (byte) (msgOrder >>> 48);
    bytes[i++] = (byte) (msgOrder >>> 56);
    return new BlobObjectId(bytes);
  }

  /**
   * For example, msgOrder 42 gives "MQTT_AMS_42". The durable ack counter of the same message is
   * stored under "MQTT_DAC_42".
   */
  public static ObjectId getMsgTxName(Long msgOrder) {
    return new StringObjectId("MQTT_AMS_" + msgOrder);
  }

  public static ObjectId getDurableAckCounterTxName(Long msgOrder) {
    return new StringObjectId("MQTT_DAC_" + msgOrder);
  }

  /**
   * Assigns names only once: a message that already has a txName keeps it, and a null message is
   * ignored.
   */
  protected final void setMsgTxName(MqttMessage msg) {
    if (msg == null || msg.txName != null) return;

    msg.txName = getMsgTxName(msg.order);
    msg.durableAckCounterTxName = getDurableAckCounterTxName(msg.order);
  }

  /**
   * Trace: acksCounter 2 becomes 1 and the message stays in memory. 1 becomes 0 and it is removed
   * from the message table. A counter already at 0 just removes it. Unless clean,
   * durableAckCounter is decremented too: reaching 0 deletes the stored message, and any other
   * value re-saves the counter.
   */
  void decrAckCounters(Long msgOrder,
                       MqttMessage message,
                       boolean clean) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttAgent.decrAckCounters(" + message + ')');
    }

    if (message.acksCounter > 0) {
      message.acksCounter -= 1;
      if (message.acksCounter == 0) {
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "Remove: " + msgOrder);
        }
        messageTable.remove(msgOrder);
      }
    } else {
      messageTable.remove(msgOrder);
    }

    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "durableAckCounter: " + message.durableAckCounter);
    }
    if (! clean && message.durableAckCounter > 0) {
      setMsgTxName(message);
      message.durableAckCounter -= 1;
      if (message.durableAckCounter == 0) {
        message.delete();
        arrivalState.decrementStoredMessageCount();
        messageDeleteCount++;
      } else {
        message.saveDurableAckCounter(false);
      }
    }

    // Each time this is called and acksCounter is zero, the gauge is decremented.
    if (message.acksCounter == 0 && MqttAdapter.sysTopicActive()) {
      MqttAdapter.getMessagesQueued().decrementAndGet();
    }
  }

  /**
   * Only qos above 0 changes anything. Then acksCounter is incremented and durableAckCounter
   * decremented, and reaching zero removes the message from memory or deletes it from storage
   * respectively. A message that cannot be loaded is only logged.
   */
  public void resetAckCounters(Long msgOrder,
                               int qos) {

    MqttMessage msg = loadMessage(msgOrder, qos, false);
    if (msg != null) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG,  "MqttAgent.resetAckCounters msg#" + msgOrder + ", deliveryQoS=" + qos + ", durableAckCounter=" + msg.durableAckCounter + ", acksCounter=" + msg.acksCounter);
      }
      if (qos > 0) {
        msg.acksCounter += 1;
        msg.durableAckCounter -= 1;
        if (msg.acksCounter == 0) {
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, "Remove: " + msgOrder);
          }
          messageTable.remove(msgOrder);
        }

        if (msg.durableAckCounter == 0) {
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, "Delete: " + msgOrder);
          }
          msg.delete();
          arrivalState.decrementStoredMessageCount();
          messageDeleteCount++;
        } else {
          msg.saveDurableAckCounter(false);
        }
      }
    } else {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "Could not reset ack counters for message #" + msgOrder);
      }
    }
  }

  /**
   * A memory miss is reloaded from storage only when deliveryQos is above 0, and the reloaded
   * message is put back in the table. A QoS 0 miss returns null. The clean flag is not used here.
   */
  MqttMessage loadMessage(Long msgOrder,
                          int deliveryQos,
                          boolean clean) {
    MqttMessage message = messageTable.get(msgOrder);
    if (message == null && deliveryQos > 0) {
      message = reloadMessage(msgOrder);
      if (message != null) {
        // this message must now be memorised
        messageTable.put(message);
      } else {
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "Message could not be loaded: " + msgOrder);
        }
        return null;
      }
    }
    return message;
  }

  /**
   * In-memory statistics for the MBean. They are transient, so they restart from zero with the
   * agent.
   */
  private transient int connectCount;
  private transient int publishDeliverCount;
  private transient int triggerDeliveryCount;
  private transient int ackCount;
  private transient int disconnectCount;
  private transient int messageSaveCount;
  private transient int messageDeleteCount;

  private transient int garbageCount;
  /**
   * Processes at most 100 deliveries per reaction and sends the same notification back to itself
   * for the rest. For example, 250 deliveries take three reactions: 100, 100, then 50. Once
   * nothing is left and no durable entries remain, the now-empty context or shared subscription is
   * deleted.
   */
  private void doReact(MqttGarbageNot not) throws Exception {
    long start = System.currentTimeMillis();
    garbageCount++;

    // Treat only a part at a time to avoid trouble
    // treat only 100 pull delivery at a time
    MqttDeliveryLinkedList toGarbage = not.getToGarbage();
    for (int i=0; i<100 && !toGarbage.isEmpty(); i++) {
      MqttDelivery ctx = toGarbage.removeFirst();
      MqttMessage msg = loadMessage(ctx.getMsgOrder(),
                                    ctx.getQos(),
                                    not.isClean());
      // Marked final whether or not the message could be loaded, so a message missing from storage
      // does not block garbage collection.
      ctx.setStatus(MqttDelivery.FINAL);
      if (msg != null) {
        decrAckCounters(ctx.getMsgOrder(),
                        msg,
                        not.isClean());
      }
    }

    // The durable list is saved on every pass, so its stored copy reflects the deliveries removed
    // so far.
    MqttDeliveryPersistentList durableList = not.getDurableToGarbage();
    if (durableList != null) {
      durableList.save();
    }

    if (toGarbage.isEmpty()) {
      // TODO: We know now that the first GarbageNot has been executed completely (toGarbage is empty).
      // But we don't know if it is also the last.
      // Save the agentId together with toGarbage/durableToGarbage size in order to identify the last GarbageNot.
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.INFO, "Garbage " + not.getId().getId() + " completed: " + durableList);
      } else {
        logger.log(BasicLevel.INFO, "Garbage " + not.getId().getId() + " completed.");
      }

      if ((durableList != null && durableList.isEmpty()) || durableList == null) {
        if (not.getId().isSharedSub()) {
          MqttSharedSubscription sharedSubscription = getSharedSubscription(not.getId().getId());
          if (sharedSubscription != null) {
            // A shared subscription is deleted only when it has no members and nothing left to
            // deliver. Only a non-clean one has a stored context to delete and a durable count to
            // decrement.
            if (sharedSubscription.getClientCount() == 0 &&
                 sharedSubscription.getSharedSubscription().getToDeliverMessageCount() == 0) {
              if (logger.isLoggable(BasicLevel.DEBUG)) {
                logger.log(BasicLevel.DEBUG, "Delete shared subscription: " + not.getId().getId());
              }
              if (!sharedSubscription.getSharedSubscription().isClean()) {
                // Use the shared subscription clientContext to delete shsub + cc 
                MqttClientContext.delete(not.getId());
                arrivalState.decrementDurableClientCount();
                sharedSubscription.delete();
              }
              // For cc + shsub cleaned
              removeSharedSubscription(sharedSubscription.getName());
            }
          }
        } else {
          // A context in memory is deleted from storage only if it is clean, and it leaves the
          // table only when disconnected. A context not in memory is loaded straight from the
          // transaction store for the same check, without being cached.
          MqttClientContext clientContext = getClientTable(not.getId().getId());
          if (clientContext != null) {
            if (clientContext.isClean()) {
              MqttClientContext.delete(not.getId());
              arrivalState.decrementDurableClientCount();
              if (clientContext.hasGarbage()) {
                clientContext.clearGarbage();
              }
              if (!not.getId().isSharedSub() && !clientContext.isConnected()) {
                removeClientTable(clientContext.getClientId());
              }
            }
          } else {
            clientContext = (MqttClientContext) AgentServer.getTransaction().load(MqttClientContext.getTxName(not.getId()));
            if (clientContext != null && clientContext.isClean()) {
              MqttClientContext.delete(not.getId());
              arrivalState.decrementDurableClientCount();
            }
          }
        }
      }
    } else {
      // Send a MqttGarbageNot to the same agent
      // send an event to continue the sending of garbage
      send(not);
    }

    logger.log(BasicLevel.INFO, "Garbage " + not.getId().getId() + " -> " + (System.currentTimeMillis() - start) + "ms");
  }
 
  /**
   * Walks every stored durable context, not just loaded ones. Loading each puts it in the client
   * table. Expiry is checked only when topic TTL or the client's TTL is active, so other clients
   * report expired=0.
   */
  private void doReact(final CheckMessagesNot not) throws Exception {
    long currentTime = System.currentTimeMillis();

    StringBuilder buff = null;
    if (!not.isQuiet()) {
      buff = new StringBuilder();
      buff.append("Cleans expired messages:[\n");
    }

    String prefix = "MQTT_CST_C_";
    String[] names = AgentServer.getTransaction().getList(prefix);
    for (int i=0; i<names.length; i++) {
      String clientId = names[i].substring(prefix.length());
      MqttClientContext clientContext = getClientContext(clientId);
      if (clientContext == null) {
        if (!not.isQuiet()) buff.append("\"").append(clientId).append("\" not found KO, ");
      } else {
        int expired = 0;
        // Check expired messages
        if (MqttAdapter.isTopicTTLActive() || clientContext.getTTL() > 0) {
          expired = clientContext.checkMessagesTTL(currentTime);
        }

        if (!not.isQuiet()) buff.append("\"").append(clientId).append("\" expired=" + expired).append(", ");
      }
    }

    if (!not.isQuiet()) {
      buff.append("]");
      // Waiting callers receive either the report or null, depending on quiet.
      not.Return(new String[] {buff.toString()});
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "doReact: CheckMessagesMBeanNot " + buff.toString());
      }
    } else {
      not.Return(null);
    }
  }

  /**
   * Connected clients are never cleaned. In non-quiet mode each id is reported as OK, not found,
   * or connected.
   */
  private void doReact(final CleanSessionNot not) throws Exception {
    if (!not.isQuiet()) {
      StringBuilder buff = new StringBuilder();
      buff.append("Delete Session:[");
      for (String clientId: not.getClientIds()) {
        MqttClientContext clientContext = getClientContext(clientId);
        if (clientContext == null) {
          buff.append("\"").append(clientId).append("\" not found KO, ");
        } else if (clientContext != null && ! clientContext.isConnected()) {
          deepCleanSession(clientContext);
          buff.append("\"").append(clientId).append("\" OK, ");
        } else { 
          buff.append("\"").append(clientId).append("\" KO (connected), ");
        }
      }

      buff.append("]");
      not.Return(new String[] {buff.toString()});
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "doReact: CleanSessionMBeanNot " + buff.toString());
      }
    } else {
      for (String clientId: not.getClientIds()) {
        MqttClientContext clientContext = getClientContext(clientId);
        if (clientContext != null && ! clientContext.isConnected()) {
          deepCleanSession(clientContext);
        }
      }
      not.Return(null);
    }
  }

  @Deprecated
  private void doReact(final CleanOlderSessionNot not) throws Exception {
    try {
      String ret = removeOldClientContext(null, not.getDuration(), not.getIgnoreRegexp(), not.isQuiet());   
  
      if (!not.isQuiet()) {
        not.Return(new String[] {"Clean older sessions: " + ret});
      } else {
        not.Return(null);
      }
    } catch (Exception e) {
      not.Throw(e);  
      if (logger.isLoggable(BasicLevel.WARN)) {
        logger.log(BasicLevel.WARN, "doReact(CleanOlderSessionMBeanNot)", e);
      } 
    } 
  }

  /**
   * A failure in removeOldClientContext is sent back to the caller with Throw and then logged, so
   * the reaction itself does not fail.
   */
  private void doReact(final DeleteOldSessionsNot not) throws Exception {
    try {
      String ret = removeOldClientContext(not.getFilter(),
                                          not.getDelay(),
                                          not.getExcept(),
                                          not.isQuiet());
      if (!not.isQuiet()) {
        not.Return(new String[] {"Deletes old sessions: " + ret});
      } else {
        not.Return(null);
      }
    } catch (Exception e) {
      not.Throw(e);  
      if (logger.isLoggable(BasicLevel.WARN)) {
        logger.log(BasicLevel.WARN, "doReact(DeleteOldSessionsNot)", e);
      }
    } 
  }

   /**
    * Command 1 dumps the status of the listed ids, or of every id in memory and storage when none
    * is given. Unknown ids are reported as such. Command 2 checks and corrects the durable count.
    * Any other command returns an error text.
    */
   private void doReact(ClientAdminNot not) throws Exception {
    int command = not.getCommand();
    // command 1: dump the client contexts, command 2: check the durable client count
    if (command == 1) {
      StringBuilder buff = new StringBuilder();
      ArrayList<String> clientIds = not.getClientIds();
      if (clientIds == null || clientIds.isEmpty())
        clientIds = getAllClientIds(null);
      boolean first = true;
      for (String clientId: clientIds) {
        MqttClientContext context = getClientContext(clientId);
        if (first) first = false; else buff.append('\n');
        if (context == null) {
          buff.append("MQTTClientContext ClientId=" + clientId + " UNKNOWN");
        } else {
          buff.append(context.status());
        }
      }
      not.Return(new Object[] {buff.toString()});
    } else if (command == 2) {
      not.Return(checkDurableClientCount());
    } else {
      not.Return(new Object[] {"Unkonw command: " + command});
    }
  }

  /**
   * A client in storage is loaded, and so cached, even if the command only disables its MBean.
   */
  private void doReact(EnableClientMBeanNot not) throws Exception {
    MqttClientContext clientContext = getClientContext(not.getClientId());
    if (clientContext != null) {
      if (not.isEnable()) {
        clientContext.registerMBean();
        not.Return(new String[] {"Client MBean enabled: " + not.getClientId()});
      } else {
        clientContext.unregisterMBean();
        not.Return(new String[] {"Client MBean disabled: " + not.getClientId()});
      }
    } else {
      not.Throw(new Exception("Client not found: " + not.getClientId()));
    }
  }

  /**
   * A missing subscription is reported to the caller through Throw, not by failing the reaction.
   */
  private void doReact(EnableSharedSubscriptionMBeanNot not) throws Exception {
    MqttSharedSubscription sharedSubscription = getSharedSubscription(not.getSharedSubscriptionName());
    if (sharedSubscription != null) {
      if (not.isEnable()) {
        sharedSubscription.registerMBean();
        not.Return(new String[] {"Shared subscription enabled: " + not.getSharedSubscriptionName()});
      } else {
        sharedSubscription.unregisterMBean();
        not.Return(new String[] {"Shared subscription disabled: " + not.getSharedSubscriptionName()});
      }
    } else {
      not.Throw(new Exception("Shared subscription not found: " + not.getSharedSubscriptionName()));
    }
  }

  /**
   * A shared subscribe creates the subscription if needed and adds the client only when the
   * client's clean flag and QoS match the subscription's. Any mismatch, or a client already
   * holding too many shared subscriptions, fails the request without forwarding it. Otherwise the
   * subscription is always forwarded to the topic agent, even when the client context is not
   * found.
   */
  private void doReact(MqttSubscribeNot not) throws Exception {

    // Check if it is a shared subscription first
    String sharedSubscriptionName = not.getShareName();
    if (sharedSubscriptionName != null) {
      MqttSharedSubscription sharedSubscription = getSharedSubscription(sharedSubscriptionName);
      if (sharedSubscription == null) {
        sharedSubscription = new MqttSharedSubscription(sharedSubscriptionName, not.isClean(), not.getQos(), this);
        sharedSubscriptionTable.put(sharedSubscriptionName, sharedSubscription);
      }
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "sharedSubscription=" + sharedSubscription);
      }

      MqttClientContext clientContext = getClientContext(not.getClientId());
      if (clientContext != null) {
        // Returns null when the client has no free shared-subscription id left, which is the limit
        // quoted in the error.
        Byte sharedSubscriptionId = clientContext.addSharedSubscriptionName(sharedSubscriptionName); 
        if (sharedSubscriptionId == null) {
          String errorMsg = "Client '" + not.getClientId() + " cannot own more than 256 shared subscriptions";
          logger.log(BasicLevel.WARN, errorMsg);
          not.failed(new Exception(errorMsg));
          return;
        }
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "sharedSubscriptionId: " + sharedSubscriptionId);
        }
        // 3.8.4 Response to a SUBSCRIBE Packet
        // If a Server receives a SUBSCRIBE packet containing a Shared Subscription whose subscription options
        // are not equal to those of the existing Shared Subscription, the Server MUST send the current
        // subscription options in the corresponding SUBACK packet.
        // Here all subscription options must be set the same.

        // Check that Client Session governance is the same between client subscription and shared subscription
        boolean sharedSubscriptionClean = sharedSubscription.getSharedSubscription().isClean();
        if (clientContext.isClean() != sharedSubscriptionClean) {
          String errorMsg = "Client '" + not.getClientId() + "' clean session flag is " +
                             clientContext.isClean() + " whereas shared subscription clean session flag is " +
                             sharedSubscriptionClean;
          logger.log(BasicLevel.WARN, errorMsg);
          not.failed(new Exception(errorMsg));
          return;
        }
        
        // Check that the share subscription uses the same QoS
        int sharedSubscriptionQos = sharedSubscription.getSubscriptionQos();
        if (not.getQos() != sharedSubscriptionQos) {
          String errorMsg = "Client '" + not.getClientId() + "' subscription QoS is " + not.getQos() +
                             " whereas shared subscription QoS is " + sharedSubscriptionQos;
          logger.log(BasicLevel.WARN, errorMsg);
          not.failed(new Exception(errorMsg));
          return;
        }

        // The membership is saved at once, so it is kept even if the forwarded subscribe later
        // fails.
        sharedSubscription.addClient(not.getClientId(), sharedSubscriptionId);
        sharedSubscription.save();
      }
    }
    // Forward subscribe not to topic agent
    MqttSubscribeNot topicSubscribeNot = new MqttSubscribeNot(not.getTopicFilter(),
                                                              not.getClientId(),
                                                              not.isClean(),
                                                              not.getSubscriptionIdentifier());
    topicSubscribeNot.setShareName(not.getShareName());
    topicSubscribeNot.setSubscriptionOptions(not.getSubscriptionOptions());
    topicSubscribeNot.setReplicated(not.isReplicated());
    topicSubscribeNot.setIsNewSubscription(not.isNewSubscription());
    // The caller's callback is moved to the forwarded notification, so the topic agent's outcome
    // is what the subscriber sees.
    not.passCallback(topicSubscribeNot);
    sendTo(not.getTopicAgentId(), topicSubscribeNot);
  }

  /**
   * Looks the shared subscription up in memory only. If the last member leaves, a clean
   * subscription is dropped from the table. A durable one is deleted right away only if it has no
   * pending garbage. Setting sharedContext to null prevents reallocation toward a subscription
   * that is gone. The unsubscribe is always forwarded.
   */
  private void doReact(MqttUnsubscribeNot not) throws Exception {
    String sharedSubscriptionName = not.getShareName();
    if (sharedSubscriptionName != null) {
      MqttSharedSubscription sharedSubscription = sharedSubscriptionTable.get(sharedSubscriptionName);
      if (sharedSubscription != null) {
        sharedSubscription.removeClient(not.getClientId());
        sharedSubscription.save();
        
        MqttClientContext sharedContext = sharedSubscription.getSharedSubscription();
        // With no members left the shared context is cleared; a durable one with garbage pending
        // is removed later by the garbage handler.
        if (sharedSubscription.getClientCount() == 0) {
          sharedContext.clear(false);
          if (sharedContext.isClean()) {
            removeSharedSubscription(sharedSubscription.getName());
          } else {
            if (!sharedContext.hasGarbage()) {
              // No pending garbage: the shared subscription is deleted now
              MqttClientContext.delete(sharedContext.getId());
              sharedSubscription.delete();
              removeSharedSubscription(sharedSubscription.getName());
            }
          }
          sharedContext = null;
        }

        MqttClientContext clientContext = getClientContext(not.getClientId());
        if (clientContext != null) {
          if (reallocateRefactored && sharedContext != null) {
            clientContext.reallocateSharedSubscription(reallocateDeliveredOnUnsubscribe, MqttClientContext.MAX_REALLOCATE_COUNT_PER_REACT, sharedContext);
          }
          clientContext.removeSharedSubscriptionName(sharedSubscriptionName);
        } else {
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, "The unsubscribing client has not been found: " + not.getClientId());
          }
        }
      }
    }
    // Forward the not to topic agent
    MqttUnsubscribeNot topicUnsubscribeNot = new MqttUnsubscribeNot(not.getTopicFilter(),
                                                                    not.getClientId());
    topicUnsubscribeNot.setShareName(not.getShareName());
    topicUnsubscribeNot.setPersistent(false);
    not.passCallback(topicUnsubscribeNot);
    sendTo(not.getTopicAgentId(), topicUnsubscribeNot);
  }

  /**
   * Unregisters the MBean of the removed subscription. An unknown name does nothing.
   */
  private void removeSharedSubscription(String sharedSubscriptionName)  {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttAgent.removeSharedSubscription(" + sharedSubscriptionName + ')');
    }
    MqttSharedSubscription sharedSubscription = sharedSubscriptionTable.remove(sharedSubscriptionName);
    if (sharedSubscription != null) sharedSubscription.unregisterMBean();
  }

  /**
   * Appends the ids of loaded contexts not already in the list (linear contains check). A null
   * list is replaced by a new one.
   */
  public ArrayList<String> getClientIds(ArrayList<String> list)  {
    if (list == null)
      list = new ArrayList<String>();
    for (MqttClientContext c : getClientContexts()) {
      if (!list.contains(c.getClientId()))
        list.add(c.getClientId());
    }
    return list;
  }

  private ArrayList<String> getClientIds() 	 {
    return (getAllClientIds(null));
  }

  /**
   * Loaded ids first, then stored durable ids, with no duplicates.
   */
  public ArrayList<String> getAllClientIds(ArrayList<String> list)  {
    list = getClientIds(list);
    list = getDurableClientIds(list);
    return list;
  }

  /**
   * Unlike the MBean dump, this overwrites the persisted count with the number of stored contexts
   * when they differ. For example, a count of 5 with 4 stored contexts returns {false, "... is 5,
   * should be 4"} and sets the count to 4.
   */
  public Object[] checkDurableClientCount() {
    String prefix = "MQTT_CST_C_";
    String[] names = AgentServer.getTransaction().getList(prefix);
    boolean ok = (arrivalState.getDurableClientCount() == names.length);
    String msg;
    if (ok) {
      msg = "DurableClientCount is " + arrivalState.getDurableClientCount();
    } else {
      msg = "DurableClientCount is " + arrivalState.getDurableClientCount() + ", should be " + names.length;
      logger.log(BasicLevel.INFO, msg);      
      arrivalState.setDurableClientCount(names.length);
    }
    return (new Object[] {ok, msg});
  }


  /** Warning: do a getList */
  public ArrayList<String> getDurableClientIds(ArrayList<String> list)   {
    if (list == null)
      list = new ArrayList<String>();
    String prefix = "MQTT_CST_C_";
    String[] names = AgentServer.getTransaction().getList(prefix);
    // Corrects the persisted durable count as a side effect, which is why agentInitialize calls
    // this with a null list.
    if (arrivalState.getDurableClientCount() != names.length) {
      logger.log(BasicLevel.INFO, "DurableClientCount is " + arrivalState.getDurableClientCount() + ", should be " + names.length);      
      arrivalState.setDurableClientCount(names.length);
    }
    for (int i= 0; i<names.length; i++) {
      names[i] = names[i].substring(prefix.length());
      if ((list != null) && !list.contains(names[i]))
      list.add(names[i]);
    }
    return list;
  }

  /**
   * Removes the client contexts disconnected for more than delay seconds.
   *
   * @return null if quiet else the list of clientId
   */
  private String removeOldClientContext(String filter,
                                        long delay,
                                        String except,
                                        boolean quiet) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "removeOldClientContext(" + filter + ", " + delay + ", " + except + ")");
    }
  
    // delay is in seconds. For example, 3600 gives a deadline one hour before now; only
    // disconnected clients whose last connection is earlier than that are cleaned.
    long deadline = System.currentTimeMillis() - delay * 1000L;
  
    StringBuilder buf = null;
    if (!quiet) {
      buf = new StringBuilder();
      buf.append("[");
    }

    for(String clientId : getClientIds()) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "removeOldClientContext() -> " + clientId);
      }
      // String.matches needs the whole id to match, so "app" filters only the exact id, while
      // "app.*" filters the prefix.
      if (filter != null && !clientId.matches(filter)) continue;
      if ((except != null) && clientId.matches(except)) continue;
  
      // Loading here caches stored contexts in the table even when they turn out to be too recent
      // to clean.
      MqttClientContext clientContext = getClientContext(clientId);
      if (clientContext == null) {
        continue;
      }

      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "removeOldClientContext() -> " + clientId + " : " + (clientContext.isConnected() ? "Connected" : clientContext.getLastConnection()));
      }
      if (!clientContext.isConnected() && 
          clientContext.getLastConnection() < deadline) {
        if (logger.isLoggable(BasicLevel.INFO)) {
          logger.log(BasicLevel.INFO, "removeOldClientContext(" + delay + ") removes " + clientId +
                                      " last:" + new Date(clientContext.getLastConnection()));
        }
        
        if (!quiet) buf.append(clientId).append(":").append(clientContext.getLastCnx()).append(", ");

        deepCleanSession(clientContext);
  
        // Remove the cleaned clientContext from memory
        if (clientContext.isClean()) {
          removeClientTable(clientContext.getClientId());
        }
      }
    }

    if (!quiet) {
      buf.append("]");
      return buf.toString();
    }
    return null;
  }
  
  /**
   * A threshold of zero or less disables that level. The error level is checked first. For
   * example, with warn 100 and error 1000, a count of 500 logs WARN and 1500 logs ERROR.
   */
  public void checkMaxToDeliverMessageCount(MqttClientContext clientContext, int warn, int error) {
    int size = clientContext.getToDeliverMessageCount();
    if (error > 0 && size > error)
      logger.log(BasicLevel.ERROR, "Client " + clientContext.getClientId() + ", MaxToDeliver=" + size);
    else if (warn > 0 && size > warn)
      logger.log(BasicLevel.WARN,  "Client " + clientContext.getClientId() + ", MaxToDeliver=" + size);
  }

  /**
   * Same rules as the pending-message check, applied to the not-acknowledged size.
   */
  public void checkMaxNotAckedSize(MqttClientContext clientContext, int warn, int error) {
    int size = clientContext.getNotAckedSize();
    if (error > 0 && size > error)
      logger.log(BasicLevel.ERROR, "Client " + clientContext.getClientId() + ", NotAckedSize=" + size);
    else if (warn > 0 && size > warn)
      logger.log(BasicLevel.WARN, "Client " + clientContext.getClientId() + ", NotAckedSize=" + size);
  }

  /**
   * Both thresholds are in milliseconds here; the timer task converts its second-based properties
   * before calling this.
   */
  public void checkDisconnectionTime(MqttClientContext clientContext, long warn, long error) {
    if (clientContext.isConnected()) return;

    long time = System.currentTimeMillis() - clientContext.getLastConnection();
    if (error > 0 && time > error)
      logger.log(BasicLevel.ERROR, "Client " + clientContext.getClientId() + ", LastConnection=" + clientContext.getLastCnx());
    else if (warn > 0 && time > warn) 
      logger.log(BasicLevel.WARN, "Client " + clientContext.getClientId() + ", LastConnection=" + clientContext.getLastCnx());
  }

  /**
   * Reads all thresholds once when the task is created, so property changes take effect only after
   * the task is disabled and enabled again. A zero threshold disables that check.
   */
  class CheckClientContextTask extends TimerTask {
    int warnMaxToDeliverMessageCount;
    int errorMaxToDeliverMessageCount;
    int warnMaxNotAckedSize;
    int errorMaxNotAckedSize;
    // periods in ms for warn and error disconnection time
    long warnDisconnectionTime;
    long errorDisconnectionTime;
    String base = "com.talvevik.jorammq.";

    CheckClientContextTask() {
      // Thresholds on the number of messages to deliver
      warnMaxToDeliverMessageCount = AgentServer.getInteger(base + "warnMaxToDeliverMessageCount", 0);
      errorMaxToDeliverMessageCount = AgentServer.getInteger(base + "errorMaxToDeliverMessageCount", 0);

      warnMaxNotAckedSize = AgentServer.getInteger(base + "warnMaxNotAckedSize", 0);
      errorMaxNotAckedSize = AgentServer.getInteger(base + "errorMaxNotAckedSize", 0);

      // The disconnection time for a ClientContext not cleaned
      warnDisconnectionTime = AgentServer.getLong(base + "warnDisconnectionTime", 0) * 1000;
      errorDisconnectionTime = AgentServer.getLong(base + "errorDisconnectionTime", 0) * 1000;     
    }

    /**
     * The period property is in seconds, e.g. 30 runs the task every 30000 ms after a first 30000
     * ms delay. A period of zero or less means the task is never scheduled.
     */
    public synchronized void schedule() {
      long period = AgentServer.getLong(base + "checkClientContext.period", 0) * 1000;
      if (period > 0)
        AgentServer.getTimer().schedule(this, period, period);
    }

    /**
     * Runs on the platform timer thread, outside react, and iterates the concurrent client table
     * while the agent may be changing it.
     */
    public void run() {
      logger.log(BasicLevel.DEBUG, "CheckClientContextTask running..");
      for (MqttClientContext clientContext : getClientContexts()) {
        logger.log(BasicLevel.INFO, "CheckClientContextTask: " + clientContext.getClientId() +
                                    " -> " + clientContext.getToDeliverMessageCount() +
                                    ", " + clientContext.getLastConnection());
        checkMaxToDeliverMessageCount(clientContext, warnMaxToDeliverMessageCount, errorMaxToDeliverMessageCount);
        checkMaxNotAckedSize(clientContext, warnMaxNotAckedSize, errorMaxNotAckedSize);
        checkDisconnectionTime(clientContext, warnDisconnectionTime, errorDisconnectionTime);
      }
    } 
  }

  private transient CheckClientContextTask checkClientContextTask = null;

  /**
   * Creates and schedules at most one task. agentInitialize calls this, and a second call has no
   * effect until disableCheckClientContext runs.
   */
  synchronized void enableCheckClientContext() {
    if (checkClientContextTask == null) {
      checkClientContextTask = new CheckClientContextTask();
      checkClientContextTask.schedule();
    }
  }

  /**
   * Cancels the timer task and drops it, so a later enableCheckClientContext creates a new task
   * that rereads the properties.
   */
  synchronized void disableCheckClientContext() {
    if (checkClientContextTask != null) {
      checkClientContextTask.cancel();
      checkClientContextTask = null;
    }
  }

  /**
   * Returns a live view of the concurrent table. Iterating it does not fail when contexts are
   * added or removed at the same time, but it may or may not see those changes.
   */
  private Collection<MqttClientContext> getClientContexts() {
    return clientTable.values();
  }
}
