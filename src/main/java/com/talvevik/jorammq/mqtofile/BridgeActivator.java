package com.talvevik.jorammq.mqtofile;

import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.util.management.MXWrapper;

import java.io.File;
import java.util.Timer;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The class <code>BridgeActivator</code> creates and starts the dedicated
 * stream used to receive messages from JORAM MQ and store them in files.
 * Normally one instance of this activator could be created.
 */
public final class BridgeActivator implements BundleActivator, BridgeActivatorMBean {
  /** Logger. */
  public static final Logger logger = Debug.getLogger(BridgeActivator.class.getName());

  /** Prefix for bridge configuration properties. */
  public static final String BRIDGE_PREFIX = "com.talvevik.jorammq.mqtofile.";
  /** Name of property used to define JMS user identity. */
  public static final String JMS_USER = BRIDGE_PREFIX + "jms.user";
  /** Name of property used to define JMS passeword. */
  public static final String JMS_PASS = BRIDGE_PREFIX + "jms.password";

  /** Name of property holding the colon separated list of acquisition queues. */
  public static final String QUEUE_LIST = BRIDGE_PREFIX + "queue.list";
  /** Separator used to add managed queues in property. */
  public static final String QUEUE_LIST_SEP = ":";
  /** Name of property holding the optional JMS filter. */
  public static final String SELECTOR = BRIDGE_PREFIX + "selector";
  /** Name of property used to define base directory. */
  public static final String PREFIX_PROPERTY = BRIDGE_PREFIX + "prefix";
  /** Name of property used to define the reconnect period. */
  public static final String DELAY_PROPERTY = BRIDGE_PREFIX + "reconnect.period";
  /** Name of property defining the JMS message property used to retrieve file name. */
  public static final String JMS_PROPERTY = BRIDGE_PREFIX + "jms.property";

  /** Name of property used to define directory for temporary files. */
  public static final String TMPDIR_PROPERTY = BRIDGE_PREFIX + "tmpdir";

  /** Name of property used to set JNDI initial context factory class. */
  private static final String JNDI_FACTORY = BRIDGE_PREFIX + "jndi.factory.class";
  /** Name of property used to set JNDI URL. */
  private static final String JNDI_URL = BRIDGE_PREFIX + "jndi.url";
  /** Name of property used to set JNDI connection factory name. */
  private static final String JNDI_CF = BRIDGE_PREFIX + "jndi.cf";

  /** Default base directory. */
  private static final String DFLT_PREFIX_PROPERTY = ".";
  /** Default property to used in JMS messages to retrieve file name. */
  private static final String DFLT_JMS_PROPERTY = "pathname";
  /** Default empty selector. */
  private static final String DFLT_SELECTOR = "";
  /** Default JNDI initial context factory class. */
  private static final String DFLT_JNDI_FACTORY = "fr.dyade.aaa.jndi2.client.NamingContextFactory";
  /** Default JNDI URL. */
  private static final String DFLT_JNDI_URL = "scn://localhost:16400";
  /** Default connection factory name. */
  private static final String DFLT_JNDI_CF = "cf";

  /** This bundle's context. */
  private BundleContext context;

  // JNDI parameters for JORAM.
  /** Name of the JNDI initial context factory class. */
  private String jndiFactory;
  /** String representing the JNDI URL. */
  private String jndiURL;
  /** Name of the JNDI connection factory. */
  private String jndiCF;
  @Override
  public String getJNDIParameters() {
    if (jndiURL == null) return null;
    return jndiURL + '?' + jndiCF;
  }

  /** JMS user identity. */
  private String jmsUser = null;
  /** JMS passeword. */
  private String jmsPass = null;

  /** Array of acquisition queues used by this link. */
  private String[] queues = null;
  /**
   * Reads the raw colon-separated property from the bundle context, not the parsed queues array.
   */
  @Override
  public String getQueues() { return context.getProperty(QUEUE_LIST); }

  /** JMS filter set on the acquisition queues. */
  private String selector = null;
  @Override
  public String getSelector() { return selector; }

