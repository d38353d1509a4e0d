/*
 * Reads bundle properties when the OSGi bundle starts and fills in defaults. It then checks or
 * creates each listed directory, with its error subdirectory and an optional archive subdirectory,
 * and builds and starts a BridgeStream from those settings. The same object is exposed over JMX
 * through MXWrapper under a fixed domain and name, so its getters report configuration and status,
 * and its no-argument start and stop restart the stream. The bundle start must run first, since it
 * fills the fields the stream is built from. Delay and timer are static, so every instance in the
 * class loader shares them.
 */
package com.talvevik.jorammq.filetomq;

import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.util.management.MXWrapper;

import java.io.File;
import java.util.Timer;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public final class BridgeActivator implements BundleActivator, BridgeActivatorMBean {
  public static final Logger logger = Debug.getLogger(BridgeActivator.class.getName());
  
  public static final String BRIDGE_PREFIX = "com.talvevik.jorammq.filetomq.";
  public static final String JMS_USER = "com.talvevik.jorammq.filetomq.jms.user";
  public static final String JMS_PASS = "com.talvevik.jorammq.filetomq.jms.password";
  public static final String DIRECTORY_LIST = "com.talvevik.jorammq.filetomq.directory.list";
  /**
   * Directory list separator, ':' on Unix and ';' on Windows; for example "/in/a:/in/b" gives two
   * directories on Unix.
   */
  public static final String LIST_SEP = File.pathSeparator;
  public static final String DELAY = "com.talvevik.jorammq.filetomq.delay";
  public static final String JMS_PROPERTY = "com.talvevik.jorammq.filetomq.jms.property";
  public static final String JMS_TEXT_MESSAGE = "com.talvevik.jorammq.filetomq.jms.text";
  public static final String DO_ARCHIVE = "com.talvevik.jorammq.filetomq.archive";
  public static final String ARCHIVE_SUBDIRECTORY = "com.talvevik.jorammq.filetomq.archive.subdirectory";
  public static final String ERROR_SUBDIRECTORY = "com.talvevik.jorammq.filetomq.error.subdirectory";
  
  private static final String JNDI_FACTORY = "com.talvevik.jorammq.filetomq.jndi.factory.class";
  private static final String JNDI_URL = "com.talvevik.jorammq.filetomq.jndi.url";
  private static final String JNDI_CF = "com.talvevik.jorammq.filetomq.jndi.cf";
  private static final String DFLT_JMS_PROPERTY = "pathname";
  private static final String DFLT_JNDI_FACTORY = "fr.dyade.aaa.jndi2.client.NamingContextFactory";
  private static final String DFLT_JNDI_URL = "scn://localhost:16400";
  private static final String DFLT_JNDI_CF = "cf";
  public static final String DFLT_ARCHIVE_SUBDIRECTORY = "saved";
  public static final String DFLT_ERROR_SUBDIRECTORY = "error";
  
  private BundleContext context;
  /**
   * Created anew on each bundle start, cancelled and set back to null on bundle stop.
   */
  public static Timer timer = null;
  /**
   * Default scan delay handed to BridgeStream; a later start without the delay property keeps
   * whatever value an earlier start set.
   */
  public static long delay = 10000L;

  /* (non-Javadoc)
   * @see com.talvevik.jorammq.filetomq.BridgeActivatorMBean#getDelay()
   */
  @Override
  public long getDelay() {
    return delay;
  }
  
  /**
   * Moves from CONFIGURING to either BAD CONFIGURATION or STARTING then RUNNING, and from STOPPING
   * to STOPPED.
   */
  private String status = "NONE";

  /* (non-Javadoc)
   * @see com.talvevik.jorammq.filetomq.BridgeActivatorMBean#getStatus()
   */
  @Override
  public String getStatus() {
    return status;
  }
  
  private String jndiFactory;
  private String jndiURL;
  private String jndiCF;

  	/* (non-Javadoc)
   * @see com.talvevik.jorammq.filetomq.BridgeActivatorMBean#getJNDIParameters()
   */
  	@Override
	public String getJNDIParameters() {
		if (jndiURL == null)
			return null;
		return jndiURL + '?' + jndiCF;
	}

  private String jmsUser = null;
  private String jmsPass = null;
  private String jmsProperty = null;
  private boolean useTextMessage;
  
  /* (non-Javadoc)
   * @see com.talvevik.jorammq.filetomq.BridgeActivatorMBean#getJMSProperty()
   */
  @Override
  public String getJMSProperty() {
    return jmsProperty;
  }
  
  String dirlist = null;
  /**
   * One slot per piece of the split list, filled in order by the loop in start.
   */
  File[] directories = null;
  boolean doArchive;
  String archiveSubdir = null;
  String errorSubdir = null;

  /* (non-Javadoc)
   * @see com.talvevik.jorammq.filetomq.BridgeActivatorMBean#getDirectories()
   */
  @Override
  public String getDirectories() {
    return dirlist;
  }

  @Override
  public void start(BundleContext bundleContext) throws Exception {
    context = bundleContext;
    
    status = "CONFIGURING";
    
    jndiFactory = context.getProperty(JNDI_FACTORY);
    if (jndiFactory == null)
    	jndiFactory = DFLT_JNDI_FACTORY;
    jndiURL = context.getProperty(JNDI_URL);
    if (jndiURL == null)
    	jndiURL = DFLT_JNDI_URL;
    jndiCF = context.getProperty(JNDI_CF);
    if (jndiCF == null)
    	jndiCF = DFLT_JNDI_CF;
    
    jmsUser = context.getProperty(JMS_USER);
    if (jmsUser == null)
      logger.log(BasicLevel.WARN, "FileToMQ Activator: " + JMS_USER + " not defined, use default identity.");
    jmsPass = context.getProperty(JMS_PASS);
    
    jmsProperty = context.getProperty(JMS_PROPERTY);
    if (jmsProperty == null)
      jmsProperty = DFLT_JMS_PROPERTY;
    
    // Boolean.parseBoolean gives false for null or any text other than "true" in any case, so text
    // messages and archiving stay off unless set.
    useTextMessage = Boolean.parseBoolean(context.getProperty(JMS_TEXT_MESSAGE));
    
    doArchive = Boolean.parseBoolean(context.getProperty(DO_ARCHIVE));
    
    archiveSubdir = context.getProperty(ARCHIVE_SUBDIRECTORY);
    if (archiveSubdir == null)
      archiveSubdir = DFLT_ARCHIVE_SUBDIRECTORY;
    
    errorSubdir = context.getProperty(ERROR_SUBDIRECTORY);
    if (errorSubdir == null)
      errorSubdir = DFLT_ERROR_SUBDIRECTORY;
    
    String value = context.getProperty(DELAY);
    // parseUnsignedLong throws NumberFormatException on a negative or non-numeric value, which
    // leaves start with status still CONFIGURING.
    if (value != null)
      delay = Long.parseUnsignedLong(value);
    
    timer = new Timer();
    
    dirlist = context.getProperty(DIRECTORY_LIST);
    // Without a directory list the stream is never built or started.
    if ((dirlist == null) || dirlist.isEmpty()) {
      logger.log(BasicLevel.ERROR, "FileToMQ Activator: no directory specified.");
      status = "BAD CONFIGURATION";
      return;
    }
    // For example "/in/a::/in/b" on Unix gives three pieces; the empty one is skipped, so only the
    // first two slots are filled.
    String[] paths = dirlist.split(LIST_SEP);
    directories = new File[paths.length];
    int i = 0;
    for (String path : paths) {
      if (! path.isEmpty()) {
        File dir = new File(path);
        // A missing directory is created with its parents; if that fails, the whole start ends
        // with BAD CONFIGURATION.
        if (! dir.exists()) {
          if (! dir.mkdirs()) {
            logger.log(BasicLevel.ERROR, "FileToMQ Activator: cannot create directory " + dir.getAbsolutePath());
            status = "BAD CONFIGURATION";
            return;
          }
          logger.log(BasicLevel.WARN, "FileToMQ Activator: directory " + dir.getAbsolutePath() + " created.");
        } else if (! dir.isDirectory()) {
          logger.log(BasicLevel.ERROR, "FileToMQ BridgeStream.onMessage: directory " + dir.getAbsolutePath() + " is not a directory");
          status = "BAD CONFIGURATION";
          return;
        }
        
        // The error subdirectory is prepared inside every scanned directory, the archive
        // subdirectory only when archiving is on.
        File errDir = new File(dir, errorSubdir);
        if (! errDir.exists()) {
          if (! errDir.mkdirs()) {
            logger.log(BasicLevel.ERROR, "FileToMQ Activator: cannot create directory " + errDir.getAbsolutePath());
            status = "BAD CONFIGURATION";
            return;
          }
          logger.log(BasicLevel.WARN, "FileToMQ Activator: directory " + errDir.getAbsolutePath() + " created.");
        } else if (! errDir.isDirectory()) {
          logger.log(BasicLevel.ERROR, "FileToMQ BridgeStream.onMessage: directory " + errDir.getAbsolutePath()
              + " is not a directory");
          status = "BAD CONFIGURATION";
          return;
        }
        
        if (doArchive) {
          File savDir = new File(dir, archiveSubdir);
          if (! savDir.exists()) {
            if (! savDir.mkdirs()) {
              logger.log(BasicLevel.ERROR, "FileToMQ Activator: cannot create directory " + savDir.getAbsolutePath());
              status = "BAD CONFIGURATION";
              return;
            }
            logger.log(BasicLevel.WARN, "FileToMQ Activator: directory " + savDir.getAbsolutePath() + " created.");
          } else if (! savDir.isDirectory()) {
            logger.log(BasicLevel.ERROR, "FileToMQ BridgeStream.onMessage: directory " + savDir.getAbsolutePath()
                + " is not a directory");
            status = "BAD CONFIGURATION";
            return;
          }
        }
        // The index only advances for paths that passed every check.
        directories[i++] = dir;
      }
    }
    
    status = "STARTING";
    // Every directory has passed its checks by now, so the stream is built from a complete
    // configuration.
    start();
    status = "RUNNING";
  }

  @Override
  public void stop(BundleContext bundleContext) throws Exception {
    status = "STOPPING";
    
    // The shared timer is cancelled before the stream is stopped.
    timer.cancel();
    
    stop();
    
    status = "STOPPED";

    timer = null;
  }

  BridgeStream stream = null;
  
  /* (non-Javadoc)
   * @see com.talvevik.jorammq.filetomq.BridgeActivatorMBean#start()
   */
  @Override
  public void start() {
    // A second start from JMX does nothing while a stream exists.
    if (stream != null)
      return;
    // The activator MBean is registered before the stream is built and registers its own.
    registerMBean();
    
    stream = new BridgeStream(jndiFactory, jndiURL, jndiCF, jmsUser, jmsPass, directories, delay, useTextMessage, jmsProperty,
        doArchive, archiveSubdir, errorSubdir);
    stream.start();
    stream.registerMBean();
  }

  /* (non-Javadoc)
   * @see com.talvevik.jorammq.filetomq.BridgeActivatorMBean#stop()
   */
  @Override
  public void stop() {
    // Any exception from stopping or unregistering the stream is swallowed, so the field is still
    // cleared and this MBean is still unregistered.
    try {
      stream.stop();
      stream.unregisterMBean();
    } catch (Exception e) {
    }
    stream = null;
    
    unregisterMBean();
  }
  
  private static String JMX_DOMAIN = "com.talvevik.jorammq";
  private static String mbeanName = "host=localhost,manager=FileToMQ";
  
  /**
   * Name under JMX_DOMAIN used for both registration and removal of the activator MBean.
   */
  public final static String getMBeanName() {
    return mbeanName;
  }
  
  public void registerMBean() {
    registerMBean(this, mbeanName);
  }

  public void unregisterMBean() {
    unregisterMBean(mbeanName);
  }
  
  /**
   * Registration failures are logged as warnings instead of thrown, so starting the bridge goes on
   * without JMX.
   */
  public static void registerMBean(Object mbean, String name) {
    try {
      MXWrapper.registerMBean(mbean, JMX_DOMAIN, name);
    } catch (Exception e) {
    	logger.log(BasicLevel.WARN, "registerMBean: " + name, e);
    }
  }
  
  /**
   * Like registration, a failed removal is only logged, so stopping completes.
   */
  public static void unregisterMBean(String name) {
    try {
      MXWrapper.unregisterMBean(JMX_DOMAIN, name);
    } catch (Exception e) {
    	logger.log(BasicLevel.WARN, "unregisterMBean: " + name, e);
    }
  }
}
