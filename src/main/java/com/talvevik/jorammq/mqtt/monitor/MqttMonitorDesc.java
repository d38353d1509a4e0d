package com.talvevik.jorammq.mqtt.monitor;

import com.talvevik.jorammq.mqtt.MqttServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Monitoring configuration: a set of monitoring tasks.
 */
public class MqttMonitorDesc {
  
  /** Indicates if the tasks are enabled */
  private boolean enabled;
  
  /** List of monitoring tasks */
  private List<MqttMonitorTask> tasks;
  
  public MqttMonitorDesc(boolean enabled) {
    this.enabled = enabled;
    tasks = new ArrayList<MqttMonitorTask>();
  }
  
  public boolean isEnabled() { return enabled; }
  
  public void addMonitorTask(MqttMonitorTask task) {
    tasks.add(task);
  }
  
  /**
   * Each task is initialised right before it is scheduled, so its topics exist before the first
   * publish. An exception stops the remaining tasks from being scheduled.
   */
  public void schedule(Timer timer) throws Exception {
    for (MqttMonitorTask monitorTask : tasks) {
      monitorTask.init();
      monitorTask.schedule(timer);
    }
  }
  
  /**
   * Published data is cleared before each task is unscheduled.
   */
  public void cancel(MqttServer mqttServer) throws Exception {
    for (MqttMonitorTask monitorTask : tasks) {
      // Remove all published information
      monitorTask.cancel(mqttServer);
      // Remove task from the scheduler
      monitorTask.cancel();
    }
  }
}
