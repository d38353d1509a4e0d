/*
 * Bridges MQTT topics to JMS as an OSGi bundle activator and exposes its state through an MBean.
 * On bundle start it reads every setting from bundle properties into instance fields, falling back
 * to defaults, and checks that the JMS credentials match the connection-factory list. It then
 * builds one MQBridgeStream per topic filter, or a single unfiltered stream, passing each the same
 * settings, and starts them in list order. The shared static timer and reconnect delay are set
 * during configuration, and bundle stop cancels the timer, stops and closes every stream, then
 * unregisters the MBean.
 */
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
 * Both the OSGi lifecycle entry point and the management bean; status, getDelay and the other
 * getters give a read-only view of the configuration.
 */
public class MQBridgeActivator implements BundleActivator, MQBridgeActivatorMBean {
  public static final Logger logger = Debug.getLogger(MQBridgeActivator.class.getName());
  /**
   * Prefix for every bridge property key except file.conf. For example, MQTT_URI is
   * "com.talvevik.jorammq.mqtt.mqbridge.mqtt.uri".
   */
  public static final String BRIDGE_PREFIX = "com.talvevik.jorammq.mqtt.mqbridge.";
  public static final String MQ_BRIDGE_FILE_CONF = "file.conf";

  public static final String MQTT_URI = BRIDGE_PREFIX + "mqtt.uri";
  public static final String USER_NAME = BRIDGE_PREFIX + "mqtt.user";
  public static final String PASSWORD = BRIDGE_PREFIX + "mqtt.password";
  public static final String CLIENT_ID_PREFIX = BRIDGE_PREFIX + "clientid.prefix";
  public static final String QOS = BRIDGE_PREFIX + "qos";
  public static final String TOPIC_PREFIX = BRIDGE_PREFIX + "topic.prefix";
  public static final String TOPIC_FILTER = BRIDGE_PREFIX + "topic.filter";

  public static final String PERSISTENCE_MODE = BRIDGE_PREFIX + "persistence.mode";
  public static final String PERSISTENCE_DIRECTORY = BRIDGE_PREFIX + "persistence.directory";

  public static final String JMS_USER = BRIDGE_PREFIX + "jms.user";
  public static final String JMS_PASS = BRIDGE_PREFIX + "jms.password";
  public static final String JMS_PROPERTY = BRIDGE_PREFIX + "jms.property";
  public static final String JMS_TEXT_MESSAGE = BRIDGE_PREFIX + "jms.text";
  public static final String JMS_LOAD_BALANCING = BRIDGE_PREFIX + "jms.loadbalancing";
  public static final String JMS_TRANSACTED = BRIDGE_PREFIX + "jms.transacted";
  public static final String JMS_TRANSACTED_TIMEOUT = BRIDGE_PREFIX + "jms.transacted.timeout";


  private static final String JNDI_FACTORY = BRIDGE_PREFIX + "jndi.factory.class";
  private static final String JNDI_URL = BRIDGE_PREFIX + "jndi.url";
  private static final String JNDI_CF = BRIDGE_PREFIX + "jndi.cf";

  public static final String DELAY_PROPERTY = BRIDGE_PREFIX + "reconnect.period";

  private static final String DFLT_MQTT_URI = "tcp://localhost:1883";
  private static final String DFLT_CLIENT_ID_PREFIX = "Jorammq-MQTT-bridge-";
  private static final String DFLT_TOPIC_PREFIX = "";
  private static final String DFLT_TOPIC_FILTER = "";
  private static final int DFLT_QOS = 2;

  public static final int MEMORY_PERSISTENCE_MODE = 1;
  public static final int FILE_PERSISTENCE_MODE = 2;
  public static final int DFLT_PERSISTENCE_MODE = MEMORY_PERSISTENCE_MODE;

  private static final String DFLT_JNDI_FACTORY = "fr.dyade.aaa.jndi2.client.NamingContextFactory";
  private static final String DFLT_JNDI_URL = "scn://localhost:16400";
  private static final String DFLT_JNDI_CF = "cf";

  private static final String DFLT_JMS_PROPERTY = "mqtt_topic";

  /**
   * Separates list values in the jndi.cf, jms.user, jms.password and topic.filter properties, e.g.
   * "cf1#cf2" names two connection factories.
   */
  private static final String FILTER_SEP = "#";

  private BundleContext context;

  private Vector<MQBridgeStream> mqbridgeStreams = null;

  private String mqtturi = null;
  private String username = null;
  private String password = null;
  private String clientIdPrefix = null;
  private int qos;
  private String topicPrefix = null;
  private String topicFilter = null;
  private int persistenceMode = DFLT_PERSISTENCE_MODE;
  private String persistenceDirectory = null;
  private String[] jmsUser = null;
  private String[] jmsPass = null;

