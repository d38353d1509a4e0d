package com.talvevik.jorammq.mqtt.adapter;

import com.talvevik.batchengine.BatchEngine;
import com.talvevik.jorammq.mqtt.JmxHelper;
import com.talvevik.jorammq.mqtt.MqttAccessControl;
import com.talvevik.jorammq.mqtt.MqttClientListener;
import com.talvevik.jorammq.mqtt.MqttTopicFilter;
import com.talvevik.jorammq.mqtt.MqttTopicPath;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttAgent;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttAgentArrivalState;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttChildTopicRegisterNot;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttClientContext;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttClientMessageNot;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttDeliveryArrayList;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttDeliveryGroup;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttDeliveryPersistentList;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttMessage;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttPublicationNode;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttPublishDeliverNot;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttRetainMessage;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttSharedSubscription;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttSubscribeNot;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttSubscriptionNode;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttTopic;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttUnsubscribeNot;
import com.talvevik.jorammq.mqtt.adapter.bridge.MqttBridgeManager;
import com.talvevik.jorammq.mqtt.authentication.AuthPlugin;
import com.talvevik.jorammq.mqtt.codec.CONNECT;
import com.talvevik.txlog.TxLog;
import com.talvevik.txlog.TxLogTransaction;

