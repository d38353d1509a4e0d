/*
 * Starts LoggingActivator and drives the logging manager MBean it registers on the platform MBean
 * server, looked up by its object name. The test invokes debug, error and clear for one logger
 * name and checks the level each leaves on that logger through Debug.getLogger. The activator is
 * stopped in finally so its MBean does not outlive the test.
 */
package com.talvevik.jorammq.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

import fr.dyade.aaa.common.Debug;

public class LoggingActivatorTest {
  @Test
  public void setsTheLevelOfANamedLoggerThroughItsMBean() throws Exception {
    LoggingActivator activator = new LoggingActivator();
    // Started with no bundle context; the test relies on the MBean being registered without one.
    activator.start(null);
    try {
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      ObjectName name = new ObjectName("com.talvevik.jorammq:host=localhost,manager=Logging");
      Logger logger = Debug.getLogger("com.talvevik.test.logging");
      // Each operation takes the logger name as its single String argument.
      String[] sig = { String.class.getName() };

      server.invoke(name, "debug", new Object[] { "com.talvevik.test.logging" }, sig);
      assertTrue(logger.isLoggable(BasicLevel.DEBUG));
      server.invoke(name, "error", new Object[] { "com.talvevik.test.logging" }, sig);
      // After error, WARN is no longer loggable while ERROR is, so the call replaces the DEBUG
      // level set just before rather than adding to it.
      assertFalse(logger.isLoggable(BasicLevel.WARN));
      assertTrue(logger.isLoggable(BasicLevel.ERROR));
      server.invoke(name, "clear", new Object[] { "com.talvevik.test.logging" }, sig);
      // clear leaves DEBUG unloggable again for the same logger.
      assertFalse(logger.isLoggable(BasicLevel.DEBUG));
    } finally {
      activator.stop(null);
    }
  }
}
