/*
 * Forwards messages taken from a shared blocking queue to a JMS server, turning each into a text
 * or bytes message that carries its source topic as a string property. start launches a
 * transmitter thread that connects through JNDI, moving to the next configured connection factory
 * on every attempt, then polls the queue and sends until a send fails or stop clears the running
 * flag. A failed send puts the message back on the queue, closes the connection and sends the
 * thread back to connecting. Connection state, counters and timestamps are shared with the JMX
 * getters, and the object registers itself as an MBean when constructed.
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

/**
 * The producer is its own JMS exception listener, so a connection failure reported by the provider
 * closes the connection through onException.
 */
public class SimpleJMSBridgeProducer implements JMSBridgeProducer, ExceptionListener, SimpleJMSBridgeProducerMBean {

    public static Logger logger = Debug.getLogger(SimpleJMSBridgeProducer.class.getName());

    /**
     * Indexed by the same round as jndiCF, so when non-null each array needs an entry for every
     * factory; when jmsUser is null, connections are made without credentials.
     */
    private String[] jmsUser;
    private String[] jmsPass;
    /**
     * When non-null, the destination is looked up once per connection; when null, each message's
     * own destination is looked up at send time.
     */
    private String destName;
    
    private String jndiFactory;
    private String jndiURL;
    private String[] jndiCF;
    
    /** JMS connection object. */
    private javax.jms.Connection cnx;
    /** JMS session. */
    private Session session;

    @Override
    public String getJMSDestinationName() {
      // round stays -1 until the first openJMS; the result is the same JNDI name getDestination
      // looks up, e.g. factory "cf0" and destination "q1" give "cf0_q1".
      if (round < 0)
        return "";
      return jndiCF[round] + '_' + destName;
    }

    private Destination dest = null;
    
    /** JMS MessageProducer. */
    private MessageProducer producer;
    /**
     * Milliseconds to sleep after a failed connection attempt.
     */
    private long delay;
    /**
     * Name of the JMS string property that receives the MQTT topic of each message.
     */
    private String jmsProperty;
    private boolean useTextMessage;
      
    private String name = null;

    /**
     * The transmitter drains this queue and puts messages back at its tail when a send fails.
     */
    ArrayBlockingQueue<BridgeMessage> queue;
    
    private final String mqBridgeStreamName;

    @Override
    public final String getName() {
      // A null name also shows as "dynamic" in mqBridgeStreamName, which is built from this
      // getter.
      if (name == null)
        return "dynamic";
      return name;
    }

    public SimpleJMSBridgeProducer(String name, 
                                  String destName,
                                  String jndiFactory, 
                                  String jndiURL,
                                  String[] jndiCF,
                                  String[] jmsUser,
                                  String[] jmsPass, 
                                  long delay,
                                  String jmsProperty,
                                  boolean useTextMessage,
                                  ArrayBlockingQueue<BridgeMessage> queue) {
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
      // STOPPED, not the field's initial OFF, is the only status start accepts.
      status = Status.STOPPED;
      
      mqBridgeStreamName = "MQBridgeStream/JMS[" + getName() + ']';
      // The MBean name must be set before registerMBean runs below.
      if (name != null)
         mbeanName = MQBridgeActivator.getMBeanName() + ",stream=" + destName + ",canal=" + name;
      else
          mbeanName = MQBridgeActivator.getMBeanName() + ",stream=dynamic,canal=" + name;
      registerMBean();      
    }

    /**
     * STOPPED after construction and stop, DISCONNECTED while the transmitter is connecting,
     * CONNECTED once openJMS succeeds.
     */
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

