/*
 * Registers this object as an MBean when the bundle starts and unregisters it when the bundle
 * stops. Each MBean operation passes the given logger name and a fixed level to
 * Debug.setLoggerLevel.
 */
package com.talvevik.jorammq.logging;

import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.util.management.MXWrapper;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * OSGi activator that registers itself as an MBean through which the level of any monolog logger
 * can be changed at run time.
 */
public final class LoggingActivator implements BundleActivator, LoggingActivatorMBean {
  public static final Logger logger = Debug.getLogger(LoggingActivator.class.getName());

  private static final String JMX_DOMAIN = "com.talvevik.jorammq";

  /**
   * Paired with JMX_DOMAIN to form the object name, and stop reuses the same pair so it
   * unregisters exactly what start registered.
   */
  private static final String mbeanName = "host=localhost,manager=Logging";

  @Override
  public void start(BundleContext context) throws Exception {
    // A registration failure is only logged, so start still returns normally.
    try {
      MXWrapper.registerMBean(this, JMX_DOMAIN, mbeanName);
    } catch (Exception e) {
      logger.log(BasicLevel.WARN, "registerMBean: " + mbeanName, e);
    }
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    try {
      MXWrapper.unregisterMBean(JMX_DOMAIN, mbeanName);
    } catch (Exception e) {
      logger.log(BasicLevel.WARN, "unregisterMBean: " + mbeanName, e);
    }
  }

  private void setLevel(String name, int level) {
    // Logged at INFO through this class's own logger, so the message appears only if that logger
    // allows INFO.
    logger.log(BasicLevel.INFO, "LoggingActivator: logger " + name + " set to " + level);
    Debug.setLoggerLevel(name, level);
  }

  @Override
  public void debug(String name) {
    setLevel(name, BasicLevel.DEBUG);
  }

  @Override
  public void info(String name) {
    setLevel(name, BasicLevel.INFO);
  }

  @Override
  public void warn(String name) {
    setLevel(name, BasicLevel.WARN);
  }

  @Override
  public void error(String name) {
    setLevel(name, BasicLevel.ERROR);
  }

  @Override
  public void fatal(String name) {
    setLevel(name, BasicLevel.FATAL);
  }

  @Override
  public void clear(String name) {
    // INHERIT drops the explicit level so the named logger follows its parent again.
    setLevel(name, BasicLevel.INHERIT);
  }
}
