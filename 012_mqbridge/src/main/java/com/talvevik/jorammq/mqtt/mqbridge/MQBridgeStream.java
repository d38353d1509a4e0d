/*
 * Bridges messages from an MQTT broker into JMS. A Paho client subscribes to a topic filter built
 * from the prefix and optional name. Each arriving message is rebuilt as a JMS text or bytes
 * message and sent through a producer whose connection factory and destination come from JNDI.
 * start() creates the MQTT client and schedules a repeating timer task that calls connect(), which
 * tears down and reopens both sides until both report connected. A loss callback from either side
 * closes that side and sets DISCONNECTED, so the next timer run reconnects; status, flags and
 * counters are shared fields read through the management interface.
 */
package com.talvevik.jorammq.mqtt.mqbridge;

import fr.dyade.aaa.common.Debug;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimerTask;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * MQBridgeStream is used to connect a JMS destination to a MQTT Broker.
 */
public class MQBridgeStream
implements MqttCallback,
           ExceptionListener,
           MQBridgeStreamMBean {
  public static Logger logger = Debug.getLogger(MQBridgeStream.class.getName());

  /** To register the MQBridgeStream MBean */
  private boolean registered = false;
  /**
   * Built in the constructor from the activator's name plus ",stream=" and the stream name or
   * "dynamic"; the same string is used to register and unregister.
   */
  private String mbeanName;

  /** MQTT broker address */
  private String mqtturi;
  /** MQTT connection user name */
  private String username;
  /** MQTT connection password */
  private String password;
  /** MQTT client identifier */
  private String clientId;
  /** MQTT topic prefix */
  private String topicPrefix;
  /** The MQTT topic filter */
  private String topicFilter;
  /** MQTT Qos */
  private int qos;

  /** JMS connection user name */
  private String jmsUser;
  /** JMS connection password */
  private String jmsPass;
  /** Name of JMS destination */
  private String destName;
  /** JNDI property */
  private String jndiFactory;
  /** JNDI property */
  private String jndiURL;
  /** JNDI property */
  private String jndiCF;

  /** Delay between JMS/MQTT connection attempts */
  private long delay;

  /** Message property header */
  private String jmsProperty;

  /**
   * When true the payload becomes a TextMessage decoded with the platform default charset;
   * otherwise it is copied unchanged into a BytesMessage.
   */
  private boolean useTextMessage;

  /** The MQTT connection */
  private MqttClient mqttClient = null;

  /** The JMS connection */
  private Connection cnx;
  /** The JMS session */
  private Session session;
  /** The JMS destination */
  private Destination dest = null;
  /** The producer */
  private MessageProducer producer;

  /** MQBridge name, may be null */
  private String name = null;

  /**
   * Falls back to "dynamic" when no name was given, which also feeds the log prefix and MBean
   * name.
   */
  public final String getName() {
    if (name == null)
      return "dynamic";
    return name;
  }

  /** Log prefix */
  private final String mqBridgeStreamName;

  /**
   * MQBridgeStream constructor
   *
   * @param mqtturi : tcp://localhost:1883
   * @param username : MQTT broker
   * @param password : MQTT broker
   * @param clientIdPrefix : MQTT client id prefix
   * @param qos : MQTT qos
   * @param topicPrefix : MQTT topic prefix
   * @param name : JMS Queue used to bridge name, (may be null)
   * @param jndiFactory : JNDI Factory
   * @param jndiURL : JNDI URL
   * @param jndiCF : JNDI CF name
   * @param jmsUser : JMS user name
   * @param jmsPass : JMS password
   * @param delay : delay between connection attemps
   * @param jmsProperty : Message property
   * @param useTextMessage : Use TextMessage body
   */
  public MQBridgeStream(String mqtturi,
                        String username,
                        String password,
                        String clientIdPrefix,
                        int qos,
                        String topicPrefix,
                        String name,
                        String jndiFactory,
                        String jndiURL,
                        String jndiCF,
                        String jmsUser,
                        String jmsPass,
                        long delay,
                        String jmsProperty,
                        boolean useTextMessage) {
    logger.log(BasicLevel.INFO,
               "Creates MQBridgeStream: " + name + " -> " + mqtturi + "/" + topicPrefix);

    this.mqtturi = mqtturi;
    this.username = username;
    this.password = password;
    this.topicPrefix = topicPrefix;
    this.qos = qos;

    this.name = name;
    // The name decides both identity and subscription: with prefix "jms/" and name "q1" the filter
    // is "jms/q1/#" and the client id ends in "q1"; with a null name the filter is "jms/#".
    if (name != null) {
      this.clientId = clientIdPrefix + name;
      topicFilter = topicPrefix + name + "/#";
    } else {
      this.clientId = clientIdPrefix + "dynamic";
      topicFilter = topicPrefix + "#";
    }
    mqBridgeStreamName = "MQBridgeStream[" + getName() +']';

    // Retrieve JMS parameters
    this.jmsUser = jmsUser;
    this.jmsPass = jmsPass;
    // A null name leaves no fixed JMS destination, so messageArrived resolves one per message from
    // the topic.
    destName = name;
    this.jndiFactory = jndiFactory;
    this.jndiURL = jndiURL;
    this.jndiCF = jndiCF;
    this.delay = delay;

    this.jmsProperty = jmsProperty;
    this.useTextMessage = useTextMessage;

    if (name != null) this.mbeanName = MQBridgeActivator.getMBeanName() + ",stream=" + name;
    else this.mbeanName = MQBridgeActivator.getMBeanName() + ",stream=dynamic";
  }

  /**
   * Each flag becomes true only after its side opens fully and is cleared at the start of the
   * matching close method.
   */
  boolean jmsConnected = false;
  boolean mqttConnected = false;

  enum Status {
    OFF("OFF"),
    STARTING("STARTING"),
    TRYING("TRYING"),
    CONNECTED("CONNECTED"),
    DISCONNECTED("DISCONNECTED"),
    STOPPED("STOPPED"),
    FAILED("FAILED");

    private final String status;

    private Status(String status) {
      this.status = status;
    }

    public String toString() {
      return status;
    }
  }

  Status status = Status.OFF;

  public String getStatus() {
    return status.toString();
  }

  /**
   * Counts a connection and stamps lastConnect only on a transition into CONNECTED, so setting
   * CONNECTED twice does not double count; lastDisconnect is stamped only when leaving CONNECTED.
   */
  void setStatus(Status newStatus) {
    if (newStatus == Status.CONNECTED && status != Status.CONNECTED) {
      successfulConnections += 1;
      lastConnect = System.currentTimeMillis();
    }
    if ((status == Status.CONNECTED) && (newStatus != Status.CONNECTED)) {
      lastDisconnect = System.currentTimeMillis();
    }
    status = newStatus;
  }

  public String printFullStatus() {
    StringBuilder strbuf = new StringBuilder();
    strbuf.append("MQBridge stream=").append(name)
        .append(" ").append(getStatus())
        .append(", ").append(getForwarded()).append(" forwarded messages since last boot.\n");
    strbuf.append(" | Last connection: ").append(getLastConnect())
        .append(" / ").append(getSuccessfulConnections()).append(" successful\n");
    strbuf.append(" | Last disconnection: ").append(getLastDisconnect())
        .append(" / ").append(getReconnectAttempts()).append(" ongoing attempts\n");
    strbuf.append(" + MQTT ").append(isMQTTConnected()?"CONNECTED":"DISCONNECTED").append('\n');
    strbuf.append(" |      ClientId: ").append(getMQTTClientId()) 
        .append(", TopicFilter: ").append(getMQTTTopicFilter()).append('\n');
    strbuf.append(" + JMS ").append(isJMSConnected()?"CONNECTED":"DISCONNECTED").append('\n');
    strbuf.append(" |     CurrentCF: ").append(jndiCF) 
        .append(", Destination: ").append(getJMSDestinationName()).append('\n');
    return strbuf.toString();
  }

  public boolean isJMSConnected() {
    return jmsConnected;
  }

  public boolean isMQTTConnected() {
    return mqttConnected;
  }

  /**
   * Incremented only after a send returns, so dropped or failed messages are not counted.
   */
  long forwarded = 0;

  public long getForwarded() {
    return forwarded;
  }

  private StartTask startTask = null;

  /** Start the stream. */
  public void start() {
    // A second start() is ignored while a task is scheduled; stop() clears the task so the stream
    // can start again.
    if (startTask != null) return;

    // A failure to create the MQTT client is only logged; the timer is still scheduled below.
    try {
      createMQTT();
    } catch (MqttException exc) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.FATAL, "Starts MQBridgeStream",exc);
      } else {
        logger.log(BasicLevel.FATAL, "Starts MQBridgeStream: " + exc.getMessage());
      }
    }

    // Init and schedule timer task
    startTask = new StartTask();
    // The first run happens at once and then every delay milliseconds; java.util.Timer rejects a
    // period that is zero or negative.
    MQBridgeActivator.timer.schedule(startTask, 0, delay);
  }

  /**
   * Makes the loss callbacks ignore events caused by connect() tearing down connections itself;
   * cleared only after both sides connect.
   */
  private boolean inconnect = false;

  private long lastConnect = 0;
  private long lastDisconnect = 0;

  /**
   * Returns "-" until a connection has been recorded, otherwise the time in the default locale
   * date-time format.
   */
  public String getLastConnect() {
    if (lastConnect <=0) return "-";
    return DateFormat.getDateTimeInstance().format(new Date(lastConnect));
  }

  public String getLastDisconnect() {
    if (lastDisconnect <=0) return "-";
    return DateFormat.getDateTimeInstance().format(new Date(lastDisconnect));
  }

  long successfulConnections = 0;

  public long getSuccessfulConnections() {
    return successfulConnections;
  }

  /**
   * Counts attempts since the last success; connect() resets it to zero once both sides are up.
   */
  private long nbtry = 0;

  public long getReconnectAttempts() {
    return nbtry;
  }

  /**
   * Synchronized with the open and close methods so timer runs and broker callbacks do not
   * interleave while connections are replaced; returns early when both sides are already up.
   */
  private synchronized void connect() {
    if (isMQTTConnected() && isJMSConnected()) return;

    inconnect = true;
    nbtry++;
    logger.log(BasicLevel.INFO, mqBridgeStreamName + ".start(): Try to connect.");
    setStatus(Status.TRYING);
    try {
      // Close connections if hanging connections
      disconnectMQTT();
      closeJMS();

      try {
        // JMS is opened first so the session and producer exist before the subscription can
        // deliver messages to messageArrived.
        openJMS();
      } catch (JMSException exc) {
        logger.log(BasicLevel.WARN, mqBridgeStreamName + ".start(): issues with JMS connection, " + exc.getMessage());
        closeJMS();
        throw exc;
      }
      try {
        connectMQTT();
      } catch (MqttException exc) {
        logger.log(BasicLevel.WARN, mqBridgeStreamName + ".start(): issues with MQTT connection, " + exc.getMessage());
        // Both sides are closed on an MQTT failure so the next attempt starts from nothing.
        closeJMS();
        disconnectMQTT();
        throw exc;
      }

      logger.log(BasicLevel.INFO, mqBridgeStreamName + ".start(): connected.");
      lastConnect = System.currentTimeMillis();
      
      nbtry = 0;
      setStatus(Status.CONNECTED);
      inconnect = false;
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.WARN, mqBridgeStreamName + ".start(): cannot connect.", exc);
      } else {
        logger.log(BasicLevel.WARN, mqBridgeStreamName + ".start(): cannot connect, " + exc.getMessage());
      }
    }
  }

  /**
   * Runs connect() on the activator's shared timer thread at each period.
   */
  final class StartTask extends TimerTask {
    public void run() {
      connect();
    }
  }

  private MqttConnectOptions connOpts = null;

  /**
   * The persistence is in memory only, and the session is not clean, so the broker keeps this
   * client id's subscription and queued messages across reconnects; setCallback routes messages
   * and connection loss to this object.
   */
  private synchronized void createMQTT() throws MqttException {
    MemoryPersistence persistence = new MemoryPersistence();

    connOpts = new MqttConnectOptions();
    connOpts.setCleanSession(false);
    if (username != null) connOpts.setUserName(username);
    if (password != null) connOpts.setPassword(password.toCharArray());

    mqttClient = new MqttClient(mqtturi, clientId, persistence);
    mqttClient.setCallback(this);
  }

  public String getMQTTClientId() {
    return clientId;
  }

  public String getMQTTTopicFilter() {
    return topicFilter;
  }

  public String getJMSDestinationName() {
    return destName;
  }

  /**
   * The flag is set only when both connect and subscribe succeed.
   */
  private synchronized void connectMQTT() throws MqttException {
    mqttClient.connect(connOpts);
    mqttClient.subscribe(topicFilter, qos);
    mqttConnected = true;
  }

  private Context getInitialContext() throws IOException, NamingException {
    Properties props = new Properties();
    // Sets the context class loader to this class's loader so the JNDI factory class can be
    // resolved; retrieveJndiObject restores the old loader.
    Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
    
    props.setProperty("java.naming.factory.initial", jndiFactory);
    props.setProperty("java.naming.provider.url", jndiURL);

    Context jndiCtx = new InitialContext(props);

    return jndiCtx;
  }

  /**
   * Opens a fresh JNDI context for each lookup and closes it in finally; a failed lookup is logged
   * and rethrown to the caller.
   */
  private Object retrieveJndiObject(String jndiName) throws Exception {
    Context jndiCtx = null;

    ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();

    try {
      jndiCtx = getInitialContext();
      return jndiCtx.lookup(jndiName);

    } catch (Exception exc) {
      logger.log(BasicLevel.WARN, mqBridgeStreamName + ".retrieveJndiObject(): " + jndiName + " not found");
      throw exc;
    } finally {
      if (jndiCtx != null) {
        jndiCtx.close();
      }
      Thread.currentThread().setContextClassLoader(oldClassLoader);
    }
  }

  private ConnectionFactory getConnectionFactory() throws Exception {
    return (ConnectionFactory) retrieveJndiObject(jndiCF);
  }

  /**
   * Resolves the destination by its JNDI name.
   */
  private Destination getDestination(Session session, String name) throws Exception {
    return (Destination) retrieveJndiObject(name);
  }

  /**
   * Credentials are passed only when a JMS user is set.
   */
  private synchronized void openJMS() throws Exception {
    if (jmsUser != null)
      cnx = getConnectionFactory().createConnection(jmsUser, jmsPass);
    else
      cnx = getConnectionFactory().createConnection();
    session = cnx.createSession();
    dest = null;
    if (destName != null) {
      dest = getDestination(session, destName);
    }
    // With dest still null this creates a producer without a destination, letting messageArrived
    // name one on each send.
    producer = session.createProducer(dest);
    // The listener is installed before start() so failures after delivery begins reach
    // onException.
    cnx.setExceptionListener(this);
    cnx.start();
    jmsConnected = true;
  }

  /**
   * Clears the flag before disconnecting so the stream reads as disconnected even if disconnect
   * throws; the client itself is kept for the next connectMQTT.
   */
  private synchronized void disconnectMQTT() {
    mqttConnected = false;
    try {
      if (mqttClient != null && mqttClient.isConnected()) {
        mqttClient.disconnect();
      }
    } catch (MqttException exc) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.WARN, mqBridgeStreamName + ".close(): Close MQTT Connection.", exc);
      } else {
        logger.log(BasicLevel.WARN, mqBridgeStreamName + ".close(): Close MQTT Connection\n" + exc.getMessage());
      }
    }
  }

  /**
   * Closing the JMS connection also closes its session and producer; the reference is nulled in
   * finally even when close throws.
   */
  private synchronized void closeJMS() {
    jmsConnected = false;
    try {
      if (cnx != null) {
        cnx.close();
      }
    } catch (JMSException exc) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.WARN, mqBridgeStreamName + ".close(): Close JMS Connection.", exc);
      } else {
        logger.log(BasicLevel.WARN, mqBridgeStreamName + ".close(): Close JMS Connection.\n" + exc.getMessage());
      }
    } finally {
      cnx = null;
    }
  }

  /** Stop the stream. */
  public void stop() {
    // Cancels the timer task first so no reconnect runs during shutdown.
    if (startTask != null) {
      startTask.cancel();
      startTask = null;
    }

    if ((mqttClient != null) && mqttClient.isConnected()) {
      try {
        mqttClient.disconnect();
      } catch (MqttException exc) {
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.WARN, mqBridgeStreamName + ".stop: Cannot disconnect.", exc);
        } else {
          logger.log(BasicLevel.WARN, mqBridgeStreamName + ".stop: Cannot disconnect.\n" + exc.getMessage());
        }
      }
    }
    disconnectMQTT();
    if (mqttClient != null) {
      try {
        // Releases the client; a later start() builds a new one through createMQTT.
        mqttClient.close();
      } catch (MqttException exc) {
        logger.log(BasicLevel.WARN, mqBridgeStreamName + ".stop: Cannot close MQTT client.\n" + exc.getMessage());
      }
    }
    closeJMS();
    setStatus(Status.STOPPED);
  }

  /**
   * Registration happens once until unregisterMBean clears the flag.
   */
  void registerMBean() {
    if (!registered) {
      MQBridgeActivator.registerMBean(this, mbeanName);
      registered = true;
    }
  }
  void unregisterMBean() {
    if (registered) {
      MQBridgeActivator.unregisterMBean(mbeanName);
      registered = false;
    }
  }
  
  /**
   * The JMS name is the topic segment right after the prefix: with prefix "jms/", topic
   * "jms/q1/a/b" gives "q1", while "jms/" or "jms//x" give an empty name and the message is
   * dropped.
   */
  public void messageArrived(String topic, MqttMessage message) throws Exception {
    try {
      logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".messageArrived: Receives message from " + topic);

      int prefixLength;
      int separatorIndex;
      if (topic.startsWith(topicPrefix)) {
        prefixLength = topicPrefix.length();
        separatorIndex = topic.indexOf('/', topicPrefix.length());
        if (separatorIndex == -1) separatorIndex = topic.length();
      } else {
        logger.log(BasicLevel.WARN,
                   "Receives bad message from " + topic);
        return;
      }

      String tempName = topic.substring(prefixLength, separatorIndex);
      if (tempName.length() == 0) {
        logger.log(BasicLevel.WARN, mqBridgeStreamName + ".messageArrived: Receives bad message from " + topic);
        return;
      }
      logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".messageArrived: Receives message -> \"" + tempName + "\"");

      // Retrieves the payload.
      byte[] payload = message.getPayload();
      logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".messageArrived: Message payload -> \"" + new String(payload) + "\"");

      Message msg;
      if (useTextMessage) {
        msg = session.createTextMessage();
        // The full MQTT topic travels in the string property named by jmsProperty.
        msg.setStringProperty(jmsProperty, topic);
        // An empty payload leaves the message body unset.
        if (payload.length > 0)
          ((TextMessage) msg).setText(new String(payload));
      } else {
        msg = session.createBytesMessage();
        msg.setStringProperty(jmsProperty, topic);
        if (payload.length > 0)
          ((BytesMessage) msg).writeBytes(payload);
      }

      // With no fixed destination the name is looked up on each message; an unknown name drops the
      // message after logging, without counting it.
      if (dest == null) {
        logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".messageArrived: Forward message (null) -> \"" + tempName + "\"");
        Destination destination = null;

        // Try to retrieve the destination
        try {
          destination  = getDestination(session, tempName);
        } catch (Exception exc) {
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.WARN, 
                       "MQBridgeStream.messageArrived: destination " + tempName +
                       " unknown, cannot forward the message.", exc);
          } else {
            logger.log(BasicLevel.WARN, 
                       "MQBridgeStream.messageArrived: destination " + tempName +
                       " unknown, cannot forward the message.");
          }
        }
        // If the destination exists, send the message
        if (destination == null) return;
        producer.send(destination, msg);
      } else {
        logger.log(BasicLevel.DEBUG, "Forward message -> \"" + tempName + "\"");
        // With a fixed destination the topic name is used only for logging.
        producer.send(msg);
      }
      logger.log(BasicLevel.DEBUG, "Message forwarded");
      forwarded++;
    } catch (Throwable exc) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.WARN, "Error while receiving a message",exc);
      } else {
        logger.log(BasicLevel.WARN, "Error while receiving a message: " + exc.getMessage());
      }
      // Close the JMS side and mark the stream disconnected so the start task reconnects.
      closeJMS();
      setStatus(Status.DISCONNECTED);
      throw exc;
    }
  }


  public void connectionLost(Throwable cause) {
    // Ignored while connect() is running, since it manages its own teardown.
    if (inconnect) return;

    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.WARN, mqBridgeStreamName + ".connectionLost()", cause);
    } else {
      logger.log(BasicLevel.WARN, mqBridgeStreamName + ".connectionLost(): " + cause.getMessage());
    }
    setStatus(Status.DISCONNECTED);
    disconnectMQTT();
  }

  /**
   * Nothing is done here because this client only subscribes and never publishes.
   */
  public void deliveryComplete(IMqttDeliveryToken token) {
  }

  public void onException(JMSException cause) {
    // Ignored while connect() is running; otherwise only the JMS side is closed and the timer
    // reopens it.
    if (inconnect) return;
    
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.WARN, mqBridgeStreamName + ".onException()", cause);
    } else {
      logger.log(BasicLevel.WARN, mqBridgeStreamName + ".onException(): " + cause.getMessage());
    }
    setStatus(Status.DISCONNECTED);
    closeJMS();
  }
}