        public String toString() {
            return this.status;
        }
    };
    
    Status status = Status.OFF;
    
    @Override
    public String getStatus() {
      return status.toString(); 
    }
    
    /**
     * Written by the threads calling start and stop and read by the transmitter thread; volatile
     * so the transmitter sees stop.
     */
    volatile boolean running = false;

    /**
     * Connects to JMS, retrying after a delay on failure, then forwards queued
     * messages until the connection fails or the producer is stopped.
     */
    class JMSTransmitter implements Runnable {
      public void run() {
        logger.log(BasicLevel.DEBUG, mqBridgeStreamName + "JMSTransmitter: starting..");
        
        // Each pass is a connect phase followed by a send phase; a failed send returns here to
        // reconnect.
        while (running) {
          // While set, onException ignores errors so a failing attempt is handled only by the
          // catch below.
          inconnect = true;
          while (running) {
            try {
              // Counts consecutive failed attempts and is reset on success, so the
              // reconnect-attempt getter shows the current streak.
              nbtry += 1;
              logger.log(BasicLevel.DEBUG, mqBridgeStreamName + "JMSTransmitter: try to connect..");
              openJMS();
              lastConnect = System.currentTimeMillis();
              successfulConnections += 1;
              nbtry = 0;
              // Success leaves the retry loop without the delay sleep.
              break;
            } catch (Exception exc) {
              if (logger.isLoggable(BasicLevel.DEBUG))
                logger.log(BasicLevel.WARN, mqBridgeStreamName + ".start, can not open connexion.",  exc);
              else
                logger.log(BasicLevel.WARN, mqBridgeStreamName + ".start, can not open connexion: " + exc.getMessage());
              // Releases a partly opened connection before the next attempt, which moves to the
              // next factory.
              closeJMS();
            }
            try {
              Thread.sleep(delay);
            } catch (InterruptedException e) {}
          }
          inconnect = false;
          
          logger.log(BasicLevel.DEBUG, mqBridgeStreamName + "JMSTransmitter: connected.");
          status = Status.CONNECTED;
          
          while (running) {
            BridgeMessage msg = null;
            try {
              logger.log(BasicLevel.DEBUG, mqBridgeStreamName + "JMSTransmitter: gets incoming message..");
              // The one-second timeout lets the loop recheck running at least once a second when
              // the queue is idle.
              msg = queue.poll(1L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            if (msg == null)
              continue;
            try {
                logger.log(BasicLevel.DEBUG, mqBridgeStreamName + "JMSTransmitter: send " + msg);
                send(msg);
                // The message is acked only after send returns, so a JMS failure leaves it
                // unacked.
                msg.ack();
                logger.log(BasicLevel.DEBUG, mqBridgeStreamName + "JMSTransmitter: message acked.");
            } catch (JMSException exc) {
              if (logger.isLoggable(BasicLevel.DEBUG))
                logger.log(BasicLevel.WARN, mqBridgeStreamName + ".start, cannot send message.", exc);
              else
                logger.log(BasicLevel.WARN, mqBridgeStreamName + ".start, cannot send message: " + exc.getMessage());

              try {
                // The failed message goes back at the tail of the queue, behind any later
                // messages. This transmitter empties the queue, so it waits for room at most one
                // second: a full queue holds QoS 0 messages, which the receive maximum does not
                // bound, and the message then is dropped, left unacked.
                if (! queue.offer(msg, 1L, TimeUnit.SECONDS))
                  logger.log(BasicLevel.WARN, mqBridgeStreamName + "JMSTransmitter: queue full, message " + msg.getId() + " dropped.");
              } catch (InterruptedException e) {
              }
              lastDisconnect = System.currentTimeMillis();
              closeJMS();
              // Leaves the send loop so the outer loop reconnects, moving to the next connection
              // factory.
              break;
            } catch (Exception e) {
              logger.log(BasicLevel.ERROR, mqBridgeStreamName + "JMSTransmitter: Error during ack..", e);
            }
          }
          // Skipped after stop so the STOPPED status set by stop is kept.
          if (running)
            status = Status.DISCONNECTED;
        } 
      }
    }
    
    /** 
     * Method implementing JMSBridgeProducer interface.
     * 
     * Starts bridging by creating a transmitter thread.
     */
    public void start() {
      logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".start(): " + name);
      
      // Only a stopped producer starts, so repeated calls while running do not launch a second
      // transmitter thread.
      if (status != Status.STOPPED) {
        logger.log(BasicLevel.WARN, mqBridgeStreamName + ": already started.");
        return;
      }
      
      status = Status.DISCONNECTED;
      running = true;
      // Start the transmitter thread.
      new Thread(new JMSTransmitter()).start();
    }

    /** 
     * Method implementing JMSBridgeProducer interface.
     * 
     * <p>Stops bridging.
     */
    public void stop() {
      // Cleared before closing so the transmitter ends its loops, within about the one-second poll
      // timeout, instead of reconnecting.
      running = false;
      closeJMS();
      
      status = Status.STOPPED;
    }

    /** 
     * Method implementing JMSBridgeProducer interface.
     * 
     * <p>Closes this stream.
     */
    public void close() {
      // Only removes the MBean; the transmitter keeps running unless stop was called.
      unregisterMBean();
    }
  

    /**
     * Sends a BridgeMessage coming from MQTT to JMS.
     *
     * @param incoming  The incoming MQTT message.
     */
    private void send(BridgeMessage incoming) throws JMSException {
      Message outgoing;
      if (useTextMessage) {
        outgoing = session.createTextMessage();
        // An empty payload leaves the body unset, so the message carries only the topic property.
        outgoing.setStringProperty(jmsProperty, incoming.getTopic());
        if (incoming.getPayload().length > 0)
          ((TextMessage) outgoing).setText(new String(incoming.getPayload()));
      } else {
        outgoing = session.createBytesMessage();
        outgoing.setStringProperty(jmsProperty, incoming.getTopic());
        if (incoming.getPayload().length > 0)
          ((BytesMessage) outgoing).writeBytes(incoming.getPayload());
      }

      // With no fixed destination the producer was created without one, so each message needs its
      // destination resolved, one JNDI context per message.
      if (dest == null) {
        logger.log(BasicLevel.DEBUG,
                   mqBridgeStreamName + ".messageArrived: Forward message (null) -> \"" + incoming.getDest() + "\"");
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
        
        // When the lookup fails nothing is sent nor counted, yet the method returns normally, so
        // the caller acks the message.
        if (destination == null) return;
        producer.send(destination, outgoing);
      } else {
        logger.log(BasicLevel.DEBUG,
                   "Forward message -> \"" + incoming.getDest() + "\"");
        producer.send(outgoing);
      }
      logger.log(BasicLevel.DEBUG, "Message forwarded");
      // Counts only messages actually handed to the producer.
      forwarded += 1;
    }

    @Override
    public String getCurrentCF() {
      // round is always within range once a connection has opened, so the modulo leaves it
      // unchanged.
      if (jmsConnected)
        return jndiCF[round % jndiCF.length];
      return "";
    }
    
    long forwarded = 0;
    
    @Override
    public long getForwarded() {
      return forwarded;
    }

    /**
     * Set only at the end of a successful openJMS and cleared by closeJMS.
     */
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
      // "-" until the first connection; lastDisconnect is set only by a failed send, not by
      // onException or stop.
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
      // Lets the JNDI factory class load through this class's loader; retrieveJndiObject restores
      // the caller's loader afterwards.
      Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
      props.setProperty(Context.INITIAL_CONTEXT_FACTORY, jndiFactory);
      props.setProperty(Context.PROVIDER_URL, jndiURL);
      
      return new InitialContext(props);
    }
    
    /**
     * Retrieves the required JMS administered object from the JNDI context.
     * 
     * @param jndiName The JNDI name of the object to retrieve
     * @return	The object found.
     */
    private Object retrieveJndiObject(String jndiName) throws Exception {
      Context jndiCtx = null;
      // Saved before getInitialContext replaces it, and restored in the finally block.
      ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();    	  
      try {
        jndiCtx = getInitialContext();
        return jndiCtx.lookup(jndiName);
      } catch (Exception exc) {
        logger.log(BasicLevel.WARN,
                   mqBridgeStreamName + ".retrieveJndiObject(): " + jndiName + " not found");
        // Rethrown so openJMS or send fails and its caller handles the missing object.
        throw exc;
      }
      finally {
        // A new context is created and closed for every lookup.
        if (jndiCtx != null)
          jndiCtx.close();
        Thread.currentThread().setContextClassLoader(oldClassLoader);                
      }
    }

    /**
     * -1 before the first connection; the first openJMS makes it 0.
     */
    int round = -1;
    
    private ConnectionFactory getConnectionFactory() throws Exception {
      return (ConnectionFactory) retrieveJndiObject(jndiCF[round]);
    }

    private Destination getDestination(Session session, String name) throws Exception {
      return (Destination) retrieveJndiObject(jndiCF[round] + '_' + name);
    }
    
    /**
     * Opens the JMS connection and creates producer, using the next
     * connection factory in turn.
     *
     * @exception Exception  unspecialized exception
     */
    private synchronized void openJMS() throws Exception {
      // Advances on every attempt, successful or not: with three factories round goes 0, 1, 2, 0.
      round = (round + 1) % jndiCF.length;
      
      logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".openJMS(): " + jndiCF[round]);
        // Open the JMS connection.
        if (jmsUser != null)
          cnx = getConnectionFactory().createConnection(jmsUser[round], jmsPass[round]);
        else
          cnx = getConnectionFactory().createConnection();
        // Registered before start so failures on the live connection reach onException.
        cnx.setExceptionListener(this);

        session = cnx.createSession();

        // Create the producer.
        dest = null;
        if (destName != null) {
          dest = getDestination(session, destName);
        }
        // A null dest gives a producer without a destination, which is why send passes one per
        // message in that case.
        producer = session.createProducer(dest);
        
        // Start the JMS connection.
        cnx.start();
        
        // Set only after every step above succeeded.
        jmsConnected = true;    
        logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".openJMS(): connected");
    }

    /**
     * Closes the JMS connection.
     */
    private synchronized void closeJMS() {
      // openJMS and closeJMS are synchronized so a close from stop or onException cannot
      // interleave with an open.
      jmsConnected = false;

      logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".close(): Close JMS Connection.");
      try {
        if (cnx != null) cnx.close();
      } catch (JMSException exc) {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.WARN, mqBridgeStreamName + ".close(): Close JMS Connection.", exc);
        else
          logger.log(BasicLevel.WARN, mqBridgeStreamName + ".close(): Close JMS Connection.\n" + exc.getMessage());
      } finally {
          // Cleared even when close throws, so later closes do not retry the same connection.
          cnx = null;
      }
    }

    public void onException(JMSException cause) {
      // Ignore exceptions while a connection is being established.
      if (inconnect) return;
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.WARN, mqBridgeStreamName + ".onException()", cause);
      else
          logger.log(BasicLevel.WARN, mqBridgeStreamName + ".onException(): " + cause.getMessage());
      // The transmitter notices the closed connection only when its next send fails.
      closeJMS();
    }

    private boolean registered = false;
    private String mbeanName;
    
    /**
     * The registered flag makes repeated register or unregister calls do nothing.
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
}