  /**
   * Static, so shared by every instance; configureFromProperties creates a new Timer and
   * stop(BundleContext) cancels it and sets it to null.
   */
  public static Timer timer;
  /**
   * Default reconnect period, replaced when reconnect.period parses as an unsigned long, then
   * handed to each stream.
   */
  public static long delay = 15000L;

  public long getDelay() {return delay;}

  private String status = "NONE";

  public String getStatus() {return status;}

  public MQBridgeActivator() {
    mqbridgeStreams = new Vector<>();
    mbeanName = getMBeanName();
  }

  public String getMQTTURI() {
    return mqtturi;
  }

  public String getTopicPrefix() {
    return topicPrefix;
  }

  public String getTopicFilter() {
    return topicFilter;
  }

  private String jndiFactory;
  private String jndiURL;
  private String[] jndiCF;
  private String jmsProperty = null;
  private boolean useTextMessage;
  
  public String getJMSProperty() {
    return jmsProperty;
  }

  public String getJNDIParameters() {
    if (jndiURL == null) return null;
    return jndiURL + '?' + (jndiCF == null ? null : String.join(FILTER_SEP, jndiCF));
  }

  private boolean loadBalancing = false;

  /**
   * Both stay at -1 when their property is absent or does not parse as a number; no warning is
   * logged in that case.
   */
  private int transacted = -1;
  private long transactedTimeout = -1;

  /**
   * Activator method called when the bundle is started.
   * Configures the bridge from the bundle properties, starts it
   * and registers its MBean.
   *
   * @param context    bundle general context.
   *
   * @exception Exception
   *              unspecialized exception
   */
  public void start(BundleContext context) throws Exception {
    this.context = context;
    // Status moves CONFIGURING, STARTING, RUNNING; if configuration or start() throws, it stays at
    // the last value reached and the MBean is never registered.
    status = "CONFIGURING";

    String mqBridgeFileConf = context.getProperty(MQ_BRIDGE_FILE_CONF);

    // A non-empty file.conf property selects the XML path instead of the bundle properties.
    if (mqBridgeFileConf != null && !mqBridgeFileConf.isEmpty()) {
      configureFromXML(mqBridgeFileConf);
    } else {
      configureFromProperties();
    }

    status = "STARTING";
    start();
    status = "RUNNING";
    
    registerMBean();
  }

  private void configureFromXML(String mqBridgeFileConf) throws Exception {
    // Logs and throws, so a non-empty file.conf makes bundle start fail before any stream is
    // created.
    logger.log(BasicLevel.ERROR, "XML configuration is not available");
    throw new Exception("XML configuration is not available");
  }

