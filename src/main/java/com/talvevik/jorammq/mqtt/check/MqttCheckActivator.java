package com.talvevik.jorammq.mqtt.check;

import com.talvevik.jorammq.mqtt.MqttServer;
import com.talvevik.jorammq.mqtt.adapter.MqttAdapter;

import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.common.Strings;
import fr.dyade.aaa.util.management.MXWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.fusesource.hawtdispatch.transport.TcpTransportServer;
import org.fusesource.hawtdispatch.transport.TransportServer;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Bundle activator for the MQTT healtheck checker.
 */
@SuppressWarnings("deprecation")
public class MqttCheckActivator implements BundleActivator, MqttCheckActivatorMBean  {
  /** Monolog logger. */
  public static Logger logger = Debug.getLogger(MqttCheckActivator.class.getName());
  /** Constant root property for MQTT healthcheck */
  public static final String CHECK_PREFIX = "com.talvevik.jorammq.check.";
  /** Constant root property for MQTT healthcheck period */
  public static final String PERIOD_SUFFIX = ".period";
  /** Constant root property for MQTT healthcheck timeout */
  public static final String TIMEOUT_SUFFIX = ".timeout";
  /** Constant root property for MQTT healthcheck default qos */
  public static final String QOS_SUFFIX = ".qos";
  /** Global period size property */
  public static final String GLOBAL_PERIOD = CHECK_PREFIX + "period";
  /** Global timeout property */
  public static final String GLOBAL_TIMEOUT = CHECK_PREFIX + "timeout";
  /** Global qos property */
  public static final String GLOBAL_QOS = CHECK_PREFIX + "qos";

  /** Default period */
  private final static int DFLT_PERIOD = 60;
  /** Default timeout */
  private final static int DFLT_TIMEOUT = 10;
  /** Default default qos*/
  private final static int DFLT_QOS = 1;
  
  /** Location of the dump file property */
  public static final String DUMP_FILE = CHECK_PREFIX + "dump.file"; 
  /** Consecutive failed checks threshold for dump property */
  public static final String DUMP_THRESHOLD = CHECK_PREFIX + "dump.threshold"; 

  /**
   * Minimum delay in seconds between two dumps.
   */
  public static final String DUMP_DELAY = CHECK_PREFIX + "dump.delay"; 

  /**
   * user name
   */
  public static final String USER_NAME = CHECK_PREFIX + "user"; 

  /**
   * password
   */
  public static final String PASSWORD = CHECK_PREFIX + "password";

  /**
   * client id prefix
   */
  public static final String CLIENT_ID_PREFIX = CHECK_PREFIX + "clientid.prefix";

  /**
   * topic prefix
   */
  public static final String TOPIC_PREFIX = CHECK_PREFIX + "topic.prefix";
  
  /** Default location of the dump file */
  private static final String DFLT_DUMP_FILE = "jorammq.dump";
  /** Default consecutive failed checks threshold for dump */
  private static final int DFLT_THRESHOLD = 5;
  /** Default minimum delay in seconds between two dumps. */
  private static final int DFLT_DELAY = 10*60;

  /** Default client id */
  private static final String DFLT_CLIENT_ID_PREFIX = "Jorammq-MQTT-check-";
  /** Default prefix */
  private static final String DFLT_TOPIC_PREFIX = "$SYS/Jorammq-MQTT-check/";
  /** Key store file name, looked up on the filesystem then in the class loader. */
  public static final String KEY_STORE_FILE = CHECK_PREFIX+"keystore";
  /** Key store password. */
  public static final String KEY_STORE_PASS = CHECK_PREFIX+"keystorepass";
  /** Key store type. */
  public static final String KEY_STORE_TYPE = CHECK_PREFIX+"keystoretype";


  /** OSGi bundle context of this activator. */
  private BundleContext context;
  /** Reference on the MQTT server. */
  private MqttServer rtServer;
  /** MBean name for the check server. */
  private String mbeanName;

  /** login */
  private String userName = null;
  /** password */
  private String password = null;
  /** client id prefix */
  private String clientIdPrefix = null;
  /** topic prefix */
  private String topicPrefix = null;
  /** default qos */
  private int globalQoS = DFLT_QOS;
  
