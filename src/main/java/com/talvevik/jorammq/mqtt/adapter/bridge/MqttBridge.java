/*
 * Forwards messages from local MQTT subscriptions to a remote MQTT broker, with the bridge acting
 * as an MQTT client. The constructor reads the system-wide settings and keystore, and init then
 * applies per-bridge overrides, registers the local subscriptions through agent notifications,
 * registers the MBean and starts connecting. Messages arrive through onMessage/onMessages, become
 * PUBLISH frames on the bridge's serial dispatch queue and go through send(Request). send parks
 * frames in overflow while disconnected or refused, and keeps frames that have an id in requests
 * until PUBACK, PUBREC or PUBCOMP arrives. Connecting runs createTransport, then ConnectHandler
 * sends CONNECT and waits for CONNACK, then onSessionEstablished installs the frame listener and
 * heartbeat. Session failures go through handleSessionFailure and reconnect(), which put
 * unacknowledged requests back at the head of overflow.
 */
package com.talvevik.jorammq.mqtt.adapter.bridge;

import com.talvevik.batchengine.BatchEngine;
import com.talvevik.jorammq.mqtt.MqttTopicPath;
import com.talvevik.jorammq.mqtt.Request;
import com.talvevik.jorammq.mqtt.adapter.AbstractMqttSession;
import com.talvevik.jorammq.mqtt.adapter.FlowChecker;
import com.talvevik.jorammq.mqtt.adapter.JoramMqttSession;
import com.talvevik.jorammq.mqtt.adapter.KeyStoreStatus;
import com.talvevik.jorammq.mqtt.adapter.MqttAdapter;
import com.talvevik.jorammq.mqtt.adapter.MqttTopicRepository;
import com.talvevik.jorammq.mqtt.adapter.TopicDesc;
import com.talvevik.jorammq.mqtt.adapter.agent.CleanUnwantedSubscriptionsNot;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttAckMessageNot;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttAgentListener;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttCompMessageNot;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttConnectNot;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttDelivery;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttMessage;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttSubscribeNot;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttTopic;
import com.talvevik.jorammq.mqtt.codec.CONNACK;
import com.talvevik.jorammq.mqtt.codec.CONNECT;
import com.talvevik.jorammq.mqtt.codec.Callback;
import com.talvevik.jorammq.mqtt.codec.CodecHelper;
import com.talvevik.jorammq.mqtt.codec.MQTTFrame;
import com.talvevik.jorammq.mqtt.codec.MQTTProtocolCodec;
import com.talvevik.jorammq.mqtt.codec.MessageSupport.Acked;
import com.talvevik.jorammq.mqtt.codec.PINGREQ;
import com.talvevik.jorammq.mqtt.codec.PUBACK;
import com.talvevik.jorammq.mqtt.codec.PINGRESP;
import com.talvevik.jorammq.mqtt.codec.PUBCOMP;
import com.talvevik.jorammq.mqtt.codec.PUBLISH;
import com.talvevik.jorammq.mqtt.codec.PUBREC;
import com.talvevik.jorammq.mqtt.codec.PUBREL;
import com.talvevik.jorammq.mqtt.codec.QoS;
import com.talvevik.jorammq.mqtt.codec.SUBACK;
import com.talvevik.jorammq.mqtt.codec.UNSUBACK;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.agent.Channel;
import fr.dyade.aaa.agent.CountDownCallback;
import fr.dyade.aaa.common.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.URI;
import java.security.KeyStore;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.hawtdispatch.Dispatch;
import org.fusesource.hawtdispatch.DispatchQueue;
import org.fusesource.hawtdispatch.Task;
import org.fusesource.hawtdispatch.transport.DefaultTransportListener;
import org.fusesource.hawtdispatch.transport.HeartBeatMonitor;
import org.fusesource.hawtdispatch.transport.HttpProxySslTransport;
import org.fusesource.hawtdispatch.transport.HttpProxyTcpTransport;
import org.fusesource.hawtdispatch.transport.SslTransport;
import org.fusesource.hawtdispatch.transport.TcpTransport;
import org.fusesource.hawtdispatch.transport.Transport;
import org.objectweb.joram.shared.messages.Message;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * Bridge forwarding the messages of local subscriptions to a remote MQTT
 * broker.
 */
public final class MqttBridge implements MqttAgentListener, MqttBridgeMBean {

  // Trace mechanism
  public static Logger logger = Debug.getLogger(MqttBridge.class.getName());
  /**
   * Besides protocol tracing, this logger gates the updates of the lastPublishSent, lastPubrelSent
   * and last*Received fields: they change only while its INFO level is enabled, and reconnect()
   * prints and resets them.
   */
  public static Logger logprotocol = Debug.getLogger(MqttBridge.class.getName() + ".protocol");
  /**
   * When INFO is enabled on this logger, send() passes every PUBLISH payload through a FlowChecker
   * created on first use, and each request parked in overflow is traced with its id.
   */
  public static Logger tracker = Debug.getLogger("com.talvevik.tracker.MqttBridge");
  /** Optimizing test state */
  FlowChecker checker = null;

  /** Associated bridges manager */
  private MqttBridgeManager bridgeManager;
  /**
   * Bridge name, associated to stream.jmx mbean object name.
   */
  private String name;
  /** mqttBridgeName = "MqttBridge[name]" for traces purpose */
  private final String mqttBridgeName;
  /** MQTT broker URI */
  private URI uri;

  /** Http proxy defined through the URI */
  private static final String PROXY_HOST_QUERY_OPTION = "proxy.host";
  private static final String PROXY_PORT_QUERY_OPTION = "proxy.port";
  private static final String PROXY_BASICAUTH_QUERY_OPTION = "proxy.auth";
  /**
   * Set by init only; if host and port are not both valid, the host is reset to null, and the
   * create*Transport methods test only the host before configuring a proxy.
   */
  private String proxyHost = null;
  private int proxyPort = -1;
  /** Base64(user:auth) */
  private String proxyAuth = null;

  /**
   * Local identifier of the bridge session.
   */
  private String localId;
  /**
   * Client identifier sent in the CONNECT frame.
   */
  private String clientId;
  /** User name provided in the configuration file. */
  private String userName;
  /** Password provided in the configuration file. */
  private String password;
  /** Flag set to require a clean connection. */
  private boolean clean;

  /** Connection created with the broker */
  private Transport transport;

  /**
   * Optional properties:
   * <ul>
   * <li><code>delay.base</code>: Base value for reconnect delay. Default set
   * to 100 (milliseconds).
   * <li><code>delay.max</code>: Maximum value for reconnect delay. Default set
   * to 10000 (10 seconds).
   * <li><code>keepalive</code>: Duration in "seconds". Default set to 30
   * seconds.
   * </ul>
   * Dedicated to MQTT protocol:
   * <ul>
   * <li><code>connect.max</code>: Number of times the bridge tries to connect
   * at startup before failing. Set to -1 (default) for unlimited attempts.
   * <li><code>reconnect.max</code>: Number of times the bridge tries to
   * reconnect before failing. Set to -1 (default) for unlimited attempts.
   * </ul>
   *
   * <ul>
   * <li><code>maxConsumerWindowSize</code> the Consumer Window Size before
   * sending ConsumerFlowControl requests</li>
   * <li><code>maxQueuedCount</code> If set limits the queue to a maximum number
   * of messages discarding messages if all are in flight</li>
   * <li><code>queuedQos0</code> if queue, queued QoS0 messages</li>
   * <li><code>maxInflightMessageCount</code> Maximum number of sent messages
   * not waiting ack (PUBACK QOS1, PUBCOMP QOS2)</li>
   * <li><code>discardOld</code> Defines whether the queue discards old or newer
   * messages (default: newer)</li>
   * </ul>
   *
   */
  private final String BRIDGE_BASE_PROPERTY = "com.talvevik.jorammq.mqtt.bridge";
  /**
   * Read once in the constructor through AgentServer.getBoolean; when true, a status topic is
   * parsed and publishStatus sends connection changes to it.
   */
  private final String PUBLISH_STATUS = BRIDGE_BASE_PROPERTY + ".publishStatus";

  /** defines the size of the bridge connection socket sending buffer */
  private int sendBufferSize = 32 * 1024;
  /** defines the size of the bridge connection socket receiving buffer */
  private int receiveBufferSize = 32 * 1024;

  /**
   * Keys for the flow settings below, first read from AgentServer in the constructor; init may
   * then replace them with the per-bridge properties of the same short name.
   */
  private final String MAX_CONS_WIN_PROPERTY = BRIDGE_BASE_PROPERTY + ".maxConsumerWindowSize";
  private final String MAX_QUEUED_PROPERTY = BRIDGE_BASE_PROPERTY + ".maxQueuedCount";
  private final String MAX_INFLIGHT_PROPERTY = BRIDGE_BASE_PROPERTY + ".maxInflightMessageCount";
  private final String QUEUED_QOS0_PROPERTY = BRIDGE_BASE_PROPERTY + ".queuedQos0";
  private final String DISCARD_OLD_PROPERTY = BRIDGE_BASE_PROPERTY + ".discardOld";
  /**
   * Defaults: a 2 MiB consumer window, no queue limit (0), 65535 in-flight messages, QoS 0 not
   * queued, newer messages discarded; exposed through the getters further down.
   */
  private int consumerWindowSize = 2 * 1024 * 1024;
  private int maxQueuedCount = 0;
  private int maxInflightMessageCount = 65535;
  private boolean queuedQos0 = false;
  private boolean discardOld = false;

  /** Commun dispatch queue used by the MQTT connection settings */
  private DispatchQueue dispatchQueue = null;

  /**
   * Requests with no MQTT msgId are for PINGREQ, CONNECT... Requests having a
   * MQTT msgId (PUBLISH QOS1/2, PUBREL...) are kept in this list for
   * (re)sending if the connection is lost (only if necessary).
   */
  private Hashtable<Short, Request> requests;
  /**
   * Last msgId used for sending PUBLISH (sent, not in overflow)
   */
  private volatile short lastPublishSent = -1;
  /** Last msgId received in PUBACK, acknowledge the last PUBLISH QOS 1 */
  private volatile short lastPubackReceived = -1;
  /** Last msgId received in PUBREC, acknowledge a PUBLISH QOS 2 */
  private volatile short lastPubrecReceived = -1;
  /** Last msgId used for PUBREL, past publish QOS2 */
  private volatile short lastPubrelSent = -1;
  /** Last msgId received in PUBCOMP, acknowledge a PUBREL QOS 2 */
  private volatile short lastPubcompReceived = -1;
  /**
   * Requests that could not be sent to the broker.
   * These requests will be resent when the connection will be reestablished.
   */
  private LinkedList<Request> overflow;
  /** Number of reconnects since last success */
  private long reconnects;

