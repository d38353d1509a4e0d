/*
 * Runs a periodic MQTT health probe for one connector and exposes the results as an MBean. Each
 * run of call opens a Paho client to a broker URL built from the protocol part of the connector
 * name, the host and the port. It subscribes to its own test topic, publishes one message there
 * and waits for it to return, with a limit of timeOut seconds counted from the start of the run.
 * It records the connect latency and the round-trip latency in milliseconds. Each failing step
 * adds one to the failure total and, through setStatus, to the consecutive-failure count, and
 * setStatus can trigger a server dump through MqttCheckActivator. Runs are scheduled on
 * MqttCheckActivator.scheduler every period seconds.
 */
package com.talvevik.jorammq.mqtt.check;

import com.talvevik.jorammq.mqtt.adapter.MqttAdapter;

import fr.dyade.aaa.common.Debug;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.fusesource.hawtdispatch.transport.SslTransport;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * As a Callable, call returns whether the test message came back within the timeout.
 */
public class MqttServerStatus implements MqttServerStatusMBean, Callable<Boolean> {
  public static Logger logger = Debug.getLogger(MqttServerStatus.class.getName());

  //**************************************Status management*************************************************
  public static final int RUNNING = 0;
  /**
   * These values index info. getStatus returns a failure count rather than one of these codes, and
   * RUNNING (0) also means "no consecutive failures".
   */
  public static final int UNREACHABLE = 1;
  public static String[] info = {"RUNNING", "UNREACHABLE"};
  
  /** Number of consecutive failed checks, 0 when the server is running */
  private int retryStatusCount = 1;
  
  /**
   * Monitor on which call waits for the test message and which the Paho callback notifies.
   */
  private final Object lock = new Object();
  
  private String mbeanName;
  /**
   * Makes registerMBean and unregisterMBean idempotent, so a repeated call neither registers twice
   * nor unregisters a name that is not registered.
   */
  private boolean registered = false;

  /**
   * -1 until a connect succeeds, and reset to -1 by every failing step.
   */
  private long latencyConnect = -1;
  @Override
  public long getLatencyConnect() { return latencyConnect; }
  public void setLatencyConnect(long latencyConnect) { this.latencyConnect = latencyConnect; }

  /**
   * Stays "-" until the first successful connect, then holds a date-time in the default locale.
   */
  private String lastConnectTime = "-";
  @Override
  public String getLastConnectTime() { return lastConnectTime; }

  private long latencyPubSub = -1;
  @Override
  public long getLatencyPubSub() { return latencyPubSub; }
  public void setLatencyPubSub(long latencyPubSub) { this.latencyPubSub = latencyPubSub; }

  private String name;
  private String protocol;
  private String host;
  private int port;
  private String conId;
  private String broker;
  private String topic;
  private int qos;

  @Override
  public void setQoS(int qos) {
    // Values outside the MQTT QoS levels 0 to 2 are ignored and the previous level is kept. The
    // next run uses the new level for both subscribe and publish.
    if (qos < 0 || qos > 2) return;
    this.qos = qos;
  }

  @Override
  public int getQoS() {
    return qos;
  }

  private int period = 60;
  @Override
  public int getPeriod() {
  	return period;
  }
  @Override
  public void setPeriod(int period) {
  	// Period is never below 15 s or below 3×timeOut. For example, setPeriod(20) with timeOut 10
  	// passes the first check but becomes 30. The task is then rescheduled at the new rate.
  	if (period < 15) period = 15;
  	if (period < 3*timeOut) period = 3*timeOut;
    this.period = period;
    schedule();
  }

  /** second */
  private int timeOut = 10;
  /** user name */
  private String userName;
  /** Password */
  private String password;

  @Override
  public void setTimeOut(int timeOut) {
  	// Timeout is at least 5 s and may raise the period but never lowers it. For example,
  	// setTimeOut(20) with period 30 sets period to 60.
  	if (timeOut < 5) timeOut = 5;
  	if (period < 3*timeOut) period = 3*timeOut;
    this.timeOut = timeOut;
    schedule();
  }

  @Override
  public int getTimeOut() {
  	return timeOut;
  }

