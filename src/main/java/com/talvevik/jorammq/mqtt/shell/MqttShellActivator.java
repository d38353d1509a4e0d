/*
 * Registers one MqttShellImpl as an OSGi service under the MqttShell interface name, with command
 * scope and function properties listing the COMMANDS names; start also stores the bundle context
 * so the static shutdown can stop the system bundle.
 */
package com.talvevik.jorammq.mqtt.shell;

import com.talvevik.jorammq.mqtt.shell.impl.MqttShellImpl;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class MqttShellActivator implements BundleActivator {

  static BundleContext context;

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void start(BundleContext bundleContext) throws Exception {
    context = bundleContext;
    Hashtable prop = new Hashtable<String, Object>();
    prop.put("osgi.command.scope", MqttShell.NAMESPACE);
    prop.put("osgi.command.function", MqttShell.COMMANDS);
    bundleContext.registerService(MqttShell.class.getCanonicalName(), new MqttShellImpl(), prop);
  }
  
  public void stop(BundleContext context) throws Exception {}

  public static void shutdown() throws Exception {
    // Context stays null until start runs, so a shutdown call made before then does nothing.
    if(context != null)
      context.getBundle(Constants.SYSTEM_BUNDLE_ID).stop();
  }
}