  /** Base directory. Default is current directory. */
  private String prefix = null;
  @Override
  public String getPrefix() { return prefix; }

  /**
   * Name of the JMS message property whose string value gives the target file path. It is
   * "pathname" unless configured.
   */
  private String jmsProperty = null;
  @Override
  public String getJMSProperty() {
    return jmsProperty;
  }

  /**
   * Static and shared with BridgeStream, which schedules its connect task on it. It is null when
   * start returns before creating it, and after stop.
   */
  public static Timer timer;  

  /**
   * Reconnect period in milliseconds, 15000 by default. Being static, it is only overwritten when
   * the property parses, so a value set by an earlier start is kept otherwise.
   */
  public static long delay = 1000*15;
  @Override
  public long getDelay() { return delay; }

  private String status = "NONE";
  @Override
  public String getStatus() { return status; }

  /**
   * Read by BridgeStream when creating temporary files. Null lets File.createTempFile use the
   * system default directory. Only set when the property names an existing directory.
   */
  public static File tmpdir = null;
  @Override
  public String getTmpDir() { return (tmpdir != null) ? tmpdir.getAbsolutePath() : null; }

  /**
   * Starts method of the bundle activator. Initialises and starts the dedicated
   * stream receiving messages from JORAM MQ and storing them in files.
   * 
   * @param context This bundle's context.
   * 
   * @exception Exception  Cannot started or initialised.
   */
  @Override
  public void start(BundleContext context) throws Exception {
    // Kept so getQueues can read the queue list property later.
    this.context = context;

    // Get required JNDI parameters from configuration properties.
    status = "CONFIGURING";

    // Get JNDI parameters
    jndiFactory = context.getProperty(JNDI_FACTORY);
    if (jndiFactory == null) {
      jndiFactory = DFLT_JNDI_FACTORY;
    }
    jndiURL = context.getProperty(JNDI_URL);
    if (jndiURL == null) {
      jndiURL = DFLT_JNDI_URL;
    }
    jndiCF = context.getProperty(JNDI_CF);
    if (jndiCF == null) {
      jndiCF = DFLT_JNDI_CF;
    }

    // Get JMS user/password
    jmsUser = context.getProperty(JMS_USER);
    if (jmsUser == null) {
      logger.log(BasicLevel.WARN, "MQtoFile Activator: " + JMS_USER + " not defined, use default identity.");
    }
    jmsPass = context.getProperty(JMS_PASS);

    // Retrieves the base directory.
    prefix = context.getProperty(PREFIX_PROPERTY);
    if (prefix == null) {
      prefix = DFLT_PREFIX_PROPERTY;
    }

    // An empty prefix skips the directory check. BridgeStream then uses message paths as given,
    // with no base-directory restriction.
    if (!prefix.isEmpty()) {
      File dir = new File(prefix);
      if (!dir.exists()) {
        // On failure start returns normally with status "BAD CONFIGURATION". The bundle stays
        // active, but no stream is created.
        if (!dir.mkdirs()) {
          logger.log(BasicLevel.ERROR, "MQtoFile Activator: cannot create base directory " + dir.getAbsolutePath());
          status = "BAD CONFIGURATION";
          return;
        }
        logger.log(BasicLevel.WARN, "MQtoFile Activator: base directory " + dir.getAbsolutePath() + " created.");
      } else if (! dir.isDirectory()) {
        logger.log(BasicLevel.ERROR, "MQtoFile BridgeStream.onMessage: base directory " + dir.getAbsolutePath() + " is not a directory");
        status = "BAD CONFIGURATION";
        return;
      }
    }

    // Retrieves the property used to get the filename.
    jmsProperty = context.getProperty(JMS_PROPERTY);
    if (jmsProperty == null) {
      jmsProperty = DFLT_JMS_PROPERTY;
    }

    // Retrieves the temporary directory.
    String path = context.getProperty(TMPDIR_PROPERTY);
    // A path that is not an existing directory is ignored with a warning, and the default
    // temporary directory is used.
    if (path != null) {
      File dir = new File(path);
      if (dir.isDirectory()) tmpdir = dir;
      else {
        logger.log(BasicLevel.WARN, "MQtoFile Activator: " + TMPDIR_PROPERTY +" property does not specify a directory, use default.");
      }
    }

    // Created before the queue list is checked, so a missing list still leaves a timer for stop to
    // cancel.
    timer = new Timer();
    // Retrieves the reconnect delay.
    String value = context.getProperty(DELAY_PROPERTY);
    if(value != null) {
      try {
        // Only unsigned digits parse. Anything else, including a leading minus sign, keeps the
        // current value.
        delay = Long.parseUnsignedLong(value);
      } catch (NumberFormatException exc) {
        logger.log(BasicLevel.WARN, "MQtoFile Activator: "+ DELAY_PROPERTY +" property specifies a bad value, use default.");
      }
    }

    // Retrieves the list of acquisition queues.
    String list = context.getProperty(QUEUE_LIST);
    if (list == null || list.isEmpty()) {
      logger.log(BasicLevel.ERROR, "MQtoFile Activator: no acquisition queue.");
      status = "BAD CONFIGURATION";
      return;
    }
    // "q1:q2" gives {"q1","q2"}. "q1::q2" gives an empty entry, which BridgeStream skips. Trailing
    // separators add nothing because split drops trailing empty strings.
    queues = list.split(QUEUE_LIST_SEP);

    selector = context.getProperty(SELECTOR);
    if (selector == null) {
      selector = DFLT_SELECTOR;
    }

    // Starts the pipe
    status = "STARTING";
    // RUNNING only means the connect task is scheduled. The connection is attempted asynchronously
    // on the timer thread.
    start();
    status = "RUNNING";
  }

