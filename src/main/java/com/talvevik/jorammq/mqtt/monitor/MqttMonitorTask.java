/*
 * Periodically publishes the monitored values of one configured task. It holds a connector
 * manager, a client manager and lists of client, connector, connection, shared subscription and
 * Java descriptors, and it visits them in that fixed order. init, cancel and each timer run all
 * use this order.
 */
package com.talvevik.jorammq.mqtt.monitor;

import com.talvevik.jorammq.mqtt.MqttServer;

import fr.dyade.aaa.common.Debug;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public class MqttMonitorTask extends TimerTask {

  public static Logger logger = Debug.getLogger(MqttMonitorTask.class.getName());

  private long period;
  private String topicPrefix;
  private MqttConnectorManagerDesc connectorManager;
  private MqttClientManagerDesc clientManager;
  private List<MqttClientDesc> clients;
  private List<MqttConnectorDesc> connectors;
  private List<MqttConnectionDesc> connections;
  private List<MqttSharedSubscriptionDesc> sharedSubscriptions;
  private List<JavaTypeDesc> javaTypes;
  private MqttServer mqttServer;

  public MqttMonitorTask(long period,
                         String topicPrefix,
                         MqttConnectorManagerDesc connectorManager,
                         MqttClientManagerDesc clientManager,
                         List<MqttClientDesc> clients,
                         List<MqttConnectorDesc> connectors,
                         List<MqttConnectionDesc> connections,
                         List<MqttSharedSubscriptionDesc> sharedSubscriptions,
                         List<JavaTypeDesc> javaTypes,
                         MqttServer mqttServer) {
    // The period arrives in seconds and is stored in milliseconds; for example, 10 becomes 10000.
    this.period = period * 1000L;
    this.topicPrefix = topicPrefix;
    this.connectorManager = connectorManager;
    this.clientManager = clientManager;
    this.clients = clients;
    this.connectors = connectors;
    this.connections = connections;
    this.sharedSubscriptions = sharedSubscriptions;
    this.javaTypes = javaTypes;
    this.mqttServer = mqttServer;
  }

  public long getPeriod() {
    return period;
  }

  public String getTopicPrefix() {
    return topicPrefix;
  }

  /**
   * The first run comes one period after scheduling and then repeats with fixed delay; a TimerTask
   * can be scheduled only once.
   */
  public void schedule(Timer timer) {
    timer.schedule(this, period, period);
  }
  
  /**
   * Initializes the descriptors in publishing order; an exception from one stops the rest from
   * initializing.
   */
  public void init() throws Exception {
    // MBeans initializations
    connectorManager.init();

    clientManager.init();

    for(MqttClientDesc c : clients)
      c.init();

    for(MqttConnectorDesc c : connectors)
      c.init();

    for(MqttConnectionDesc c : connections)
      c.init();

    for(MqttSharedSubscriptionDesc c : sharedSubscriptions)
      c.init();

    for(JavaTypeDesc d : javaTypes)
      d.init();
  }

  /**
   * This overload does not call TimerTask.cancel(), so it leaves the timer schedule untouched.
   */
  public void cancel(MqttServer mqttServer) throws Exception {
    // MBeans cancellations
    connectorManager.cancel(mqttServer);

    clientManager.cancel(mqttServer);

    for(MqttClientDesc c : clients)
      c.cancel(mqttServer);
      
    for(MqttConnectorDesc c : connectors)
      c.cancel(mqttServer);

    for(MqttConnectionDesc c : connections)
      c.cancel(mqttServer);

    for(MqttSharedSubscriptionDesc c : sharedSubscriptions)
      c.cancel(mqttServer);

    for(JavaTypeDesc d : javaTypes)
      d.cancel(mqttServer);
  }

  /**
   * A single try wraps all publishes, so one failure skips the remaining descriptors for that
   * tick. Catching it here keeps the exception from reaching the timer thread.
   */
  public void run() {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttMonitorTask.run()");

    try {
      connectorManager.publish(mqttServer);

      clientManager.publish(mqttServer);

      for(MqttClientDesc c : clients)
        c.publish(mqttServer);
      
      for(MqttConnectorDesc c : connectors)
        c.publish(mqttServer);

      for(MqttConnectionDesc c : connections)
        c.publish(mqttServer);

      for(MqttSharedSubscriptionDesc c : sharedSubscriptions)
        c.publish(mqttServer);

      for(JavaTypeDesc d : javaTypes)
        d.publish(mqttServer);
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.WARN))
        logger.log(BasicLevel.WARN, "MonitorTask: ", exc);
    }
  }
}