  private void configureFromProperties() throws Exception {
    mqtturi = context.getProperty(MQTT_URI);
    if (mqtturi == null) mqtturi = DFLT_MQTT_URI;

    username = context.getProperty(USER_NAME);
    password = context.getProperty(PASSWORD);
    
    clientIdPrefix = context.getProperty(CLIENT_ID_PREFIX);
    if (clientIdPrefix == null) clientIdPrefix = DFLT_CLIENT_ID_PREFIX;

    // QoS falls back to 2 both when the text is not an integer ("x") and when it is outside 0..2
    // ("3").
    qos = DFLT_QOS;
    String value = context.getProperty(QOS);
    if (value != null) {
      try {
        qos = Integer.parseInt(value);
      } catch (NumberFormatException exc) {
        logger.log(BasicLevel.WARN, "MQBridgeActivator.start(): bad value for property "+QOS+", set to default.");
        qos = DFLT_QOS;
      }
    }
    if ((qos < 0) || (qos > 2)) {
      logger.log(BasicLevel.WARN, "MQBridgeActivator.start(): bad value for property "+QOS+", set to default.");
      qos = DFLT_QOS;
    }

    topicFilter = context.getProperty(TOPIC_FILTER);
    if (topicFilter == null) topicFilter = DFLT_TOPIC_FILTER;

    topicPrefix = context.getProperty(TOPIC_PREFIX);
    if (topicPrefix == null) topicPrefix = DFLT_TOPIC_PREFIX;
    // Ensures a non-empty prefix ends with a slash, e.g. "a/b" becomes "a/b/"; an empty prefix
    // stays empty.
    if (topicPrefix.length() > 0 && !topicPrefix.endsWith("/"))
      topicPrefix = topicPrefix + '/';

    // Matching is case-insensitive, so "FILE" gives mode 2; absent or unknown values fall back to
    // memory (1) with a warning.
    String mode = context.getProperty(PERSISTENCE_MODE);
    if (mode == null) {
      logger.log(BasicLevel.WARN, "MQBridgeActivator.start(): no value for property " + PERSISTENCE_MODE + ", set to default (memory).");
      persistenceMode = DFLT_PERSISTENCE_MODE;
    } else if ("file".equalsIgnoreCase(mode)) {
      persistenceMode = FILE_PERSISTENCE_MODE;
    } else if ("memory".equalsIgnoreCase(mode)) {
      persistenceMode = MEMORY_PERSISTENCE_MODE;
    } else {
      logger.log(BasicLevel.WARN, "MQBridgeActivator.start(): bad value for property " + PERSISTENCE_MODE + ": " + mode + ", set to default (memory).");
      persistenceMode = DFLT_PERSISTENCE_MODE;
    }
    // No default: the directory stays null when the property is missing.
    persistenceDirectory = context.getProperty(PERSISTENCE_DIRECTORY);

    jndiFactory = context.getProperty(JNDI_FACTORY);
    if (jndiFactory == null) jndiFactory = DFLT_JNDI_FACTORY;

    jndiURL = context.getProperty(JNDI_URL);
    if (jndiURL == null) jndiURL = DFLT_JNDI_URL;

    String cf = context.getProperty(JNDI_CF);
    if (cf == null) cf = DFLT_JNDI_CF;

    // Checks the identity used to connect the JMS server.
    String user = context.getProperty(JMS_USER);
    // The password is only read when a user is set; a user without a password gets "", which
    // splits into one empty entry.
    String pass = null;

    if (user == null) {
      logger.log(BasicLevel.WARN, "MQBridgeActivator.start(): "
          + JMS_USER + " not defined, use default identity.");
    } else {
      pass = context.getProperty(JMS_PASS);
      if (pass == null) {
        logger.log(BasicLevel.WARN, "MQBridgeActivator.start(): "
            + JMS_PASS + " not defined, use empty password.");
        pass = "";
      }
    }

    // Analyzes the list of connection factories to get the factory names
    // and the credentials used for each of them
    jndiCF = cf.split(FILTER_SEP);
    // With no user, every factory gets null credentials, one slot per factory name.
    if (user == null) {
      jmsUser = new String[jndiCF.length];
      jmsPass = new String[jndiCF.length];
      for (int i=0; i<jndiCF.length; i++) {
        jmsPass[i] = jmsUser[i] = null;
      }
    } else {  
      // a unique credential or a credential per CF definition
      jmsUser = user.split(FILTER_SEP);
      // String.split drops trailing empty strings, so user "u1#u2" with no password gives two
      // users but one password and fails the next check.
      jmsPass = pass.split(FILTER_SEP);
      if (jmsUser.length != jmsPass.length) {
        logger.log(BasicLevel.ERROR, "MQBridgeActivator.start(): Bad definition of JMS user and pass, should have the same cardinality.");
        throw new Exception("Bad configuration");
      }
      // A single credential is copied to every factory, e.g. factories "cf1#cf2" with user "u" and
      // pass "p" give [u,u] and [p,p].
      if (jmsUser.length == 1) {
        jmsUser = new String[jndiCF.length];
        jmsPass = new String[jndiCF.length];
        for (int i=0; i<jndiCF.length; i++) {
          jmsUser[i] = user;
          jmsPass[i] = pass;
        }
      } else if (jmsUser.length != jndiCF.length) {
        logger.log(BasicLevel.ERROR, "MQBridgeActivator.start(): Bad definition of JMS user and pass, either none, a unique or one credential per connection.");
        throw new Exception("Bad configuration");
      }
    }

    jmsProperty = context.getProperty(JMS_PROPERTY);
    if (jmsProperty == null) jmsProperty = DFLT_JMS_PROPERTY;
    // Boolean.parseBoolean yields true only for "true" in any case; an absent property gives
    // false.
    useTextMessage = Boolean.parseBoolean(context.getProperty(JMS_TEXT_MESSAGE));

    loadBalancing = Boolean.parseBoolean(context.getProperty(JMS_LOAD_BALANCING));

    value = context.getProperty(JMS_TRANSACTED);
    if (value != null) {
      try {
        transacted = Integer.parseInt(value);
      } catch (NumberFormatException e) {
      }
    }
    
    value = context.getProperty(JMS_TRANSACTED_TIMEOUT);
    if (value != null) {
      try {
        transactedTimeout = Long.parseLong(value);
      } catch (NumberFormatException e) {}
    }

    //timer params
    timer = new Timer();

    value = context.getProperty(DELAY_PROPERTY);
    if (value != null) {
      try {
        // parseUnsignedLong rejects a leading minus, so "-5" logs a warning and keeps the current
        // delay.
        delay = Long.parseUnsignedLong(value);
      } catch (NumberFormatException exc) {
        logger.log(BasicLevel.WARN, "MQBridge Activator: " + DELAY_PROPERTY + " property specifies a bad value, use default.");
      }
    }
  }