  public MqttServerStatus(String name,
                          String host,
                          int    port,
                          int    period,
                          int    timeOut,
                          String userName,
                          String password,
                          String clientIdPrefix,
                          String topicPrefix,
                          int qos,
                          KeyManagerFactory keyManagerFactory,
                          TrustManagerFactory trustManagerFactory) {
    this.name = name;
    this.protocol = name.split("-")[0];
    this.host = host;
    this.port = port;
    // setPeriod and setTimeOut each call schedule, so construction already queues a first run
    // period seconds later, and MqttCheckActivator.scheduler must exist by then.
    setPeriod(period);
    setTimeOut(timeOut);
    this.userName = userName;
    this.password = password;
    conId = clientIdPrefix + name;
    if (protocol.startsWith("ssl") || protocol.startsWith("tls")) {
      this.broker = "ssl://" + getHost() + ":" + getPort();
    } else {
      this.broker = protocol + "://" + getHost() + ":" + getPort();
    }
    this.topic = topicPrefix + name;
    this.qos = qos;

    this.keyManagerFactory = keyManagerFactory;
    this.trustManagerFactory = trustManagerFactory;

    // The MBean name extends the activator's base name with connector=<name>, so each connector
    // gets its own MBean.
    this.mbeanName = MqttCheckActivator.getMBeanName() + ","
      + "connector" + "=" + name;
  }

  /**
   * value is the new consecutive-failure count. A dump fires only when the count crosses up to the
   * threshold. With threshold 3, going from 2 to 3 dumps, while 1→2 and 3→4 do not. The dump also
   * requires that more than delay seconds have passed since lastDump. lastDump is static in the
   * activator, so that delay applies to all connectors together.
   */
  public void setStatus(int value) {    
    long current = System.currentTimeMillis();
    if (retryStatusCount < MqttCheckActivator.threshold &&
        value >= MqttCheckActivator.threshold) {
      if ((current - MqttCheckActivator.lastDump) > MqttCheckActivator.delay * 1000L) {
        // Trigger a dump.
        MqttCheckActivator.dumpServerState(MqttCheckActivator.dumpFilePath + '.' + current,
            "Fail to connect to " + name + " after " + value + " attempts.");
  
        MqttCheckActivator.lastDump = current;
      }
    }

    retryStatusCount = value;
  }

  @Override
  public int getStatus() {
    return retryStatusCount;
  }

  @Override
  public String getStatusInfo() {
    // For example, a count of 2 gives "UNREACHABLE(2)", and 0 gives "RUNNING".
    if (retryStatusCount > 0) {
      return info[UNREACHABLE] + '(' + retryStatusCount + ')';
    }
    return info[RUNNING];
  }

  //*******************************************************
  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getUri() {
    return name;
  }

  /**
   * Reason for the last failure. It is cleared to "" when the test message arrives.
   */
  private String errorMsg = "";
  @Override
  public String getStatusMessage() {
    return errorMsg;
  }

  /**
   * Incremented at the start of every run, whether it succeeds or not.
   */
  private transient int nbtry = 0;
  @Override
  public int getNbTry() {
    return nbtry;
  }

  /**
   * Total of failed runs. Unlike the status count, it is never reset to zero.
   */
  private transient int failures = 0;
  public int getNbFailures() {
    return failures;
  }  
  
  /**************************** Paho client ****************************/

  void registerMBean() {
    if (!registered) {
      MqttAdapter.getAdapter().registerMBean(this, mbeanName);
      registered = true;
    }
  }

  void unregisterMBean() {
    if (registered) {
      MqttAdapter.getAdapter().unregisterMBean(mbeanName);
      registered = false;
    }
  }

  private KeyManagerFactory keyManagerFactory = null;
  private TrustManagerFactory trustManagerFactory = null;

  /**
   * A factory given to the constructor wins; otherwise the one configured on MqttAdapter is used.
   */
  private KeyManagerFactory getKeyManagerFactory() {
    if (keyManagerFactory != null)
      return keyManagerFactory;
    return MqttAdapter.getKeyManagerFactory();
  }

  private TrustManagerFactory getTrustManagerFactory() {
    if (trustManagerFactory != null)
      return trustManagerFactory;
    return MqttAdapter.getTrustManagerFactory();
  }

  /**
   * Timestamps from System.nanoTime, written both by call and by the Paho callback thread.
   */
  private transient long start;
  private transient long connectStart;
  private transient long connectEnd;
  private transient boolean isReceived = false;
  private transient long publishStart;
  private transient long receiveEnd;

