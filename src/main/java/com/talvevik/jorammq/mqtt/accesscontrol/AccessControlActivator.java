/*
 * Waits during bundle start for an MqttServer service and installs a DefaultMqttAccessControl on
 * it; stop does nothing.
 */
package com.talvevik.jorammq.mqtt.accesscontrol;

import com.talvevik.jorammq.mqtt.MqttAccessControl;
import com.talvevik.jorammq.mqtt.MqttServer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class AccessControlActivator implements BundleActivator {

  private MqttServer mqttServer;

  public void start(BundleContext context) throws Exception {
    ServiceTracker mqttServerTracker = new ServiceTracker(context, MqttServer.class.getName(), null);
    mqttServerTracker.open();
    // A timeout of 0 waits with no limit, so start blocks until some MqttServer service is
    // registered.
    mqttServer = (MqttServer) mqttServerTracker.waitForService(0L);

    MqttAccessControl accessControl = new DefaultMqttAccessControl(mqttServer);
    mqttServer.setAccessControl(accessControl);
  }

  public void stop(BundleContext context) throws Exception {
  }
}