  /** list of MQTT servers status */
  private HashMap<String, MqttServerStatus> serversStatus = new HashMap<String, MqttServerStatus>();

  /** period between each check 1 minut default*/
  private int globalPeriod = DFLT_PERIOD;
  /** Timeout for check 10s default */
  private int globalTimeOut = DFLT_TIMEOUT;

  /** dump file path */
  static String dumpFilePath = DFLT_DUMP_FILE;
  /** dump threshold */
  static int threshold = DFLT_THRESHOLD;
  /** dump delay in seconds */
  static int delay = DFLT_DELAY;
  
  
  /** Key store file name, looked up on the filesystem then in the class loader. */
  String keystoreFilePath = null;
  /** {@inheritDoc} */
  public String getKeystore() {
    return keystoreFilePath;
  }
  /** Key store password. */
  String keystorePass = null;
  /** Key store type. Default is JKS. */
  String keystoreType = null;

  /** SSL key manager factory. */
  private KeyManagerFactory keyManagerFactory = null;

  /** SSL trust manager factory. */
  private TrustManagerFactory trustManagerFactory = null;

  /**
   * Builds the SSL key and trust manager factories handed to each new MqttServerStatus, so it must
   * run before updateMqttServers(). Both factories stay null unless a key store path and a
   * password are both configured.
   */
  private void initKeystore(String keystoreFilePath,
      String keystorePass,
      String keystoreType) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttCheckActivator.initKeystore()");

