package com.talvevik.jorammq.mqtt.mqbridge;

import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.util.management.MXWrapper;

import java.util.Timer;
import java.util.Vector;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * OSGi activator for the MQTT/JORAM bridge. It reads all settings from bundle properties, creates
 * one MQBridgeStream per topic filter entry and exposes itself as a JMX MBean.
 */
public class MQBridgeActivator implements BundleActivator, MQBridgeActivatorMBean {

  public static Logger logger = Debug.getLogger(MQBridgeActivator.class.getName());

  // names of the configuration properties
  public static final String BRIDGE_PREFIX = "com.talvevik.jorammq.mqtt.mqbridge.";
  /** name of the property defining the MQTT server URI (optional, default: "tcp://localhost:1883") */
  public static final String MQTT_URI = BRIDGE_PREFIX + "mqtt.uri";
  /** name of the property defining the MQTT user name */
  public static final String USER_NAME = BRIDGE_PREFIX + "mqtt.user";
  /** name of the property defining the MQTT user password */
  public static final String PASSWORD = BRIDGE_PREFIX + "mqtt.password";
  /** name of the property defining the MQTT client ID prefix (optional, default: "Jorammq-MQTT-bridge-") */
  public static final String CLIENT_ID_PREFIX = BRIDGE_PREFIX + "clientid.prefix";
  /** name of the property defining the MQTT messages QoS (optional, default: 2) */
  public static final String QOS = BRIDGE_PREFIX + "qos";
  /** name of the property defining the JORAM destinations topic prefix, a trailing slash is added if missing (optional, default: "") */
  public static final String TOPIC_PREFIX = BRIDGE_PREFIX + "topic.prefix";
  /** name of the property defining the MQTT topic filter, as a '#' separated list (optional, default: empty) */
  public static final String TOPIC_FILTER = BRIDGE_PREFIX + "topic.filter";
  /** name of the property defining the JORAM JMS server host (optional, default: "localhost") (deprecated) */
  @Deprecated
  public static final String JMS_HOST = BRIDGE_PREFIX + "jms.host";
  /** name of the property defining the JORAM JMS server port number (optional, default: "16010") (deprecated) */
  @Deprecated
  public static final String JMS_PORT = BRIDGE_PREFIX + "jms.port";
  /** name of the property defining the JORAM JMS user name (optional) */
  public static final String JMS_USER = BRIDGE_PREFIX + "jms.user";
  /** name of the property defining the JORAM JMS user password (optional) */
  public static final String JMS_PASS = BRIDGE_PREFIX + "jms.password";
  /** name of the property defining the JMS property name containing the MQTT topic name (optional, default: "mqtt_topic") */
  public static final String JMS_PROPERTY = BRIDGE_PREFIX + "jms.property";
  /** name of the property defining if the JMS messages must be TextMessages or BytesMessages (optional, default: false) */
  public static final String JMS_TEXT_MESSAGE = BRIDGE_PREFIX + "jms.text";

  /** name of the property defining the FactoryClass of the JNDI service (optional, default: "fr.dyade.aaa.jndi2.client.NamingContextFactory") */
  private static final String JNDI_FACTORY = BRIDGE_PREFIX + "jndi.factory.class";
  /** name of the property defining the URL of the JNDI service (optional, default: "scn://localhost:16400") */
  private static final String JNDI_URL = BRIDGE_PREFIX + "jndi.url";
  /** name of the property defining the Connection Factory name (optional, default: cf) */
  private static final String JNDI_CF = BRIDGE_PREFIX + "jndi.cf";

  /**
   * Value in milliseconds, parsed as an unsigned decimal number.
   */
  public static final String DELAY_PROPERTY = BRIDGE_PREFIX + "reconnect.period";
  
  /** Default values for parameters. */
  private static final String DFLT_MQTT_URI = "tcp://localhost:1883";
  private static final String DFLT_CLIENT_ID_PREFIX = "Jorammq-MQTT-bridge-";
  private static final String DFLT_TOPIC_PREFIX = "";
  private static final String DFLT_TOPIC_FILTER = "";
  private static final int DFLT_QOS = 2;
  private static final String DFLT_JMS_HOST = "localhost";
  private static final int DFLT_JMS_PORT = 16010;
  private static final String DFLT_JNDI_FACTORY = "fr.dyade.aaa.jndi2.client.NamingContextFactory";
  private static final String DFLT_JNDI_URL = "scn://localhost:16400";
  private static final String DFLT_JNDI_CF = "cf";
  private static final String DFLT_JMS_PROPERTY = "mqtt_topic";

