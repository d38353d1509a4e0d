/*
 * Forwards bridge messages taken from a shared bounded queue to JMS, on a background thread that
 * start() launches and stop() ends by clearing the running flag. The inner transmitter connects
 * through JNDI-looked-up connection factories in round-robin order, retrying every delay
 * milliseconds. It then polls the queue and sends each message, holding it for acknowledgement.
 * When transacted messages are pending or a poll times out, the JMS session is committed (when
 * transacted is above one) and the held messages are acked. On a JMS failure the held messages go
 * back on the queue, the connection is closed and the connect loop starts again, while counters
 * and timestamps are exposed through an MBean registered at construction.
 */
package com.talvevik.jorammq.mqtt.mqbridge;

import fr.dyade.aaa.common.Debug;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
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

public class TransactedJMSBridgeProducer
  implements JMSBridgeProducer, ExceptionListener, TransactedJMSBridgeProducerMBean {

  public static Logger logger = Debug.getLogger(TransactedJMSBridgeProducer.class.getName());

  /** JMS user name. */
  private String[] jmsUser;

  /** JMS user password. */
  private String[] jmsPass;

  /** Name of JMS topic.  */
  private String destName;

  @Override
  public String getJMSDestinationName() {
    // Same key getDestination looks up for the fixed destination, built from the current factory:
    // factory "cf0" and destName "q" give "cf0_q".
    return jndiCF[round] + '_' + destName;
  }

  /**
   * Gets the factory name and URL to use to retrieve administered objects from the JNDI
   * repository.
   */
  private String jndiFactory, jndiURL;

  /**
   * Gets the names of the connection factories to use.
   */
  private String[] jndiCF;

  /** Specifies the reconnect period */
  private long delay;

  /** Specifies the JMS property name used to store MQTT topic. */
  private String jmsProperty;

  /** Specifies if the forward must be done using TextMessage or BytesMessage. */
  private boolean useTextMessage;

  /** MQTT topic name used to name the connector. */
  private String name;

  @Override
  public final String getName() {
    // Returned for streams built without a topic filter; also feeds the log prefix set in the
    // constructor.
    if (name == null) return "dynamic";
    else return name;
  }

  ArrayBlockingQueue<BridgeMessage> queue;

  /**
   *  Creates a TransactedJMSBridgeProducer object.
   *
   * @param name  MQTT Topic filter
   * @param destName Name of the destination where to forward
   * @param delay delay for reconnections
   * @param jmsProperty Name of the JMS property used to store the topic.
   * @param useTextMessage if the wrapped message is a TextMessage or a BytesMessage
   */
  public TransactedJMSBridgeProducer(String name,
      String destName,
      String jndiFactory,
      String jndiURL,
      String[] jndiCF,
      String[] jmsUser,
      String[] jmsPass,
      long delay,
      String jmsProperty,
      boolean useTextMessage,
      ArrayBlockingQueue<BridgeMessage> queue,
      int transacted,
      long transactedTimeout) {
    logger.log(BasicLevel.INFO, "Creates MQBridgeStream: " + name);
    this.name = name;
    this.destName = destName;
    this.jndiFactory = jndiFactory;
    this.jndiURL = jndiURL;
    this.jndiCF = jndiCF;
    this.jmsUser = jmsUser;
    this.jmsPass = jmsPass;
    this.delay = delay;
    this.jmsProperty = jmsProperty;
    this.useTextMessage = useTextMessage;
    this.queue = queue;
    status = Status.STOPPED;
    // Built after name is assigned so getName already yields "dynamic" for a null name.
    mqBridgeStreamName = "MQBridgeStream/JMS[" + getName() + ']';

    // transacted is the batch size; values outside 1..1000 fall back to 10, so 0 or 1001 become 10
    // while 1000 is kept; a value of 1 selects a non-transacted session in openJMS.
    if ((transacted <= 0) || (transacted > TRANSACTED_MAX) ) {
      logger.log(BasicLevel.WARN,
                 mqBridgeStreamName + ", bad transacted value \"" + transacted + "\", use default.");
      this.transacted = TRANSACTED_DFLT;
    } else {
      this.transacted = transacted;
    }

    // Timeout in milliseconds bounding each queue poll and requeue; values outside 1..10000 fall
    // back to 100.
    if ((transactedTimeout <= 0) || (transactedTimeout > TRANSACTED_TIMEOUT_MAX)) {
      logger.log(BasicLevel.WARN,
                 mqBridgeStreamName + ", bad transacted timeout value \"" + transactedTimeout + "\", use default.");
      this.transactedTimeout = TRANSACTED_TIMEOUT_DFLT;
    } else {
      this.transactedTimeout = transactedTimeout;
    }

    // The MBean name carries destination and topic filter; without a filter the stream key is
    // "dynamic".
    if (name != null)
      mbeanName = MQBridgeActivator.getMBeanName() + ",stream=" + destName + ",canal=" + name;
    else
      mbeanName = MQBridgeActivator.getMBeanName() + ",stream=dynamic,canal=" + name;
    registerMBean();
  }

  enum Status {
    OFF("OFF"),
    STOPPED("STOPPED"),
    DISCONNECTED("DISCONNECTED"),
    CONNECTED("CONNECTED"),
    FAILED("FAILED");

    private final String status;

    Status(String status) {
      this.status = status;
    }

    @Override
    public String toString() {
      return this.status;
    }
  }
  /**
   * Constructor moves this to STOPPED, the only state start() accepts.
   */
  Status status = Status.OFF;

  @Override
  public String getStatus() {
    return status.toString();
  }

  /**
   * Volatile because start and stop write it on the caller's thread while the transmitter thread
   * reads it in every loop.
   */
  volatile boolean running = false;

  class JMSTransmitter implements Runnable {
    
    private javax.jms.Connection cnx;
    private Session session;
    private Destination dest = null;
    private MessageProducer producer;

    private int nbToAck = 0;
    /**
     * Slots for messages sent but not yet acked; nbToAck counts filled slots and a batch is
     * flushed as soon as it reaches transacted, so the index stays within the array.
     */
    private BridgeMessage[] toAck = new BridgeMessage[transacted];

    /**
     * In transacted mode the batch is counted here on commit; in non-transacted mode send counts
     * each message instead, so forwarded is never counted twice.
     */
    private void commit() throws JMSException {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".JMSTransmitter, commit JMS messages sent.");
      }

      if (transacted > 1) {
        session.commit();
        forwarded += nbToAck;
      }
    }

    /**
     * Acks the batch in send order, clearing each slot; the count is reset even when an ack
     * throws, so the next batch starts again at slot 0 and the exception reaches run's generic
     * handler.
     */
    private void ack() throws Exception {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".JMSTransmitter, ack MQTT messages sent: " + nbToAck);

      int nbAcked = 0;
      try {
        for (nbAcked = 0; nbAcked < nbToAck; nbAcked++) {
          if (toAck[nbAcked] != null) {
            toAck[nbAcked].ack();
            if (logger.isLoggable(BasicLevel.DEBUG))
              logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".JMSTransmitter, message " + toAck[nbAcked].getId() + " acked.");

            toAck[nbAcked] = null;
          } else {
            logger.log(BasicLevel.WARN, mqBridgeStreamName + ".JMSTransmitter, cannot ack null message.");
          }
        }
        nbToAck = 0;
      } catch (Exception exc) {
        nbToAck = 0;
        throw exc;
      }
    }

    /**
     * Puts the pending batch back on the queue so it is resent after reconnecting; an interrupt
     * during a wait is ignored and the loop moves on to the next message.
     */
    private void rollback() {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".JMSTransmitter, rollback MQTT messages sent: " + nbToAck);

      for (int i = 0; i < nbToAck; i++) {
        try {
          if (toAck[i] != null) {
            // This transmitter empties the queue, so it waits for room at most one timeout. A full
            // queue holds QoS 0 messages, which the receive maximum does not bound: the message
            // then is dropped, and left unacked.
            if (! queue.offer(toAck[i], transactedTimeout, TimeUnit.MILLISECONDS))
              logger.log(BasicLevel.WARN, mqBridgeStreamName + ".JMSTransmitter, queue full, message " + toAck[i].getId() + " dropped.");
            else if (logger.isLoggable(BasicLevel.DEBUG))
              logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".JMSTransmitter, message " + toAck[i].getId() + " rollbacked.");
            toAck[i] = null;
          }
        } catch (InterruptedException e) {}
      }
      nbToAck = 0;
    }

    /**
     * Builds a TextMessage or BytesMessage carrying the MQTT topic in jmsProperty; an empty
     * payload leaves the body unset, and text is decoded with the platform default charset.
     */
    private void send(BridgeMessage incoming) throws JMSException {

      Message msg;
      if (useTextMessage) {
        msg = session.createTextMessage();
        msg.setStringProperty(jmsProperty, incoming.getTopic());
        if (incoming.getPayload().length > 0)
          ((TextMessage) msg).setText(new String(incoming.getPayload()));
      } else {
        msg = session.createBytesMessage();
        msg.setStringProperty(jmsProperty, incoming.getTopic());
        if (incoming.getPayload().length > 0)
          ((BytesMessage) msg).writeBytes(incoming.getPayload());
      }

      // No fixed destination, resolve it for each message.
      if (dest == null) {
        logger.log(BasicLevel.DEBUG,
                   mqBridgeStreamName + ".messageArrived: Forward message (null)" + " -> \"" + incoming.getDest() + "\"");

        // Get node destination on demand
        Destination destination = null;
        try {
          destination = getDestination(session, incoming.getDest());
        } catch (Exception exc) {
          if (logger.isLoggable(BasicLevel.DEBUG))
            logger.log(BasicLevel.WARN,
                       "MQBridgeStream.messageArrived: destination " + incoming.getDest() + " unknown, cannot forward the message.",
                       exc);
          else
            logger.log(BasicLevel.WARN,
                       "MQBridgeStream.messageArrived: destination " + incoming.getDest() + " unknown, cannot forward the message.");
        }

        // When the lookup fails, the message is not sent nor counted, but it stays in the batch and
        // is acked with it.
        if (destination == null) return;
        producer.send(destination, msg);
      } else {
        logger.log(BasicLevel.DEBUG, "Forward message" + " -> \"" + incoming.getDest() + "\"");
        // Send the message to messaging engine
        producer.send(msg);
      }
      logger.log(BasicLevel.DEBUG, "Message forwarded");
      // Without a transaction nothing is committed later, so the message counts as forwarded as
      // soon as it is sent.
      if (transacted < 2)
        forwarded++;
    }

    /**
     * Advances round before connecting so each attempt tries the next factory: with three
     * factories round goes -1, 0, 1, 2, 0. User and password arrays are indexed by the same round.
     * Synchronized with closeJMS because stop and onException close the connection from other
     * threads.
     */
    private synchronized void openJMS() throws Exception {
      round = (round + 1) % jndiCF.length;
      logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".openJMS(): " + jndiCF[round]);
      if (cnx != null) closeJMS();
      if (jmsUser != null) {
        cnx = getConnectionFactory().createConnection(jmsUser[round], jmsPass[round]);
      } else {
        cnx = getConnectionFactory().createConnection();
      }

      if (transacted > 1) 
        session = cnx.createSession(true, Session.SESSION_TRANSACTED);
      else
        session = cnx.createSession();

      // Reset before the lookup so a failed lookup leaves no destination from a previous factory.
      dest = null;
      if (destName != null)
        dest = getDestination(session, destName);
      producer = session.createProducer(dest);
      
      // The listener is set before start so failures after connecting reach onException.
      cnx.setExceptionListener(TransactedJMSBridgeProducer.this);
      cnx.start();
      jmsConnected = true;
      logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".openJMS(): connected");
    }

    private synchronized void closeJMS() {
      // Cleared first so getCurrentCF stops naming a factory even if close fails; cnx is nulled in
      // finally so a later openJMS does not close it again.
      jmsConnected = false;

      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".close(): Close JMS Connection.");
      try {
        if (cnx != null) cnx.close();
      } catch (JMSException exc) {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.WARN, mqBridgeStreamName + ".close(): Close JMS Connection.", exc);
        else
          logger.log(BasicLevel.WARN, mqBridgeStreamName + ".close(): Close JMS Connection.\n" +
                     exc.getMessage());
      } finally {
        cnx = null;
      }
    }

    /**
     * Alternates between a connect phase and a message phase until running is cleared; each JMS
     * failure in the message phase leads back to connecting.
     */
    public void run() {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, mqBridgeStreamName + "JMSTransmitter: starting..");

      while (running) {
        // Try to connect
        inconnect = true;
        while (running) {
          try {
            // Counts consecutive failed attempts for getReconnectAttempts; outside debug, failures
            // 1, 11, 21 and so on are logged.
            nbtry += 1;
            if (logger.isLoggable(BasicLevel.DEBUG))
              logger.log(BasicLevel.DEBUG, mqBridgeStreamName + "JMSTransmitter: try to connect..");
            openJMS();
            lastConnect = System.currentTimeMillis();
            successfulConnections++;
            nbtry = 0;
            break;
          } catch (Exception exc) {
            if (logger.isLoggable(BasicLevel.DEBUG))
              logger.log(BasicLevel.WARN, mqBridgeStreamName + ".JMSTransmitter, can not open connexion.", exc);
            else if (nbtry % 10 == 1)
              logger.log(BasicLevel.WARN, mqBridgeStreamName + ".JMSTransmitter, can not open connexion ("+nbtry+"): " + exc.getMessage());
          }
          try { Thread.sleep(delay); } catch (InterruptedException e) {}
        }

        // Once connected go in the send loop
        inconnect = false;
        logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".JMSTransmitter connected.");
        status = Status.CONNECTED;

        //   Message loop
        while (running) {
          BridgeMessage msg = null;
          try {
            if (logger.isLoggable(BasicLevel.DEBUG))
              logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".JMSTransmitter, gets incoming message..");
            // Wait for a new message, at most transactedTimeout.
            msg = queue.poll(transactedTimeout, TimeUnit.MILLISECONDS);
          } catch (InterruptedException e) {}

          try {
            if (msg != null) {
              if (logger.isLoggable(BasicLevel.DEBUG))
                logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".JMSTransmitter, send " + msg.getId());
              // Stored before sending so a message whose send fails is also requeued by rollback.
              toAck[nbToAck++] = msg;

              send(msg);
              if (nbToAck == transacted) {
                commit();
                ack();
              }
            } else {
              if (nbToAck > 0) {
                commit();
                ack();
              }
            }
          } catch (JMSException exc) {
            if (logger.isLoggable(BasicLevel.DEBUG))
              logger.log(BasicLevel.WARN, mqBridgeStreamName + ".JMSTransmitter, cannot send messages.", exc);
            else
              logger.log(BasicLevel.WARN, mqBridgeStreamName + ".JMSTransmitter, cannot send messages: " + exc.getMessage());
            rollback();
            lastDisconnect = System.currentTimeMillis();
            closeJMS();
            break;
          } catch (Exception exc) {
            if (logger.isLoggable(BasicLevel.DEBUG))
              logger.log(BasicLevel.ERROR, mqBridgeStreamName + ".JMSTransmitter, error during ack.", exc);
            else
              logger.log(BasicLevel.ERROR, mqBridgeStreamName + ".JMSTransmitter, error during ack: " + exc.getMessage());
          }
        } // while(running)
        // Skipped after stop so the STOPPED status set by stop is not replaced.
        if (running) status = Status.DISCONNECTED;
      } // while(running)
    }
  }

  JMSTransmitter transmitter = null;

  @Override
  public void start() {
    logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".start(): " + name);
    // Only a STOPPED producer starts, so a second call while running is refused; each accepted
    // start launches a new transmitter thread.
    if (status != Status.STOPPED) {
      logger.log(BasicLevel.WARN, mqBridgeStreamName + ": already started.");
      return;
    }
    status = Status.DISCONNECTED;
    running = true;

    transmitter = new JMSTransmitter();
    new Thread(transmitter).start();
  }

  @Override
  public void stop() {
    // Cleared first so the transmitter leaves its loops; it may still be waiting in a poll for up
    // to one timeout before noticing.
    running = false;
    if (transmitter != null)
      transmitter.closeJMS();
    status = Status.STOPPED;
  }

  @Override
  public void close() {
    // Only removes the MBean; the transmitter keeps running unless stop is called.
    unregisterMBean();
  }

  @Override
  public String getCurrentCF() {
    if (jmsConnected)
      return jndiCF[round % (jndiCF.length)];
    return "";
  }

  long forwarded = 0;

  @Override
  public long getForwarded() {
    return forwarded;
  }

  boolean jmsConnected = false;

  @Override
  public boolean isJMSConnected() {
    return jmsConnected;
  }

  private boolean inconnect = false;
  private long lastConnect = 0;
  private long lastDisconnect = 0;

  @Override
  public String getLastConnect() {
    // Zero means no connection or disconnection has happened yet.
    if (lastConnect <= 0) return "-";
    return DateFormat.getDateTimeInstance().format(new Date(lastConnect));
  }
  
  @Override
  public String getLastDisconnect() {
    if (lastDisconnect <= 0) return "-";
    return DateFormat.getDateTimeInstance().format(new Date(lastDisconnect));
  }

  long successfulConnections = 0;

  @Override
  public long getSuccessfulConnections() {
    return successfulConnections;
  }

  private long nbtry = 0;

  @Override
  public long getReconnectAttempts() {
    return nbtry;
  }

  private Context getInitialContext() throws IOException, NamingException {
    Properties props = new Properties();

    // Switches the context class loader so the JNDI factory class is loaded from this bundle;
    // retrieveJndiObject restores the caller's loader in its finally block.
    Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
    props.setProperty(Context.INITIAL_CONTEXT_FACTORY, jndiFactory);
    props.setProperty(Context.PROVIDER_URL, jndiURL);

    return new InitialContext(props);
  }

  private Object retrieveJndiObject(String jndiName) throws Exception {
    Context jndiCtx = null;
    ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();

    try {
      jndiCtx = getInitialContext();
      return jndiCtx.lookup(jndiName);
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.INFO))
        logger.log(BasicLevel.INFO, mqBridgeStreamName + ".retrieveJndiObject(): " + jndiName + " not found");
      // The lookup failure is replaced by a generic exception naming the object, so callers see
      // only the name.
      throw new Exception(jndiName + " not found");
    } finally {
      if (jndiCtx != null)
        jndiCtx.close();

      Thread.currentThread().setContextClassLoader(oldClassLoader);
    }
  }

  public final long TRANSACTED_TIMEOUT_MAX = 10000L;
  public final long TRANSACTED_TIMEOUT_DFLT = 100L;
  public static final int TRANSACTED_MAX = 1000;
  public static final int TRANSACTED_DFLT = 10;
  final int transacted;
  final long transactedTimeout;

  /** Specifies the current successful round round robin */
  int round = -1;

  private ConnectionFactory getConnectionFactory() throws Exception {
    return (ConnectionFactory) retrieveJndiObject(jndiCF[round]);
  }

  private Destination getDestination(Session session, String name) throws Exception {
    // Destinations are bound per factory as "<factory>_<name>", e.g. "cf1_orders" when connected
    // through "cf1".
    return (Destination) retrieveJndiObject(jndiCF[round] + '_' + name);
  }

  //***********************************************************
  // Implements ExceptionListener interface
  //***********************************************************

  /**
   * Replies to  JMS exception.
   * When a JMS exception is received close the connection.
   *
   * <p>This method is part of the <code>javax.jms.ExceptionListener</code>
   * interface, implemented in order to the JMS client be notified
   * of any problem.
   *
   * @param cause		The exception thrown by the JMS provider.
   */
  public void onException(JMSException cause) {
    // Outside the connect phase, closing the connection makes the transmitter's next JMS call
    // fail, which requeues the batch and reconnects.
    if (inconnect) return;

    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.WARN, mqBridgeStreamName + ".onException()", cause);
    } else {
      logger.log(BasicLevel.WARN, mqBridgeStreamName + ".onException(): " + cause.getMessage());
    }

    if (transmitter != null)
      transmitter.closeJMS();
  }

  /** JMX registration flag. */
  private boolean registered = false;

  /** MBean name. */
  private String mbeanName;

  /** Name of this stream used in log messages. */
  private final String mqBridgeStreamName;

  /**
   * The flag keeps repeated calls from registering the same name twice; unregisterMBean clears it
   * so registration can happen again.
   */
  void registerMBean() {
    // Register the bridge JMX MBean
    if (! registered) {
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
}