    // Both the path and the password are required. Otherwise the factories are left untouched and
    // only an info message is logged.
    if (keystoreFilePath != null && keystorePass != null) {
      InputStream keystoreInputStream = null;
      try {
        char[] keyStorePass = keystorePass.toCharArray();
        // Try first the filesystem
        File keystoreFile = new File(keystoreFilePath);
        // The filesystem takes precedence. A classpath resource of the same name is used only when
        // no such file exists.
        if (keystoreFile.exists()) {
          keystoreInputStream = new FileInputStream(keystoreFile);
        } else {
          // Try the bundle classpath
          keystoreInputStream = MqttCheckActivator.class.getClassLoader().getResourceAsStream(keystoreFilePath);
        }

        KeyStore keyStore = null;
        // If neither the file nor the resource is found, keyStore stays null and the factories
        // below are initialised with a null key store.
        if (keystoreInputStream != null) {
          keyStore = KeyStore.getInstance(keystoreType);
          try {
            keyStore.load(keystoreInputStream, keyStorePass);
          } catch (Exception e) {
            throw e;
          }

        }

        keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
        keyManagerFactory.init(keyStore, keyStorePass);

        trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
        trustManagerFactory.init(keyStore);
      } catch (Exception exc) {
        // On any failure both factories are reset together, so statuses never receive one factory
        // without the other.
        keyManagerFactory = null;
        trustManagerFactory = null;
        // The stack trace is logged only at DEBUG level; otherwise just the exception message is
        // logged.
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.WARN, "MqttBridge.initKeystore()", exc);
        } else {
          logger.log(BasicLevel.WARN, "MqttBridge.initKeystore():" + exc.getMessage());
        }
      } finally {
        if (keystoreInputStream != null) {
          try {
            keystoreInputStream.close();
          } catch (IOException exc) {
          }
        }
      }
    } else {
      logger.log(BasicLevel.INFO, "MqttCheckActivator: use default JoramMQ keystore.");
    }
  }

  static long lastDump = 0L;

  /** Scheduler executor */
  static int DFLT_THREAD_POOL_SIZE = 2;
  static ScheduledExecutorService scheduler;

  private List<com.talvevik.jorammq.mqtt.adapter.MqttServer> mqttServers;
  
  /**
   * Check threads are daemons so they never keep the JVM alive. Names run JoramMQ-Check#0, #1, ...
   * per factory instance.
   */
  static class CheckThreadFactory implements ThreadFactory {
    private int counter;

    public Thread newThread(Runnable r) { 
      Thread thread =  new Thread(r, "JoramMQ-Check#"  + counter++);
      thread.setDaemon(true);
      return thread;
    }
  }

  /**
   * Set only after every status has been started and the MBean registered. stop() uses it to skip
   * teardown after an aborted start.
   */
  boolean started = false;
  
  /**
   * Called by OSGi to start the bundle.
   * Starts the healthcheck of the MQTT connectors if it is configured.
   *
   * @param context  Bundle context.
   * @throws Exception  Could not start the healthcheck.
   */
  public void start(BundleContext context) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttCheckActivator.start()");

    ServiceTracker mqttServerTracker = new ServiceTracker(context,MqttServer.class.getName(),null);
    mqttServerTracker.open();
    // A timeout of 0 makes the tracker wait indefinitely until an MqttServer service is published.
    rtServer = (MqttServer) mqttServerTracker.waitForService(0);
    // Returns before any configuration is read, so started stays false and stop() does nothing.
    if (!rtServer.isStarted()) {
      if (logger.isLoggable(BasicLevel.WARN))
        logger.log(BasicLevel.WARN, "Could not start the MQTT healthcheck: MQTT server not started");
      return;
    }
    mbeanName = getMBeanName();
    this.context = context;

    //  Get the global period
    String value = context.getProperty(GLOBAL_PERIOD);
    if (value == null) {
      globalPeriod = DFLT_PERIOD;
    } else {
      try {
        globalPeriod = Integer.parseInt(value);
      } catch (NumberFormatException exc) {
        logger.log(BasicLevel.WARN, "MqttCheckActivator.start: bad value for property " + 
            GLOBAL_PERIOD + ", set to default.");
        globalPeriod = DFLT_PERIOD;
      }
    }

    // A period of zero or less disables the whole healthcheck. No scheduler is created and no
    // MBean is registered.
    if (globalPeriod <= 0) {
      return;
    }

    //  Get the global timeout in scond
    value = context.getProperty(GLOBAL_TIMEOUT);
    if (value == null) {
      globalTimeOut = DFLT_TIMEOUT;
    } else {
      try {
        globalTimeOut = Integer.parseInt(value);
      } catch (NumberFormatException exc) {
        logger.log(BasicLevel.WARN, "MqttCheckActivator.start: bad value for property " + 
            GLOBAL_TIMEOUT + ", set to default.");
        globalTimeOut = DFLT_TIMEOUT;
      }
    }

    // Get the dump file
    dumpFilePath = context.getProperty(DUMP_FILE);
    // Dump settings are static, so they are shared by every activator instance and read by the
    // static dump code.
    if (dumpFilePath == null) {
      dumpFilePath = DFLT_DUMP_FILE;
    }
    // Get the threshold
    value = context.getProperty(DUMP_THRESHOLD);
    if (value == null) {
      threshold = DFLT_THRESHOLD;
    } else {
      try {
        threshold = Integer.parseInt(value);
      } catch (NumberFormatException exc) {
        logger.log(BasicLevel.WARN, "MqttCheckActivator.start: bad value for property " + 
            DUMP_THRESHOLD + ", set to default.");
        threshold = DFLT_THRESHOLD;
      }
    }
    // Get the dump delay in seconds
    value = context.getProperty(DUMP_DELAY);
    if (value == null) {
      delay = DFLT_DELAY;
    } else {
      try {
        delay = Integer.parseInt(value);
      } catch (NumberFormatException exc) {
        logger.log(BasicLevel.WARN, "MqttCheckActivator.start: bad value for property " + 
            DUMP_DELAY + ", set to default.");
        delay = DFLT_DELAY;
      }
    }
    // Get login 
    this.userName = context.getProperty(USER_NAME);
 
    // Get password
    this.password = context.getProperty(PASSWORD);
    
    // Get clientIdPrefix
    this.clientIdPrefix = context.getProperty(CLIENT_ID_PREFIX);
    if (clientIdPrefix == null) {
      clientIdPrefix = DFLT_CLIENT_ID_PREFIX;
    }
    // Get topicPrefix
    this.topicPrefix = context.getProperty(TOPIC_PREFIX);
    if (topicPrefix == null) {
      topicPrefix = DFLT_TOPIC_PREFIX;
    }
    // Get global qos
    value = context.getProperty(GLOBAL_QOS);
    if (value == null) {
      globalQoS = DFLT_QOS;
    } else {
      try {
        globalQoS = Integer.parseInt(value);
      } catch (NumberFormatException exc) {
        logger.log(BasicLevel.WARN, "MqttCheckActivator.start: bad value for property " +  
            GLOBAL_QOS + ", set to default.");
        globalQoS = DFLT_QOS;
      }
    }

    // MQTT QoS is limited to 0, 1 or 2. Any other value falls back to the default of 1.
    if ((globalQoS < 0) || (globalQoS > 2)) {
      globalQoS = DFLT_QOS;
    }

    // The pool is static and reused across restarts. It is recreated only when absent or shut
    // down.
    if (scheduler == null || scheduler.isShutdown()) {
      scheduler = Executors.newScheduledThreadPool(DFLT_THREAD_POOL_SIZE, new CheckThreadFactory());
    }

    keystoreFilePath = context.getProperty(KEY_STORE_FILE);
    keystorePass = context.getProperty(KEY_STORE_PASS);
    keystoreType = context.getProperty(KEY_STORE_TYPE);
    // JKS is the default type; it is passed to KeyStore.getInstance.
    if (keystoreType == null) {
      keystoreType = "JKS";
    } 

    // Must precede updateMqttServers(), because each status receives the factories when it is
    // constructed.
    initKeystore(keystoreFilePath, keystorePass, keystoreType);
    
    // initialise servers status
    updateMqttServers();

    // updateMqttServers() nulls both fields when the adapter or its server list is missing. The
    // check is then left disabled and started stays false.
    if ((mqttServers == null)||(serversStatus == null)) {
      logger.log(BasicLevel.WARN, "MqqtCheckActivator.updateMqttServers(): no connector found, disable.");
      return;
    }

    for(MqttServerStatus mqttServerStatus: serversStatus.values()) {
      mqttServerStatus.start();
      mqttServerStatus.registerMBean();
    }
    registerMBean();
    started = true;

    // register shell
    Hashtable<String, Object> prop = new Hashtable<String, Object>();
    prop.put("osgi.command.scope", "jorammq:mqtt");
    prop.put("osgi.command.function", MqttCheckShell.COMMANDS);
    // The shell commands are registered only after a successful start.
    context.registerService(MqttCheckShell.class.getCanonicalName(), new MqttCheckShell(), prop);
  }

  /**
   * Called by OSGi to stop the bundle.
   *
   * @param context  Bundle context.
   * @throws Exception  Could not stop the healthcheck.
   */
  public void stop(BundleContext context) throws Exception {
    if (!started) return;
    
    // Exceptions are swallowed per status, so one failing connector cannot block the others or the
    // scheduler shutdown.
    for(MqttServerStatus mqttServerStatus: serversStatus.values()) {
      try {
        mqttServerStatus.stop();
        mqttServerStatus.unregisterMBean();
      } catch (Exception exc) {
      }
    }
    
    // shutdown() lets running checks finish but accepts no new tasks.
    scheduler.shutdown();
 
    unregisterMBean();
  }

  /**
   * MBean operation: use this operation to update mqtt servers check.
   */
  public void updateMqttServers() {
    // Rebuilds the status map from the adapter's current connectors. Existing entries keep their
    // original settings, new connectors get fresh statuses, and vanished ones are stopped.
    MqttAdapter adapter = MqttAdapter.getAdapter();
    if (adapter == null) {
      mqttServers = null;
      serversStatus = null;
      return;
    }

    mqttServers = MqttAdapter.getAdapter().getMqttServers();
    if (mqttServers == null) {
      serversStatus = null;
      return;
    }
    
    ArrayList<String> newList = new ArrayList<String>();
    for (com.talvevik.jorammq.mqtt.adapter.MqttServer mqttServer : mqttServers) {
      String name = mqttServer.getUri();
      TransportServer transportServer = mqttServer.getTransportServer();
      // Only TCP-based transports are checked. Other connectors are skipped and never added to
      // newList, so a previous entry under their key would be removed below.
      if (transportServer instanceof TcpTransportServer) {
        InetSocketAddress addr = ((TcpTransportServer) transportServer).getSocketAddress();
        String hostName = addr.getAddress().getHostName();

        // A wildcard bind address cannot be connected to, so the check targets localhost instead.
        if (addr.getAddress().isAnyLocalAddress()) {
          hostName = "localhost";
        }

        // For example, host "localhost" and uri "mqtt-x" give the key "localhost_mqtt-x".
        String key = hostName + "_" + name;
        MqttServerStatus mqttServerStatus = serversStatus.get(key);

        newList.add(key);

        // Per-connector properties are read only when a status is first created. Later property
        // changes do not affect an existing entry.
        if (mqttServerStatus == null) {
          int specificPeriod = getPeriod();
          // The property name is CHECK_PREFIX + uri + ".period", for example
          // "com.talvevik.jorammq.check.mqtt-x.period". An unparsable value falls back to the
          // global period.
          String specificTransportPeriod = context.getProperty(CHECK_PREFIX + name + PERIOD_SUFFIX);
          if (specificTransportPeriod != null) {
            try {
              specificPeriod = Integer.parseInt(specificTransportPeriod);
            } catch (Exception exc) {
              specificPeriod = getPeriod();
            }
          }

          // A period below 1 disables this connector only. Its key is already in newList, so
          // nothing is removed for it.
          if (specificPeriod < 1) {
            continue;
          }

          int specificTimeOut = globalTimeOut;
          String specificTransportTimeout = context.getProperty(CHECK_PREFIX + name + TIMEOUT_SUFFIX);
          if (specificTransportTimeout != null) {
            try {
              specificTimeOut = Integer.parseInt(specificTransportTimeout);
            } catch (Exception exc) {
              specificTimeOut = globalTimeOut;
            }
          }

          int specificQoS = globalQoS;
          String specificTransportQoS = context.getProperty(CHECK_PREFIX + name + QOS_SUFFIX);
          if (specificTransportQoS != null) {
            try {
              specificQoS = Integer.parseInt(specificTransportQoS);
            } catch (Exception exc) {
              specificQoS = globalQoS;
            }
          }

          // An out-of-range per-connector QoS falls back to the global QoS, which is already
          // limited to 0..2.
          if ((specificQoS < 0) || (specificQoS > 2)) {
            specificQoS = globalQoS;
          }

          mqttServerStatus = new MqttServerStatus(name, hostName, addr.getPort(), specificPeriod, specificTimeOut, userName, password, clientIdPrefix, topicPrefix, specificQoS, keyManagerFactory, trustManagerFactory);
          serversStatus.put(key, mqttServerStatus);
        }
      }
    }

    // Remove older servers.
    List<String> oldList = new ArrayList<String>(serversStatus.keySet());
    oldList.removeAll(newList);

    for (String key : oldList) {
      MqttServerStatus mqttServerStatus = serversStatus.remove(key);
      mqttServerStatus.stop();
      mqttServerStatus.unregisterMBean();
    }
  }

  /**
   * MBean operation: get current healthcheck status.
   * Returns 0 if every connector is OK, 1 otherwise.
   */
  public int getStatus () { 
    // Any connector with a non-zero status makes the result 1. An empty map yields 0.
    for(MqttServerStatus mqttServerStatus: serversStatus.values()) {      
      if (mqttServerStatus.getStatus() != MqttServerStatus.RUNNING) return MqttServerStatus.UNREACHABLE;
    }
    
    return MqttServerStatus.RUNNING;
  }

  /**
   * MBean operation: get current healthcheck status info.
   */
  public String getStatusInfo() { return MqttServerStatus.info[getStatus()]; }

  /**
   * MBean operation: get the current publish period in seconds.
   */
  public int getPeriod() { return globalPeriod; }

  /**
   * MBean operation: set the publish period in seconds.
   */
  public void setPeriod(int period) { 
    // The new period is pushed to every existing status as well as stored globally. Statuses
    // created later read it through getPeriod().
    this.globalPeriod = period;
    for(MqttServerStatus mqttServerStatus: serversStatus.values()) {
      mqttServerStatus.setPeriod(period);
    }
  }

  /**
   * MBean operation: get the current threshold (number of consecutive failed checks) for dump.
   */
  public int getThreshold() { return threshold; }
  /**
   * MBean operation: set the threshold (number of consecutive failed checks) for dump.
   */
  public void setThreshold(int threshold) { MqttCheckActivator.threshold = threshold; }

  /**
   * MBean operation: get the minimum delay in seconds between two dumps.
   */
  public int getDelay() { return delay; }
  /**
   * MBean operation: set the minimum delay in seconds between two dumps.
   */
  public void setDelay(int delay) { MqttCheckActivator.delay = delay; }

  /**
   * MBean operation: get the current publish qos.
   */
  public int getQoS() { return globalQoS; }

  /**
   * MBean operation: enable connector.
   */
  public void enableConnectorStatus(String connector) {
    for(MqttServerStatus mqttServerStatus: serversStatus.values()) {      
      // Matching is by suffix, so a short name can select several connectors; all of them are
      // affected.
      if (mqttServerStatus.getUri().endsWith(connector)) {
        mqttServerStatus.start();
        mqttServerStatus.registerMBean();
      }
    }
  }

  /**
   * MBean operation: disable connector.
   */
  public void disableConnectorStatus(String connector) {
    for(MqttServerStatus mqttServerStatus: serversStatus.values()) {      
      if (mqttServerStatus.getUri().endsWith(connector)) {
        mqttServerStatus.stop();
        mqttServerStatus.unregisterMBean();
      }
    }
  }

  /**
   * MBean operation: enable all connector.
   */
  public void enableAllConnector() {
    // Refreshes the list first, so connectors added since start are also enabled.
    updateMqttServers();
    for(MqttServerStatus mqttServerStatus: serversStatus.values()) {      
      mqttServerStatus.start();
      mqttServerStatus.registerMBean();
    }
  }

  /**
   * MBean operation: disable all connector.
   * It still exist but don't send check.
   */
  public void disableAllConnector() {
    // Entries stay in the map, so enableConnectorStatus() or enableAllConnector() can restart
    // them.
    for(MqttServerStatus mqttServerStatus: serversStatus.values()) {      
      mqttServerStatus.stop();
      mqttServerStatus.unregisterMBean();
    }
  }

  /**
   * The name is the adapter's server prefix followed by ",manager=Status".
   */
  public static String getMBeanName() {
    StringBuffer buf = new StringBuffer();
    MqttAdapter.appendServerPrefix(buf);
    buf.append(",");
    buf.append("manager");
    buf.append("=");
    buf.append("Status");
    return buf.toString();
  }

  /**
   * Register the MBean of the server.<br>
   * Creates the MBean of the server and passes it to the MBean server.
   */
  public void registerMBean() {
    MqttAdapter.getAdapter().registerMBean(this, mbeanName);
  }

  /**
   * Unregister the MBean of the server.
   */
  public void unregisterMBean() {
    MqttAdapter.getAdapter().unregisterMBean(mbeanName);
  }

  /**
   * Dump all stack traces in the given <code>StringBuffer</code>
   * 
   * @param dump
   *          StringBuffer in which the stack traces will be added
   * @return StringBuffer in which the stack traces have been added
   */
  private static StringBuffer dumpAllStackTraces(StringBuffer dump) {
    // This is a snapshot of live threads; threads started later are not included.
    Map<Thread, StackTraceElement[]> stacktraces = Thread.getAllStackTraces();

    for (Thread thread : stacktraces.keySet()) {
      Thread.State state = thread.getState();

      // Each header is written in a jstack-like layout. The nid field is always 1, and any WAITING
      // state is shown as an Object.wait() monitor wait.
      dump.append(
          String.format(
              "\"%s\" %s prio=%d tid=%d nid=1 %s\njava.lang.Thread.State: %s",
              thread.getName(),
              (thread.isDaemon() ? "daemon" : ""),
              thread.getPriority(), thread.getId(),
              (Thread.State.WAITING.equals(state) ? "in Object.wait()" : state
                  .name().toLowerCase()), (state
                      .equals(Thread.State.WAITING) ? "WAITING (on object monitor)"
                          : state)));

      StackTraceElement[] stacktrace = stacktraces.get(thread);

      // A thread with no frames produces only its header before the separator.
      for (StackTraceElement stackTraceElement : stacktrace) {
        dump.append("\n\tat ").append(stackTraceElement);
      }
      dump.append("\n---\n");
    }
    return dump;
  }

  /**
   * Writes one record per line in the form mbean:attribute=value.
   */
  private static void addRecord(StringBuffer strbuf, String mbean, String att, Object value) {
    strbuf.append(mbean).append(':').append(att).append('=');
    Strings.toString(strbuf, value);
    strbuf.append('\n');
  }

  private static StringBuffer dumpAttributes(String name, StringBuffer strbuf) {
    // Dump the MBean Server content
    Set<String> mBeans = null;
    try {
      // A malformed pattern aborts the attribute dump and leaves strbuf unchanged.
      mBeans = MXWrapper.queryNames(name);
    } catch (Exception exc) {
      logger.log(BasicLevel.ERROR, "DumpAttributes.dumpAttributes, bad name: " + name, exc);
      return strbuf;
    }

    if (mBeans != null) {

      // For each MBean of the server get attributes names
      for (Iterator<String> iterator = mBeans.iterator(); iterator.hasNext(); ) {
        String mBean = iterator.next();
        // Failures are isolated. A bad MBean is logged at ERROR and skipped, while a bad attribute
        // is logged only at DEBUG level.
        try {
          List<String> attributes = MXWrapper.getAttributeNames(mBean);
          if (attributes != null) {

            // For each attribute of the MBean get its value
            for (int i = 0; i < attributes.size(); i++) {
              String attname = attributes.get(i);
              try {
                addRecord(strbuf, mBean, attname, MXWrapper.getAttribute(mBean, attname));
              } catch (Exception exc) {
                if(logger.isLoggable(BasicLevel.DEBUG)) {
                  logger.log(BasicLevel.DEBUG, "DumpAttributes.dumpAttributes, bad attribute : " + mBean + ":" + attname, exc);
                }
              }
            }
          }
        } catch (Exception exc) {
          // Log exception and continue
          logger.log(BasicLevel.ERROR, "DumpAttributes.dumpAttributes", exc);
        }
      }
    }
    return strbuf;
  }

  /**
   * MBean operation: dump the server state in the indicated file.
   */
  public void dumpServerState(String path) {
    dumpServerState(path, null);
  }

  /**
   * Dump the current state of the server in the indicated file.
   * 
   * @param path
   *          path of the dump file
   * @param cause
   *          cause of the dump, may be null
   */
  public static void dumpServerState(String path, String cause) {
    // Dump the mbeans attribute values then thread stack traces
    FileWriter writer = null;
    try {
      // The file is opened in append mode, so successive dumps accumulate in the same file and
      // nothing is truncated.
      writer = new FileWriter(path, true);
      StringBuffer strbuf = new StringBuffer();

      if (cause != null) {
        writer.write("\n===== Dump cause =====\n\n");
        writer.write(cause);
        writer.write("\n");
      }

      writer.write("\n===== MBean's attributes =====\n\n");
      // The pattern "*:*" matches every MBean registered in the server.
      dumpAttributes("*:*", strbuf);
      writer.write(strbuf.toString());
      // Each section is flushed before the next one starts, so an IOException later still leaves
      // the earlier sections on disk. The buffer is cleared for reuse.
      writer.flush();
      strbuf.setLength(0);

      writer.write("\n===== Thread's stack traces =====\n\n");
      dumpAllStackTraces(strbuf);
      writer.write(strbuf.toString());
      writer.flush();
      strbuf.setLength(0);
    } catch (IOException exc) {
      logger.log(BasicLevel.ERROR, "MqttCheckActivator.dumpServerState, cannot open dump file \"" + path + "\"", exc);
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch(IOException e) {}
      }
    }
  }
}
