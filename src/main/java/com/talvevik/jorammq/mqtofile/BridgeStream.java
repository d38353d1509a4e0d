/*
 * Receives JMS messages from a list of queues and writes each message body to a file whose name
 * comes from a string property of the message, optionally under a base directory. The constructor
 * only stores the configuration. start() schedules a StartTask on the shared
 * BridgeActivator.timer, which calls connect() every delay ms; connect() does nothing while
 * connected is true. When the provider reports an error, onException() closes the connection and
 * clears connected, so the next timer run reconnects. The connected flag, status and the counters
 * are read through the MBean getters, and BridgeActivator.tmpdir is read for every message.
 */
package com.talvevik.jorammq.mqtofile;

import fr.dyade.aaa.common.Debug;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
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
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * Class managing the JMS connection: on JMS exception we try to reconnect regularly.
 * The connection registers a <code>MessageListener</code> on a JMS session,
 * and process received messages indefinitely until connection is closed.
 */
public final class BridgeStream implements MessageListener, BridgeStreamMBean, ExceptionListener {
  public static final Logger logger = Debug.getLogger(BridgeStream.class.getName());


  /**
   * Returns the name of the stream.
   *
   * @return the string "in".
   */
  public final String getName() { return "in"; }

  /** JMS username. */
  private String jmsUser;
  /** JMS password. */
  private String jmsPass;

  /** JNDI initial context factory classname. */
  private String jndiFactory;
  /** JNDI URL. */
  private String jndiURL;
  /** JNDI cf name. */
  private String jndiCF;

  /** reconnect delay. */
  private long delay;

  /** prefix. */
  private String prefix;

  /** JMS property used to get file name . */
  private String jmsProperty;

  /** Queue list. */
  private String[] queues;

  /** Queue selector. */
  private String selector;

  /**
   * Only stores the settings; nothing connects until start() is called. selector must not be null,
   * since openJMS() calls isEmpty() on it, and queues may hold empty names, which openJMS() skips.
   */
  public BridgeStream(String jndiFactory,
                      String jndiURL,
                      String jndiCF,
                      String[] queues,
                      String selector,
                      String jmsUser,
                      String jmsPass,
                      String prefix,
                      long delay,
                      String jmsProperty) {
    logger.log(BasicLevel.INFO, "MQtoFile Creates BridgeStream: ");

    this.jndiFactory = jndiFactory;
    this.jndiURL= jndiURL;
    this.jndiCF = jndiCF;
    this.queues = queues;
    this.selector = selector;
    this.jmsUser = jmsUser;
    this.jmsPass = jmsPass;
    this.prefix = prefix;
    this.delay = delay;
    this.jmsProperty = jmsProperty;
  }