import fr.dyade.aaa.agent.AgentId;
import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.agent.Channel;
import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.common.encoding.EncodableFactory;
import fr.dyade.aaa.common.encoding.EncodableFactoryRepository;
import fr.dyade.aaa.util.Transaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.fusesource.hawtdispatch.Dispatch;
import org.fusesource.hawtdispatch.transport.SslTransportServer;
import org.fusesource.hawtdispatch.transport.TcpTransportServer;
import org.fusesource.hawtdispatch.transport.TransportServer;
import org.objectweb.joram.shared.DestinationConstants;
import org.objectweb.joram.shared.messages.Message;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * The Joram service that makes the MQTT broker. It is declared in a3servers.xml:
 * <pre>
 *   &lt;service class="com.talvevik.jorammq.mqtt.adapter.MqttAdapter"
 *            args="tcp://0.0.0.0:1883 tcp://0.0.0.0:1884?accessControl=true"/&gt;
 * </pre>
 * The arguments are a space separated list of connector URIs (default
 * <code>tcp://0.0.0.0:1883</code>). The scheme selects the transport: tcp, ssl or tls, ws, wss
 * and invm. The connector id, used in the JMX name <code>connector=&lt;id&gt;</code> and in the
 * property <code>com.talvevik.jorammq.mqtt.&lt;id&gt;.ipallowed</code>, is
 * <code>&lt;scheme&gt;-&lt;port&gt;</code> (e.g. "tcp-1883"), or the scheme alone without a port.
 * Per-connector options are URI query parameters separated by '&amp;' (written
 * <code>&amp;amp;</code> in XML): accessControl (false), maxProducerWindowSize (1048576),
 * maxConsumerWindowSize (1048576), clientReceiveMaximum (65535), brokerReceiveMaximum (65535),
 * qos0WindowSize (1048576), receiveBufferSize (65536), sendBufferSize (65536), queuedQos0 (false),
 * maxQueuedCount (0, no limit), backlog (100), keepAlive (true), maxReadRate (0, no limit),
 * maxWriteRate (0, no limit), priority (4, 0 to 9), discardOld (false), replicateSubscriptions
 * (false), clientAuth (none, NEED or WANT for ssl and wss).
 * <p>
 * Settings are AgentServer properties named <code>com.talvevik.jorammq.mqtt.&lt;name&gt;</code>:
 * assignedClientIdPrefix (""), dataPath (the swap directory root, "s&lt;serverId&gt;"), sysTopic
 * (true, counts the statistics), sysTopic.period (10 s, 0 for none: the statistics are published
 * retained on $SYS/broker/..., see publishStatistics), maxConnections and maxSubscriptions (0, no
 * limit), maxMessageSize (268435455), brokerReceiveMaximum (32767, the
 * receive maximum sent in the MQTT 5 CONNACK: clients that read it as a signed short, such as Paho
 * Java 1.2.5, fail with a larger one), maxEngineLoad (10000), enginePause (100 ms),
 * defaultMessageTTL (0 s, none), nolocalForWillMessage (false), nolocalForRetainMessage (false),
 * keystore, keystorepass and keystoretype (JKS): the key store of the ssl and wss connectors, a
 * file or a class path resource (without one they use the JVM default), checked for entries near
 * their end: securityKeyWarningDelay (30 days), securityKeyErrorDelay (7 days).
 * Read by the connectors: serverMaxPendingConnections (100), serverPendingConnectionsWarnThreshold
 * (1000), &lt;id&gt;.ipallowed or ipallowed (no list: all addresses). bridge.file (none: the
 * MQTT bridge file, see MqttBridgeManager; the bridge.* defaults are read by MqttBridge).
 */
public class MqttAdapter implements MqttAdapterMBean {
  public static Logger logger = Debug.getLogger(MqttAdapter.class.getName());

  /** Connection log, at INFO. */
  public static Logger logcnx = Debug.getLogger("com.talvevik.jorammq.mqtt.connection");

  public static final String PROPERTY_PREFIX = "com.talvevik.jorammq.mqtt.";

  public static final String DEFAULT_CONNECTORS = "tcp://0.0.0.0:1883";

  private static int getSetting(String name, int dflt) {
    return AgentServer.getInteger(PROPERTY_PREFIX + name, dflt);
  }

  private static boolean getSetting(String name, boolean dflt) {
    return Boolean.parseBoolean(AgentServer.getProperty(PROPERTY_PREFIX + name, String.valueOf(dflt)));
  }

  static String assignedClientIdPrefix = AgentServer.getProperty(PROPERTY_PREFIX + "assignedClientIdPrefix", "");
  static int securityKeyWarningDelay = getSetting("securityKeyWarningDelay", 30);
  static int securityKeyErrorDelay = getSetting("securityKeyErrorDelay", 7);
  private static boolean sysTopic = getSetting("sysTopic", true);
  private static int defaultMessageTTL = getSetting("defaultMessageTTL", 0);
  private static boolean nolocalForWillMessage = getSetting("nolocalForWillMessage", false);
  private static boolean nolocalForRetainMessage = getSetting("nolocalForRetainMessage", false);

  /** Set by the agents when they are initialized, so the adapter deploys them only once. */
  public static boolean mqttAgentDeployed = false;
  public static boolean mqttTopicDeployed = false;
  public static boolean mqtt$TopicDeployed = false;

  private static volatile MqttAdapter adapter;
  private static volatile boolean stopping = false;
  private static MqttAccessControl accessControl;
  private static MqttClientListener clientListener;
  private static Map<String, AuthPlugin> authPlugins = new ConcurrentHashMap<String, AuthPlugin>();

  /** Key store of the ssl and wss connectors, loaded at start; without one the JVM default is used. */
  private static KeyStore keyStore;
  private static KeyManagerFactory keyManagerFactory;
  private static TrustManagerFactory trustManagerFactory;
  private static String keystoreFilePath;
  private static String keystorePass;
  private static String keystoreType;

  private static HashMap<MqttTopicPath, Integer> topicPathTTL;
  private static HashMap<MqttTopicFilter, Integer> multiLevelTopicPathTTL;

  // Statistics, counted while sysTopicActive(); they exist before init as the agents use them.
  private static final AtomicLong messagesReceived = new AtomicLong();
  private static final AtomicLong messagesSent = new AtomicLong();
  private static final AtomicLong messagesDropped = new AtomicLong();
  private static final AtomicInteger messagesInflight = new AtomicInteger();
  private static final AtomicInteger messagesQueued = new AtomicInteger();
  private static final AtomicInteger clientsDisconnected = new AtomicInteger();
  private static final AtomicInteger messagesRetainedCount = new AtomicInteger();
  private static final AtomicLong messagesPublishReceived = new AtomicLong();
  private static final AtomicLong messagesPublishSent = new AtomicLong();
  private static final AtomicLong loadBytesReceived = new AtomicLong();
  private static final AtomicLong loadBytesSent = new AtomicLong();

  static {
    initEncodableFactories();
  }

  /**
   * Registers the factories of the encodable classes. It runs when the class is loaded, before the
   * engine restores the MQTT agents.
   */
  public static void initEncodableFactories() {
    EncodableFactory[] factories = {
      new MqttSessionState.Factory(), new MqttSessionManagerState.Factory(),
      new MqttAgentArrivalState.Factory(), new MqttClientMessageNot.Factory(),
      new MqttDeliveryGroup.Factory(), new MqttClientContext.Factory(),
      new MqttSubscriptionNode.Factory(), new MqttChildTopicRegisterNot.Factory(),
      new MqttMessage.Factory(), new MqttSubscriptionState.Factory(),
      new MqttSubscribeNot.Factory(), new MqttUnsubscribeNot.Factory(),
      new MqttDeliveryArrayList.Factory(), new MqttPublishDeliverNot.Factory(),
      new MqttSharedSubscription.Factory(), new MqttDeliveryPersistentList.Factory(),
      new MqttPublicationNode.Factory(), new MqttRetainMessage.Factory() };
    for (int i = 0; i < factories.length; i++)
      EncodableFactoryRepository.putFactory(262144 + i, factories[i]);
  }

  /**
   * Starts the service: see the class comment for the arguments.
   */
  public static void init(String args, boolean firstTime) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttAdapter.init(" + args + ',' + firstTime + ')');
    stopping = false;
    MqttAdapter newAdapter = new MqttAdapter();
    adapter = newAdapter;
    newAdapter.start(args);
  }

  /**
   * Stops the connectors and connections, closes the plug-ins and unregisters the MBeans.
   */
  public static void stopService() {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttAdapter.stopService()");
    stopping = true;
    MqttAdapter current = adapter;
    if (current != null) current.stop();
    synchronized (MqttAdapter.class) {
      close(accessControl);
      accessControl = null;
      close(clientListener);
      clientListener = null;
    }
    // The agents go with the server: a server started next in this JVM restores or deploys them.
    mqttAgentDeployed = mqttTopicDeployed = mqtt$TopicDeployed = false;
  }

  public static MqttAdapter getAdapter() {
    return adapter;
  }

  static boolean isStopping() {
    return stopping;
  }

  // ------------------------------------------------------------ plug-ins

  public static MqttAccessControl getAccessControl() {
    return accessControl;
  }

  /**
   * Initializes the module (once the adapter runs) and closes the one it replaces. A module whose
   * init fails is not installed.
   */
  public static synchronized void setAccessControl(MqttAccessControl module) {
    if (adapter != null && !initModule(module)) return;
    MqttAccessControl old = accessControl;
    accessControl = module;
    if (old != module) close(old);
  }

  public static MqttClientListener getClientListener() {
    return clientListener;
  }

  public static synchronized void setClientListener(MqttClientListener module) {
    if (adapter != null && !initModule(module)) return;
    MqttClientListener old = clientListener;
    clientListener = module;
    if (old != module) close(old);
  }

  private static boolean initModule(Object module) {
    try {
      if (module instanceof MqttAccessControl) ((MqttAccessControl) module).init();
      if (module instanceof MqttClientListener) ((MqttClientListener) module).init();
      return true;
    } catch (Exception exc) {
      logger.log(BasicLevel.ERROR, "MqttAdapter: cannot initialize " + module, exc);
      return false;
    }
  }

  private static void close(Object module) {
    try {
      if (module instanceof MqttAccessControl) ((MqttAccessControl) module).close();
      if (module instanceof MqttClientListener) ((MqttClientListener) module).close();
    } catch (Exception exc) {
      logger.log(BasicLevel.WARN, "MqttAdapter: cannot close " + module, exc);
    }
  }

  public static void registerAuthPlugin(String method, AuthPlugin plugin) {
    authPlugins.put(method, plugin);
  }

  static AuthPlugin getAuthPlugin(String method) {
    return authPlugins.get(method);
  }

  // ------------------------------------------------------------ static helpers

  /** Appends "host=&lt;hostname&gt;", the first key of every MBean name of the broker. */
  public static void appendServerPrefix(StringBuffer buf) {
    String hostname;
    try {
      hostname = AgentServer.getHostname(AgentServer.getServerId());
    } catch (Exception exc) {
      hostname = "localhost";
    }
    buf.append("host=").append(hostname);
  }

  public static String toJmxValue(String value) {
    return (value == null) ? null : JmxHelper.toJmxValue(value);
  }

  static String getMBeanName() {
    StringBuffer buf = new StringBuffer();
    appendServerPrefix(buf);
    buf.append(",manager=ConnectorManager");
    return buf.toString();
  }

  /** No batch engine is configured: callers send through the Channel. */
  public static BatchEngine getBatchEngine() {
    return null;
  }

  static TxLog getTxLog() {
    Transaction transaction = AgentServer.getTransaction();
    return (transaction instanceof TxLogTransaction) ? ((TxLogTransaction) transaction).getTxlog() : null;
  }

  public static String getDataPath() {
    return AgentServer.getProperty(PROPERTY_PREFIX + "dataPath", "s" + AgentServer.getServerId());
  }

  public static KeyManagerFactory getKeyManagerFactory() {
    return keyManagerFactory;
  }

  public static TrustManagerFactory getTrustManagerFactory() {
    return trustManagerFactory;
  }

  static KeyStore getKeyStore() {
    return keyStore;
  }

  public static String getKeystoreFilePath() {
    return keystoreFilePath;
  }

  public static String getKeystorePass() {
    return keystorePass;
  }

  public static String getKeystoreType() {
    return keystoreType;
  }

  /** Frames are dumped for every client; the dump logger level selects them. */
  static boolean isLoggableDump(String clientId) {
    return true;
  }

  /** Connections are logged for every client; the connection logger level selects them. */
  static boolean isLoggableConnection(CONNECT connect) {
    return true;
  }

  public static boolean sysTopicActive() {
    return sysTopic;
  }

  public static AtomicLong getMessagesReceived() {
    return messagesReceived;
  }

  public static AtomicLong getMessagesSent() {
    return messagesSent;
  }

  public static AtomicLong getMessagesDropped() {
    return messagesDropped;
  }

  public static AtomicInteger getMessagesInflight() {
    return messagesInflight;
  }

  public static AtomicInteger getMessagesQueued() {
    return messagesQueued;
  }

  public static AtomicInteger getClientsDisconnected() {
    return clientsDisconnected;
  }

  public static AtomicInteger getMessagesRetainedCount() {
    return messagesRetainedCount;
  }

  public static AtomicLong getMessagesPublishReceived() {
    return messagesPublishReceived;
  }

  public static AtomicLong getMessagesPublishSent() {
    return messagesPublishSent;
  }

  public static AtomicLong getLoadBytesReceived() {
    return loadBytesReceived;
  }

  public static AtomicLong getLoadBytesSent() {
    return loadBytesSent;
  }

  /** Topic TTLs are not configured yet: only the client TTLs apply. */
  public static boolean isTopicTTLActive() {
    return multiLevelTopicPathTTL != null;
  }

  /** In seconds, 0 for none. */
  public static int getDefaultMessageTTL() {
    return defaultMessageTTL;
  }

  public static HashMap<MqttTopicPath, Integer> getTopicPathTTL() {
    return topicPathTTL;
  }

  public static void setTopicPathTTL(HashMap<MqttTopicPath, Integer> ttls) {
    topicPathTTL = ttls;
  }

  public static HashMap<MqttTopicFilter, Integer> getMultiLevelTopicPathTTL() {
    return multiLevelTopicPathTTL;
  }

  public static boolean getNolocalForWillMessage() {
    return nolocalForWillMessage;
  }

  public static boolean getNolocalForRetainMessage() {
    return nolocalForRetainMessage;
  }

  // ------------------------------------------------------------ instance

  /** Expiry check of the adapter key store, shared by the bridges without their own key store. */
  public KeyStoreStatus adapterKeyStoreStatus;

  private List<MqttServer> mqttServers = new ArrayList<MqttServer>();
  private MqttSessionManager sessionManager;
  private Map<String, MqttConnectionHandler> handlers = new ConcurrentHashMap<String, MqttConnectionHandler>();
  private Map<String, ScheduledFuture<?>> cleanSessions = new ConcurrentHashMap<String, ScheduledFuture<?>>();
  private ScheduledExecutorService scheduledExecutor;
  private ExecutorService blockingExecutor;
  private AtomicBoolean swapping = new AtomicBoolean();
  private AtomicLong msgCounter = new AtomicLong();
  private String msgIdPrefix;
  private int maxMessageSize = getSetting("maxMessageSize", 268435455);
  private int brokerReceiveMaximum = getSetting("brokerReceiveMaximum", 32767);
  private int maxEngineLoad = getSetting("maxEngineLoad", 10000);
  private long enginePause = getSetting("enginePause", 100);
  private int maxConnections = getSetting("maxConnections", 0);
  private int maxSubscriptions = getSetting("maxSubscriptions", 0);
  private Rate receivedRate = new Rate(messagesPublishReceived);
  private Rate sentRate = new Rate(messagesPublishSent);
  private MqttBridgeManager bridgeManager;

  private void start(String args) throws Exception {
    scheduledExecutor = Executors.newScheduledThreadPool(1);
    blockingExecutor = Executors.newCachedThreadPool();
    msgIdPrefix = "MQTT:" + getProxyId() + "__" + System.currentTimeMillis() + '_';

    // The agents restored by the engine have set their flags; the others are created now.
    if (!mqttAgentDeployed) new MqttAgent().deploy();
    if (!mqttTopicDeployed) deployTopic(false);
    if (!mqtt$TopicDeployed) deployTopic(true);

    sessionManager = new MqttSessionManager(this);
    initKeystore();

    synchronized (MqttAdapter.class) {
      if (accessControl != null && !initModule(accessControl)) accessControl = null;
      if (clientListener != null && !initModule(clientListener)) clientListener = null;
    }

    StringTokenizer st = new StringTokenizer((args == null || args.trim().isEmpty()) ? DEFAULT_CONNECTORS : args);
    while (st.hasMoreTokens()) {
      mqttServers.add(startConnector(new URI(st.nextToken())));
    }
    registerMBean(this, getMBeanName());
    String bridgeFile = AgentServer.getProperty(PROPERTY_PREFIX + "bridge.file");
    if (bridgeFile != null) {
      try {
        MqttBridgeManager manager = new MqttBridgeManager(this);
        manager.init(bridgeFile);
        bridgeManager = manager;
      } catch (Exception exc) {
        logger.log(BasicLevel.ERROR, "MqttAdapter: bridge file " + bridgeFile + " refused", exc);
      }
    }
    int period = getSetting("sysTopic.period", 10);
    if (sysTopic && period > 0)
      scheduledExecutor.scheduleAtFixedRate(new Runnable() {
        public void run() {
          publishStatistics();
        }
      }, period, period, TimeUnit.SECONDS);
  }

  /**
   * Loads the key store named by the settings keystore, keystorepass and keystoretype (JKS), as the
   * bridges load theirs: a file, else a class path resource. Its entries are checked for expiry.
   */
  private void initKeystore() {
    keystoreFilePath = AgentServer.getProperty(PROPERTY_PREFIX + "keystore");
    keystorePass = AgentServer.getProperty(PROPERTY_PREFIX + "keystorepass");
    keystoreType = AgentServer.getProperty(PROPERTY_PREFIX + "keystoretype", "JKS");
    keyStore = null;
    keyManagerFactory = null;
    trustManagerFactory = null;
    String logName = "adapter key store " + keystoreFilePath;
    if (keystoreFilePath == null || keystorePass == null) {
      adapterKeyStoreStatus = new KeyStoreStatus(logName, "No key store configured for the MQTT connectors");
      return;
    }
    try {
      File keystoreFile = new File(keystoreFilePath);
      InputStream in = keystoreFile.exists() ? new FileInputStream(keystoreFile)
          : MqttAdapter.class.getClassLoader().getResourceAsStream(keystoreFilePath);
      if (in == null) throw new Exception("key store not found");
      KeyStore ks = KeyStore.getInstance(keystoreType);
      try {
        ks.load(in, keystorePass.toCharArray());
      } finally {
        in.close();
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
      kmf.init(ks, keystorePass.toCharArray());
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
      tmf.init(ks);
      adapterKeyStoreStatus = new KeyStoreStatus(logName, keystoreFile.exists() ? keystoreFile : null);
      adapterKeyStoreStatus.setAdapterKeyStore();
      adapterKeyStoreStatus.init(ks);
      keyStore = ks;
      keyManagerFactory = kmf;
      trustManagerFactory = tmf;
    } catch (Exception exc) {
      String error = "MqttAdapter: cannot load the " + logName + ": " + exc.getMessage();
      logger.log(BasicLevel.ERROR, error);
      adapterKeyStoreStatus = new KeyStoreStatus(logName, error);
    }
  }

  /** Topics of the statistics under $SYS/broker/, and their counters. */
  private static final Object[][] STATISTICS = {
    { "messages/received", messagesReceived }, { "messages/sent", messagesSent },
    { "publish/messages/received", messagesPublishReceived }, { "publish/messages/sent", messagesPublishSent },
    { "publish/messages/dropped", messagesDropped }, { "messages/inflight", messagesInflight },
    { "messages/stored", messagesQueued }, { "clients/disconnected", clientsDisconnected },
    { "retained messages/count", messagesRetainedCount }, { "load/bytes/received", loadBytesReceived },
    { "load/bytes/sent", loadBytesSent } };

  /**
   * Publishes the statistics as retained messages on $SYS/broker/..., with the number of connected
   * clients on $SYS/broker/clients/connected and the version on $SYS/broker/version.
   */
  void publishStatistics() {
    try {
      for (Object[] stat : STATISTICS)
        publishSys((String) stat[0], stat[1].toString());
      publishSys("clients/connected", String.valueOf(handlers.size()));
      publishSys("version", MetaData.version);
    } catch (Exception exc) {
      logger.log(BasicLevel.WARN, "MqttAdapter: cannot publish the statistics: " + exc);
    }
  }

  private void publishSys(String name, String value) throws Exception {
    publishMqttMessage(MqttTopicPath.parse("$SYS/broker/" + name), value.getBytes());
  }

  /**
   * The MQTT connections publish as the server administrator (MqttConnectionHandler.endConnect),
   * who administers the default topics as it does the topics it creates.
   */
  private static void deployTopic(boolean is$) throws Exception {
    MqttTopic topic = new MqttTopic(null, is$);
    short sid = AgentServer.getServerId();
    topic.setAdminId(new AgentId(sid, sid, AgentId.JoramAdminPxStamp));
    topic.deploy();
  }

  private MqttServer startConnector(URI uri) throws Exception {
    Map<String, String> opts = new HashMap<String, String>();
    if (uri.getQuery() != null) {
      for (String opt : uri.getQuery().split("&")) {
        int idx = opt.indexOf('=');
        if (idx > 0) opts.put(opt.substring(0, idx), opt.substring(idx + 1));
      }
    }
    String scheme = uri.getScheme();
    String id = (uri.getPort() > 0) ? scheme + '-' + uri.getPort() : scheme;
    MqttServer server = new MqttServer(id,
        getOption(opts, "maxProducerWindowSize", 1048576),
        getOption(opts, "maxConsumerWindowSize", 1048576),
        getOption(opts, "clientReceiveMaximum", 65535),
        getOption(opts, "brokerReceiveMaximum", 65535),
        getOption(opts, "qos0WindowSize", 1048576),
        getOption(opts, "receiveBufferSize", 65536),
        getOption(opts, "sendBufferSize", 65536),
        Boolean.parseBoolean(opts.get("queuedQos0")),
        getOption(opts, "maxQueuedCount", 0),
        Boolean.parseBoolean(opts.get("accessControl")),
        getOption(opts, "backlog", 100),
        !"false".equals(opts.get("keepAlive")),
        getOption(opts, "maxReadRate", 0),
        getOption(opts, "maxWriteRate", 0),
        (byte) getOption(opts, "priority", 4),
        Boolean.parseBoolean(opts.get("discardOld")),
        Boolean.parseBoolean(opts.get("replicateSubscriptions")),
        opts.get("clientAuth"));

    URI bindUri = new URI(scheme, null, uri.getHost(), uri.getPort(), uri.getPath(), null, null);
    TransportServer ts;
    if ("tcp".equals(scheme) || "ssl".equals(scheme) || "tls".equals(scheme)) {
      TcpTransportServer tcpTs;
      if ("tcp".equals(scheme)) {
        tcpTs = new TcpTransportServer(bindUri);
      } else {
        SslTransportServer sslTs = new SslTransportServer(bindUri);
        if (keyManagerFactory != null) sslTs.setKeyManagers(keyManagerFactory.getKeyManagers());
        if (trustManagerFactory != null) sslTs.setTrustManagers(trustManagerFactory.getTrustManagers());
        sslTs.setClientAuth((server.getClientAuth() != null) ? server.getClientAuth() : "none");
        tcpTs = sslTs;
      }
      tcpTs.setBacklog(server.getTcpBacklog());
      tcpTs.setReceiveBufferSize(server.getReceiveBufferSize());
      tcpTs.setSendBufferSize(server.getSendBufferSize());
      ts = tcpTs;
    } else if ("ws".equals(scheme) || "wss".equals(scheme)) {
      ts = new WebSocketTransportServer(bindUri, server);
    } else if ("invm".equals(scheme)) {
      ts = new InVMTransportServer(bindUri, server);
    } else {
      throw new Exception("MqttAdapter: unknown connector scheme " + uri);
    }
    server.setTransportServer(ts);
    ts.setTransportServerListener(server);
    ts.setDispatchQueue(Dispatch.createQueue("MqttServer " + id));
    ts.setBlockingExecutor(blockingExecutor);
    ts.start(Dispatch.NOOP);
    server.registerMBean();
    logger.log(BasicLevel.INFO, "MQTT connector " + id + " listening on " + bindUri);
    return server;
  }

  private static int getOption(Map<String, String> opts, String name, int dflt) {
    String value = opts.get(name);
    return (value == null) ? dflt : Integer.parseInt(value);
  }

  private void stop() {
    if (bridgeManager != null) bridgeManager.close();
    for (MqttServer server : mqttServers) {
      try {
        server.getTransportServer().stop(Dispatch.NOOP);
      } catch (Exception exc) {
        logger.log(BasicLevel.WARN, "MqttAdapter: cannot stop " + server.getUri(), exc);
      }
      server.unregisterMBean();
    }
    for (MqttConnectionHandler handler : handlers.values()) {
      handler.stop();
    }
    unregisterMBean(getMBeanName());
    scheduledExecutor.shutdownNow();
    blockingExecutor.shutdown();
  }

  public void registerMBean(Object mbean, String name) {
    MqttAgent.registerMBean(mbean, name);
  }

  public void unregisterMBean(String name) {
    MqttAgent.unregisterMBean(name);
  }

  public List<MqttServer> getMqttServers() {
    return mqttServers;
  }

  public MqttSessionManager getSessionManager() {
    return sessionManager;
  }

  /** The MqttAgent of this server. */
  public AgentId getProxyId() {
    return MqttAgent.getDefault(AgentServer.getServerId());
  }

  /** Publishes a retained message at QoS 0, as plug-ins do for status values. */
  public void publishMqttMessage(MqttTopicPath topicPath, byte[] payload) throws Exception {
    publishMqttMessage(topicPath, payload, 0, true);
  }

  public void publishMqttMessage(MqttTopicPath topicPath, byte[] payload, int qos, boolean retain) throws Exception {
    TopicDesc topicDesc = MqttTopicRepository.getSingleton().getTopic(topicPath);
    if (topicDesc == null) throw new Exception("Topic not found: " + topicPath);
    Message msg = new Message();
    msg.toId = topicDesc.getTopicId();
    msg.toName = topicPath.getTopicName();
    msg.toType = DestinationConstants.TOPIC_TYPE;
    msg.type = Message.BYTES;
    msg.id = msgIdPrefix + msgCounter.incrementAndGet();
    msg.body = payload;
    msg.persistent = qos > 0;
    MqttClientMessageNot not = new MqttClientMessageNot(-1, -1, msg, topicPath);
    not.setRetain(retain);
    not.setQos(qos);
    // As the connections do: the default topics take messages of their administrator only.
    not.setProxyId(new AgentId(AgentServer.getServerId(), AgentServer.getServerId(), AgentId.JoramAdminPxStamp));
    not.setPersistent(qos > 0);
    Channel.sendTo(topicDesc.getDesc().getId(), not);
  }

  // ------------------------------------------------------------ connections

  /** Registers the connection of a client, replacing a previous one. */
  void addHandler(String clientId, MqttConnectionHandler handler) {
    MqttConnectionHandler old = handlers.put(clientId, handler);
    if (old == handler) return;
    handler.getServerContext().connectionCount.incrementAndGet();
    if (old != null) old.getServerContext().connectionCount.decrementAndGet();
  }

  MqttConnectionHandler getHandler(String clientId) {
    return handlers.get(clientId);
  }

  void removeHandler(String clientId) {
    MqttConnectionHandler old = handlers.remove(clientId);
    if (old != null) old.getServerContext().connectionCount.decrementAndGet();
  }

  public int getPublishCount(String clientId) {
    MqttConnectionHandler handler = handlers.get(clientId);
    return (handler == null) ? 0 : handler.getPublishCount();
  }

  /** Deletes the session state of a disconnected client once its expiry delay has passed. */
  void scheduleCleanSession(final String clientId, MqttSessionState sessionState, long delay,
                            final AbstractMqttSession session) {
    ScheduledFuture<?> future = scheduledExecutor.schedule(new Runnable() {
      public void run() {
        cleanSessions.remove(clientId);
        session.cleanSessionState();
      }
    }, delay, TimeUnit.SECONDS);
    ScheduledFuture<?> old = cleanSessions.put(clientId, future);
    if (old != null) old.cancel(false);
  }

  void removeScheduledCleanSession(String clientId) {
    ScheduledFuture<?> future = cleanSessions.remove(clientId);
    if (future != null) future.cancel(false);
  }

  public ScheduledExecutorService getScheduledExecutorService() {
    return scheduledExecutor;
  }

  public ExecutorService getBlockingExecutor() {
    return blockingExecutor;
  }

  public int getMaxEngineLoad() {
    return maxEngineLoad;
  }

  public long getEnginePause() {
    return enginePause;
  }

  public int getMaxMessageSize() {
    return maxMessageSize;
  }

  public int getBrokerReceiveMaximum() {
    return brokerReceiveMaximum;
  }

  public AtomicBoolean getSwapping() {
    return swapping;
  }

  /** True when the setting maxConnections (0 for no limit) is reached. */
  public boolean isReachedLimitConnections() {
    return maxConnections > 0 && handlers.size() >= maxConnections;
  }

  /** True when the setting maxSubscriptions (0 for no limit) is reached. */
  public boolean isReachedLimitSubscriptions() {
    return maxSubscriptions > 0 && MqttTopic.getGlobalSubscriptionCount() >= maxSubscriptions;
  }

  // ------------------------------------------------------------ MBean

  public String getJoramMQVersion() {
    return MetaData.version;
  }

  public float getPublishReceivedRate() {
    return receivedRate.get();
  }

  public float getPublishSentRate() {
    return sentRate.get();
  }

  public int getConnectionCount() {
    return handlers.size();
  }

  public int getSubscriptionCount() {
    return MqttTopic.getGlobalSubscriptionCount();
  }

  public long getMessageReceivedCount() {
    return messagesReceived.get();
  }

  public long getMessageSentCount() {
    return messagesSent.get();
  }

  public long getPublishReceivedCount() {
    return messagesPublishReceived.get();
  }

  public long getPublishSentCount() {
    return messagesPublishSent.get();
  }

  public long getPublishDroppedCount() {
    return messagesDropped.get();
  }

  public int getInflightMessageCount() {
    return messagesInflight.get();
  }

  public int getStoredMessageCount() {
    return messagesQueued.get();
  }

  public int getDisconnectedClientCount() {
    return clientsDisconnected.get();
  }

  public int getRetainedMessageCount() {
    return messagesRetainedCount.get();
  }

  public long getByteReceivedCount() {
    return loadBytesReceived.get();
  }

  public long getByteSentCount() {
    return loadBytesSent.get();
  }

  public String dumpConnections() {
    StringBuilder buf = new StringBuilder();
    for (MqttConnectionHandler handler : handlers.values()) handler.dumpConnection(buf);
    return buf.toString();
  }

  public String dumpConnection(String clientId) {
    MqttConnectionHandler handler = handlers.get(clientId);
    if (handler == null) return "Unknown client: " + clientId;
    StringBuilder buf = new StringBuilder();
    handler.dumpConnection(buf);
    return buf.toString();
  }

  public String closeConnection(String clientId) {
    MqttConnectionHandler handler = handlers.get(clientId);
    if (handler == null) return "Unknown client: " + clientId;
    handler.close();
    return "Connection closed: " + clientId;
  }

  public void enableConnectionMBean(String clientId) {
    MqttConnectionHandler handler = handlers.get(clientId);
    if (handler != null) handler.registerMBean();
  }

  public void disableConnectionMBean(String clientId) {
    MqttConnectionHandler handler = handlers.get(clientId);
    if (handler != null) handler.unregisterMBean();
  }

  /** Count per second between two reads. */
  private static class Rate {
    private AtomicLong counter;
    private long time = System.currentTimeMillis();
    private long count;

    Rate(AtomicLong counter) {
      this.counter = counter;
      this.count = counter.get();
    }

    synchronized float get() {
      long now = System.currentTimeMillis();
      long current = counter.get();
      float rate = (now > time) ? (current - count) * 1000f / (now - time) : 0f;
      time = now;
      count = current;
      return rate;
    }
  }
}
