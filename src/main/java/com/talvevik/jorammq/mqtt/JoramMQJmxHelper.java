package com.talvevik.jorammq.mqtt;

import fr.dyade.aaa.common.Debug;

import java.lang.reflect.Method;

import javax.management.MBeanServer;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * Utility class containing helper fields and methods for JoramMQ or JORAM
 * MBeans.
 * <p>
 * Note that the <code>helper</code> field wraps the platform
 * <code>MBeanServer</code> MBean server of the current JVM (the
 * server is created if it has never been yet).
 *
 */
public class JoramMQJmxHelper {

  public static Logger logger = Debug.getLogger(JoramMQJmxHelper.class.getName());

  /**
   * Reference to the <code>JmxHelper</code> MBean server proxy selected for
   * the current JVM.
   */
  private static JmxHelper helper;

  static {
    // For hosting MBeans into MBean servers, first initialize the platform
    // MBean server for the current JVM.
    try {
      // ManagementFactory is loaded by name, so a missing class arrives as a checked exception
      // handled below rather than as a link error.
      Class<?> clazz = Class.forName("java.lang.management.ManagementFactory");
      Method method = clazz.getMethod("getPlatformMBeanServer", (Class[]) null);
      MBeanServer mxserver = (MBeanServer) method.invoke(null, (Object[]) null);
      // Any failure here aborts class initialization, so the class is unusable and later uses of
      // it fail too.
      helper = new JmxHelper(mxserver);

    } catch (Exception exc) {
      // The stack trace is logged only when DEBUG is on. Otherwise only the message is logged, at
      // WARN in both cases.
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.WARN, "JoramMQJmxHelper: Cannot retrieve platform MBean server.", exc);
      } else {
        logger.log(BasicLevel.WARN, "JoramMQJmxHelper: Cannot retrieve platform MBean server, " + exc.getMessage());
      }
      // Rethrow as an unchecked exception.
      throw new RuntimeException(exc);
    }
  }

  /**
   * Returns the <code>JmxHelper</code> MBean server proxy selected for the
   * current JVM.
   *
   * @return the <code>JmxHelper</code> MBean server proxy selected for the
   *         current JVM.
   */
  public static JmxHelper getHelper() {
    // Never null: the static initializer throws rather than leave it unset.
    return helper;
  }
}