    /**
     * Method implementing the <code>MessageListener</code> interface. It is
     * asynchronously notified whenever a message is available to receive it.
     *
     * @param msg the message.
     */
    public void onMessage(Message msg) {
      // Retrieves the filename
      String path = null;
      try {
        path = msg.getStringProperty(jmsProperty);
      } catch (JMSException exc) {
        logger.log(BasicLevel.ERROR, "MQtoFile BridgeStream.onMessage: Cannot get property "+jmsProperty, exc);
        throw new RuntimeException("Cannot get property " + jmsProperty, exc);
      }

      // Get the file content from message.
      byte[] content;

      // Only text and bytes messages are accepted. Text is encoded with the platform default
      // charset, and getBody returns the whole bytes body.
      if (msg instanceof TextMessage) {
        try {
          String text = ((TextMessage) msg).getText();
          content = text.getBytes();
        } catch (JMSException exc) {
          logger.log(BasicLevel.ERROR, "MQtoFile BridgeStream.onMessage: Cannot get text from TextMessage", exc);
          throw new RuntimeException("Cannot get text from TextMessage", exc);
        }
      } else if (msg instanceof BytesMessage) {
        try {
          content = ((BytesMessage) msg).getBody(byte[].class);
        } catch (JMSException exc) {
          logger.log(BasicLevel.ERROR, "MQtoFile BridgeStream.onMessage: Cannot get body from BytesMessage", exc);
          throw new RuntimeException("Cannot get body from BytesMessage", exc);
        }
      } else {
        logger.log(BasicLevel.ERROR, "MQtoFile BridgeStream.onMessage: message shall be TextMessage or BytesMessage");
        throw new RuntimeException("Bad message type, shall be TextMessage or BytesMessage");
      }

      // Write the file content in a temporary file.
      File tmpFile = null;
      // Uses the configured temporary directory if the activator found one, otherwise the system
      // default temporary-file directory.
      try {
        if (BridgeActivator.tmpdir == null)
          tmpFile = File.createTempFile("mqtofile", ".tmp");
        else
          tmpFile = File.createTempFile("mqtofile", ".tmp", BridgeActivator.tmpdir);
      } catch (IOException exc) {
        logger.log(BasicLevel.ERROR, "MQtoFile BridgeStream.onMessage: cannot create temporary file.", exc);
        throw new RuntimeException("Cannot create temporary file.", exc);
      }
      try {
        // Mode "rws" writes content and metadata synchronously to storage. The content goes to a
        // temporary file first, so the destination name is given only to a file whose content was
        // fully written.
        try (RandomAccessFile raf = new RandomAccessFile(tmpFile, "rws")) {
          raf.setLength(0);
          raf.write(content);
        } catch (IOException exc) {
          logger.log(BasicLevel.ERROR, "MQtoFile BridgeStream.onMessage: cannot write temporary file " + tmpFile.getAbsolutePath(), exc);
          throw new RuntimeException("Cannot write temporary file " + tmpFile.getAbsolutePath(), exc);
        }

        File file = null;
        // Checks that the target stays under the base directory. With prefix "data" and path
        // "../etc/x", the normalized target is <cwd>/etc/x, which does not start with <cwd>/data
        // and is rejected. Path.startsWith compares whole name elements, so <cwd>/data2/x is
        // rejected as well.
        if (prefix != null && !prefix.isEmpty()) {
          file = new File(prefix, path);
          Path base = new File(prefix).toPath().toAbsolutePath().normalize();
          if (!file.toPath().toAbsolutePath().normalize().startsWith(base)) {
            logger.log(BasicLevel.ERROR, "MQtoFile BridgeStream.onMessage: file " + file.getAbsolutePath() + " is outside base directory " + base);
            throw new RuntimeException("File " + file.getAbsolutePath() + " is outside base directory " + base);
          }
        } else {
          // With an empty prefix, the property value is used as given, resolved against the
          // working directory, and no containment check is made.
          file = new File(path);
        }

        // An existing target is deleted before the rename, because File.renameTo onto an existing
        // file depends on the platform.
        if (file.exists()) {
          logger.log(BasicLevel.WARN, "MQtoFile BridgeStream.onMessage: existing file \"" + file.getAbsolutePath() + "\" removed.");
          if (!file.delete()) {
            logger.log(BasicLevel.ERROR, "MQtoFile BridgeStream.onMessage: cannot remove file " + file.getAbsolutePath());
            throw new RuntimeException("cannot remove file " + file.getAbsolutePath());
          }
        } else {
          // getParentFile returns null for a bare relative name. For example, an empty prefix with
          // path "a.txt" is rejected here. Missing parent directories are created.
          File parent = file.getParentFile();
          if (parent == null) {
            logger.log(BasicLevel.ERROR, "MQtoFile BridgeStream.onMessage: non-existent parent " + file.getAbsolutePath());
            throw new RuntimeException("Non-existent parent " + file.getAbsolutePath());
          } else if (!parent.exists()){
            if (!parent.mkdirs()) {
              logger.log(BasicLevel.ERROR, "MQtoFile BridgeStream.onMessage: cannot create parent " + parent.getAbsolutePath());
              throw new RuntimeException("Non-existent parent " + parent.getAbsolutePath());
            }
          } else if (! parent.isDirectory()) {
            logger.log(BasicLevel.ERROR, "MQtoFile BridgeStream.onMessage: parent is not a directory" + parent.getAbsolutePath());
            throw new RuntimeException("Non-existent parent " + parent.getAbsolutePath());
          }
        }
        
        // On success the temporary file no longer exists, so the finally block has nothing to
        // remove.
        if (! tmpFile.renameTo(file)) {
          logger.log(BasicLevel.ERROR, "MQtoFile BridgeStream.onMessage: cannot create file " + file.getAbsolutePath());
          throw new RuntimeException("Cannot create file " + file.getAbsolutePath());
        }
      } finally {
        // Removes the temporary file left by any failure after it was created (write, containment,
        // parent or rename). A failed delete is only logged.
        if (tmpFile.exists()) {
          if (! tmpFile.delete()) {
            logger.log(BasicLevel.WARN, "MQtoFile BridgeStream.onMessage: cannot remove temporary file " + tmpFile.getAbsolutePath());
          }
        }
      }
      
      // Counts only messages whose file was renamed into place.
      stored += 1;
    }

    /**
     * Set by openJMS() after the connection has started and cleared by closeJMS(). While it is
     * true, each timer run of connect() returns at once.
     */
    private boolean connected = false;
    @Override
    public boolean isJMSConnected() { return connected; }
    