  /**
   * Separator between topic names in the filter property.
   */
  private static final String FILTER_SEP = "#";
  
  /** The associated bundle context.*/
  private BundleContext context;
  /** Vector of MQBridgeStream instances handled by this activator */
  private Vector<MQBridgeStream> mqbridgeStreams = null;
  /** The URI of the MQTT server. */
  private String mqtturi = null;
  /** The name of the MQTT user. */
  private String username = null;
  /** The password of the MQTT user. */
  private String password = null;
  /** The prefix of the MQTT client IDs. */
  private String clientIdPrefix = null;
  /** The QoS of the MQTT messages. */
  private int qos;
  /** The prefix added to the MQTT topic names for the JORAM destination names */
  private String topicPrefix = null;
  /** The MQTT topic filter */
  private String topicFilter = null;
  /** The name of the JMS user. */
  private String jmsUser = null;
  /** The password of the JMS user. */
  private String jmsPass = null;
  /** The timer of the bridge, created at start and cancelled at stop */
  public static Timer timer;
  /** The delay in ms between two restart attempts, default: 15 seconds */
  public static long delay = 15 * 1000L;
  /**
   * Returns the static delay, which is shared by all activator instances and passed to each stream
   * when it is created.
   */
  @Override
  public long getDelay() {
    return delay;
  }
  
  /**
   * The status of the bridge.
   */
  private String status = "NONE";
  /** Name of the JNDI Factory class. */
  private String jndiFactory;
  /** URL of the JNDI naming server. */
  private String jndiURL;
  /** Name of the JMS Connection Factory. */
  private String jndiCF;

  /* (non-Javadoc)
   * @see com.talvevik.jorammq.mqtt.mqbridge.MQBridgeActivatorMBean#getStatus()
   */
  @Override
  public String getStatus() {
    return status;
  }

  /**
   * Initializes the activator.
   */
  public MQBridgeActivator() {
    mqbridgeStreams = new Vector<MQBridgeStream>();
    
    mbeanName = getMBeanName();
  }

  /* (non-Javadoc)
   * @see com.talvevik.jorammq.mqtt.mqbridge.MQBridgeActivatorMBean#getMQTTURI()
   */
  @Override
  public String getMQTTURI() {
    return mqtturi;
  }

  /* (non-Javadoc)
   * @see com.talvevik.jorammq.mqtt.mqbridge.MQBridgeActivatorMBean#getTopicPrefix()
   */
  @Override
  public String getTopicPrefix() {
    return topicPrefix;
  }

  /* (non-Javadoc)
   * @see com.talvevik.jorammq.mqtt.mqbridge.MQBridgeActivatorMBean#getTopicFilter()
   */
  @Override
  public String getTopicFilter() {
    return topicFilter;
  }

  /** The name of the JMS property containing the MQTT topic name (optional, default: "mqtt_topic") */
  private String jmsProperty = null;
  /** If true the JMS message is a jms TextMessage otherwise it is a jms BytesMessage */
  private boolean useTextMessage;
  /* (non-Javadoc)
   * @see com.talvevik.jorammq.mqtt.mqbridge.MQBridgeActivatorMBean#getJMSProperty()
   */
  @Override
  public String getJMSProperty() {
    return jmsProperty;
  }

  /* (non-Javadoc)
   * @see com.talvevik.jorammq.mqtt.mqbridge.MQBridgeActivatorMBean#getJNDIParameters()
   */
  @Override
  public String getJNDIParameters() {
    if (jndiURL == null) return null;
    return jndiURL + '?' + jndiCF;
  }

