package com.talvevik.jorammq.mqtt.monitor;

import com.talvevik.jorammq.mqtt.MqttServer;

import fr.dyade.aaa.common.Debug;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.MBeanServer;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Activator for all monitoring activities.
 */
public class MqttMonitorActivator implements BundleActivator {
  public static Logger logger = Debug.getLogger(MqttMonitorActivator.class.getName());
  
  public static final String CONF_FILE_PATH = "com.talvevik.jorammq.mqtt.monitor.conf";
  
  /** Property for the period between checks of the configuration file */
  public static final String UPDATE_PERIOD_PROPERTY = "com.talvevik.jorammq.mqtt.monitor.update.period";

  /** Default update period. (in ms) */
  static final int DFLT_UPDATE_PERIOD = 30000;
  
  /** Real update period. (in ms) */
  public int updatePeriod = DFLT_UPDATE_PERIOD;
  
  /** Instance of the MQTT server */
  private MqttServer mqttServer;
  public MqttServer getMqttServer() { return mqttServer; }
  
  /** Instance of the JMX server */
  private MBeanServer jmxServer;
  public MBeanServer getJmxServer() { return jmxServer; }
  /** Common timer of the MQTT agent */
  private Timer timer;
  
  /** Current version of the configuration file */
  private long confFileDate;
  /** Path of the configuration file */
  private String confFilePath;
  /** Instance of configuration file */
  private File confFile;
  
  /** Monitor description */
  private MqttMonitorDesc monitorDesc;
  /** Task for updating this agent description if the conf file has been touched */
  private UpdateTask updateTask;
  
  boolean started = false;

  @Override
  public void start(BundleContext context) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttMonitorActivator.start()");

    ServiceTracker mqttServerTracker = new ServiceTracker(context, MqttServer.class.getName(), null);
    mqttServerTracker.open();
    // A timeout of 0 blocks until an MqttServer service is registered.
    mqttServer = (MqttServer) mqttServerTracker.waitForService(0L);
    if (!mqttServer.isStarted()) {
      if (logger.isLoggable(BasicLevel.WARN))
        logger.log(BasicLevel.WARN, "Could not start MQTT monitoring: MQTT server not started");
      // Leaves started false, so stop() does nothing.
      return;
    }
    timer = mqttServer.getTimer();
    
    // Startup time rather than the file's date, so only a change made after startup triggers a
    // reload.
    confFileDate = System.currentTimeMillis();
    confFilePath = mqttServer.getProperty(CONF_FILE_PATH, "./monitor.xml");
    confFile = new File(confFilePath);
    
    loadConf();
    
    schedule();
    
    // Set only after the first load and schedule succeed. If either throws, stop() is a no-op.
    started = true;
    
    updateTask = new UpdateTask();
    // Periodically check if the agent configuration has changed
    updatePeriod = mqttServer.getInteger(UPDATE_PERIOD_PROPERTY, DFLT_UPDATE_PERIOD);
    // Runs on the MQTT server's shared timer, with the first check one period after startup.
    mqttServer.getTimer().schedule(updateTask, updatePeriod, updatePeriod);
  }

  /** 
   * Parses the configuration file and builds the monitor description.
   */
  private void loadConf() throws Exception {
    // Parse the configuration file
    MqttMonitorParser parser = new MqttMonitorParser(mqttServer);
    monitorDesc = parser.parse(confFilePath);
  }
  
  /** 
   * Schedules attributes monitoring tasks if monitoring is enabled.
   */
  private void schedule() throws Exception {
    if (monitorDesc.isEnabled()) monitorDesc.schedule(timer);
    else logger.log(BasicLevel.WARN, "MqttMonitorActivator disabled");
  }
  
  /**
   * A disabled description was never scheduled, so there is nothing to clear.
   */
  private void cancel() throws Exception {
    if (monitorDesc.isEnabled()) monitorDesc.cancel(mqttServer);
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    if (!started) return;
    
    updateTask.cancel();
    cancel();
  }
  
  /**
   * The old description is cancelled before the new one is loaded, which clears its retained
   * topics and unschedules its tasks. confFileDate is updated first, so a failed parse is not
   * retried until the file changes again.
   */
  private void checkUpdate() throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttMonitorActivator.checkUpdate()");

    long lastModified = confFile.lastModified();
    if (lastModified > confFileDate) {
      confFileDate = lastModified;
      cancel();
      loadConf();
      schedule();
    }
  }
  
  
  /**
   * Exceptions are caught here because an uncaught exception would end the shared Timer thread and
   * every task scheduled on it.
   */
  class UpdateTask extends TimerTask {
    @Override
    public void run() {
      try {
        checkUpdate();
      } catch (Exception exc) {
        logger.log(BasicLevel.WARN, "Error raised while updating monitor data", exc);
      }
    }
  }
}