    /**
     * Takes the values OFF, STARTING, TRYING, CONNECTED, DISCONNECTED and STOPPED.
     */
    String status = "OFF";
    @Override
    public String getStatus() { return status; }
    
    long stored = 0;
    @Override
    public long getStored() { return stored; }
    
    /**
     * Milliseconds since the epoch. 0 means no connection yet, reported as "-".
     */
    private long lastConnect = 0;
    @Override
    public String getLastConnect() {
      return (lastConnect <= 0L) ? "-" : DateFormat.getDateTimeInstance().format(new Date(lastConnect));
    }
    
    private long lastDisconnect = 0;
    @Override
    public String getLastDisconnect() {
      return (lastDisconnect<=0L) ? "-" : DateFormat.getDateTimeInstance().format(new Date(lastDisconnect));
    }
    
    private long nbcnx = 0;
    /**
     * Returns the number of successful connections for this <CODE>Connection
     * </CODE>.
     *
     * @return The number of successful connections for this <CODE>Connection
     * </CODE>.
     */
    @Override
    public long getSuccessfulConnections() { return nbcnx; }
    
    /**
     * Incremented at each connect() attempt and reset to 0 on success, so it counts the failures
     * since the last successful connection.
     */
    private long nbtry = 0;
    /**
     * Returns the number of connection attempts since the last successful
     * connection.
     *
     * @return The number of connection attempts since the last successful
     * connection.
     */
    @Override
    public long getReconnectAttempts() { return nbtry; }
    
    /**
     * Returns the <code>InitialContext</code> for connecting to JNDI.
     *
     * @return the <code>InitialContext</code>
     * @throws IOException
     */
    private Context getInitialContext() throws IOException, NamingException {
      Properties props = new Properties();
  
      // Sets the bundle's class loader as the context class loader so that InitialContext can load
      // jndiFactory by name. This method does not restore it; retrieveJndiObject() does.
      Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
      props.setProperty(Context.INITIAL_CONTEXT_FACTORY, jndiFactory);
      props.setProperty(Context.PROVIDER_URL, jndiURL);
      return new InitialContext(props);
    }
    
    /**
     * Looks up an object in JNDI.
     *
     * @throws Exception
     *             if the object cannot be obtained.
     */
    private Object retrieveJndiObject(String jndiName) throws Exception {
      // Builds a fresh context for each lookup and closes it afterwards. The previous context
      // class loader is restored even if the lookup fails.
      Context jndiCtx = null;
      ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
      try {
        jndiCtx = getInitialContext();
        return jndiCtx.lookup(jndiName);
      } catch (Exception exc) {
        logger.log(BasicLevel.WARN, "MQtoFile BridgeStream.retrieveJndiObject(): " + jndiName + " not found");
        throw exc;
      } finally {
        if (jndiCtx != null) jndiCtx.close();
        Thread.currentThread().setContextClassLoader(oldClassLoader);
      }
    }
    
    /**
     * A bound object of another type throws ClassCastException, which connect() catches with other
     * exceptions.
     */
    private ConnectionFactory getConnectionFactory() throws Exception {
      return (ConnectionFactory) retrieveJndiObject(jndiCF);
    }
    
    private Destination getDestination(String name) throws Exception {
      return (Destination) retrieveJndiObject(name);
    }

    /** Flag true when the try to connect is running. */
    private boolean inconnect = false;