  /**
   * Starts the activator. Reads the configuration from the bundle context then starts the bridge streams.
   *
   * @param context
   * @throws Exception
   */
  public void start(BundleContext context) throws Exception {
    // status moves from CONFIGURING to STARTING to RUNNING. If start() throws, it stays at
    // STARTING.
    this.context = context;
    // Remember status
    status = "CONFIGURING";

    // Set the MQTT server parameters
    mqtturi = context.getProperty(MQTT_URI);
    if (mqtturi == null) mqtturi = DFLT_MQTT_URI;
    
    // User name and password have no default and may stay null.
    username = context.getProperty(USER_NAME);
    password = context.getProperty(PASSWORD);
    clientIdPrefix = context.getProperty(CLIENT_ID_PREFIX);
    if (clientIdPrefix == null) clientIdPrefix = DFLT_CLIENT_ID_PREFIX;

    qos = DFLT_QOS;
    String value = context.getProperty(QOS);
    if (value != null)
      try {
        qos = Integer.parseInt(value);
      } catch (NumberFormatException exc) {
        logger.log(BasicLevel.WARN, "MQBridgeActivator.start(): bad value for property " + QOS +
                ", set to default.");
        qos = DFLT_QOS;
      }

    // This also catches parsed values outside MQTT QoS levels 0 to 2. For example "3" or "-1"
    // falls back to 2.
    if ((qos < 0) || (qos > 2)) {
      logger.log(BasicLevel.WARN, "MQBridgeActivator.start(): bad value for property " + QOS +
              ", set to default.");
      qos = DFLT_QOS;
    }

    topicFilter = context.getProperty(TOPIC_FILTER);
    if (topicFilter == null) topicFilter = DFLT_TOPIC_FILTER;

    topicPrefix = context.getProperty(TOPIC_PREFIX);
    if (topicPrefix == null)
      topicPrefix = DFLT_TOPIC_PREFIX;
    else {
      // A missing trailing slash is added, so "jms" becomes "jms/". An empty prefix stays empty,
      // and nothing is prepended to destination names.
      if ((topicPrefix.length() > 0) && (!topicPrefix.endsWith("/")))
        topicPrefix = topicPrefix + '/';
    }

    // deprecated property: only issue a warning if defined
    if (context.getProperty(JMS_HOST) != null) logger.log(BasicLevel.WARN,
            "MQBridgeActivator.start(): property " + JMS_HOST + " is now deprecated.");
    // deprecated property: only issue a warning if defined
    if (context.getProperty(JMS_PORT) != null) logger.log(BasicLevel.WARN,
            "MQBridgeActivator.start(): property " + JMS_PORT + " is now deprecated.");

    // JNDI settings always end up non-null after start, so the streams always receive a factory
    // class, a URL and a connection factory name.
    jndiFactory = context.getProperty(JNDI_FACTORY);
    if (jndiFactory == null) jndiFactory = DFLT_JNDI_FACTORY;
    jndiURL = context.getProperty(JNDI_URL);
    if (jndiURL == null) jndiURL = DFLT_JNDI_URL;
    jndiCF = context.getProperty(JNDI_CF);
    if (jndiCF == null) jndiCF = DFLT_JNDI_CF;

    jmsUser = context.getProperty(JMS_USER);
    // A missing JMS user only logs a warning, and the null is passed on to the streams.
    if (jmsUser == null) logger.log(BasicLevel.WARN,
            "MQBridgeActivator.start(): " + JMS_USER + " not defined, use default identity.");
    jmsPass = context.getProperty(JMS_PASS);

    jmsProperty = context.getProperty(JMS_PROPERTY);
    if (jmsProperty == null) jmsProperty = DFLT_JMS_PROPERTY;

    // A missing property gives false. Only "true", in any letter case, selects TextMessage.
    useTextMessage = Boolean.parseBoolean(context.getProperty(JMS_TEXT_MESSAGE));

    // The timer is static and shared, created anew on each bundle start. stop(BundleContext)
    // cancels it and sets it to null.
    timer = new Timer();
    value = context.getProperty(DELAY_PROPERTY);
    if (value != null) {
      try {
        // A leading minus sign makes the parse fail, and since delay is static the previous value
        // is kept: 15000 ms on a first start, or whatever an earlier start set. A value such as
        // "30000" gives a 30-second gap between restart attempts.
        delay = Long.parseUnsignedLong(value);
      } catch (NumberFormatException exc) {
        logger.log(BasicLevel.WARN, "MQBridge Activator: "+DELAY_PROPERTY+" property specifies a bad value, use default.");
      }
    }
    
    // Remember status
    status = "STARTING";
    
    // Creates and starts the bridge streams
    start();

    // Remember status
    status = "RUNNING";
  }