  /** Variables relative to the reconnect facility */
  private final String RECONNECT_DELAY_BASE_PROPERTY = BRIDGE_BASE_PROPERTY + ".delay.base";
  /**
   * Reconnect defaults: 100 ms base delay, 10 s cap, and -1 attempt limits meaning unlimited; all
   * except the multiplier can be overridden by AgentServer properties and then by per-bridge
   * properties in init.
   */
  private final long RECONNECT_DELAY_BASE_DFLT = 100L;
  private final String RECONNECT_DELAY_MAX_PROPERTY = BRIDGE_BASE_PROPERTY + ".delay.max";
  private final long RECONNECT_DELAY_MAX_DFLT = 10 * 1000L;
  /**
   * Used as the exponent of the attempt count in reconnect(Callback); the float literal is widened
   * to double, so the value is about 0.66, not exactly 0.66.
   */
  private final double RECONNECT_MULTIPLIER_DFLT = 0.66f;
  private final String CONNECT_ATTEMPTS_PROPERTY = BRIDGE_BASE_PROPERTY + ".connect.max";
  private final String RECONNECT_ATTEMPTS_PROPERTY = BRIDGE_BASE_PROPERTY + ".reconnect.max";
  private final long ATTEMPTS_MAX_DFLT = -1L;
  private final String KEEP_ALIVE_PROPERTY = BRIDGE_BASE_PROPERTY + ".keepalive";
  /**
   * Keep-alive in seconds, sent in CONNECT and used by onSessionEstablished: a value of 0 or less
   * starts no heartbeat monitor.
   */
  private final int KEEP_ALIVE_DFLT = 30;

  /** Base delay before reconnecting. */
  private long reconnectDelay;
  /** Maximum delay before reconnecting. */
  private long reconnectDelayMax;
  /** Back off multiplier */
  private double reconnectBackOffMultiplier;
  /** Maximal number of reconnection trial */
  private long reconnectAttemptsMax;
  /**
   * Maximal number of connection trial at startup, no limit if negative.
   */
  private long connectAttemptsMax;
  /** Time of the pending PINGREQ, 0 when the PINGRESP has been received */
  private long pingedAt;

  /** Keep alive delay in seconds. */
  private int keepAlive;

  /**
   * Last-will settings, included in CONNECT only when both willMessage and willTopic are non-null;
   * QoS defaults to at-most-once without retain.
   */
  private String willMessage = null;
  private String willTopic = null;
  private QoS willQos = QoS.AT_MOST_ONCE;
  private boolean willRetain = false;

  /** Fatal failure, set when the bridge gives up. */
  private Throwable failure;
  /** Prefix added to the topic names of forwarded messages. */
  private MqttTopicPath prefix;
  /** Outbound subscriptions of the bridge. */
  private List<MqttBridgeOutbound> outbounds;

  public String getWillMessage() {
    return willMessage;
  }

  /**
   * The CONNECT frame is rebuilt by ConnectHandler.onSuccess on every connection and reconnection,
   * so a change made here takes effect at the next connection attempt, not on the live session.
   */
  public void setWillMessage(String willMessage) {
    this.willMessage = willMessage;
  }

  public String getWillTopic() {
    return willTopic;
  }

  public void setWillTopic(String willTopic) {
    this.willTopic = willTopic;
  }

  public QoS getWillQos() {
    return willQos;
  }

  public void setWillQos(QoS willQos) {
    this.willQos = willQos;
  }

  public boolean isWillRetain() {
    return willRetain;
  }

  public void setWillRetain(boolean willRetain) {
    this.willRetain = willRetain;
  }

  /**
   * If the publishStatus property is <code>true</code>, connection status
   * changes of the bridge are published in topic
   * <code>$SYS/broker/mqttbridge/&lt;bridgename&gt;/status</code>.
   * Value must be a valid MQTT path otherwise the parsing fails and no status
   * are sent.
   */
  private MqttTopicPath statusTopic = null;

  /**
   * Per-bridge settings filled through setProperty; init reads the keys delay.base, delay.max,
   * connect.max, reconnect.max, keepalive and the five flow keys, so they must be set before init
   * runs.
   */
  private Properties bridgeProperties = new Properties();

  /**
   * Returns the previous value for the key, or null; Properties.setProperty returns it as Object,
   * hence the cast.
   */
  String setProperty(String name, String value) {
    return (String) bridgeProperties.setProperty(name, value);
  }

  /**
   * Builds the bridge without any network activity: it resolves the status topic, the keystore
   * source, the empty request tables, the system-wide settings and the dispatch queue, and init
   * must be called afterwards to subscribe and connect.
   */
  public MqttBridge(MqttBridgeManager bridgeManager,
                    String name,
                    URI uri,
                    String localId,
                    String clientId,
                    boolean clean,
                    String userName,
                    String password,
                    MqttTopicPath prefix,
                    String keystore, String ksPass, String ksType) {
    this.bridgeManager = bridgeManager;
    this.name = name;
    mqttBridgeName = "MqttBridge[" + name + ']';
    this.uri = uri;
    this.localId = localId;
    this.clientId = clientId;
    this.clean = clean;
    this.userName = userName;
    this.password = password;
    this.prefix = prefix;

    // A status path that does not parse only disables status publishing, because publishStatus
    // does nothing while statusTopic is null.
    if (AgentServer.getBoolean(PUBLISH_STATUS)) {
      String statusPath = "$SYS/broker/mqttbridge/" + name + "/status";
      try {
        statusTopic = MqttTopicPath.parse(statusPath);
      } catch (Exception exc) {
        logger.log(BasicLevel.WARN, mqttBridgeName + ", Cannot parse status topic: " + statusPath);
        statusTopic = null;
      }
    }
    /*
     * for the bridge store keystore info, configuring default from adapter (nb.: possible null), overloaded by
     * bridge configuration, checked and possibly included and tracked into adapter keystore status.
     */
    if (keystore != null && ksPass != null) {
      // A bridge keystore needs both a path and a password; the type falls back to JKS when it is
      // omitted.
      if (ksType == null) {
        ksType = "JKS";
      }
      // Loads the keystore before the path fields of this bridge are set, so the search for
      // another bridge sharing the same file cannot match this bridge.
      initKeystore(keystore, ksPass, ksType);
      keystoreFilePath = keystore;
      keystorePass = ksPass;
      keystoreType = ksType;
    } else {
      // Without a bridge-specific keystore the adapter's settings are copied. For SSL or wss URIs,
      // the adapter's KeyStoreStatus is shared and flagged as used by a bridge so its expiry
      // checks cover this connection. For tcp and ws the status stays null.
      keystoreFilePath = MqttAdapter.getKeystoreFilePath();
      keystorePass = MqttAdapter.getKeystorePass();
      keystoreType = MqttAdapter.getKeystoreType();
      // need to know about bridge keystore anyway to ensure expiry check if default keystore
      String scheme = uri.getScheme();
      // A non-null protocol from SslTransport.protocol marks an SSL-family scheme; createTransport
      // uses the same test to choose createSslTransport.
      final String protocol = SslTransport.protocol(scheme);
      if (protocol != null || scheme.equals("wss")) {
        keyStoreStatus = MqttAdapter.getAdapter().adapterKeyStoreStatus;
        keyStoreStatus.setBridgeKeyStore();
      }
    }

    // The request tables are created here and not at declaration, so send() and reconnect() find
    // them non-null as soon as the constructor returns.
    outbounds = new ArrayList<>();

    requests = new Hashtable<>();
    overflow = new LinkedList<>();

    reconnects = 0;

    // System-wide values with defaults; init may override each of them from bridgeProperties, and
    // a malformed per-bridge value keeps the value read here.
    reconnectDelay = AgentServer.getLong(RECONNECT_DELAY_BASE_PROPERTY, RECONNECT_DELAY_BASE_DFLT);
    reconnectDelayMax = AgentServer.getLong(RECONNECT_DELAY_MAX_PROPERTY, RECONNECT_DELAY_MAX_DFLT);
    reconnectBackOffMultiplier = RECONNECT_MULTIPLIER_DFLT;
    connectAttemptsMax = AgentServer.getLong(CONNECT_ATTEMPTS_PROPERTY, ATTEMPTS_MAX_DFLT);
    reconnectAttemptsMax = AgentServer.getLong(RECONNECT_ATTEMPTS_PROPERTY, ATTEMPTS_MAX_DFLT);
    keepAlive = AgentServer.getInteger(KEEP_ALIVE_PROPERTY, KEEP_ALIVE_DFLT);
    consumerWindowSize = AgentServer.getInteger(MAX_CONS_WIN_PROPERTY, 2 * 1024 * 1024);
    maxQueuedCount = AgentServer.getInteger(MAX_QUEUED_PROPERTY, 0);
    queuedQos0 = AgentServer.getBoolean(QUEUED_QOS0_PROPERTY);
    maxInflightMessageCount = AgentServer.getInteger(MAX_INFLIGHT_PROPERTY, 65535);
    discardOld = AgentServer.getBoolean(DISCARD_OLD_PROPERTY);
    // Both socket buffers start at 32 KiB; the snd.buf and rcv.buf keys of the URI query can
    // change them in init, before any transport is created.
    receiveBufferSize = 32 * 1024;
    sendBufferSize = 32 * 1024;

    if (dispatchQueue == null) {
      // A single queue named after the bridge; every transport it creates and all message,
      // reconnect and close work are run on it.
      dispatchQueue = Dispatch.createQueue("mqtt-bridge-" + name);
    }
  }

  /**
   * Set only by initKeystore for a bridge-specific keystore; while null, the getters below return
   * the adapter's factories instead.
   */
  private KeyManagerFactory keyManagerFactory = null;

  private TrustManagerFactory trustManagerFactory = null;

  private String keystoreFilePath;

  private String keystorePass;

  private String keystoreType;

  /**
   * Either private to this bridge, shared with another bridge using the same keystore file, or the
   * adapter's own status; null when there is nothing to track.
   */
  private KeyStoreStatus keyStoreStatus;

  /**
   * Lets createSslTransport use the same code whether the keystore belongs to the bridge or to the
   * adapter.
   */
  private KeyManagerFactory getKeyManagerFactory() {
    if (keyManagerFactory != null)
      return keyManagerFactory;
    return MqttAdapter.getKeyManagerFactory();
  }

  private TrustManagerFactory getTrustManagerFactory() {
    if (trustManagerFactory != null)
      return trustManagerFactory;
    return MqttAdapter.getTrustManagerFactory();
  }

