/*
 * Abstract base for an MQTT subscriber in the bridge. It holds the connection settings and derives
 * the client id and topic filter from the optional stream name. It also tracks lifecycle status
 * and connection statistics, which the MBean getters expose. start() schedules a repeating
 * StartTask on the activator's timer, and each run calls doConnect and then the subclass's
 * connectMQTT. stop() cancels that task and calls doDisconnect, which delegates to disconnectMQTT.
 * doConnect and doDisconnect synchronize on the instance so a connect and a disconnect never
 * interleave, and the queue is kept for subclasses to fill with received messages.
 */
package com.talvevik.jorammq.mqtt.mqbridge;

import fr.dyade.aaa.common.Debug;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public abstract class MQTTBridgeSubscriberImpl implements MQTTBridgeSubscriber, PahoMQTTBridgeSubscriberMBean {


  /**
   * One logger shared by all instances; subclasses declare their own field of the same name, which
   * hides this one.
   */
  public    static Logger logger = Debug.getLogger(MQTTBridgeSubscriberImpl.class.getName());

  @Override
  public final String getName() {
    // A null name marks the dynamic stream, which subscribes to every source under the prefix and
    // is reported as "dynamic" here and in mqBridgeStreamName.
    if (name == null)
      return "dynamic";
    else
      return name;
  }

  //Usable by dynamic MQTTBridgeStream
  protected String         mqtturi;
  protected String         username;
  protected String         password;
  protected String         clientId;
  protected String         topicPrefix;
  protected String         topicFilter;
  protected int            qos;
  protected long           delay;
  /**
   * The constructor always overwrites this default with its cardinality argument.
   */
  protected int            receiveMaximum = 100;
  // If name == null dynamic
  protected String        name = null;

  protected final String  mqBridgeStreamName;
  
  abstract void createMQTT() throws Exception;

  /**
   * No separator is inserted between the parts. For example, prefix "MQ/", clientIdPrefix "c-" and
   * name "s1" give clientId "c-s1" and topicFilter "MQ/s1/#", while a null name gives "c-dynamic"
   * and "MQ/#". The constructor sets the status to STOPPED and registers the MBean before any
   * subclass constructor code runs.
   */
  public MQTTBridgeSubscriberImpl(String          mqtturi,
                                  String          username,
                                  String          password,
                                  String          clientIdPrefix,
                                  int             qos,
                                  String          topicPrefix,
                                  String          name,
                                  long            delay,
                                  int             cardinality,
                                  ArrayBlockingQueue<BridgeMessage> queue) throws Exception {
    this.mqtturi             = mqtturi;
    this.username            = username;
    this.password            = password;
    this.topicPrefix         = topicPrefix;;
    this.qos                 = qos;

    // If name == null it is a dynamic MQTTBridgeStream
    this.name                = name;

    if (name != null) {
      // source specified
      this.clientId          = clientIdPrefix + name;
      this.topicFilter       = topicPrefix + name + "/#";
    } else {
      // No source specified
      this.clientId          = clientIdPrefix + "dynamic";
      this.topicFilter       = topicPrefix + "#";
    }
    this.delay               = delay;
    this.receiveMaximum      = cardinality;
    this.queue               = queue;
    
    setStatus(Status.STOPPED);

    // Must follow the assignment of name, because getName reads it.
    mqBridgeStreamName = "MQBridgeStream/MQTT[" + getName() + ']';
    // MBean 
    if (name != null) {
      mbeanName = MQBridgeActivator.getMBeanName() + ",stream=" + name + ",canal=MQTT";
    } else {
      mbeanName = MQBridgeActivator.getMBeanName() + ",stream=dynamic,canal=MQTT";
    }
    registerMBean();
  }
  
  abstract void connectMQTT() throws Exception;

  // Number of try connection
  protected long        nbtry               = 0L;
  // Flag to know that we're trying to connect. 
  protected boolean     inconnect           = false;

  /**
   * Returns at once if already connected. nbtry counts attempts since the last success: it is
   * incremented before connectMQTT and reset to 0 only after it returns. If connectMQTT throws,
   * the exception propagates and the count stays, so getReconnectAttempts reports consecutive
   * failures.
   */
  synchronized void doConnect() throws Exception {
    if (isMQTTConnected()) {
      return;
    }
    inconnect = true;
    nbtry += 1L;

    connectMQTT();

    mqttConnected = true;
    lastConnect = System.currentTimeMillis();
    nbtry = 0L;
    inconnect = false;

    logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".connectMQTT: connected.");
  }

  /**
   * Runs every delay ms until cancelled. Once connected, doConnect returns immediately, and
   * setStatus(CONNECTED) on an already CONNECTED stream changes no counters. After a failure the
   * stream waits for the next run.
   */
  final class StartTask extends java.util.TimerTask {
    public void run() {
      try {
        doConnect();
        setStatus(Status.CONNECTED);
      } catch (Exception exc) {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.WARN, mqBridgeStreamName + ".start, can not open connexion.", exc);
        else
          logger.log(BasicLevel.WARN, mqBridgeStreamName + ".start, can not open connexion: " + exc.getMessage());
        
        // We will try to connect later, set connection status to disconnected
        status = Status.DISCONNECTED;
      }
    }
  }
  private StartTask startTask = null;
  
  // Starts MQTTBridgeStream. Schedule task for trying to connect
  @Override
  public void start() {
    // Makes start a no-op while a task is already scheduled.
    if (startTask != null) return;
    
    setStatus(Status.DISCONNECTED);
    startTask = new StartTask();
    // First attempt is immediate, then repeats with delay as period. A cancelled TimerTask cannot
    // be rescheduled, so stop discards it and start builds a new one.
    MQBridgeActivator.timer.schedule(startTask, 0, delay);
  }

  abstract void disconnectMQTT() throws Exception;

  ArrayBlockingQueue<BridgeMessage> queue;
  
  /**
   * lastDisconnect is stamped only on a real connected-to-disconnected change. The flag is cleared
   * before calling disconnectMQTT, so a failing close still leaves the stream disconnected, and
   * exceptions are logged rather than thrown.
   */
  synchronized void doDisconnect() {
    if (mqttConnected)
      lastDisconnect = System.currentTimeMillis();
    mqttConnected = false;
    logger.log(BasicLevel.DEBUG, mqBridgeStreamName + ".close(): Close MQTT Connection.");
    try {
      disconnectMQTT();
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.WARN, mqBridgeStreamName + ".close(): Close MQTT Connection.", exc);
      else
        logger.log(BasicLevel.WARN, mqBridgeStreamName + ".close(): Close MQTT Connection\n" + exc.getMessage());
    }
  }

  @Override
  public void stop() {
    if (startTask != null) {
      startTask.cancel();
      startTask = null;
    }
    doDisconnect();
    setStatus(Status.STOPPED);
  }

  @Override
  public void close() {
    // Only removes the MBean; the timer task and connection are left as they are.
    unregisterMBean();
  }

  enum Status{
    OFF("OFF"), STOPPED("STOPPED"), DISCONNECTED("DISCONNECTED"), CONNECTED("CONNECTED"), FAILED("FAILED");

    private final String status;

    Status(String status) {
      this.status = status;
    }

    @Override
    public String toString() {
      return this.status;
    }
  }

  Status status=Status.OFF;

  @Override
  public String getStatus() {
    return status.toString();
  }
  
  /**
   * Only transitions into CONNECTED count. For example, DISCONNECTED to CONNECTED adds one and
   * stamps lastConnect, CONNECTED to CONNECTED adds nothing, and leaving CONNECTED stamps
   * lastDisconnect.
   */
  void setStatus(Status newStatus) {
    if ((newStatus == Status.CONNECTED) && (status != Status.CONNECTED)) {
      successfulConnections += 1L;
      lastConnect = System.currentTimeMillis();
    }
    if ((status == Status.CONNECTED) && (newStatus != Status.CONNECTED)) {
      lastDisconnect = System.currentTimeMillis();
    }
    status = newStatus;
  }

  // Number of received messages
  protected int                   nbReceivedMsg  = 0;

  @Override
  public String getMQTTClientId() {
    return clientId;
  }

  @Override
  public String getMQTTTopicFilter() {
    return topicFilter;
  }

  // True if MQTTBridgeStream is connected.
  protected boolean mqttConnected = false;

  @Override
  public boolean isMQTTConnected() {
    return mqttConnected;
  }

  // Date of the last connection
  protected long        lastConnect         = 0L;
  // Date of the last disconnection.
  protected long        lastDisconnect      = 0L;

  @Override
  public String getLastConnect() {
    // A zero timestamp means no connection yet, shown as "-".
    if (lastConnect <= 0L)
      return "-";
    return DateFormat.getDateTimeInstance().format(new Date(lastConnect));
  }

  @Override
  public String getLastDisconnect() {
    if (lastDisconnect <= 0L)
      return "-";
    return DateFormat.getDateTimeInstance().format(new Date(lastDisconnect));
  }

  protected long        successfulConnections = 0L;
  
  @Override
  public long getSuccessfulConnections() {
    return successfulConnections;
  }
  
  @Override
  public long getReconnectAttempts() {
    return nbtry;
  }
  
  // Acknowledges a message. Empty by default, the Paho implementation redefines it.
  public void ack(BridgeMessage msg) throws Exception {
  }

  private boolean registered = false;
  private String mbeanName;
  
  /**
   * The registered flag makes registration and unregistration idempotent, so repeated calls touch
   * the activator once.
   */
  void registerMBean() {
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