  @Override
  public Boolean call() {
    // start is the base of the timeout budget that the wait below uses.
    start = System.nanoTime();
    nbtry++;

    MqttClient mqttClient = null;
    MemoryPersistence persistence = new MemoryPersistence();
    MqttConnectOptions connOpts = new MqttConnectOptions();
    connOpts.setCleanSession(false);
    if (userName != null) connOpts.setUserName(userName);
    if (password != null) connOpts.setPassword(password.toCharArray());

    if (protocol != null && (protocol.startsWith("ssl") || protocol.startsWith("tls"))) {
      try {
        // SslTransport.protocol maps the protocol name to the SSLContext protocol. A null
        // SecureRandom selects the default source.
        SSLContext sslContext = SSLContext.getInstance(SslTransport.protocol(protocol));
        sslContext.init(getKeyManagerFactory().getKeyManagers(),
                        getTrustManagerFactory().getTrustManagers(),
                        null);

        connOpts.setSocketFactory(sslContext.getSocketFactory());
          
        connOpts.setHttpsHostnameVerificationEnabled(false);

      } catch (Exception exc) {
        // Each failure path does the same bookkeeping: add to failures, add one to the status
        // count, set both latencies to -1 and record a message.
        failures++;
        setStatus(getStatus() + 1);
        setLatencyConnect(-1);
        setLatencyPubSub(-1);
        errorMsg = "Cannot create secured SocketFactory";

        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.WARN,
            "MqttServerStatus.check(" + name + "): Cannot create secured SocketFactory.",
            exc);
        } else {
          logger.log(BasicLevel.WARN,
            "MqttServerStatus.check(" + name + "): Cannot create secured SocketFactory.");
        }      
        return false;
      }

    }
    
    try {
      // MemoryPersistence keeps Paho's in-flight state in memory only, so probes write no files.
      mqttClient = new MqttClient(broker, conId, persistence);
      connOpts.setConnectionTimeout(timeOut);
      connOpts.setKeepAliveInterval(timeOut);
      // Overrides the false set earlier, so every probe connects with a clean session and leaves
      // no session state on the broker.
      connOpts.setCleanSession(true);
      connectStart = System.nanoTime();
      mqttClient.connect(connOpts);
      connectEnd = System.nanoTime();
      
    } catch (Exception exc) {
    	failures++;
      setStatus(getStatus() + 1);
      setLatencyConnect(-1);
      setLatencyPubSub(-1);
      errorMsg = "Cannot connect";
      // A client made before the connect failed is closed, as on the other paths.
      if (mqttClient != null) {
        try {
          mqttClient.close();
        } catch (MqttException closeExc) {}
      }

      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG,
          "MqttServerStatus.check(" + name + "): Cannot connect.",
          exc);
      } else {
        logger.log(BasicLevel.WARN,
          "MqttServerStatus.check(" + name + "): Cannot connect.");
      }

      return false;
    }

    // Converts nanoseconds to whole milliseconds; for example, 25,400,000 ns becomes 25 ms.
    setLatencyConnect((connectEnd - connectStart)/1000000);
    lastConnectTime = DateFormat.getDateTimeInstance().format(new Date());

    try {
      try {
        // The client subscribes before publishing so that its own test message is delivered back
        // to it.
        mqttClient.subscribe(topic, qos);
        
      } catch (MqttException exc) {
      	failures++;
        setStatus(getStatus()+1);
        setLatencyConnect(-1);
        setLatencyPubSub(-1);
        errorMsg = "Cannot subscribe";

        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG,
            "MqttServerStatus.check(" + name + "): Cannot subscribe.",
            exc);
        } else {
          logger.log(BasicLevel.WARN,
            "MqttServerStatus.check(" + name + "): Cannot subscribe.");
        }

        return false;
      }
      
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG,
          "MqttServerStatus(" + name + ") subscribe: " + (System.nanoTime()-start)/1000000);
      }

      // Runs on a Paho thread. On arrival it records the round-trip latency, clears the error,
      // resets the failure count to 0 through setStatus and wakes the waiting thread.
      mqttClient.setCallback(new MqttCallback() {
        @Override
        public void messageArrived(String topic, MqttMessage msg) throws Exception {
          isReceived = true;
          receiveEnd = System.nanoTime();
          setLatencyPubSub((receiveEnd-publishStart)/1000000);
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG,
              "MqttServerStatus(" + name + ") receive: " + (receiveEnd-publishStart)/1000000);
          }
          errorMsg = "";
          setStatus(RUNNING);
          synchronized (lock) {
            lock.notify();
          }
        }
        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {}
        @Override
        public void connectionLost(Throwable exc) {
          errorMsg = "Connection lost";

          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.WARN,
              "MqttServerStatus(" + name + "): connection lost.", exc);
          } else {
            logger.log(BasicLevel.WARN,
              "MqttServerStatus(" + name + ") fails.");
          }
          synchronized (lock) {
            lock.notify();
          }
        }
      });
      
      String content = (new Date(System.currentTimeMillis()))+": test message";
      MqttMessage message = new MqttMessage(content.getBytes());
      message.setQos(qos);

      // Both fields are set before publish because the message can arrive before publish returns.
      isReceived = false;
      publishStart = System.nanoTime(); 
      try {
        mqttClient.publish(topic, message);
        
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG,
            "MqttServerStatus(" + name + ") publish");
        }

      } catch (Exception exc) {
      	failures++;
        setStatus(getStatus()+1);
        setLatencyConnect(-1);
        setLatencyPubSub(-1);
        errorMsg = "Cannot publish";

        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG,
            "MqttServerStatus.check(" + name + "): Cannot publish.",
            exc);
        } else {
          logger.log(BasicLevel.WARN,
            "MqttServerStatus.check(" + name + "): Cannot publish.");
        }

        return false;
      }

      synchronized (lock) {
        try {
          // The remaining budget is timeOut minus the time already spent in this run. For example,
          // timeOut 10 with 1,200 ms used gives a wait of 8,800 ms. If the budget is used up,
          // there is no wait and isReceived is judged at once.
          long wait = timeOut*1000L - (System.nanoTime()-start)/1000000;
          if (wait > 0) lock.wait(wait);          
        } catch (InterruptedException exc) {
          // Restores the interrupt flag (stop cancels with interrupt) and returns without counting
          // a failure.
          Thread.currentThread().interrupt();
          return isReceived;
        }
        
        if (!isReceived) {
        	failures++;
          errorMsg = "Message not received";
          logger.log(BasicLevel.WARN,
            "MqttServerStatus(" + name + ") message not received.");
          latencyPubSub = -1;
          setStatus(getStatus()+1);
        } else {
        	errorMsg = "";
        }
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG,
            "MqttServerStatus.check(" + name + "): " + isReceived);
        }
      }  

      return isReceived;

    } finally {
      // Reached on every return after a successful connect, including the subscribe and publish
      // failure paths.
      if (mqttClient.isConnected()) {
        try {
          mqttClient.disconnect();
        } catch (MqttException exc) {
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG,
              "MqttServerStatus.check(" + name + "): Disconnect.",
              exc);
          } else {
            logger.log(BasicLevel.WARN,
              "MqttServerStatus.check(" + name + "): Disconnect.");
          }
        }
      }

      try {
        mqttClient.close();
      } catch (MqttException exc) {
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG,
            "MqttServerStatus.check(" + name + "): Close.",
            exc);
        } else {
          logger.log(BasicLevel.WARN,
            "MqttServerStatus.check(" + name + "): Close.");
        }
      }
    }
  }

  @Override
  public String getUserName() {
    return userName;
  }

  @Override
  public void start() {
    schedule();
  }

  /**
   * cancel(true) interrupts a run in progress. A later start, setPeriod or setTimeOut schedules
   * the task again.
   */
  @Override
  public void stop() {
    if (callableHandle != null)
      callableHandle.cancel(true);
  }
  
  /**
   * Time in ms when the last run ended, success or not. It is used to skip runs that come too soon
   * after it.
   */
  private long last = 0;
  ScheduledFuture<?> callableHandle;
  private void schedule() {
    // Keeps one task per probe by cancelling any earlier one before a new one is created.
    if (callableHandle != null && ! callableHandle.isCancelled() )
      callableHandle.cancel(true);

    // The first run comes period seconds after scheduling and later runs follow every period
    // seconds. A tick less than period/2 after the last run ended is skipped: with period 60, a
    // tick 20 s after a run gives 20,000 < 30,000, so it is skipped.
    callableHandle = MqttCheckActivator.scheduler.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        // skipping the launch of another execution if it is only 1/2 period passed.
        if ((System.currentTimeMillis() - last) < period * 500L) return;
        try {
          call();
        } catch ( Exception exc) {
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.WARN, "MqttServerStatus.check(" + name + "): ", exc);
          } else {
            logger.log(BasicLevel.WARN, "MqttServerStatus.check(" + name + "): " + exc.getMessage());
          }
        } catch (Throwable exc) {
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.ERROR, "MqttServerStatus.check(" + name + "): ", exc);
          } else {
            logger.log(BasicLevel.ERROR, "MqttServerStatus.check(" + name + "): " + exc.getMessage());
          }
          // Exceptions are only logged, but an Error is rethrown. A periodic task that throws gets
          // no further runs from the executor.
          throw exc;
        } finally {
          last = System.currentTimeMillis();
        }
      }
    }, period, period, TimeUnit.SECONDS);
  } 
}