  /**
   * Creates the bridge streams, one per topic filter or a single one
   * if no filter is defined, then starts them.
   */
  public void start() {
    // With no filter a single stream is built with a null filter; every stream receives the same
    // shared credential and factory arrays.
    if ((topicFilter == null) || (topicFilter.length() == 0)) {
      // Create one MQTT bridge
      mqbridgeStreams.add(new MQBridgeStream(mqtturi, username, password,
          clientIdPrefix, qos, topicPrefix, persistenceMode, persistenceDirectory,
          null, jndiFactory, jndiURL, jndiCF, jmsUser, jmsPass, delay,
          jmsProperty,useTextMessage,loadBalancing,
          transacted, transactedTimeout));
    } else {
      // Each non-empty "#"-separated entry gets its own stream, e.g. "a#b" gives two; "a##b" warns
      // for the empty middle entry, while a trailing "#" is dropped silently by split.
      for (String topicFilter : topicFilter.split(FILTER_SEP)) {
        if (topicFilter.length() > 0) {
          // Create one MQTT bridge per topic rule
          mqbridgeStreams.add(new MQBridgeStream(mqtturi, username, password,
              clientIdPrefix, qos, topicPrefix, persistenceMode, persistenceDirectory,
              topicFilter, jndiFactory, jndiURL, jndiCF, jmsUser, jmsPass, delay,
              jmsProperty,useTextMessage,loadBalancing,
              transacted,transactedTimeout));
          
        } else {
          logger.log(BasicLevel.WARN, "MQBridgeActivator.start(): empty topic name in filter.");
        }
      }
    }
    // All streams are created before any is started; they start in list order.
    for (MQBridgeStream mqBridgeStream : mqbridgeStreams) {
      mqBridgeStream.start();
    }
  }

  /**
   * Activator method called when the bundle is stopped.
   * Stops the bridge streams and unregisters the MBean.
   *
   * @param context  bundle general context.
   *
   * @exception Exception
   *              unspecialized exception
   */
  public void stop(BundleContext context) throws Exception {
    status = "STOPPING";
    // The shared timer is cancelled before the streams are stopped, and it is set to null only
    // after they have all been stopped.
    timer.cancel();
    stop();
    status = "STOPPED";

    timer = null;
    unregisterMBean();
  }

  public void stop() {
    for (MQBridgeStream mqBridgeStream : mqbridgeStreams) {
      // Each stream is stopped and closed separately, and exceptions are logged and skipped so
      // that one failing stream does not keep the others running.
      try {
        mqBridgeStream.stop();
      } catch (Exception exc) {
        logger.log(BasicLevel.WARN, "MQBridgeActivator.stop(): error stopping stream.", exc);
      }
      try {
        // Close is attempted even when stop threw.
        mqBridgeStream.close();
      } catch (Exception exc) {
        logger.log(BasicLevel.WARN, "MQBridgeActivator.stop(): error closing stream.", exc);
      }
    }
    // Emptying the list lets a later start() rebuild the streams from the stored settings instead
    // of adding to the old ones.
    mqbridgeStreams.clear();
  }

  /**
   * JMX domain under which mbeanName is registered.
   */
  private static String JMX_DOMAIN= "com.talvevik.jorammq";

  /**
   * Static, so every instance registers and unregisters under this same name.
   */
  private static String mbeanName = "host=localhost,manager=MQBridge";

  public static final String getMBeanName() {
    return mbeanName;
  }

  public void registerMBean() {
    registerMBean(this, mbeanName);
  }

  public void unregisterMBean() {
    unregisterMBean(mbeanName);
  }

  public static void registerMBean(Object mbean, String name) {
    try {
      // Registration failures are logged as warnings and not rethrown, so a JMX problem does not
      // fail bundle start.
      MXWrapper.registerMBean(mbean, JMX_DOMAIN, name);
    } catch (Exception e) {
      logger.log(BasicLevel.WARN, "registerMBean: " + name, e);
    }
  }

  public static void unregisterMBean(String name) {
    try {
      // Failures are logged and not rethrown, so bundle stop still completes.
      MXWrapper.unregisterMBean(JMX_DOMAIN, name);

    } catch (Exception e) {
      logger.log(BasicLevel.WARN, "unregisterMBean: " + name, e);
    }
  }
}