  /**
   * Looks for the path as a file first and then as a classpath resource. A missing keystore
   * records an error status and leaves keyStore null. The same keystore then serves both as key
   * store and trust store. Any exception resets both factories to null, so the adapter's factories
   * are used afterwards.
   */
  private void initKeystore(String keystoreFilePath, String keystorePass, String keystoreType) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, mqttBridgeName + ".initKeystore()");
    }
    try {
      char[] keyStorePass = keystorePass.toCharArray();
      File keystoreFile = new File(keystoreFilePath);
      InputStream keystoreInputStream;
      if (keystoreFile.exists()) {
        keystoreInputStream = new FileInputStream(keystoreFile);
      } else {
        keystoreInputStream = MqttBridge.class.getClassLoader().getResourceAsStream(keystoreFilePath);
      }

      KeyStore keyStore = null;
      if (keystoreInputStream == null) {
        String errorStatus = mqttBridgeName + " keystore not found: " + keystoreFilePath;
        keyStoreStatus = new KeyStoreStatus(mqttBridgeName + " key store " + keystoreFile.getPath(), errorStatus);
        if (logger.isLoggable(BasicLevel.ERROR)) {
          logger.log(BasicLevel.ERROR, errorStatus);
        }
      } else {
        try {
          keyStore = KeyStore.getInstance(keystoreType);
          keyStore.load(keystoreInputStream, keyStorePass);
        } finally {
          // The stream is closed in a finally block, so a load failure (wrong password or type)
          // does not leak the file handle before the outer catch logs it.
          keystoreInputStream.close();
        }
      }
      if (keyStore != null) {
        // Reuses the status object of another bridge loaded from the same path, so one keystore
        // file is tracked by a single KeyStoreStatus.
        for (MqttBridge b : bridgeManager.bridges.values()) {
          if (b != this && b.keystoreFilePath != null && b.keystoreFilePath.equals(keystoreFilePath)) {
            keyStoreStatus = b.keyStoreStatus;
            break;
          }
        }
        // A status created in the not-found branch above is kept, so a new file-backed status is
        // built only when no status exists yet.
        if (keyStoreStatus == null) {
          checkAdapterKeyStore(keyStore, keystoreFile);
        }
      }
      // Both factories use the SunX509 algorithm and are initialised from the same keystore and
      // password.
      keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
      keyManagerFactory.init(keyStore, keyStorePass);
      trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
      trustManagerFactory.init(keyStore);
    } catch (Exception exc) {
      keyManagerFactory = null;
      trustManagerFactory = null;
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.ERROR, mqttBridgeName + ".initKeystore()", exc);
      } else {
        logger.log(BasicLevel.ERROR, mqttBridgeName + ".initKeystore(): " + exc.getMessage());
      }
    }
  }

  /**
   * Creates a status bound to the keystore file, flags it as a bridge keystore and initialises it
   * from the already loaded KeyStore, so the file is not read a second time.
   */
  private void checkAdapterKeyStore(KeyStore keyStore, File keystoreFile) throws Exception {
    keyStoreStatus = new KeyStoreStatus(mqttBridgeName + " key store " + keystoreFile.getPath(), keystoreFile);
    keyStoreStatus.setBridgeKeyStore();
    keyStoreStatus.init(keyStore);
  }

  /**
   * Reports OK when no keystore status exists (tcp or ws without a bridge keystore); otherwise it
   * delegates with certificateRequired set on the call context.
   */
  private KeyStoreStatus.SanityCheckStatus doGetKeyStoreSanityStatus(int warnDelay, int errorDelay) {
    if (keyStoreStatus == null) {
      return KeyStoreStatus.SanityCheckStatus.OK;
    }
    KeyStoreStatus.CallContext ctxt = keyStoreStatus.new CallContext();
    ctxt.certificateRequired = true;
    return keyStoreStatus.getSanityStatus(warnDelay, errorDelay, ctxt);
  }

  /**
   * Integer form of the sanity status, returned through the MBean.
   */
  public int checkKeyStoreSanityStatus(int warnDelay, int errorDelay) {
    return doGetKeyStoreSanityStatus(warnDelay, errorDelay).intValue();
  }

  /**
   * Text counterpart of doGetKeyStoreSanityStatus: it returns a fixed message when no status is
   * tracked, and otherwise the report from KeyStoreStatus.checkSanity.
   */
  private String doCheckKeyStoreSanity(int warnDelay, int errorDelay) {
    if (keyStoreStatus == null) {
      return "No configured keystore.";
    }
    KeyStoreStatus.CallContext ctxt = keyStoreStatus.new CallContext();
    ctxt.certificateRequired = true;
    return keyStoreStatus.checkSanity(warnDelay, errorDelay, ctxt);
  }

  public String checkKeyStoreSanity(int warnDelay, int errorDelay) {
    return doCheckKeyStoreSanity(warnDelay, errorDelay);
  }

  /**
   * Outbound subscriptions must be added before init, since subscribe() walks this list once and
   * later additions are not subscribed.
   */
  public void add(MqttBridgeOutbound outbound) {
    outbounds.add(outbound);
  }

  /**
   * Configures an optional HTTP proxy and the socket buffer sizes; connecting(uri, null) only sets
   * the target, and the socket is opened when createTransport calls start.
   */
  private Transport createTcpTransport() throws Exception {
    HttpProxyTcpTransport tcpTransport = new HttpProxyTcpTransport();
    if (proxyHost != null) {
      logger.log(BasicLevel.INFO, mqttBridgeName + " initializes with HTTP proxy " + proxyHost + ':' + proxyPort);
      tcpTransport.setProxy(proxyHost, proxyPort, proxyAuth);
    }
    tcpTransport.setReceiveBufferSize(receiveBufferSize);
    tcpTransport.setSendBufferSize(sendBufferSize);

    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, mqttBridgeName + ".connecting: " + uri);
    }
    tcpTransport.connecting(uri, null);
    return tcpTransport;
  }

  /**
   * The SSLContext protocol is derived from the URI scheme. Key and trust managers come from the
   * bridge's factories or, failing those, the adapter's, and the null random source lets the JDK
   * use its default.
   */
  private Transport createSslTransport(String scheme) throws Exception {
    HttpProxySslTransport sslTransport = new HttpProxySslTransport();
    if (proxyHost != null) {
      logger.log(BasicLevel.INFO, mqttBridgeName + " initializes with HTTP proxy " + proxyHost + ':' + proxyPort);
      sslTransport.setProxy(proxyHost, proxyPort, proxyAuth);
    }
    SSLContext sslContext = SSLContext.getInstance(SslTransport.protocol(scheme));
    sslTransport.setReceiveBufferSize(receiveBufferSize);
    sslTransport.setSendBufferSize(sendBufferSize);
    sslContext.init(getKeyManagerFactory().getKeyManagers(), getTrustManagerFactory().getTrustManagers(), null);
    sslTransport.setSSLContext(sslContext);

    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, mqttBridgeName + ".connecting: " + uri);
    }
    sslTransport.connecting(uri, null);

    return sslTransport;
  }

  /**
   * Only the receive buffer size applies to WebSocket transports; when proxy.auth is set a warning
   * is logged, yet the value is still handed to setProxy.
   */
  private Transport createWSTransport() throws Exception {
    WSTransport wstransport = WSTransport.createWSTransport();
    wstransport.setReceiveBufferSize(receiveBufferSize);
    if (proxyAuth != null)
      logger.log(BasicLevel.WARN, mqttBridgeName + ", WebSocket transport does not handle basic-authentication.");
    if (proxyHost != null) {
      logger.log(BasicLevel.INFO, mqttBridgeName + " initializes with HTTP proxy " + proxyHost + ':' + proxyPort);
      wstransport.setProxy(proxyHost, proxyPort, proxyAuth);
    }
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, mqttBridgeName + ".connecting: " + uri);
    }
    wstransport.connecting(uri);
    return wstransport;
  }

  /**
   * Unlike createSslTransport, this passes the keystore path, password and type chosen in the
   * constructor, which are the bridge's own or the adapter's defaults.
   */
  private Transport createWSSTransport() throws Exception {
    WSTransport wstransport = WSTransport.createWSSTransport(keystoreFilePath, keystorePass, keystoreType);
    wstransport.setReceiveBufferSize(receiveBufferSize);
    if (proxyAuth != null)
      logger.log(BasicLevel.WARN, mqttBridgeName + ", WebSocket transport does not handle basic-authentication.");
    if (proxyHost != null) {
      logger.log(BasicLevel.INFO, mqttBridgeName + " initializes with HTTP proxy " + proxyHost + ':' + proxyPort);
      wstransport.setProxy(proxyHost, proxyPort, proxyAuth);
    }
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, mqttBridgeName + ".connecting: " + uri);
    }
    wstransport.connecting(uri);
    return wstransport;
  }

  /**
   * Reads the bridge configuration, subscribes to the outbound topics and
   * connects to the MQTT broker.
   */
  public void init() throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, mqttBridgeName + ".init()");
    }

    // Each per-bridge property overrides the system-wide value read in the constructor; a value
    // that fails to parse is logged and the previous value is kept.
    String value = bridgeProperties.getProperty("delay.base");
    if (value != null) {
      try {
        reconnectDelay = Long.parseLong(value);
      } catch (NumberFormatException exc) {
        logger.log(BasicLevel.WARN, mqttBridgeName + ", bad parameter delay.base: " + value);
      }
    }
    value = bridgeProperties.getProperty("delay.max");
    if (value != null) {
      try {
        reconnectDelayMax = Long.parseLong(value);
      } catch (NumberFormatException exc) {
        logger.log(BasicLevel.WARN, mqttBridgeName + ", bad parameter delay.max: " + value);
      }
    }
    value = bridgeProperties.getProperty("connect.max");
    if (value != null) {
      try {
        connectAttemptsMax = Long.parseLong(value);
      } catch (NumberFormatException exc) {
        logger.log(BasicLevel.WARN, mqttBridgeName + ", bad parameter connect.max: " + value);
      }
    }
    value = bridgeProperties.getProperty("reconnect.max");
    if (value != null) {
      try {
        reconnectAttemptsMax = Long.parseLong(value);
      } catch (NumberFormatException exc) {
        logger.log(BasicLevel.WARN, mqttBridgeName + ", bad parameter reconnect.max: " + value);
      }
    }
    value = bridgeProperties.getProperty("keepalive");
    if (value != null) {
      try {
        keepAlive = Integer.parseInt(value);
      } catch (NumberFormatException exc) {
        logger.log(BasicLevel.WARN, mqttBridgeName + ", bad parameter keepalive: " + value);
      }
    }
    value = bridgeProperties.getProperty("maxConsumerWindowSize");
    if (value != null) {
      try {
        consumerWindowSize = Integer.parseInt(value);
      } catch (NumberFormatException exc) {
        logger.log(BasicLevel.WARN, mqttBridgeName + ", bad parameter maxConsumerWindowSize: " + value);
      }
    }
    value = bridgeProperties.getProperty("maxQueuedCount");
    if (value != null) {
      try {
        maxQueuedCount = Integer.parseInt(value);
      } catch (NumberFormatException exc) {
        logger.log(BasicLevel.WARN, mqttBridgeName + ", bad parameter maxQueuedCount: " + value);
      }
    }
    // Boolean.parseBoolean does not throw: any text other than "true", ignoring case, gives false.
    value = bridgeProperties.getProperty("queuedQos0");
    if (value != null) {
      try {
        queuedQos0 = Boolean.parseBoolean(value);
      } catch (NumberFormatException exc) {
        logger.log(BasicLevel.WARN, mqttBridgeName + ", bad parameter queuedQos0: " + value);
      }
    }
    value = bridgeProperties.getProperty("maxInflightMessageCount");
    if (value != null) {
      try {
        maxInflightMessageCount = Integer.parseInt(value);
      } catch (NumberFormatException exc) {
        logger.log(BasicLevel.WARN, mqttBridgeName + ", bad parameter maxInflightMessageCount: " + value);
      }
    }
    value = bridgeProperties.getProperty("discardOld");
    if (value != null) {
      try {
        discardOld = Boolean.parseBoolean(value);
      } catch (NumberFormatException exc) {
        logger.log(BasicLevel.WARN, mqttBridgeName + ", bad parameter discardOld: " + value);
      }
    }

    // A failed local subscription does not stop init: the status becomes FAILED, getStatus reports
    // it instead of the connection status, and the connection is still attempted.
    try {
      subscribe();
      subscriptionStatus = SubscriptionStatus.SUBSCRIBED;
    } catch (Exception e) {
      // MBean not registered yet.
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.WARN, mqttBridgeName + " subscribtion error", e);
      } else {
        logger.log(BasicLevel.WARN, mqttBridgeName + " subscribtion error: " + e.getMessage());
      }
      subscriptionStatus = SubscriptionStatus.FAILED;
    }

    // Registers this mbean in JMX server.
    registerMBean();
    // STARTING is set before connecting so the MBean shows a state during the first attempt; it is
    // not CONNECTED, so send() parks any message in overflow until CONNACK.
    setConnectionStatus(ConnectionStatus.STARTING);


    // Splits the query on '&' and each pair at its first '='. For example
    // "snd.buf=65536&proxy.host=gw&proxy.port=3128" gives a 64 KiB send buffer and proxy gw:3128.
    // A pair without '=' or with an empty value yields a null value.
    String query = uri.getQuery();
    if (query != null) {
      String[] pairs = query.split("&");
      for (String pair : pairs) {
        int idx = pair.indexOf("=");
        String key = idx > 0 ? pair.substring(0, idx) : pair;
        String pairValue = (idx > 0 && pair.length() > idx + 1) ? pair.substring(idx + 1) : null;

        if ("snd.buf".equals(key)) {
          try {
            // Integer.parseInt(null) throws NumberFormatException as well, so "snd.buf" without a
            // value also falls back to 32 KiB.
            sendBufferSize = Integer.parseInt(pairValue);
            logger.log(BasicLevel.INFO, mqttBridgeName + " configuration overloads snd.buf=" + sendBufferSize);
          } catch (NumberFormatException exc) {
            logger.log(BasicLevel.WARN, mqttBridgeName + " configuration: bad value for snd.buf, set to default.");
            sendBufferSize = 32 * 1024;
          }
        } else if ("rcv.buf".equals(key)) {
          try {
            receiveBufferSize = Integer.parseInt(pairValue);
            logger.log(BasicLevel.INFO, mqttBridgeName + " configuration overloads rcv.buf=" + receiveBufferSize);
          } catch (NumberFormatException exc) {
            logger.log(BasicLevel.WARN, mqttBridgeName + " configuration: bad value for rcv.buf, set to default.");
            receiveBufferSize = 32 * 1024;
          }
        } else if (PROXY_HOST_QUERY_OPTION.equals(key)) {
          proxyHost = pairValue;
        } else if (PROXY_PORT_QUERY_OPTION.equals(key)) {
          try {
            proxyPort = Integer.parseInt(pairValue);
          } catch (NumberFormatException exc) {
            proxyPort = -1;
          }
        } else if (PROXY_BASICAUTH_QUERY_OPTION.equals(key)) {
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, mqttBridgeName + ", proxy.auth defined");
          }
          // Stores Base64 of the raw "user:password" text, encoded with the platform default
          // charset; a key given without a value clears the authentication.
          proxyAuth = (pairValue != null) ? Base64.getEncoder().encodeToString(pairValue.getBytes()) : null;
        } else {
          logger.log(BasicLevel.WARN, mqttBridgeName + " configuration, unknown property in URI: " + key);
        }
      }
      // A host without a valid port, or a port without a host, disables the proxy by clearing the
      // host; proxyPort is left as parsed.
      if ((proxyHost != null && proxyPort <= 0) ||
          (proxyHost == null && proxyPort > 0)) {
        logger.log(BasicLevel.WARN, mqttBridgeName + ", bad proxy definition: " + proxyHost + ':' + proxyPort);
        proxyHost = null;
      }
    }

    if (logger.isLoggable(BasicLevel.INFO)) {
      StringBuilder strbuf = new StringBuilder();
      strbuf.append(mqttBridgeName + ".init():\n\t");
      // The local id is printed only when it differs from the client id sent to the broker.
      if (!clientId.equals(localId)) {
        strbuf.append("localId=").append(localId).append("\n\t");
      }
      strbuf.append("clientId=").append(clientId).append("\n\t");
      strbuf.append(RECONNECT_DELAY_BASE_PROPERTY).append('=').append(reconnectDelay).append("\n\t");
      strbuf.append(RECONNECT_DELAY_MAX_PROPERTY).append('=').append(reconnectDelayMax).append("\n\t");
      strbuf.append(CONNECT_ATTEMPTS_PROPERTY).append('=').append(connectAttemptsMax).append("\n\t");
      strbuf.append(RECONNECT_ATTEMPTS_PROPERTY).append('=').append(reconnectAttemptsMax).append("\n\t");
      strbuf.append(KEEP_ALIVE_PROPERTY).append('=').append(keepAlive).append("\n\t");
      strbuf.append(MAX_CONS_WIN_PROPERTY).append('=').append(consumerWindowSize).append("\n\t");
      strbuf.append(MAX_QUEUED_PROPERTY).append('=').append(maxQueuedCount).append("\n\t");
      strbuf.append(QUEUED_QOS0_PROPERTY).append('=').append(queuedQos0).append("\n\t");
      strbuf.append(MAX_INFLIGHT_PROPERTY).append('=').append(maxInflightMessageCount).append("\n\t");
      strbuf.append(DISCARD_OLD_PROPERTY).append('=').append(discardOld);
      if (proxyHost != null) {
        strbuf.append("\n\t").append("Use proxy: ").append(proxyHost).append(':').append(proxyPort);
        if (proxyAuth != null) {
          strbuf.append(" with basic authentication.");
        }
      }
      logger.log(BasicLevel.INFO, strbuf.toString());
    }

    // The callback ends the initial connection. Success arrives after CONNACK on the dispatch
    // queue, just before the overflow is drained. Failure arrives only once connect.max retries
    // are used up or the broker refuses the CONNECT.
    connect(new Callback<Void>() {
      @Override
      public void onSuccess(Void value) {
        logger.log(BasicLevel.WARN, mqttBridgeName + '(' + clientId + ") successfully connected");
        setConnectionStatus(ConnectionStatus.CONNECTED);
      }

      @Override
      public void onFailure(Throwable error) {
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.WARN, mqttBridgeName + '(' + clientId + ") connection error", error);
        } else {
          logger.log(BasicLevel.WARN, mqttBridgeName + '(' + clientId + ") connection error: " + error.getMessage());
        }
        setConnectionStatus(ConnectionStatus.FAILED);
      }
    });
  }

  /**
   * Registers the bridge as a local MQTT session and subscribes it to each outbound topic. A
   * MqttConnectNot with session id 0 goes to the proxy first. Each subscribable topic then gets a
   * MqttSubscribeNot sent to its topic agent. Last, a cleanup notification listing the wanted
   * topics goes to the default topics.
   */
  private void subscribe() throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, mqttBridgeName + ".subscribe()");
    }

    int sessionId = 0;
    Channel.sendTo(bridgeManager.getProxyId(), new MqttConnectNot(localId, sessionId, clean, !clean, this));

    if (outbounds.size() == 0) {
      logger.log(BasicLevel.WARN, "MQTT bridge has no subscription defined.");
    }
    final CleanUnwantedSubscriptionsNot cleanNot = new CleanUnwantedSubscriptionsNot(localId);

    for (MqttBridgeOutbound outbound : outbounds) {
      AbstractMqttSession.SubscriptionContext subscriptionContext = null;
      try {
        // A topic whose subscription context cannot be resolved is logged and skipped, and the
        // loop goes on with the next outbound.
        subscriptionContext = JoramMqttSession.getSubscriptionContext(outbound.getTopic().getTopicName());
      } catch (Exception e) {
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.WARN, "MQTT bridge subscription failed for topic: " + outbound.getTopic().getTopicName(), e);
        } else {
          logger.log(BasicLevel.WARN, "MQTT bridge subscription failed for topic '" + outbound.getTopic().getTopicName() + "': " + e.getMessage());
        }
      }
      if (subscriptionContext == null) continue;

      if (subscriptionContext.isShared()) {
        logger.log(BasicLevel.WARN, "MQTT bridge, shared subscription are not handled: " + outbound.getTopic().getTopicName());
        continue;
      }

      // The subscription path is resolved from the outbound topic and used to look up the topic
      // agent in the repository; the notification is sent to that agent's id.
      MqttTopicPath subscriptionTopicPath = outbound.getTopic().resolveSubscriptionTopicPath();
      TopicDesc td = MqttTopicRepository.getSingleton().getTopic(subscriptionTopicPath);

      final int subscriptionIdentifier = 0;
      MqttSubscribeNot mqttSubscribeNot = new MqttSubscribeNot(outbound.getTopic(), localId, clean, subscriptionIdentifier);
      // Only topics actually subscribed are listed as wanted, so skipped or shared topics are not
      // protected from the cleanup sent after the loop.
      cleanNot.addWanted(outbound.getTopic().getTopicName());

      // The subscription is marked non-persistent and takes its QoS from the outbound
      // configuration; that QoS later reaches outbound() through each MqttDelivery.
      mqttSubscribeNot.setPersistent(false);
      mqttSubscribeNot.setQos(outbound.getQos());
      // The forwarded messages keep their retain flag.
      mqttSubscribeNot.setRetainAsPublished(true);

      Channel.sendTo(td.getDesc().getId(), mqttSubscribeNot);
    }
    // Remove unwanted previous subscriptions.
    Channel.sendTo(MqttTopic.getDefault(AgentServer.getServerId(), false), cleanNot);
    // The same cleanup notification is sent to both default topics that MqttTopic.getDefault
    // returns for this server, one per flag value.
    Channel.sendTo(MqttTopic.getDefault(AgentServer.getServerId(), true), cleanNot);
  }

  /**
   * Creates a connected <code>Transport</code> instance with the optional
   * HTTP proxy configured.
   *
   * @param onConnect
   *          Callback to invoke when the connection is established or failed.
   * @throws Exception
   *           if an error occurred when creating the transport or during the
   *           connection based on the broker URI
   */
  public void createTransport(final Callback<Transport> onConnect) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, mqttBridgeName + ".createTransport()");
    }

    // Picks the transport from the URI scheme: an SSL-family scheme, tcp, ws or wss; any other
    // scheme throws before a transport field is assigned.
    String scheme = uri.getScheme();
    String protocol = SslTransport.protocol(scheme);
    if (protocol != null) {
      transport = createSslTransport(scheme);
    } else if (scheme.equals("tcp")) {
      transport = createTcpTransport();
    } else if (scheme.equals("ws")) {
      transport = createWSTransport();
    } else if (scheme.equals("wss")) {
      transport = createWSSTransport();
    } else {
      throw new Exception("Protocol not supported for bridges: " + scheme);
    }

    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, mqttBridgeName + ".createTransport() -> " + transport);
    }
    // The transport shares the bridge's dispatch queue, so its listener callbacks run on the same
    // serial queue as outbound(), drainOverflow() and reconnect(); the codec turns incoming bytes
    // into MQTTFrame commands.
    transport.setBlockingExecutor(bridgeManager.getAdapter().getBlockingExecutor());
    transport.setDispatchQueue(dispatchQueue);
    transport.setProtocolCodec(new MQTTProtocolCodec());
    // This listener covers only the connection attempt; ConnectHandler.onSuccess replaces it with
    // one waiting for CONNACK, and onSessionEstablished then installs the session listener.
    transport.setTransportListener(new DefaultTransportListener() {
      public void onTransportDisconnected() {
        // Transport disconnected normally.
        setConnectionStatus(ConnectionStatus.STOPPED);
      }

      public void onTransportConnected() {
        onConnect.onSuccess(transport);
      }

      public void onTransportFailure(IOException error) {
        this.onFailure(error);
      }

      // Stops the transport and reports the failure to onConnect only once the stop completes;
      // when the transport is already closed, nothing is reported and the status is left
      // unchanged.
      private final void onFailure(Throwable error) {
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, mqttBridgeName + ".createTransport.onFailure()", error);
        }
        if (!transport.isClosed()) {
          transport.stop(new Task() {
            public void run() {
              onConnect.onFailure(error);
            }
          });
          setConnectionStatus(ConnectionStatus.DISCONNECTED);
        }
      }
    });
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, mqttBridgeName + ": start transport: " + transport);
    }
    // Start returns at once, and the outcome arrives through onTransportConnected or
    // onTransportFailure.
    transport.start(Dispatch.NOOP);
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, mqttBridgeName + ": transport started: " + transport);
    }
  }

  /**
   * Waits with a back-off before creating a new transport; reconnects counts attempts since the
   * last CONNECTED status and is reset by setConnectionStatus.
   */
  void reconnect(final Callback<Transport> onConnect) {
    reconnects += 1;
    // The delay is base * floor(reconnects^0.66), clamped to [base, max]. With the 100 ms default:
    // attempt 1 waits 100 ms, attempt 5 waits 200 ms (5^0.66 ≈ 2.89), and attempt 100 waits 2000
    // ms (≈20.9). The 10 s cap is reached after about a thousand attempts.
    long delay = reconnectDelay * (long) Math.pow(reconnects, reconnectBackOffMultiplier);
    if (delay < reconnectDelay)
      delay = reconnectDelay;
    if (delay > reconnectDelayMax)
      delay = reconnectDelayMax;
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, mqttBridgeName + ".reconnect(" + reconnects + "): " + delay);
    }

    // The retry runs on the bridge queue; if createTransport throws, the error goes to
    // onConnect.onFailure, which for ConnectHandler may schedule yet another attempt.
    dispatchQueue.executeAfter(delay, TimeUnit.MILLISECONDS, new Task() {
      public void run() {
        try {
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, mqttBridgeName + ".reconnect: try to createTransport");
          }
          createTransport(onConnect);
        } catch (Exception e) {
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.WARN, mqttBridgeName + ".reconnect()", e);
          } else {
            logger.log(BasicLevel.WARN, mqttBridgeName + ".reconnect(): " + e.getMessage());
          }
          onConnect.onFailure(e);
        }
      }
    });
  }

  /**
   * QoS 0 frames get request id 0, so send(Request) neither tracks nor resends them and their
   * callback succeeds as soon as the transport accepts them. QoS 1 and 2 frames are keyed by their
   * MQTT message id.
   */
  private void send(Acked command, Callback request) {
    short id = 0;
    if (command.qos() != QoS.AT_MOST_ONCE) {
      id = command.messageId();
    }
    send(new Request(id, command, request));
  }

  /**
   * Reusable buffer holding the topic prefix; it is touched only by getMappedTopicName, which runs
   * from outbound() on the dispatch queue.
   */
  private StringBuilder mappedTopicBuf = null;
  private int mappedBaseLen = 0;
  public static final boolean FINEST = false;

  /**
   * Appends the local topic to the prefix and truncates the buffer back to the prefix length. With
   * prefix "remote/" and topic "a/b" it returns "remote/a/b" and leaves "remote/" in the buffer
   * for the next call.
   */
  private final String getMappedTopicName(String topic) {
    if (mappedTopicBuf == null) {
      mappedTopicBuf = new StringBuilder(prefix.getTopicName());
      mappedBaseLen = mappedTopicBuf.length();
    }
    String res = mappedTopicBuf.append(topic).toString();
    mappedTopicBuf.setLength(mappedBaseLen);
    return res;
  }

  /**
   * Turns one local message into a PUBLISH on the prefixed topic and sends it. The callback
   * notifies the local session: at once for QoS 0 messages with id 0, otherwise through an ack
   * notification once the broker acknowledges.
   */
  private void outbound(MqttMessage msg, MqttDelivery ctx) {
    Message joramMsg = msg.getMsg();

    String mappedTopicName = getMappedTopicName(joramMsg.toName);
    UTF8Buffer topicName = new UTF8Buffer(mappedTopicName);

    Buffer payload;
    // Only BYTES messages keep their body; every other message type is forwarded with an empty
    // payload.
    if (joramMsg.type == org.objectweb.joram.shared.messages.Message.BYTES) {
      payload = new Buffer(joramMsg.body, 0, joramMsg.getBodyLength());
    } else {
      payload = new Buffer(new byte[0]);
    }

    // The delivery QoS is used as an index into QoS.values(), so 0, 1 and 2 map to the enum
    // constants in declaration order.
    final QoS qos = QoS.values()[ctx.getQos()];
    PUBLISH publish = new PUBLISH(4).qos(qos)
                                    .retain(msg.isRetain());
    publish.topicName(topicName)
           .payload(payload);
    publish.messageId(ctx.getMqttMsgId());

    // QoS 0 messages are counted as forwarded when built. QoS 1 and 2 messages count as queued
    // until completeRequest moves them to forwarded on PUBACK or PUBREC.
    if (qos == QoS.AT_MOST_ONCE) forwarded += 1;
    else queued += 1;

    send(publish, new Callback<Object>() {
      public void onSuccess(Object value) {
        // PUBLISH QoS = 0 and MQTT msgId = 0: Notify delivery to server now.
        if (qos == QoS.AT_MOST_ONCE && ctx.getMqttMsgId() == 0) {
          ctx.getCallbackNot().done();
        } else {
          // Non-null value only on the PUBREC path, where completeRequest passes the agent
          // callback; the count-down wrapper lets that callback, and so doPubRel, run once the
          // proxy has handled the ack.
          MqttAckMessageNot ackMessageNot = new MqttAckMessageNot(localId, ctx.getMqttMsgId(), msg.getOrder());
          if (value != null) {
            CountDownCallback countDownCallback = new CountDownCallback((fr.dyade.aaa.agent.Callback) value);
            ackMessageNot.setCountDownCallback(countDownCallback);
          }

          // Notifications go through the batch engine when the adapter has one, otherwise straight
          // to the proxy; handlePubcomp uses the same choice.
          BatchEngine batchEngine = MqttAdapter.getBatchEngine();
          if (batchEngine != null) {
            batchEngine.push(bridgeManager.getProxyId(), ackMessageNot, null);
          } else {
            Channel.sendTo(bridgeManager.getProxyId(), ackMessageNot);
          }
        }
      }

      public void onFailure(Throwable error) {
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.WARN, "Bridge publish failed", error);
        } else {
          logger.log(BasicLevel.WARN, "Bridge publish failed: " + error.getMessage());
        }

        // PUBLISH QoS = 0 and MQTT msgId = 0: Notify the failure to the server.
        if (qos == QoS.AT_MOST_ONCE && ctx.getMqttMsgId() == 0) {
          ctx.getCallbackNot().failed(error);
        }
      }
    });
  }

  public int getMaxConsumerWindowSize() {
    return consumerWindowSize;
  }

  /**
   * Returns maxInflightMessageCount, whose default is 65535 unless overridden by the
   * maxInflightMessageCount property.
   */
  public int getReceiveMaximum() {
    return maxInflightMessageCount;
  }

  public boolean isQueuedQos0() {
    return queuedQos0;
  }

  public boolean isDiscardOld() {
    return discardOld;
  }

  public int getMaxQueuedCount() {
    return maxQueuedCount;
  }

  @Override
  public void onMessage(final MqttMessage message, final MqttDelivery deliveryContext) {
    // Moves the work onto the bridge's serial queue, so building frames and updating requests,
    // overflow and the counters is never concurrent with frame processing or reconnection.
    dispatchQueue.execute(new Runnable() {
      public void run() {
        outbound(message, deliveryContext);
      }
    });
  }

  @Override
  public void onMessages(final List<MqttMessage> messages, 
                         final List<MqttDelivery> deliveryContexts) {
    // Messages and delivery contexts are paired by index, so the context list must have at least
    // as many entries as the message list.
    dispatchQueue.execute(new Runnable() {
      public void run() {
        if (messages.size() > 1 && logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "JoramMqttSession.onMessages -> " + messages.size());
        int index = 0;
        for (MqttMessage msg : messages) {
          MqttDelivery ctx = deliveryContexts.get(index);
          outbound(msg, ctx);
          index++;
        }
      }
    });
  }

  @Override
  public void resumePubRel(final List<MqttDelivery> deliveryContexts) {
    // A null or empty list is ignored; otherwise the first and last message ids are logged before
    // the PUBREL frames are queued.
    if (deliveryContexts == null || deliveryContexts.isEmpty()) {
      return;
    }

    logger.log(BasicLevel.INFO, "Resume PUBREL [" + deliveryContexts.get(0).getMqttMsgId() + ", " + deliveryContexts.get(deliveryContexts.size() - 1).getMqttMsgId());
    dispatchQueue.execute(new Runnable() {
      public void run() {
        doResumePubRel(deliveryContexts);
      }
    });
  }

  @Override
  public void onDisconnect() {
    // Bridge client has been unregistered.
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "Bridge disconnected");
    }
  }

  /**
   * Routes a request: after a fatal failure it fails at once, and while not CONNECTED it is parked
   * in overflow. Otherwise it is offered to the transport only when overflow is empty. Requests
   * with a non-zero id stay in requests until acknowledged; id-0 requests succeed as soon as they
   * are offered.
   */
  private void send(Request request) {
    if (failure != null) {
      if (request.getCallback() != null) {
        request.getCallback().onFailure(failure);
      }
      return;
    }

    if (!isMQTTConnected()) {
      overflow.addLast(request);
      if (tracker.isLoggable(BasicLevel.INFO))
        tracker.log(BasicLevel.INFO, "Bridge overflow.addLast #" + request.getId());
      return;
    }

    if (tracker.isLoggable(BasicLevel.INFO)) {
      if (request. getMessage() instanceof PUBLISH) {
        PUBLISH pub = (PUBLISH) request. getMessage();
        if (checker == null)
          checker = new FlowChecker("MqttBridge.send()", tracker);
        checker.check(pub.payload().data, pub.payload().offset, pub.payload().length, pub.qos(), request.getId());
      }
    }

    // Registering before the offer stamps the request with a global sequence number, which
    // reconnect() uses to resend in the original order; a duplicate id replaces the earlier entry
    // and only logs a warning.
    if (request.getId() != 0) {
      request.setOrder(nextOrder());

      Request old = requests.put(request.getId(), request);
      if (old != null) {
        logger.log(BasicLevel.WARN, "Unexpected previous entry in request table for " + old.getId());
      }
    }

    // Requiring an empty overflow keeps the order: a new request never overtakes parked ones, and
    // it waits until drainOverflow reaches it.
    if (overflow.isEmpty() &&
        transport != null &&
        transport.offer(request)) {
      if (logprotocol.isLoggable(BasicLevel.INFO)){
        if (request.getMessage() instanceof Acked) {
          logprotocol.log(BasicLevel.DEBUG, request.type()+ '#' + ((Acked) request.getMessage()).messageId());
        }
        if (request.getId() != 0) {
          if (request.getMessage().messageType() == PUBLISH.TYPE)
            lastPublishSent = ((Acked) request.getMessage()).messageId();
          else if (request.getMessage().messageType() == PUBREL.TYPE)
            lastPubrelSent = ((Acked) request.getMessage()).messageId();
        }
      }
      if (request.getId() == 0 && request.getCallback() != null) {
        request.getCallback().onSuccess(null);
      }
    } else {
      // A refused request is unregistered so requests holds only frames really handed to the
      // transport; drainOverflow registers it again when it is resent.
      if (request.getId() != 0) {
        requests.remove(request.getId());
      }
      overflow.addLast(request);
      if (tracker.isLoggable(BasicLevel.INFO))
        tracker.log(BasicLevel.INFO, "Bridge overflow.addLast #" + request.getId());
    }
  }

  /**
   * The first error becomes permanent. All tracked and parked requests are cleared and their
   * callbacks fail with it, and every later send() fails at once. Later calls only set the status
   * to FAILED again.
   */
  private void handleFatalFailure(Throwable error) {
    setConnectionStatus(ConnectionStatus.FAILED);
    if (this.failure == null) {
      this.failure = error;

      ArrayList<Request> values = new ArrayList<Request>(requests.values());
      requests.clear();
      for (Request value : values) {
        if (value.getCallback() != null)
          value.getCallback().onFailure(this.failure);
      }
      ArrayList<Request> overflowEntries = new ArrayList<>(overflow);
      overflow.clear();
      for (Request entry : overflowEntries) {
        if (entry.getCallback() != null) {
          entry.getCallback().onFailure(this.failure);
        }
      }
    }
  }

  /**
   * Completes an acknowledged PUBLISH, moving one message from queued to forwarded and passing cb,
   * or null, to the request callback. An id missing from requests is treated as a session failure,
   * which leads to a reconnect, not a fatal error.
   */
  private void completeRequest(short id, fr.dyade.aaa.agent.Callback cb) {
    Request request = requests.remove(id);
    if (request != null) {
      forwarded += 1;
      queued -= 1;
      if (request.getCallback() != null) {
        if (cb == null) request.getCallback().onSuccess(null);
        else request.getCallback().onSuccess(cb);
      }
    } else {
      this.handleSessionFailure(new ProtocolException("Command from server contained an invalid message id: " + id));
    }
  }

  /**
   * Handles frames once the session is established. Frames the broker should not send to a client
   * are decoded and logged. An unknown type, a decode error or an exception from a handler is
   * caught and becomes a fatal failure, with no reconnect.
   */
  private void processFrame(MQTTFrame frame) {
    try {
      switch (frame.messageType()) {
        case PUBLISH.TYPE: {
          PUBLISH publish = new PUBLISH(4).decode(frame);
          // Bridge does not get incoming PUBLISH messages, since it connects
          // as an MQTT client and not as a broker.
          logger.log(BasicLevel.WARN, mqttBridgeName + " should not receive: " + publish);
          break;
        }

        case PUBACK.TYPE: {
          PUBACK ack = new PUBACK(4).decode(frame);
          if (logprotocol.isLoggable(BasicLevel.INFO)){
            logprotocol.log(BasicLevel.DEBUG, "PUBACK#" + ack.messageId());
            lastPubackReceived = ack.messageId();
          }
          // Completes the QoS 1 PUBLISH with this id; the PUBLISH callback then sends the ack
          // notification to the local session.
          completeRequest(ack.messageId(), null);
          break;
        }

        case PUBREC.TYPE: {
          final PUBREC ack = new PUBREC(4).decode(frame);
          if (logprotocol.isLoggable(BasicLevel.INFO)){
            logprotocol.log(BasicLevel.WARN, "PUBREC#" + ack.messageId());
            lastPubrecReceived = ack.messageId();
          }
          // The agent callback runs after the proxy has processed the ack notification built in
          // outbound(), so PUBREL is sent only after the local side has recorded the PUBREC. A
          // negative reason code is logged and no PUBREL is sent.
          completeRequest(ack.messageId(), new fr.dyade.aaa.agent.Callback() {
            public void failed(List<Throwable> errors) {
              if (logger.isLoggable(BasicLevel.DEBUG)) {
                logger.log(BasicLevel.DEBUG, mqttBridgeName + ".doHandlePubrec", errors.get(0));
              }
            }

            public void done() {
              if (ack.reasonCode() >= 0) {
                dispatchQueue.execute(new Runnable() {
                  public void run() {
                    doPubRel(ack);
                  }
                });
              } else {
                logger.log(BasicLevel.INFO, mqttBridgeName + " bad returnCode in PUBREC: " + ack);
              }
            }
          });
          break;
        }

        case PUBREL.TYPE: {
          PUBREL ack = new PUBREL(4).decode(frame);
          // PUBREL must be sent by brige only.
          if (logger.isLoggable(BasicLevel.WARN)) {
            logger.log(BasicLevel.WARN, mqttBridgeName + " should not receive: " + ack);
          }
          break;
        }

        case PUBCOMP.TYPE: {
          PUBCOMP ack = new PUBCOMP(4).decode(frame);
          if (logprotocol.isLoggable(BasicLevel.INFO)){
            logprotocol.log(BasicLevel.DEBUG, "PUBCOMP#" + ack.messageId());
            lastPubcompReceived = ack.messageId();
          }

          // The PUBCOMP is passed to the local session before the PUBREL entry is removed; an
          // unknown id is silently ignored here, unlike PUBACK and PUBREC, and the counters are
          // not changed.
          handlePubcomp(ack);
          requests.remove(ack.messageId());
          break;
        }

        case SUBACK.TYPE: {
          SUBACK ack = new SUBACK(4).decode(frame);
          if (logger.isLoggable(BasicLevel.WARN)) {
            logger.log(BasicLevel.WARN, mqttBridgeName + " should not receive: " + ack);
          }
          break;
        }

        case UNSUBACK.TYPE: {
          UNSUBACK ack = new UNSUBACK(4).decode(frame);
          if (logger.isLoggable(BasicLevel.WARN)) {
            logger.log(BasicLevel.WARN, mqttBridgeName + " should not receive: " + ack);
          }
          break;
        }

        case PINGRESP.TYPE: {
          // PINGRESP
          pingedAt = 0L;
          break;
        }

        default:
          throw new ProtocolException("Unexpected MQTT command type: " + frame.messageType());
      }
    } catch (Throwable e) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.WARN, mqttBridgeName + " error", e);
      } else {
        logger.log(BasicLevel.WARN, mqttBridgeName + " error: " + e.getMessage());
      }
      handleFatalFailure(e);
    }
  }

  private void doPubRel(PUBREC pubrec) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, mqttBridgeName + ".doPubRel(" + pubrec + ')');
    }

    // The PUBREL keeps the PUBREC message id and is sent with that id, so it stays in requests and
    // is resent after a reconnect until PUBCOMP arrives.
    PUBREL response = new PUBREL(4);
    response.messageId(pubrec.messageId());
    send(new Request(response.messageId(), response, null));
  }

  public void doResumePubRel(List<MqttDelivery> deliveryContexts) {
    for (MqttDelivery deliveryContext : deliveryContexts) {
      PUBREL response = new PUBREL(4);
      response.messageId(deliveryContext.getMqttMsgId());
      // These PUBREL frames are sent with request id 0, so send(Request) does not store them in
      // requests and a later reconnect does not put them back in overflow once offered.
      send(new Request((short) 0, response, null));
    }
  }

  /**
   * Notifies the local session of the received PUBCOMP.
   * Uses the batch engine if defined.
   */
  public void handlePubcomp(PUBCOMP pubcomp) throws ProtocolException {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, mqttBridgeName + ".handlePubcomp(" + pubcomp.messageId() + ")");
    }

    // The notification carries the local session id and the PUBCOMP message id; it is delivered
    // through the batch engine when one is configured.
    MqttCompMessageNot compMessageNot = new MqttCompMessageNot(localId, pubcomp.messageId());
    BatchEngine batchEngine = MqttAdapter.getBatchEngine();
    if (batchEngine != null) {
      batchEngine.push(bridgeManager.getProxyId(), compMessageNot, null);
    } else {
      Channel.sendTo(bridgeManager.getProxyId(), compMessageNot);
    }
  }

  /**
   * Static, so the sequence is shared by all bridges of the server; nextOrder is synchronized
   * because bridges run on different queues, and values are only compared within one bridge's
   * requests.
   */
  private static long order = 0L;

  private static synchronized long nextOrder() {
    return order++;
  }

  /**
   * Called on transport refill and after each successful CONNACK. It resends parked requests from
   * the head, stopping at the first one the transport refuses and leaving that one first for the
   * next refill.
   */
  private void drainOverflow() {
    if (logprotocol.isLoggable(BasicLevel.INFO))
      logprotocol.log(BasicLevel.INFO, mqttBridgeName + " drainOverflow starts: " + overflow.size());
    // It does not check the connection status: it needs only a non-null transport, which
    // onSessionEstablished sets just before the first drain.
    if (overflow.isEmpty() || transport == null) return;

    Request request;
    while ((request = overflow.peek()) != null) {
      if (tracker.isLoggable(BasicLevel.DEBUG))
        tracker.log(BasicLevel.DEBUG, mqttBridgeName + " drainOverflow #" + request.getId());

      if (request.getId() != 0) {
        // Each resend takes a fresh order number, so a request refused and retried later sorts
        // after requests offered in between.
        request.setOrder(nextOrder());

        Request old = requests.put(request.getId(), request);
        if (old != null) {
          logger.log(BasicLevel.WARN, "Unexpected previous entry in request table for " + old.getId());
        }
      }

      if (transport != null && transport.offer(request)) {
        if (logprotocol.isLoggable(BasicLevel.INFO)){
          if (request.getMessage() instanceof Acked) {
            logprotocol.log(BasicLevel.DEBUG, request.type()+ '#' + ((Acked) request.getMessage()).messageId());
          }
          if (request.getId() != 0) {
            if (request.getMessage().messageType() == PUBLISH.TYPE)
              lastPublishSent = ((Acked) request.getMessage()).messageId();
            else if (request.getMessage().messageType() == PUBREL.TYPE)
              lastPubrelSent = ((Acked) request.getMessage()).messageId();
          }
        }
        // The request leaves overflow only after the transport accepts it; the peek-then-remove
        // order keeps a refused request at the head.
        overflow.removeFirst();
        if (request.getId() == 0 && request.getCallback() != null) {
          request.getCallback().onSuccess(null);
        }
      } else {
        if (request.getId() != 0) {
          requests.remove(request.getId());
        }
        break;
      }
    }

    if (logprotocol.isLoggable(BasicLevel.INFO))
      logprotocol.log(BasicLevel.INFO, mqttBridgeName + " drainOverflow ends: " + overflow.size());
  }

  /**
   * Creates the transport to the MQTT broker, sends the CONNECT frame and
   * invokes the callback when the CONNACK response is received.
   * 
   * @param cb
   *          handler for the current transport connection.
   */
  private void connect(Callback<Void> cb) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, mqttBridgeName + ".connect()");
    }

    // A second connect while a transport exists fails the callback at once; initialConnect=true
    // makes the retry limit connect.max, not reconnect.max.
    if (transport != null) {
      cb.onFailure(new IllegalStateException("MqttBridge, Already connected"));
      return;
    }

    try {
      createTransport(new ConnectHandler(cb, true));
    } catch (Throwable e) {
      logger.log(BasicLevel.WARN, mqttBridgeName + ".connect()", e);
      cb.onFailure(e);
    }
  }

  /**
   * Reconnects the bridge to the MQTT broker when the connection failed,
   * re-sending all the sent requests that have not received ACK.
   */
  private void reconnect() {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, mqttBridgeName + ".reconnect() -> " + requests.size() + '/' + overflow.size());

    // Runs on the bridge queue with initialConnect=false, so reconnect.max bounds the retries;
    // once they are used up, or if the CONNECT is refused, the failure becomes fatal.
    dispatchQueue.execute(new Task() {
      public void run() {
        try {
          createTransport(new ConnectHandler(new Callback<Void>() {
            public void onSuccess(Void value) {
              logger.log(BasicLevel.WARN, mqttBridgeName + " successfully reconnected: " +
                                          requests.size() + '/' + overflow.size());
              if (logprotocol.isLoggable(BasicLevel.INFO)){
                logprotocol.log(BasicLevel.INFO, mqttBridgeName + ".reconnect(): " +
                                                 lastPublishSent + '|' + lastPubackReceived + '|' +
                                                 lastPubrecReceived + '|' + lastPubrelSent + '|' + lastPubcompReceived);
                lastPublishSent = -1;
                lastPubackReceived = -1;
                lastPubrecReceived = -1;
                lastPubrelSent = -1;
                lastPubcompReceived = -1;
              }
              // Puts unacknowledged requests back in front of overflow. QoS 1 and 2 PUBLISH frames
              // get the dup flag, and PUBREL frames are kept as they are. Sorting by descending
              // order and adding each to the front restores ascending order: orders 7, 3, 5 give
              // 7, 5, 3 and then a head of 3, 5, 7, ahead of the older parked requests.
              requests.values()
                      .stream()
                      .map(entry -> {
                        if (entry.getMessage().messageType() != PUBLISH.TYPE) return entry;
                        Acked ar = (Acked) entry.getMessage();
                        if (ar.qos() == QoS.AT_MOST_ONCE) return entry;
                        if (ar.dup()) return entry;
                        ar.dup(true);
                        entry.dup(true);
                        return entry;
                      })
                      .sorted(new Comparator<Request>() {
                         public int compare(Request req1, Request req2){
                           return Long.compare(req2.getOrder(), req1.getOrder());
                         }
                      })
                      .forEachOrdered(request -> overflow.addFirst(request));
              // The entries now live in overflow; drainOverflow registers each one again as it is
              // resent, right after this callback returns.
              requests.clear();
              if (logprotocol.isLoggable(BasicLevel.INFO)) {
                short firstPublishToSend = -1;
                short firstPubrelToSend = -1;
                int nbPublishToSend = 0;
                int nbPubrelToSend = 0;
                for (Request r : overflow) {
                  if (r.getMessage().messageType() == PUBLISH.TYPE) {
                    nbPublishToSend += 1;
                    if (firstPublishToSend == -1) firstPublishToSend = r.getId();
                  } else if (r.getMessage().messageType() == PUBREL.TYPE) {
                    nbPubrelToSend += 1;
                    if (firstPubrelToSend == -1) firstPubrelToSend = r.getId();
                  }
                }
                logprotocol.log(BasicLevel.INFO, mqttBridgeName + ".reconnect(): " +
                                                 firstPublishToSend + '/' + nbPublishToSend + '|' +
                                                 firstPubrelToSend + '/' + nbPubrelToSend);
              }
              // CONNECTED resets the attempt counter and clears the recovery guard, so a later
              // session failure can start a new reconnect.
              setConnectionStatus(ConnectionStatus.CONNECTED);

              if (logger.isLoggable(BasicLevel.DEBUG))
                logger.log(BasicLevel.DEBUG, mqttBridgeName + "reconnect: end");
            }

            public void onFailure(Throwable value) {
              handleFatalFailure(value);
            }
          }, false));
        } catch (Throwable e) {
          logger.log(BasicLevel.WARN, mqttBridgeName + ".reconnect()", e);
          handleFatalFailure(e);
        }
      }
    });
  }

  /** Set while recovering from a session failure, until connected again. */
  volatile boolean onSessionFailureRecover = false;

  /**
   * Synchronized and guarded by onSessionFailureRecover, so a second failure, such as a ping
   * timeout after a transport error, starts no parallel reconnect before the next CONNECTED. With
   * reconnect.max set (0 or more) and reached, the failure becomes fatal.
   */
  private synchronized void handleSessionFailure(Throwable error) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.INFO, mqttBridgeName + ", transport=" + transport + " -> " + requests.size() + '/' + overflow.size(), error);
    } else {
      logger.log(BasicLevel.INFO, mqttBridgeName + " (" + requests.size() + '/' + overflow.size() + "): " + error.getMessage());
    }

    if (onSessionFailureRecover) {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "handleSessionFailure() already activated.", new Exception());
      return;
    }
    onSessionFailureRecover = true;

    if (reconnectAttemptsMax >= 0 && reconnects >= reconnectAttemptsMax) {
      // Reconnect max attempts reached
      handleFatalFailure(error);
    } else {
      if (heartBeatMonitor != null) {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "handleSessionFailure(): Stops heartBeatMonitor.");
        heartBeatMonitor.stop();
        heartBeatMonitor = null;
      }
      // Stops the current transport before reconnecting
      final Transport t = transport;
      // Clearing transport first makes send() park new requests in overflow even though the status
      // may still read CONNECTED; reconnect() runs only after the old transport has stopped.
      transport = null;
      if (t != null) {
        t.stop(new Task() {
          public void run() {
            reconnect();
          }
        });
      } else {
        reconnect();
      }
    }
  }

  private HeartBeatMonitor heartBeatMonitor;

  /**
   * Installs the session listener: frames go to processFrame, refills to drainOverflow and
   * failures to handleSessionFailure. It also starts a heartbeat that writes a PINGREQ every half
   * keep-alive, so with keepalive=30 a ping goes out every 15000 ms.
   */
  public void onSessionEstablished(Transport transport) {
    this.transport = transport;
    this.transport.setTransportListener(new DefaultTransportListener() {
      public void onTransportCommand(Object command) {
        processFrame((MQTTFrame) command);
      }

      public void onRefill() {
        drainOverflow();
      }

      public void onTransportDisconnected() {
        // Transport disconnected normally.
        setConnectionStatus(ConnectionStatus.STOPPED);
      }

      public void onTransportFailure(IOException error) {
        handleSessionFailure(error);
      }
    });
    pingedAt = 0L;
    if (keepAlive > 0) {
      heartBeatMonitor = new HeartBeatMonitor();
      heartBeatMonitor.setWriteInterval(keepAlive * 1000 / 2);
      heartBeatMonitor.setTransport(this.transport);
      // Read checking is suspended; a lost broker is detected by the PINGRESP timeout below, not
      // by read inactivity.
      heartBeatMonitor.suspendRead();
      heartBeatMonitor.setOnKeepAlive(new Task() {
        public void run() {
          // The PINGREQ uses request id -1 and is offered directly to the transport, bypassing
          // send() and the requests table; at most one ping is pending at a time.
          if (pingedAt == 0L && MqttBridge.this.transport.offer(new Request((short)-1, new PINGREQ(), null))) {
            final long now = System.currentTimeMillis();
            pingedAt = now;
            dispatchQueue.executeAfter(keepAlive, TimeUnit.SECONDS, new Task() {
              public void run() {
                // Comparing with the recorded time detects a missing PINGRESP: a PINGRESP resets
                // pingedAt to 0, so a timeout fires only if this ping is still pending keepAlive
                // seconds later.
                if (now == pingedAt) {
                  handleSessionFailure(new ProtocolException("Ping timeout").fillInStackTrace());
                }
              }
            });
          } else if (pingedAt != 0L) {
            logger.log(BasicLevel.WARN, mqttBridgeName + ".heartBeatMonitor: waiting PINGRESP, don't send a new PINGREQ.");
          } else {
            logger.log(BasicLevel.WARN, mqttBridgeName + ".heartBeatMonitor: PINGREQ rejected by transport.");
          }
        }
      });
      heartBeatMonitor.start();
    }
  }

  /**
   * Runs on the bridge queue. doClose acts once because of the disconnected flag, stops the
   * heartbeat and the transport, and leaves the transport field set.
   */
  public void close() {
    dispatchQueue.execute(new Task() {
      public void run() {
        doClose();
      }
    });
  }

  private void doClose() {
    if (disconnected) return;
    disconnected = true;
    if (heartBeatMonitor != null) {
      heartBeatMonitor.stop();
      heartBeatMonitor = null;
    }
    if (transport != null) {
      transport.stop(Dispatch.NOOP);
    }
  }

  private boolean disconnected;

  /**
   * Inner class used to validate the broker connection.
   */
  class ConnectHandler implements Callback<Transport> {
    private Callback<Void> cb;
    /**
     * Chooses which limit tryReconnect applies: connect.max for the first connection,
     * reconnect.max after a session failure.
     */
    private boolean initialConnect;

    ConnectHandler(Callback<Void> cb, boolean initialConnect) {
      this.cb = cb;
      this.initialConnect = initialConnect;
    }

    /**
     * Called when the transport is connected: sets a transport listener
     * waiting for the CONNACK frame and sends the CONNECT frame to the broker.
     * <ul>
     * <li>If the CONNACK <code>returnCode</code> is 0, the session is
     * established and the callback succeeds.
     * <li>In any other cases the transport is stopped and the callback fails.
     * </ul>
     * 
     * Once the session is established, the frames are handled by
     * {@link MqttBridge#processFrame(MQTTFrame)} through the listener set by
     * {@link MqttBridge#onSessionEstablished(Transport)}.
     * 
     * @param transport
     *          obtained transport
     */
    public void onSuccess(final Transport transport) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, mqttBridgeName + ".ConnectHandler.onSuccess(): " + transport);
      }

      transport.setTransportListener(new DefaultTransportListener() {
        public void onRefill() {
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, mqttBridgeName + ".ConnectHandler.onRefill: " + transport);
          }
        }

        public void onTransportDisconnected() {
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, mqttBridgeName + ".ConnectHandler.onTransportDisconnected: " + transport);
          }
          setConnectionStatus(ConnectionStatus.STOPPED);
        }

        /** A transport may report several failures: only the first one leads to a retry. */
        private boolean failed;

        public void onTransportFailure(IOException error) {
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, mqttBridgeName + ".ConnectHandler.onTransportFailure: " + transport);
          }
          if (failed) return;
          failed = true;
          transport.stop(Dispatch.NOOP);
          ConnectHandler.this.onFailure(error);
        }

        public void onTransportCommand(Object command) {
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, mqttBridgeName + ".ConnectHandler.onTransportCommand: " + transport + " -> " + command);
          }

          MQTTFrame response = (MQTTFrame) command;
          try {
            switch (response.messageType()) {
              case CONNACK.TYPE: {
                CONNACK connack = new CONNACK(4).decode(response);
                switch (connack.reasonCode()) {
                  case CodecHelper.CONNECTION_ACCEPTED:
                    // The session listener and heartbeat are installed before the success task.
                    // The task calls the callback before drainOverflow, so reconnect() reorders
                    // the resent requests before anything is drained.
                    onSessionEstablished(transport);
                    dispatchQueue.execute(new Task() {
                      public void run() {
                        cb.onSuccess(null);
                        drainOverflow();
                      }
                    });
                    break;
                  default:
                    // A broker refusal fails the outer callback directly without retrying: init
                    // then sets FAILED, and reconnect() turns it into a fatal failure.
                    transport.stop(Dispatch.NOOP);
                    cb.onFailure(new IOException("Could not connect: " + connack.reasonCode()));
                    break;
                }
                break;
              }
              default:
                transport.stop(Dispatch.NOOP);
                cb.onFailure(new IOException("Could not connect. Received unexpected command: " + response.messageType()));
                break;
            }
          } catch (ProtocolException e) {
            transport.stop(Dispatch.NOOP);
            cb.onFailure(e);
          }
        }
      });

      // Reading resumes before CONNECT is written, so the CONNACK reply reaches the listener
      // installed above.
      transport.resumeRead();

      CONNECT connect = new CONNECT(4);
      connect.clientId(new UTF8Buffer(clientId));
      connect.cleanSession(clean);
      // Empty user names and passwords are left out of CONNECT just like null ones.
      if (userName != null && userName.length() > 0) {
        connect.userName(new UTF8Buffer(userName));
      }
      if (password != null && password.length() > 0) {
        connect.password(new UTF8Buffer(password));
      }
      connect.keepAlive(keepAlive);
      if (willMessage != null && willTopic != null) {
        connect.willMessage(new UTF8Buffer(willMessage));
        connect.willTopic(new UTF8Buffer(willTopic));
        connect.willQos(willQos);
        connect.willRetain(willRetain);
      }
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "connect=" + connect);
      }
 
      // CONNECT bypasses send(), which would park it in overflow while the status is not
      // CONNECTED; a fresh transport is expected to accept its first frame.
      boolean accepted = transport.offer(new Request((short)-1, connect, null));
      if (!accepted) {
        throw new RuntimeException("First frame should always be accepted by the transport");
      }
    }

    /**
     * reconnects counts retries already scheduled. With connect.max=3 the first failure sees 0 and
     * retries; after the third retry reconnects is 3 and the next failure goes to cb, so four
     * attempts are made in all.
     */
    private boolean tryReconnect() {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, mqttBridgeName + ": initialConnect=" + initialConnect + ", connectAttemptsMax=" + connectAttemptsMax + ", reconnectAttemptsMax=" + reconnectAttemptsMax);
      }

      if (initialConnect) {
        return connectAttemptsMax < 0 || reconnects < connectAttemptsMax;
      } else {
        return reconnectAttemptsMax < 0 || reconnects < reconnectAttemptsMax;
      }
    }

    /**
     * Throttle for the failure warning: it is logged when more than 30 failures have piled up or 5
     * minutes have passed, and the first failure logs at once since last starts at 0.
     */
    private int failures = 0;
    private long last = 0L;

    /**
     * Called when the transport connection failed, tries to reconnect if the
     * maximum number of attempts is not reached.
     */
    public void onFailure(Throwable error) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, mqttBridgeName, error);
      }
      setConnectionStatus(ConnectionStatus.DISCONNECTED);

      if (logger.isLoggable(BasicLevel.WARN)) {
        failures += 1;
        long time = System.currentTimeMillis();
        if (failures > 30 || time - last > 5*60*1000L) { // once per 5 minutes
          last = time;
          logger.log(BasicLevel.WARN, mqttBridgeName + ": " + failures + " attempts since last message.");
          failures = 0;
        }
      }
      if (tryReconnect()) {
        // Passing the same handler keeps initialConnect and the throttle counters across retries;
        // the delay grows as reconnect(Callback) increments reconnects.
        reconnect(this);
      } else {
        cb.onFailure(error);
      }
    }
  }

  /**
   * Does nothing without a status topic; a publishing error is logged and does not affect the
   * connection handling.
   */
  private final void publishStatus(String statusMessage) {
    try {
      if (statusTopic != null) {
        MqttAdapter.getAdapter().publishMqttMessage(statusTopic, statusMessage.getBytes(), 0, true);
      }
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.WARN, mqttBridgeName + ", Cannot send status message on $SYS", exc);
      } else {
        logger.log(BasicLevel.WARN, mqttBridgeName + ", Cannot send status message on $SYS: " + exc.getMessage());
      }
    }
  }

  /**
   * Only transitions count. Entering CONNECTED clears the recovery guard, increments
   * successfulConnections, records the time, resets reconnects and publishes a status message.
   * Leaving CONNECTED records and publishes the disconnect time, so a
   * CONNECTED→DISCONNECTED→CONNECTED cycle gives two messages.
   */
  void setConnectionStatus(ConnectionStatus newStatus) {
    if (newStatus == ConnectionStatus.CONNECTED && connectionStatus != ConnectionStatus.CONNECTED) {
      onSessionFailureRecover = false;

      // Now connected, reset connection start
      successfulConnections += 1;
      lastConnect = System.currentTimeMillis();
      reconnects = 0L;
      publishStatus(mqttBridgeName + " connected at " + new Date(lastConnect));
    }
    if (connectionStatus == ConnectionStatus.CONNECTED && newStatus != ConnectionStatus.CONNECTED) {
      lastDisconnect = System.currentTimeMillis();
      publishStatus(mqttBridgeName + " disconnected at " + new Date(lastDisconnect));
    }
    connectionStatus = newStatus;
  }

  private boolean mbeanRegistered = false;

  void registerMBean() {
    // Registers at most once, and only for a named bridge; unregisterMBean resets the flag so the
    // bridge can be registered again.
    if (getName() != null && !mbeanRegistered) {
      bridgeManager.getAdapter().registerMBean(this, getJmxName());
      mbeanRegistered = true;
    }
  }

  void unregisterMBean() {
    if (mbeanRegistered) {
      bridgeManager.getAdapter().unregisterMBean(getJmxName());
      mbeanRegistered = false;
    }
  }

  String getJmxName() {
    // The name is the adapter's server prefix followed by ",manager=MqttBridge,stream=" and the
    // bridge name converted by MqttAdapter.toJmxValue.
    StringBuffer buf = new StringBuffer();
    MqttAdapter.appendServerPrefix(buf);
    buf.append(",");
    buf.append("manager").append("=").append("MqttBridge");
    buf.append(",");
    buf.append("stream=").append(MqttAdapter.toJmxValue(getName()));
    return buf.toString();
  }

  //////////////////////////////////////////////////////////
  // Bridge properties accessors
  //////////////////////////////////////////////////////////

  public String getName() {
    return name;
  }

  public String getUri() {
    return uri.toString();
  }

  public String getLocalId() {
    return localId;
  }

  public String getClientId() {
    return clientId;
  }

  public String getUser() {
    return userName;
  }

  public boolean getCleanSessionFlag() {
    return clean;
  }

  public String getTopicPrefix() {
    return prefix.getTopicName();
  }

  public String[] getOutboundConfigs() {
    // Returns null, not an empty array, when the bridge has no outbound subscription.
    if (outbounds.size() == 0) return null;
    String[] result = new String[outbounds.size()];
    int i = 0;
    for (MqttBridgeOutbound outbound : outbounds) {
      result[i++] = outbound.toString();
    }
    return result;
  }

  enum SubscriptionStatus {
    OFF("OFF"),
    SUBSCRIBED("SUBSCRIBED"),
    FAILED("FAILED");

    private final String status; 
    SubscriptionStatus(String status) {
      this.status = status;
    }

    public String toString() {
      return status;
    }
  }
  /**
   * Stays OFF until init, which sets SUBSCRIBED or FAILED after its single subscribe() call.
   */
  SubscriptionStatus subscriptionStatus = SubscriptionStatus.OFF;

  public boolean isSubscribed() {
    return (subscriptionStatus == SubscriptionStatus.SUBSCRIBED);
  }

  enum ConnectionStatus {
    OFF("OFF"),
    STARTING("STARTING"),
    TRYING("TRYING"),
    CONNECTED("CONNECTED"),
    DISCONNECTED("DISCONNECTED"),
    STOPPED("STOPPED"),
    FAILED("FAILED");

    private final String status; 
    ConnectionStatus(String status) {
      this.status = status;
    }

    public String toString() {
      return status;
    }
  }
  /**
   * Only CONNECTED lets send() offer requests directly; every other value parks them in overflow.
   */
  ConnectionStatus connectionStatus = ConnectionStatus.OFF;

  public boolean isMQTTConnected() {
    return (connectionStatus == ConnectionStatus.CONNECTED);
  }

  public String getStatus() {
    // A subscription state other than SUBSCRIBED is reported instead of the connection state.
    if (!isSubscribed()) return subscriptionStatus.toString();
    return connectionStatus.toString();
  }

  /** When the bridge is connected to the MQTT broker. */
  private long lastConnect = 0L;
  /** When the bridge is disconnected from the MQTT broker. */
  private long lastDisconnect = 0L;

  public String getLastConnect() {
    // Returns "-" before the first event; otherwise the time is formatted with the default
    // locale's date-time format.
    if (lastConnect <= 0L) {
      return "-";
    } else {
      return DateFormat.getDateTimeInstance().format(new Date(lastConnect));
    }
  }
  public String getLastDisconnect() {
    if (lastDisconnect <= 0L) {
      return "-";
    } else {
      return DateFormat.getDateTimeInstance().format(new Date(lastDisconnect));
    }
  }

  /** Successful connections number since the bridge construction */
  long successfulConnections = 0L;

  public long getSuccessfulConnections() {
    return successfulConnections;
  }

  /** Failed connection retry */
  public long getReconnectAttempts() {
    // Counts attempts since the last successful connection only, since setConnectionStatus resets
    // it to 0 on CONNECTED.
    return reconnects;
  }

  /** Forwarded messages count */
  long forwarded = 0L;
  /** PUBLISH QOS1/2 messages waiting for acknowledgement */
  long queued = 0L;

  public long getForwarded() {
    return forwarded;
  }

  public long getQueued() {
    // Number of QoS 1 and 2 PUBLISH frames built but not yet acknowledged by PUBACK or PUBREC.
    return queued;
  }
}
