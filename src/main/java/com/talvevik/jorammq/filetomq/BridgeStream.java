/*
 * Forwards files dropped into a set of input directories to JMS destinations, one message per
 * file, then archives or deletes each file. start schedules a timer task that runs first at once
 * and then with delay ms between runs; each run connects through a JNDI-looked-up connection
 * factory if needed, then scans every directory and sends each regular file to the destination
 * whose JNDI name is the directory's name. A file whose read or send fails is moved into an error
 * subdirectory. Connection fields, counters and the status string are shared by the timer thread,
 * the JMS exception listener and the MBean getters. stop cancels the task, waits up to delay ms
 * for a running scan, then closes the connection.
 */
package com.talvevik.jorammq.filetomq;

import fr.dyade.aaa.common.Debug;

import java.io.File;
import java.io.RandomAccessFile;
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

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public final class BridgeStream implements BridgeStreamMBean, ExceptionListener {
  public static final Logger logger =
    Debug.getLogger(BridgeStream.class.getName());

  /**
   * Fixed stream name, matching the ",stream=out" suffix used to build the MBean name.
   */
  public final String getName() {
    return "out";
  }

  private String jmsUser;

  private String jmsPass;

  private String jndiFactory;

  private String jndiURL;

  private String jndiCF;

  /**
   * Name of the string property that carries the source file's absolute path, set on text and
   * bytes messages alike.
   */
  private String jmsProperty;

  /**
   * When true the file bytes are decoded with the platform default charset into a TextMessage;
   * otherwise they are copied unchanged into a BytesMessage.
   */
  private boolean useTextMessage;

  // Input directories, each one is named after its target destination

  private File[] directories;

  /**
   * Milliseconds between timer runs, and also the longest time stop waits for a running scan.
   */
  private long delay;
  /**
   * When true, sent files are moved into archiveSubdir under their own input directory; when false
   * they are deleted.
   */
  boolean doArchive;

  String archiveSubdir = null;
  String errorSubdir = null;

  /**
   * Takes the values OFF, STARTING, TRYING, CONNECTED, DISCONNECTED and STOPPED as the bridge
   * moves through start, connect, failures and stop.
   */
  String status = "OFF";

  /**
   * Incremented only after producer.send returns, so failed sends are not counted.
   */
  long forwarded = 0;

  public BridgeStream(String jndiFactory,
                      String jndiURL,
                      String jndiCF,
                      String jmsUser,
                      String jmsPass,
                      File[] directories,
                      long delay,
                      boolean useTextMessage,
                      String jmsProperty,
                      boolean doArchive,
                      String archiveSubdir,
                      String errorSubdir) {
    logger.log(BasicLevel.INFO, "MQtoFile Creates BridgeStream: ");

    this.jndiFactory = jndiFactory;
    this.jndiURL = jndiURL;
    this.jndiCF = jndiCF;

    this.directories = directories;
    this.delay = delay;

    this.jmsUser = jmsUser;
    this.jmsPass = jmsPass;
    this.useTextMessage = useTextMessage;
    this.jmsProperty = jmsProperty;

    this.doArchive = doArchive;
    this.archiveSubdir = archiveSubdir;
    this.errorSubdir = errorSubdir;
  }

  public boolean isJMSConnected() {
    return connected;
  }
  public String getStatus() {
    return status;
  }
  public long getForwarded() {
    return forwarded;
  }

  private long lastConnect = 0;
  private long lastDisconnect = 0;

  /**
   * Returns "-" until a first connection succeeds, otherwise the time in the default locale's
   * date-time format.
   */
  public String getLastConnect() {
    if (lastConnect <= 0)
      return "-";
    else
      return DateFormat.getDateTimeInstance().format(new Date(lastConnect));
  }
  public String getLastDisconnect() {
    if (lastDisconnect <= 0)
      return "-";
    else
      return DateFormat.getDateTimeInstance().format(new Date(lastDisconnect));
  }

  private long nbcnx = 0;

  public long getSuccessfulConnections() {
    return nbcnx;
  }

  /**
   * Counts attempts since the last success: three failed runs give 3, and the next successful run
   * raises it to 4 and then resets it to 0.
   */
  private long nbtry = 0;

  public long getReconnectAttempts() {
    return nbtry;
  }


  /**
   * Sets the thread context class loader to this class's loader so the JNDI factory class can be
   * found; retrieveJndiObject restores the previous loader afterwards.
   */
  private Context getInitialContext() throws NamingException {
    Properties props = new Properties();

    Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
    props.setProperty(Context.INITIAL_CONTEXT_FACTORY, jndiFactory);
    props.setProperty(Context.PROVIDER_URL, jndiURL);

    return new InitialContext(props);
  }

  /**
   * Opens and closes a fresh context for every lookup, so each sent file costs one JNDI lookup of
   * its destination; a NamingException is logged and rethrown.
   */
  private Object retrieveJndiObject(String jndiName) throws NamingException {
    Context jndiCtx = null;
    // Set thread context classLoader with local Adapter classLoader
    ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
    try {
      jndiCtx = getInitialContext();
      return jndiCtx.lookup(jndiName);
    } catch (NamingException exc) {
      logger.log(BasicLevel.WARN, "FileToMQ BridgeStream.retrieveJndiObject(): " + jndiName + " not found");
      throw exc;
    } finally {
      if (jndiCtx != null) {
        jndiCtx.close();
      }
      Thread.currentThread().setContextClassLoader(oldClassLoader);
    }
  }

  private ConnectionFactory getConnectionFactory() throws NamingException {
    return (ConnectionFactory) retrieveJndiObject(jndiCF);
  }
    
  private Destination getDestination(String name) throws NamingException {
    return (Destination) retrieveJndiObject(name);
  }


  // to check whether onexception must be ignored
  private boolean inconnect = false;

  private boolean connected = false;

  private Connection cnx = null;
  private Session session = null;
  private MessageProducer producer = null;

  /**
   * Ignored while connect runs, since connect handles its own failures; otherwise it records the
   * time and closes the connection, and because connected becomes false the next timer run
   * reconnects.
   */
  public void onException(JMSException exc) {
    if (inconnect) return;

    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.ERROR,
                 "MQtoFile onException", exc);
    else
      logger.log(BasicLevel.ERROR,
                 "MQtoFile onException: " + exc.getMessage());

    lastDisconnect = System.currentTimeMillis();
    status = "DISCONNECTED";

    // Close connection
    closeJMS();
  }

  /**
   * The producer has no destination so each send names its own; connected is set only after
   * cnx.start succeeds, and if a step fails, connect closes the partly built connection.
   */
  private synchronized void openJMS() throws JMSException, NamingException {
    if (jmsUser != null)
      cnx = getConnectionFactory().createConnection(jmsUser, jmsPass);
    else
      cnx = getConnectionFactory().createConnection();
    cnx.setExceptionListener(this);

    session = cnx.createSession();

    producer = session.createProducer(null);

    cnx.start();

    connected = true;
  }
  
  /**
   * The property is set before the body, so an empty file still yields a message carrying its
   * path. A NamingException or a null lookup result is thrown to scanFiles, which moves the file
   * to the error subdirectory.
   */
  private void sendMessage(byte[] payload, String filename, String destName) throws Exception {
    // Create the message
    Message msg;
    if (useTextMessage) {
      msg = session.createTextMessage();

      msg.setStringProperty(jmsProperty, filename);
        
      // An empty payload leaves the body unset rather than writing zero bytes.
      if (payload.length > 0) {
        ((TextMessage) msg).setText(new String(payload));
      }
    } else {
      msg = session.createBytesMessage();

      msg.setStringProperty(jmsProperty, filename);
        
      if (payload.length > 0) {
        ((BytesMessage) msg).writeBytes(payload);
      }
    }

    // Lookup the target destination
    logger.log(BasicLevel.DEBUG,
               "MQBridgeStream.messageArrived: Forward message -> \"" + destName + "\"");

    Destination destination = null;
    try {
      destination = getDestination(destName);
    } catch (NamingException exc) {
      logger.log(BasicLevel.WARN,
                 "MQBridgeStream.messageArrived: destination " + destName + " unknown, cannot forward the message.", exc);
      throw exc;
    }

    // Output the message
    if (destination != null) {
      producer.send(destination, msg);
      logger.log(BasicLevel.DEBUG,
                 "MQBridgeStream.messageArrived: message forwarded");
      forwarded += 1;
    } else {
      throw new Exception("MQBridgeStream.messageArrived: unknown destination.");
    }
  }

  /**
   * Closing the connection also closes its session and producer under JMS rules; connected is
   * cleared first so no scan starts on a connection being closed.
   */
  private synchronized void closeJMS() {
    // Close connection
    connected = false;
    try {
      if (cnx != null)
        cnx.close();
    } catch (JMSException exc) {
      logger.log(BasicLevel.WARN,
                 "MQBridgeStream.close(): Close JMS Connection.",
                 exc);
    } finally {
      cnx = null;
    }
  }

  /**
   * Does nothing when already connected. Every exception is caught and only logged, so callers
   * check isJMSConnected afterwards instead of catching.
   */
  private synchronized void  connect() {
    if (isJMSConnected())
      return;

    inconnect = true;
    
    nbtry += 1;

    logger.log(BasicLevel.INFO,
               "MQFileToMQ BridgeStream.start(): Try to connect.");
    status = "TRYING";
    try {
      // Close if necessary
      closeJMS();

      try {
        // Create a new JMS connection
        openJMS();
      } catch (JMSException exc) {
        // Close connection
        closeJMS();

        throw exc;
      }

      logger.log(BasicLevel.INFO,
                 "MQFileToMQ BridgeStream.start(): connected.");

      lastConnect = System.currentTimeMillis();
      nbcnx += 1;
      nbtry = 0;
      status = "CONNECTED";
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.WARN,
                   "MQFileToMQ BridgeStream.start(): issues with JMS connection.", exc);
      else
        logger.log(BasicLevel.WARN,
                   "MQFileToMQ BridgeStream.start(): issues with JMS connection, " + exc.getMessage());
      status = "DISCONNECTED";
    } finally {
      inconnect = false;
    }
  }

  /**
   * A failure on one directory is logged and the loop moves on to the next; a failure on one file
   * sends only that file to the error subdirectory.
   */
  private final void scanFiles() {
    for (File dir : directories) {
      try {
        // listFiles returns null if dir is not a readable directory; the for loop then throws a
        // NullPointerException, caught by the outer handler for this directory.
        File[] files = dir.listFiles();

        for (File file : files) {
          try {
            if (!file.exists()) {
              logger.log(BasicLevel.WARN,
                         "MQFileToMQ BridgeStream.scanFiles(): inexistent file " + file.getAbsolutePath());
              continue;
            }
            if (file.isDirectory()) continue;
            
            byte[] buf;
            // Read the entire file into a byte buffer
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
              // The buffer is sized from the file length; short reads are repeated, and if end of
              // file comes first a warning is logged and the unread tail stays zero bytes.
              buf = new byte[(int) raf.length()];

              int nbread = 0;
              do {
                int res = raf.read(buf, nbread, buf.length - nbread);
                if (res == -1) {
                  if (nbread != buf.length) {
                    logger.log(BasicLevel.WARN,
                               "MQFileToMQ BridgeStream.scanFiles(): issues reading file " + file.getAbsolutePath());
                  }
                  break;
                }
                nbread += res;
              } while (nbread <  buf.length);

              // The directory's name is the destination's JNDI name: files in /in/queueA are sent
              // to "queueA".
              String name = dir.getName();

              // Sending inside the try-with-resources block means the file is closed before it is
              // renamed or deleted below.
              sendMessage(buf, file.getAbsolutePath(), name);
            }

            // An older archive copy with the same name is removed first; if it cannot be removed,
            // or the rename fails, the input file is deleted instead so it is not sent again on
            // the next scan.
            if (doArchive) {
              // archive (move) the input file
              File savedFile = new File(new File(dir, archiveSubdir), file.getName());
              if (savedFile.exists()) {
                logger.log(BasicLevel.INFO,
                           "MQFileToMQ BridgeStream.scanFiles(): removes old archive file " + savedFile.getAbsolutePath());
                if (!savedFile.delete()) {
                  logger.log(BasicLevel.WARN,
                             "MQFileToMQ BridgeStream.scanFiles(): cannot remove old archive file " + savedFile.getAbsolutePath());
                }
              }
              if (savedFile.exists()) {
                logger.log(BasicLevel.WARN,
                           "MQFileToMQ BridgeStream.scanFiles(): cannot archive input file " + file.getAbsolutePath());

                if (!file.delete()) {
                  logger.log(BasicLevel.WARN,
                             "MQFileToMQ BridgeStream.scanFiles(): cannot remove input file " + file.getAbsolutePath());
                }
              } else {
                if (!file.renameTo(savedFile) || file.exists()) {
                  logger.log(BasicLevel.WARN,
                             "MQFileToMQ BridgeStream.scanFiles(): cannot archive input file " + file.getAbsolutePath());
                  // Cannot move it: delete input file
                  if (!file.delete()) {
                    logger.log(BasicLevel.WARN,
                               "MQFileToMQ BridgeStream.scanFiles(): cannot remove input file " + file.getAbsolutePath());
                  }
                }
              }
            } else {
              // delete (remove) the input file
              if (!file.delete()) {
                logger.log(BasicLevel.WARN,
                           "MQFileToMQ BridgeStream.scanFiles(): cannot remove input file " + file.getAbsolutePath());
              }
            }
          } catch (Exception exc) {
            logger.log(BasicLevel.WARN,
                       "MQFileToMQ BridgeStream.scanFiles(): issues with " + file.getAbsolutePath(), exc);

            // to avoid reprocessing this file forever, move it into error directory
            File errorFile = new File(new File(dir, errorSubdir), file.getName());
            if  (errorFile.exists()) {
              logger.log(BasicLevel.WARN,
                         "MQFileToMQ BridgeStream.scanFiles(): delete error file " + errorFile.getAbsolutePath());
              errorFile.delete();
            }

            if (errorFile.exists()) {
              logger.log(BasicLevel.WARN,
                         "MQFileToMQ BridgeStream.scanFiles(): cannot delete error file " + errorFile.getAbsolutePath());
            } else {
              file.renameTo(errorFile);
              if (file.exists()) {
                logger.log(BasicLevel.WARN,
                           "MQFileToMQ BridgeStream.scanFiles(): cannot rename input file " + file.getAbsolutePath());
              }
            }
          }

          // warn if the input file is still there after processing
          if (file.exists()) {
            logger.log(BasicLevel.WARN,
                       "MQFileToMQ BridgeStream.scanFiles(): cannot delete input file " + file.getAbsolutePath());
          }
        }
      } catch (Exception exc) {
        logger.log(BasicLevel.WARN,
                   "MQFileToMQ BridgeStream.scanFiles(): issues with " + dir.getAbsolutePath(), exc);
      }
    }
  }

  /**
   * Lets stop wait for a run in progress: proceed marks a run active unless stopping is set,
   * finish clears it and wakes the waiter, and stop sets stopping so later runs return at once,
   * then waits up to timeout and returns whether the run has ended.
   */
  final class Control {
    boolean stopping = false;
    boolean running = false;

    public synchronized boolean proceed() {
      if (!stopping) running = true;
      return running;
    }

    public synchronized void finish() {
      running = false;
      notify();
    }

    public synchronized boolean stop(long timeout) {
      stopping = true;
      if (!running) return true;
      try {
        wait(timeout);
      } catch (InterruptedException exc) {}
      return !running;
    }
  }

  final class StartTask extends TimerTask {
    Control ctrl = new Control();

    public void run() {
      // A run that begins after stop was requested returns without connecting or scanning.
      if (!ctrl.proceed()) return;

      try {
        connect();

        if (isJMSConnected()) {
          scanFiles();
        }
      } catch (Exception exc) {
        logger.log(BasicLevel.ERROR,
                   "Runs FileToMQ BridgeStream", exc);
      } finally {
        // Always called, so a waiting stop is woken even if connect or scanFiles throws.
        ctrl.finish();
      }
    }

    public void waitForEnd(long timeout) {
      if (!ctrl.stop(timeout)) logger.log(BasicLevel.WARN,
                                          "Could not stop FileToMQ BridgeStream within timeout");
    }
  }

  private StartTask startTask = null;

  /**
   * Does nothing while a task already exists, so repeated calls do not schedule extra runs.
   */
  public void start() {
    if (startTask != null) return;

    status = "STARTING";
    startTask = new StartTask();
    BridgeActivator.timer.schedule(startTask, 0, delay);
  }

  public void stop() {
    if (startTask != null) {
      // cancel prevents future runs but does not interrupt one in progress, hence the wait; if the
      // wait times out, the connection is still closed below while that run goes on.
      startTask.cancel();
      startTask.waitForEnd(delay);
      startTask = null;
    }
    
    closeJMS();
    status = "STOPPED";
  }


  // MBean name management

  private boolean registered = false;

  private static final String getMBeanName() {
    return BridgeActivator.getMBeanName()
      + ",stream=out";
  }

  /**
   * The registered flag makes registering and unregistering safe to call more than once.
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