    /**
     * Invoked when a JMS system has an error while delivering asynchronously
     * messages to this connection since it cannot be notified beyond an
     * exception listener. Closes the connection, the periodic task will
     * reconnect.
     * 
     * @see javax.jms.ExceptionListener#onException(javax.jms.JMSException)
     */
    public void onException(JMSException jmsEx) {
      // Ignored while inconnect is set, which lasts from the start of connect() until a connection
      // succeeds. Errors during an attempt are handled by connect() itself.
      if (inconnect) return;

      // The full stack trace is logged only when DEBUG is enabled.
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.ERROR, "MQtoFile onException", jmsEx);
      } else {
        logger.log(BasicLevel.ERROR, "MQtoFile onException: " + jmsEx.getMessage());
      }
      lastDisconnect = System.currentTimeMillis();
      status = "DISCONNECTED";
      // Clearing connected here lets the next StartTask run open a new connection.
      closeJMS();
    }
    
    private Connection cnx = null;
    private Session session = null;
  
    /**
     * Creates the JMS objects required to get the request messages.
     * 
     * @throws Exception
     *             If the JMS objects cannot be created
     */
    private synchronized void openJMS() throws Exception {
      // Without a configured user, the connection factory's default identity is used.
      if (jmsUser != null) {
        cnx = getConnectionFactory().createConnection(jmsUser, jmsPass);
      } else {
        cnx = getConnectionFactory().createConnection();
      }
  
      cnx.setExceptionListener(this);
      session = cnx.createSession();
      Destination dest = null;
      MessageConsumer consumer = null;
      // All consumers share one session and use this object as listener. With "q1::q2", split
      // gives q1, an empty name that is skipped, and q2.
      for (String name : queues) {
        if (name.isEmpty()) continue;
  
        dest = getDestination(name);
        // An empty selector creates a consumer without a filter.
        if (selector.isEmpty()) {
          consumer = session.createConsumer(dest);
        } else {
          consumer = session.createConsumer(dest, selector);
        }
        consumer.setMessageListener(this);
      }
      // Delivery begins only after every listener is set. connected is set last, so a failure
      // before this point leaves it false.
      cnx.start();
      connected = true;
    }
  
    /**
     * Synchronized with openJMS and connect because onException, stop and the timer thread all
     * call it. Closing the JMS connection also closes its session and consumers.
     */
    private synchronized void closeJMS() {
      connected = false;
      try {
        if (cnx != null) cnx.close();
      } catch (JMSException exc) {
        logger.log(BasicLevel.WARN, "MQtoFile BridgeStream.close(): Close JMS Connection.", exc);
      } finally {
        cnx = null;
      }
    }


    /**
     * Runs on the timer thread every delay ms. Returning early when connected makes the periodic
     * calls harmless.
     */
    private synchronized void connect() {
      if (isJMSConnected()) return;

      inconnect = true;
      nbtry += 1L;
    
      logger.log(BasicLevel.INFO, "MQtoFile BridgeStream.start(): Try to connect.");
      status = "TRYING";
      try {
        // Discards any connection left from an earlier attempt before building a new one.
        closeJMS();

        try {
          openJMS();
        } catch (JMSException jmsExc) {
          // A JMSException from openJMS() closes the partly built connection before the exception
          // is rethrown.
          closeJMS();
          throw jmsExc;
        }

        logger.log(BasicLevel.INFO, "MQtoFile BridgeStream.start(): connected.");
        lastConnect = System.currentTimeMillis();
        status = "CONNECTED";
        nbcnx += 1L;
        nbtry = 0;
        inconnect = false;
      } catch (Exception exc) {
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.WARN, "MQtoFile BridgeStream.start(): issues with JMS connection.", exc);
        } else {
          logger.log(BasicLevel.WARN, "MQtoFile BridgeStream.start(): issues with JMS connection, "+exc.getMessage());
        }
        // The next attempt is made by the following timer run, delay ms later.
        status = "DISCONNECTED";
      }
    }

    /**
     * Catches everything, because an uncaught exception in a java.util.Timer task ends the timer
     * thread and cancels all its tasks.
     */
    final class StartTask extends TimerTask {
      public void run() {
        try {
          connect();
        } catch (Exception exc) {
          logger.log(BasicLevel.ERROR, "Starts MQtoFile BridgeStream", exc);
        }
      }
    }
  
    private StartTask startTask = null;

    /**
     * Called to begin stream message delivery.
     */
    @Override
    public void start() {
      // A second call is ignored while a task is scheduled.
      if (startTask != null) return;

      status = "STARTING";
      startTask = new StartTask();
      // Requires BridgeActivator.timer to have been created first. The first attempt runs
      // immediately, then repeats with a fixed delay of delay ms between runs.
      BridgeActivator.timer.schedule(startTask, 0, delay);
    }

    
    /**
     * Called to stop stream message delivery.
     */
    public void stop() {
      // Cancels the periodic task first so that no reconnect happens after the connection is
      // closed.
      if (startTask != null) startTask.cancel();
      startTask = null;
      closeJMS();
      status = "STOPPED";
    }
    
    private boolean registered = false;
  
    /**
     * For example, "host=localhost,manager=MQtoFile,stream=in".
     */
    private static final String getMBeanName() {
      return BridgeActivator.getMBeanName() + ",stream=in";
    }
  
    /**
     * The registered flag makes repeated register and unregister calls no-ops.
     */
    void registerMBean() {
      if (!registered) {
        BridgeActivator.registerMBean(this, getMBeanName());
        registered = true;
      }
    }
  
    void unregisterMBean() {
      if (registered) {
        BridgeActivator.unregisterMBean(getMBeanName());
        registered = false;
      }
    }
}