  @Override
  public void start() {
    // With no filter, a single stream is created with a null topic name.
    if ((topicFilter == null) || (topicFilter.length() == 0))
      mqbridgeStreams.add(new MQBridgeStream(mqtturi, username, password, clientIdPrefix, qos, topicPrefix, null, jndiFactory, jndiURL, jndiCF, jmsUser, jmsPass, delay, jmsProperty, useTextMessage));
    else {
      // Each non-empty piece gets its own stream. For example "a/b#c" gives two streams, for "a/b"
      // and "c". "a##c" yields an empty middle piece, which is only logged. String.split drops
      // trailing empty pieces, so "a#" gives just "a". A filter name can therefore never contain
      // '#'.
      String[] names = topicFilter.split(FILTER_SEP);
      for (String name : names) {
        if (name.length() > 0)
          mqbridgeStreams.add(new MQBridgeStream(mqtturi, username, password, clientIdPrefix, qos, topicPrefix, name, jndiFactory, jndiURL, jndiCF, jmsUser, jmsPass, delay, jmsProperty, useTextMessage));
        else
          logger.log(BasicLevel.WARN, "MQBridgeActivator.start(): empty topic name in filter.");
      }
    }

    // Streams are started in list order, and each registers its own MBean only after its start()
    // returns. The activator MBean is registered last.
    for (MQBridgeStream mqBridgeStream : mqbridgeStreams) {
      mqBridgeStream.start();
      mqBridgeStream.registerMBean();
    }

    registerMBean();
  }

  /**
   * Stops the activator and its bridge streams.
   *
   * @param context
   * @throws Exception
   */
  public void stop(BundleContext context) throws Exception {
    status = "STOPPING";
    
    // Cancelling first discards any task still scheduled on the shared timer before the streams
    // are stopped.
    timer.cancel();
    
    stop();

    status = "STOPPED";
    timer = null;
  }

  /* (non-Javadoc)
   * @see com.talvevik.jorammq.mqtt.mqbridge.MQBridgeActivatorMBean#stop()
   */
  @Override
  public void stop() {
    // Exceptions are logged and skipped so one failing stream does not prevent the others, or the activator
    // MBean, from being stopped and unregistered.
    for (MQBridgeStream mqBridgeStream : mqbridgeStreams) {
      try {
        mqBridgeStream.stop();
      } catch (Exception exc) {
        logger.log(BasicLevel.WARN, "MQBridgeActivator.stop(): error stopping stream.", exc);
      }
      try {
        mqBridgeStream.unregisterMBean();
      } catch (Exception exc) {
        logger.log(BasicLevel.WARN, "MQBridgeActivator.stop(): error unregistering stream MBean.", exc);
      }
    }
    mqbridgeStreams.clear();

    unregisterMBean();
  }
  
  private static String JMX_DOMAIN = "com.talvevik.jorammq";
  
  private static String mbeanName = "host=localhost,manager=MQBridge";

  /**
   * Returns the name used to register the activator MBean.
   */
  public final static String getMBeanName() {
    return mbeanName;
  }

  /**
   * Registers this activator as an MBean.
   */
  public void registerMBean() {
    registerMBean(this, mbeanName);
  }

  /**
   * Unregisters this activator MBean.
   */
  public void unregisterMBean() {
    unregisterMBean(mbeanName);
  }

  /**
   * To register the supplied MBean into the local MBean server.
   * 
   * @param mbean
   *          The MBean to register, has to implement the right MBeanMBean interface.
   * @param name
   *          The name used to register.
   */
  public static void registerMBean(Object mbean, String name) {
    // Registration failures are logged rather than thrown, so a JMX problem never aborts the
    // bridge start.
    try {
      MXWrapper.registerMBean(mbean, JMX_DOMAIN, name);
    } catch (Exception exc) {
      logger.log(BasicLevel.WARN, "registerMBean: " + name, exc);
    }
  }

  /**
   * To unregister an MBean from the local MBean server.
   * 
   * @param name
   *          The name used to register.
   */
  public static void unregisterMBean(String name) {
    // Unregistration failures are logged rather than thrown, so stop always completes.
    try {
      MXWrapper.unregisterMBean(JMX_DOMAIN, name);
    } catch (Exception exc) {
      logger.log(BasicLevel.WARN, "unregisterMBean: " + name, exc);
    }
  }
}