  /**
   * Stops method of the bundle activator. Closes the dedicated pipes.
   * 
   * @param context This bundle's context.
   */
  @Override
  public void stop(BundleContext context) throws Exception {
    status = "STOPPING";
    // The timer is not created when the configuration fails early.
    if (timer != null) timer.cancel();
    // Cancelling the timer first prevents a reconnect attempt from racing with the stream
    // shutdown.
    stop();
    status = "STOPPED";
    timer = null;
  }

  /** Connection that receives messages. */
  BridgeStream stream = null;
  /**
   * Starter method for the dedicated Bridge.
   */
  public void start() {
    // The activator MBean is registered first. The stream MBean name is built under it with
    // ",stream=in".
    registerMBean();
    stream = new BridgeStream(jndiFactory, jndiURL, jndiCF, queues, selector, jmsUser, jmsPass,
                              prefix, delay, jmsProperty);
    stream.start();
    stream.registerMBean();
  }

  /**
   * Stops method of the Bridge. 
   */
  public void stop() {
    // Failures here are swallowed, including when no stream was created, so the activator MBean is
    // always unregistered.
    try {
      stream.stop();
      stream.unregisterMBean(); 
    } catch (Exception exc) {}

    unregisterMBean();
  }

  
  private static String JMX_DOMAIN = "com.talvevik.jorammq";
  private static String mbeanName = "host=localhost,manager=MQtoFile";

  public static final String getMBeanName() {
    return mbeanName;
  }
  
  public void registerMBean() {
    registerMBean(this, mbeanName);
  }

  public void unregisterMBean() {
    unregisterMBean(mbeanName);
  }
  /**
   * Failures are only logged, so the bridge runs without JMX rather than failing to start.
   */
  public static void registerMBean(Object mbean, String name) {
    try {
      MXWrapper.registerMBean(mbean, JMX_DOMAIN, name);
    } catch (Exception exc) {
      logger.log(BasicLevel.WARN, "registerMBean: " + name, exc);
    }
  }

  public static void unregisterMBean(String name) {
    try {
      MXWrapper.unregisterMBean(JMX_DOMAIN, name);
    } catch (Exception exc) {
      logger.log(BasicLevel.WARN, "unregisterMBean: " + name, exc);
    }
  }
}
