/*
 * Turns each shell command into one JMX read or operation on this server's MBeans and formats the
 * outcome as lines of text. Many commands check the shape of their argument array first and, when
 * it does not fit, call help() with their own name, so the usage text for each command lives in
 * help() and usage() only loops over it. Per-host ObjectNames come from JmxHelper factory methods
 * or from literal patterns, and the host name they need is resolved by getHostname() and kept in
 * the only instance field. printClientAttribute may enable a client MBean for one read and
 * disables it again afterwards. The bridge status commands handle failures differently from the
 * rest: they log them and write to stderr or nowhere, instead of printing ERROR_PREFIX lines.
 */
package com.talvevik.jorammq.mqtt.shell.impl;

import com.talvevik.jorammq.mqtt.JmxHelper;
import com.talvevik.jorammq.mqtt.JoramMQJmxHelper;
import com.talvevik.jorammq.mqtt.shell.MqttShell;
import com.talvevik.jorammq.mqtt.shell.MqttShellActivator;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.common.Debug;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.QueryExp;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * Implements the MQTT shell commands. Each one reads or invokes broker MBeans through
 * JoramMQJmxHelper and writes the result to stdout. Most errors are printed as ERROR_PREFIX plus
 * the message rather than thrown.
 */
public final class MqttShellImpl implements MqttShell {
  // Logger
  public static Logger logger = Debug.getLogger(MqttShellImpl.class.getName());

  //Fields
  final static String WILDCARD = "*";
  /**
   * Domain of the platform MBeans. Combined with TYPE and one of the MBean type names below, it
   * forms names such as java.lang:type=Runtime.
   */
  final static String JAVA_JMX_DOMAIN = "java.lang";
  final static String OPERATING_SYSTEM_JMX_MBEAN = "OperatingSystem";
  /**
   * Attribute names of the OperatingSystem MBean read by processCpuLoad, processCpuTime and
   * systemCpuLoad. They must match the platform attribute names exactly, since JMX attribute
   * lookup is case sensitive.
   */
  final static String PROCESS_CPU_LOAD_JMX_ATT = "ProcessCpuLoad";
  final static String PROCESS_CPU_TIME_JMX_ATT = "ProcessCpuTime";
  final static String SYSTEM_CPU_LOAD_JMX_ATT = "SystemCpuLoad";
  /**
   * Type names for the Runtime and Threading platform MBeans, used by getRuntimeAttribute and
   * getThreadingAttribute with caller-supplied attribute names.
   */
  final static String RUNTIME_JMX_MBEAN = "Runtime";
  final static String THREADING_JMX_MBEAN = "Threading";
  /**
   * Every failure line printed to stdout starts with this prefix.
   */
  public final static String ERROR_PREFIX = "Error: ";
  /**
   * Written only by getHostname(). No method resets it, so the first name resolved stays for the
   * life of this instance and every per-host MBean name is built from it.
   */
  private String hostname;

  /**
   * The host name is resolved from the server id on first use and cached. If resolution throws,
   * the field stays null and the next call tries again.
   */
  private String getHostname() throws Exception {
    if (hostname == null) {
      hostname = AgentServer.getHostname(AgentServer.getServerId());
    }
    return hostname;
  }

  /**
   * With no arguments, walks COMMANDS in order and prints help for each entry before the first
   * "help". With arguments, prints help for each name in the order given. An unknown name prints
   * "Unknown command: name" and the loop goes on to the next one.
   */
  public void usage(String[] args) {
    if ((args == null) || (args.length == 0)) {
      for (String cmd : COMMANDS) {
        // Implicitly hide the help command:
        if (cmd.equals("help")) return;
        // The loop returns rather than skipping, so listing stops at the "help" entry of COMMANDS
        // and no entry after it is printed.
        help(cmd);
      }
    } else {
      for (String cmd : args) {
        help(cmd);
      }
    }
  }

  /**
   * Display help about the specified command.
   */
  private void help(String command) {
    // Strips the "jorammq:mqtt" prefix so a qualified command name matches the same branch as the
    // bare name.
    if (command.startsWith("jorammq:mqtt")) command = command.substring("jorammq:mqtt:".length());
    // The first line always has the form "Usage: [jorammq:mqtt:]<command> " followed by the
    // argument synopsis, e.g. "Usage: [jorammq:mqtt:]setLoggerLevel <logger name> <level name>".
    StringBuffer buf = new StringBuffer();
    buf.append("Usage: [").append("jorammq:mqtt").append(":]").append(command).append(' ');
    // Each branch appends the argument synopsis, if any, then description lines that each start
    // with a newline and a tab. Commands without arguments go straight to the description, leaving
    // a trailing space after the name.
    if ("usage".equals(command)) {
      buf.append("[<command> ..]");
      buf.append("\n\t").append("Returns the usage of the specified commands. Without parameter prints");
      buf.append("\n\t").append("help about all commands.");
    } else if ("shutdown".equals(command)) {
      buf.append("\n\t").append("Shutdowns the broker and exits.");
    } else if ("getOperatingSystemAttribute".equals(command)) {
      buf.append("<att> [<att> ..]");
      buf.append("\n\t").append("Returns the value of specific attributes of the OperatingSystem");
      buf.append("\n\t").append("MBean.");
    } else if ("processCpuLoad".equals(command)) {
      buf.append("\n\t").append("Returns the \"recent cpu usage\" for the Java Virtual Machine process.");
    } else if ("processCpuTime".equals(command)) {
      buf.append("\n\t").append("Returns the CPU time used by the process on which the Java virtual");
      buf.append("\n\t").append("machine is running in nanoseconds.");
    } else if ("systemCpuLoad".equals(command)) {
      buf.append("\n\t").append("Returns the \"recent cpu usage\" for the whole system.");
    } else if ("getRuntimeAttribute".equals(command)) {
      buf.append("<att> [<att> ..]");
      buf.append("\n\t").append("Returns the value of specific attributes of the Runtime MBean.");
    } else if ("getThreadingAttribute".equals(command)) {
      buf.append("<att> [<att> ..]");
      buf.append("\n\t").append("Returns the value of specific attributes of the Threading MBean.");
    } else if ("backup".equals(command)) {
      buf.append("<directory path>]");
      buf.append("\n\t").append("Backup the server and returns the name of backup file.");
      buf.append("\n\t").append("The backup file is created in directory given in parameter.");
    } else if ("dumpServerState".equals(command)) {
      buf.append("<filename>");
      buf.append("\n\t").append("Dump the server state in the specified file.");
    } else if ("setLoggerLevel".equals(command)) {
      buf.append("<logger name> <level name>");
      buf.append("\n\t").append("Sets the level of the specified logger to the given value.");
    } else if ("dumpConnections".equals(command)) {
      buf.append("\n\t").append("Returns the description of all connections.");
    } else if ("dumpConnection".equals(command)) {
      buf.append("<clientId>");
      buf.append("\n\t").append("Returns the description of the specified connections.");
    } else if ("closeConnection".equals(command)) {
      buf.append("<clientId>");
      buf.append("\n\t").append("Closes the specified connections.");
    } else if ("connectionCount".equals(command)) {
      buf.append("<connectorId>");
      buf.append("\n\t").append("Returns the number of active connections for the specified connector.");
    } else if ("publishReceivedRate".equals(command)) {
      buf.append("\n\t").append("Returns the number of Publish messages received per second by the MQTT");
      buf.append("\n\t").append("server.");
    } else if ("publishSentRate".equals(command)) {
      buf.append("\n\t").append("Returns the number of Publish messages sent per second by the MQTT");
      buf.append("\n\t").append("server.");
    } else if ("joramMQVersion".equals(command)) {
      buf.append("\n\t").append("Returns the version of the JoramMQ broker.");
    } else if ("joramMQLicense".equals(command)) {
      buf.append("\n\t").append("Returns the license of the JoramMQ broker.");
    } else if ("joramMQExpiration".equals(command)) {
      buf.append("\n\t").append("Returns the expiration date of the JoramMQ broker.");
    } else if ("isConnected".equals(command)) {
      buf.append("<clientId>");
      buf.append("\n\t").append("Returns true if the specified client is connected.");
    } else if ("toDeliverCount".equals(command)) {
      buf.append("<clientId>");
      buf.append("\n\t").append("Returns the number of messages waiting to be delivered to the specified");
      buf.append("\n\t").append("client.");
    } else if ("queuingCountPerMin".equals(command)) {
      buf.append("<clientId>");
      buf.append("\n\t").append("Returns the number of times a subscriber has been overflowed during a");
      buf.append("\n\t").append("minute. If -quiet option is set, suppress the verbose output.");
    } else if ("printClientAttribute".equals(command)) {
      buf.append("<attribute name> <clientID> [<clientID>]");
      buf.append("\n\t").append("Returns the value of the specified attribute for the given clients.");
    } else if ("deleteSessions".equals(command)) {
      buf.append("<clientID> [<clientID> .. -quiet]");
      buf.append("\n\t").append("Removes the MQTT sessions corresponding to the list of client");
      buf.append("\n\t").append("identifiers. If -quiet option is set, suppress the verbose output.");
    } else if ("deleteOldSessions".equals(command)) {
      buf.append("<filter> <duration> [<except> -quiet]");
      buf.append("\n\t").append("Removes old inactive MQTT sessions for more than delay. Only sessions");
      buf.append("\n\t").append("with a client identifier that matches filter and does not match except");
      buf.append("\n\t").append("are processed. If -quiet option is set, suppress the verbose output.");
    } else if ("cleanExpiredMessages".equals(command)) {
      buf.append("[<quiet>]");
      buf.append("\n\t").append("Removes all expired messages. if quiet is 'true', suppress the verbose");
      buf.append("\n\t").append("output.");
    } else if ("dumpClient".equals(command)) {
      buf.append("[<client_id1> [<client_id2> ..]]");
      buf.append("\n\t").append("Print the status of the specified MQTT clients.");
      buf.append("\n\t").append("If empty the status is printed for all MQTT clients.");
    } else if ("dumpClientIds".equals(command)) {
      buf.append("\n\t").append("Returns the list of all MQTT sessions, printing only the client");
      buf.append("\n\t").append("identifier.");
    } else if ("logClientIds".equals(command)) {
      buf.append("\n\t").append("Returns the list of all MQTT sessions, printing only the client");
      buf.append("\n\t").append("identifier. The list is also written in log.");
    } else if ("dumpDurableClientIds".equals(command)) {
      buf.append("\n\t").append("Returns the list of all durable MQTT sessions (clean=false), printing");
      buf.append("\n\t").append("only the client identifier.");
    } else if ("logDurableClientIds".equals(command)) {
      buf.append("\n\t").append("Returns the list of all durable MQTT sessions (clean=false), printing");
      buf.append("\n\t").append("only the client identifier. The list is also written in log.");
    } else if ("dumpSessions".equals(command)) {
      buf.append("\n\t").append("Returns the list all MQTT sessions with status.");
    } else if ("logSessions".equals(command)) {
      buf.append("\n\t").append("Returns the list all MQTT sessions with status.");
      buf.append("\n\t").append("The list is also written in log.");
    } else if ("checkToDeliverMessageCount".equals(command)) {
      buf.append("threshold");
      buf.append("\n\t").append("Returns the list all MQTT sessions with more than threshold messages");
      buf.append("\n\t").append("waiting to be delivered.");
    } else if ("checkNotAckedSize".equals(command)) {
      buf.append("threshold");
      buf.append("\n\t").append("Returns the list all MQTT sessions for which the total payload size of");
      buf.append("\n\t").append("the unacknowledged messages exceeds the threshold parameter.");
    } else if ("checkDisconnectionTime".equals(command)) {
      buf.append("threshold");
      buf.append("\n\t").append("Returns the list all MQTT sessions disconnected for at least threshold");
      buf.append("\n\t").append("seconds.");
    } else if ("checkMqttBridgeStatus".equals(command)) {
      buf.append("[<stream1> [<stream2> ..]]");
      buf.append("\n\t").append("Print the status of the specified MQTT Bridge streams. If no stream is");
      buf.append("\n\t").append(" specified as a parameter, the status of all streams are displayed.");
    } else if ("getMQBridgeStatus".equals(command)) {
      buf.append("<stream>");
      buf.append("\n\t").append("Print the status of the specified MQTT/JMS bridge stream.");
    } else if ("getMQBridgeForwarded".equals(command)) {
      buf.append("<stream>");
      buf.append("\n\t").append("Print the number of forwarded messages for the specified MQTT/JMS bridge streams.");
    } else if ("checkMQBridgeStatus".equals(command)) {
      buf.append("[<stream1> [<stream2> ..]]");
      buf.append("\n\t").append("Print the full status of the specified MQTT/JMS bridge streams. If no stream is");
      buf.append("\n\t").append(" specified as a parameter, the status of all streams are displayed.");
    } else if ("checkMQtoFileStatus".equals(command)) {
      buf.append("\n\t").append("Print the status of the JMS to file bridge.");
    } else if ("checkFileToMQStatus".equals(command)) {
      buf.append("\n\t").append("Print the status of the file to JMS bridge.");
    } else if ("getSubscriptions".equals(command)) {
      buf.append("[<context>] <clientID>");
      buf.append("\n\t").append("Print the list of subscription for the specified client identifier.");
      buf.append("\n\t").append("If the context is not specified, the default one is used.");
    } else if ("queryNames".equals(command)) {
      buf.append("<exp>");
      buf.append("\n\t").append("Returns the names of MBeans controlled by the MBean server. The exp");
      buf.append("\n\t").append("parameter allows to filter the MBeans.");
    } else if ("getAttribute".equals(command)) {
      buf.append("<obj> <att>");
      buf.append("\n\t").append("Returns the value of a specific attribute of a named MBean. The MBean");
      buf.append("\n\t").append("is identified by the obj parameter and the attribute is given by the");
      buf.append("\n\t").append("att parameter.");
    } else if ("getMBeanInfo".equals(command)) {
      buf.append("<obj>");
      buf.append("\n\t").append("Returns all the attributes that an MBean exposes for management. The");
      buf.append("\n\t").append("MBean is identified by the obj parameter.");
    } else {
      // An unknown command prints only this line, with no usage text and no trailing blank line.
      System.out.println("Unknown command: " + command);
      return;
    }
    // This newline plus the one added by println leaves a blank line after each command's text.
    // That separates the entries when usage() prints several in a row.
    buf.append('\n');
    System.out.println(buf.toString());
  }

  /**
   * A failing shutdown prints only the exception message, on stderr.
   */
  public void shutdown() {
    try {
      MqttShellActivator.shutdown();
    } catch (Exception exc) {
      // Only the message is printed, so an exception with a null message prints the line "null".
      System.err.println(exc.getMessage());
    }
  }

  /**
   * Reads one attribute of the platform MBean "java.lang:type=<type>", e.g.
   * "java.lang:type=OperatingSystem" with ProcessCpuLoad. Every failure, including a null value
   * reaching toString, is printed with ERROR_PREFIX.
   */
  private void printJavaAttribute(String type, String attName) {
    try {
      // The ObjectName(domain, table) constructor takes a table of key properties. With the single
      // TYPE key this yields names such as java.lang:type=Threading, with no other keys.
      Hashtable<String, String> jmxProperties = new Hashtable<String, String>();
      jmxProperties.put(TYPE, type);
      ObjectName name = new ObjectName(JAVA_JMX_DOMAIN, jmxProperties);
      Object value = JoramMQJmxHelper.getHelper().getAttribute(name, attName);
      // Each call prints exactly one line, either the value or an error, so the output of a
      // multi-attribute command stays aligned with its arguments.
      System.out.println(value.toString());
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  /**
   * Each attribute is read in a separate call with its own error handling. An unknown name prints
   * an error line and the remaining names are still read, e.g. "ProcessCpuLoad Foo
   * TotalPhysicalMemorySize" prints a value, an error, then a value.
   */
  public void getOperatingSystemAttribute(String[] atts) {
    if (atts == null || atts.length < 1) {
      help("getOperatingSystemAttribute");
      return;
    }

    for (String att : atts) {
      printJavaAttribute(OPERATING_SYSTEM_JMX_MBEAN, att);
    }
  }

  /**
   * Prints ProcessCpuLoad as the platform MBean returns it: a double between 0.0 and 1.0, or a
   * negative value when the JVM cannot measure it.
   */
  public void processCpuLoad() {
    printJavaAttribute(OPERATING_SYSTEM_JMX_MBEAN, PROCESS_CPU_LOAD_JMX_ATT);
  }

  /**
   * Prints ProcessCpuTime in nanoseconds as the platform MBean returns it. The platform reports -1
   * when the value is not supported.
   */
  public void processCpuTime() {
    printJavaAttribute(OPERATING_SYSTEM_JMX_MBEAN, PROCESS_CPU_TIME_JMX_ATT);
  }

  /**
   * Same as processCpuLoad, but for the load of the whole machine rather than of this JVM process.
   */
  public void systemCpuLoad() {
    printJavaAttribute(OPERATING_SYSTEM_JMX_MBEAN, SYSTEM_CPU_LOAD_JMX_ATT);
  }

  /**
   * The help key "getRuntimeAttribute" is spelled as in help(). Both must change together or the
   * usage turns into "Unknown command".
   */
  public void getRuntimeAttribute(String[] atts) {
    if (atts == null || atts.length < 1) {
      help("getRuntimeAttribute");
      return;
    }

    for (String att : atts) {
      printJavaAttribute(RUNTIME_JMX_MBEAN, att);
    }
  }

  /**
   * Same per-attribute loop as getOperatingSystemAttribute, against the Threading MBean. For
   * example, "ThreadCount PeakThreadCount" prints two lines in that order.
   */
  public void getThreadingAttribute(String[] atts) {
    if (atts == null || atts.length < 1) {
      help("getThreadingAttribute");
      return;
    }

    for (String att : atts) {
      printJavaAttribute(THREADING_JMX_MBEAN, att);
    }
  }

  /**
   * Only the first argument, the target directory, is used. Later arguments are ignored.
   */
  public void backup(String[] atts) {
    if (atts == null || atts.length < 1) {
      help("backup");
      return;
    }

    try {
      // The helper performs the backup and returns the backup file name, which is echoed on its
      // own line. Nothing else is printed on success.
      String filename = JoramMQJmxHelper.getHelper().backupServer(atts[0]);
      System.out.println(filename);
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  /**
   * Exactly two arguments are required: logger name, then level name. The signature array must
   * list the operation's parameter types for the MBean server to find it.
   */
  public void setLoggerLevel(String[] atts) {
    if (atts == null || atts.length != 2) {
      help("setLoggerLevel");
      return;
    }

    try {
      // Invoked on the server MBean named by JmxHelper.createSCServerName(), and the return value
      // is discarded. On success nothing is printed, so no output means the level was set.
      JoramMQJmxHelper.getHelper().getMBeanServer().invoke(
                                                           JmxHelper.createSCServerName(),
                                                           "setLoggerLevel",
                                                           new Object[] { atts[0], atts[1] },
                                                           new String[] { String.class.getName(),
                                                                         String.class.getName() });
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  /**
   * Exactly one argument, the target file name, is accepted.
   */
  public void dumpServerState(String[] atts) {
    // A missing file name or a second argument prints help instead of invoking anything.
    if (atts == null || atts.length != 1) {
      help("dumpServerState");
      return;
    }

    try {
      // Same server MBean as setLoggerLevel, with the file name passed unchanged as the single
      // String parameter. Success produces no output and only a failure prints a line.
      JoramMQJmxHelper.getHelper().getMBeanServer().invoke(
                                                           JmxHelper.createSCServerName(),
                                                           "dumpServerState",
                                                           new Object[] { atts[0] },
                                                           new String[] { String.class.getName() });
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  /**
   * Reads JoramMQVersion from this host's connector manager MBean. println(Object) is used, so a
   * null attribute value prints "null" instead of failing.
   */
  public void getJoramMQVersion() {
    try {
      Object ret = JoramMQJmxHelper.getHelper().getConnectorManagerAttribute(getHostname(),
                                                                             "JoramMQVersion");
      System.out.println(ret);
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  /**
   * Same read as getJoramMQVersion, for the JoramMQLicense attribute of the connector manager.
   */
  public void getJoramMQLicense() {
    try {
      Object ret = JoramMQJmxHelper.getHelper().getConnectorManagerAttribute(getHostname(),
                                                                             "JoramMQLicense");
      System.out.println(ret);
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  /**
   * Same read as getJoramMQVersion, for the JoramMQExpiration attribute, printed as the MBean's
   * value renders through println(Object).
   */
  public void getJoramMQExpiration() {
    try {
      Object ret = JoramMQJmxHelper.getHelper().getConnectorManagerAttribute(getHostname(),
                                                                             "JoramMQExpiration");
      System.out.println(ret);
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  /**
   * Invokes the argument-free dumpConnections operation on the connector manager and prints its
   * return value, which covers all connections in one call.
   */
  public void dumpConnections() {
    try {
      Object ret = JoramMQJmxHelper.getHelper().connectorManagerInvoke(getHostname(),
                                                                       "dumpConnections");
      System.out.println(ret);
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  /**
   * A single try covers the loop, so the first failing client id stops the ones after it.
   */
  public void dumpConnection(String[] args) {
    try {
      // Unlike most commands, a null or empty argument list prints this fixed usage line rather
      // than calling help().
      if (args != null && args.length >= 1) {
        for (String clientId : args) {
          // Each id is looked up by a separate helper call, and each result is printed on its own
          // line in argument order.
          Object ret = JoramMQJmxHelper.getHelper().dumpConnection(getHostname(),
                                                                   clientId);
          System.out.println(ret);
        }
      } else {
        System.out.println("Usage: dumpConnection clientId1 [clientId2 ..]");
      }
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  /**
   * As in dumpConnection, the first failure stops the remaining client ids.
   */
  public void closeConnection(String[] args) {
    try {
      // Each id is closed by its own helper call and the helper's return value is printed. An
      // empty or null list prints the fixed usage line without closing anything.
      if (args != null && args.length >= 1) {
        for (String clientId : args) {
          Object ret = JoramMQJmxHelper.getHelper().closeConnection(getHostname(),
                                                                    clientId);
          System.out.println(ret);
        }
      } else {
        System.out.println("Usage: closeConnection clientId1 [clientId2 ..]");
      }
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  /**
   * Prints "<connectorId>.<attName> : <value>", e.g. "tcp.ConnectionCount : 3".
   */
  private void printConnectorAttribute(String attName, String connectorId) {
    try {
      // The connector MBean name depends on both this host and the connector id. An id with no
      // registered MBean therefore fails the read and prints the error prefix and message instead
      // of a value.
      ObjectName name = JmxHelper.createConnectorName(getHostname(), connectorId);
      Object value = JoramMQJmxHelper.getHelper().getAttribute(name, attName);
      System.out.println(connectorId + "." + attName + " : " + value.toString());
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  /**
   * Each connector id gets its own line, e.g. "tcp ssl" prints "tcp.ConnectionCount : n" and then
   * "ssl.ConnectionCount : m".
   */
  public void connectionCount(String[] args) {
    if (args.length < 1) {
      help("connectionCount");
      return;
    }
    for (String connectorId : args) {
      printConnectorAttribute("ConnectionCount", connectorId);
    }
  }

  /**
   * Reads one attribute of this host's connector manager MBean. The two expected JMX lookup
   * failures get messages that name the attribute, and any other failure falls back to the
   * exception message.
   */
  private void printAdapterAttribute(String attName) {
    // The name is declared outside the try so the InstanceNotFoundException message can show it.
    // It is still null if building the name failed.
    ObjectName name = null;
    try {
      name = JmxHelper.createConnectorManagerName(getHostname());
      // The connector manager name is built per call from the cached host name, so both rate
      // commands query the same MBean.
      Object value = JoramMQJmxHelper.getHelper().getAttribute(name, attName);
      System.out.println(value.toString());
    } catch (AttributeNotFoundException exc) {
      System.out.println(ERROR_PREFIX + "AttributeNotFoundException: The attribute \"" + attName + "\" is not accessible in the MBean.");
    } catch (InstanceNotFoundException exc) {
      System.out.println(ERROR_PREFIX + "InstanceNotFoundException: The MBean specified is not registered in the MBean server. (attribute \"" + attName + "\", objectName \"" + name + "\")");
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  public void publishReceivedRate(String[] args) {
    // Reads PublishReceivedRate through printAdapterAttribute, so a missing attribute prints the
    // dedicated AttributeNotFoundException line rather than a bare message.
    printAdapterAttribute("PublishReceivedRate");
  }

  public void publishSentRate(String[] args) {
    // Same as publishReceivedRate, but for PublishSentRate, the rate of Publish messages sent by
    // the server.
    printAdapterAttribute("PublishSentRate");
  }

  // If the client is not connected and no mbean is registered
  // automatically creates a MBean to get the attribute value
  private void enableClientMBean(String clientId) throws Exception {
    JoramMQJmxHelper.getHelper().enableClientMBean(getHostname(), clientId);
  }

  /**
   * Counterpart of enableClientMBean. printClientAttribute calls it in a finally block, so a
   * temporary MBean is removed even when the retried read fails.
   */
  private void disableClientMBean(String clientId) throws Exception {
    JoramMQJmxHelper.getHelper().disableClientMBean(getHostname(), clientId);
  }

  /**
   * Reads a client MBean attribute. When no MBean is registered for the client, one is enabled
   * just long enough for a second read.
   */
  private void printClientAttribute(String attName,
                                    String clientId) {
    try {
      // The client MBean name is built once from host and client id, so the first read and the
      // retry address the same name.
      ObjectName name = JmxHelper.createClientName(getHostname(), clientId);
      Object value;

      try {
        // When the client already has a registered MBean, this first read succeeds and no MBean is
        // enabled or disabled.
        value = JoramMQJmxHelper.getHelper().getAttribute(name, attName);
      } catch (InstanceNotFoundException notFoundExc) {
        // If the client is not connected and no mbean is registered
        // automatically creates a MBean to get the attribute value.
        enableClientMBean(clientId);
        // The retry has its own try so the finally below runs once the temporary MBean exists. An
        // exception from the retry still reaches the outer catch and is printed.
        try {
          value = JoramMQJmxHelper.getHelper().getAttribute(name, attName);
        } finally {
          // If disabling throws, Java's finally semantics let that exception replace any exception
          // from the retry, and the outer catch prints the disable failure.
          disableClientMBean(clientId);
        }
      }

      // value comes from one of the two reads. In the retry path the MBean may already be
      // disabled, but the value was read before that.
      System.out.println(value.toString());
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  /**
   * Prints one line per client id holding the Connected attribute's toString, without the id.
   * Output lines therefore follow argument order, and a failure for one id does not stop the rest.
   */
  public void isConnected(String[] args) {
    if (args == null || args.length < 1) {
      help("isConnected");
      return;
    }

    for (String clientId : args) {
      printClientAttribute("Connected", clientId);
    }
  }

  /**
   * Same loop as isConnected, reading ToDeliverMessageCount, the number of messages still waiting
   * for each client.
   */
  public void toDeliverCount(String[] args) {
    if (args == null || args.length < 1) {
      help("toDeliverCount");
      return;
    }

    for (String clientId : args) {
      printClientAttribute("ToDeliverMessageCount", clientId);
    }
  }

  /**
   * Same loop as isConnected, reading QueuingCountPerMinute for each client id in order.
   */
  public void queuingCountPerMin(String[] args) {
    if (args == null || args.length < 1) {
      help("queuingCountPerMin");
      return;
    }

    for (String clientId : args) {
      printClientAttribute("QueuingCountPerMinute", clientId);
    }
  }

  /**
   * The first argument is the attribute name and every later one is a client id, so "Connected c1
   * c2" prints two values. At least one client id is required.
   */
  public void printClientAttribute(String[] args) {
    if (args == null || args.length < 2) {
      help("printClientAttribute");
      return;
    }

    // att also tracks the loop's state: null means the next argument is still the attribute name,
    // and any later argument is treated as a client id.
    String att = null;
    for (String arg : args) {
      if (att == null) {
        // Get attribute name
        att = arg;
        continue;
      }

      printClientAttribute(att, arg);
    }
  }

  public void deleteSessions(String[] args) {
    // "-quiet" counts as an option only in last position. For example, "c1 c2 -quiet" deletes c1
    // and c2 quietly, and "-quiet" alone prints help because no client id is left.
    boolean quiet = false;
    if (args == null || args.length < 1) {
      help("deleteSessions");
      return;
    } else if ("-quiet".equals(args[args.length -1])) {
      quiet = true;
      if (args.length < 2) {
        help("deleteSessions");
        return;
      }
    }

    for (String clientId : args) {
      // "-quiet" anywhere in the list is skipped as an id, but it sets quiet only in last
      // position. For example, "c1 -quiet c2" deletes c1 and c2 with verbose output.
      if ("-quiet".equals(clientId)) {
        continue;
      }
      // Each client id has its own try, so a failure on one id is printed and the remaining ids
      // are still processed.
      try {
        Object ret = JoramMQJmxHelper.getHelper().deleteSessions(getHostname(),
                                                                 clientId,
                                                                 quiet);
        System.out.println(ret);
      } catch (Exception exc) {
        System.out.println(ERROR_PREFIX + exc.getMessage());
      }
    }
  }

  /**
   * Accepted forms are "filter duration", "filter duration except", "filter duration -quiet" and
   * "filter duration except -quiet". When the third argument is -quiet, a fourth argument is not
   * checked.
   */
  public void deleteOldSessions(String[] args) {
    // Two to four arguments are accepted. For example, "* 3600 test -quiet" sends filter null,
    // delay 3600, except "test" and quiet true.
    if (args == null || args.length < 2 || args.length > 4) {
      help("deleteOldSessions");
      return;
    }

    try {
      String filter = args[0];
      // "*" stands for no filter and is sent as null.
      if (WILDCARD.equals(filter)) {
        filter = null;
      }
      // A non-numeric duration throws NumberFormatException, which is printed with the error
      // prefix and nothing is deleted.
      int delay = Integer.parseInt(args[1]);
      String except = null;
      boolean quiet = false;

      // Trace for "a* 60 -quiet": args[2] sets quiet, except stays null, and the fourth-argument
      // check below is skipped.
      if (args.length > 2) {
        if ("-quiet".equals(args[2])) {
          quiet = true;
        }	else {
          // Any third argument other than "-quiet" becomes the except value as typed. No wildcard
          // conversion is applied to it, unlike filter.
          except = args[2];
        }
        // Only a real except value lets a fourth argument appear, and that argument must be
        // "-quiet" or the usage is printed instead.
        if (except != null) {
          if (args.length > 3) {
            if (!"-quiet".equals(args[3])) {
              help("deleteOldSessions");
              return;
            }
            quiet = true;
          }
        }
      }

      // The helper receives filter, delay, except and quiet in that order, with null standing for
      // an absent filter or except.
      Object ret = JoramMQJmxHelper.getHelper().deleteOldSessions(getHostname(),
                                                                  filter,
                                                                  delay,
                                                                  except,
                                                                  quiet);
      System.out.println(ret);
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  /**
   * Like the other client manager commands below, this invokes an operation with no parameters on
   * this host's client manager MBean and prints the returned object as is.
   */
  public void dumpClientIds() {
    try {
      Object ret = JoramMQJmxHelper.getHelper().clientManagerInvoke(getHostname(),
                                                                    "dumpClientIds");
      System.out.println(ret);
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  /**
   * Same call shape as dumpClientIds, but invokes logClientIds, which the usage text describes as
   * also writing the list to the log.
   */
  public void logClientIds() {
    try {
      Object ret = JoramMQJmxHelper.getHelper().clientManagerInvoke(getHostname(),
                                                                    "logClientIds");
      System.out.println(ret);
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  /**
   * Invokes dumpDurableClientIds, which the usage text describes as limited to sessions with
   * clean=false.
   */
  public void dumpDurableClientIds() {
    try {
      Object ret = JoramMQJmxHelper.getHelper().clientManagerInvoke(getHostname(),
                                                                    "dumpDurableClientIds");
      System.out.println(ret);
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  /**
   * Durable counterpart of logClientIds, printed the same way.
   */
  public void logDurableClientIds() {
    try {
      Object ret = JoramMQJmxHelper.getHelper().clientManagerInvoke(getHostname(),
                                                                    "logDurableClientIds");
      System.out.println(ret);
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  /**
   * The ids are joined with a trailing comma, e.g. "c1 c2" becomes "c1,c2,". With no arguments an
   * empty string is sent.
   */
  public void dumpClient(String[] args) {
    try {
      StringBuilder clientIds = new StringBuilder();
      if (args != null && args.length >= 1) {
        for (String clientId : args) {
          clientIds.append(clientId).append(',');
        }
      }
      // The whole id list goes to the helper in a single call as one string, rather than one call
      // per id.
      Object ret = JoramMQJmxHelper.getHelper().dumpClient(getHostname(),
                                                           clientIds.toString());
      System.out.println(ret);
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  /**
   * The shell name dumpSessions maps to the client manager operation dumpClients, and logSessions
   * maps to logClients. Renaming the command or the operation breaks this mapping.
   */
  public void dumpSessions() {
    try {
      Object ret = JoramMQJmxHelper.getHelper().clientManagerInvoke(getHostname(),
                                                                    "dumpClients");
      System.out.println(ret);
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  /**
   * Invokes the logClients operation and prints its return value in the same way as dumpSessions.
   */
  public void logSessions() {
    try {
      Object ret = JoramMQJmxHelper.getHelper().clientManagerInvoke(getHostname(),
                                                                    "logClients");
      System.out.println(ret);
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  /**
   * The threshold must parse as an int. Any extra arguments are ignored.
   */
  public void checkToDeliverMessageCount(String[] args) {
    try {
      if (args != null && args.length >= 1) {
        // For example, "100" sends threshold 100. "1e3", "abc" or an empty string fail
        // Integer.parseInt and print the NumberFormatException message after the prefix.
        int threshold = Integer.parseInt(args[0]);
        Object ret = JoramMQJmxHelper.getHelper().checkToDeliverMessageCount(getHostname(), threshold);
        System.out.println(ret);
      } else {
        // A missing threshold prints this fixed error line rather than calling help().
        System.out.println(ERROR_PREFIX + "Should provide an integer parameter.");
      }
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  public void checkNotAckedSize(String[] args) {
    try {
      if (args != null && args.length >= 1) {
        // Same parsing as checkToDeliverMessageCount. Because the threshold is an int, values
        // above 2147483647 fail to parse and print an error.
        int threshold = Integer.parseInt(args[0]);
        Object ret = JoramMQJmxHelper.getHelper().checkNotAckedSize(getHostname(), threshold);
        System.out.println(ret);
      } else {
        System.out.println(ERROR_PREFIX + "Should provide an integer parameter.");
      }
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  public void checkDisconnectionTime(String[] args) {
    try {
      if (args != null && args.length >= 1) {
        // Parsed as a long, unlike the other check thresholds. The usage text gives it in seconds.
        long threshold = Long.parseLong(args[0]);
        Object ret = JoramMQJmxHelper.getHelper().checkDisconnectionTime(getHostname(), threshold);
        System.out.println(ret);
      } else {
        // The message says integer, and a long is accepted here.
        System.out.println(ERROR_PREFIX + "Should provide an integer parameter.");
      }
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  /**
   * With one argument that value is the client id and the default context is used. With two
   * arguments the first is the context and the second is the client id. Any further arguments are
   * ignored.
   */
  public void getSubscriptions(String[] args) {
    try {
      if (args == null || args.length < 1) {
        help("getSubscriptions");
        return;
      }

      String ret = null;
      if (args.length == 1) {
        // A single argument selects the two-parameter helper form, which uses the default context.
        ret = JoramMQJmxHelper.getHelper().getSubscriptions(getHostname(), args[0]);
      } else {
        ret = JoramMQJmxHelper.getHelper().getSubscriptions(getHostname(), args[0], args[1]);
      }
      // ret is a String, so a null from the helper prints "null".
      System.out.println(ret);
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  public void queryNames() {
    // An array holding one null passes the length check in queryNames(String[]) and leads to a
    // null ObjectName, so this no-argument form lists every MBean.
    queryNames(new String[]{null});
  }

  /**
   * Exactly one argument is accepted. The value "*" (any case) or null becomes a null ObjectName,
   * which JMX treats as matching every MBean. The query expression is always null, so nothing is
   * filtered further.
   */
  public void queryNames(String[] args) {
    if (args == null || args.length != 1) {
      help("queryNames");
      return;
    }

    try {
      ObjectName objName = null;
      // The length is already known to be 1 here. The null test covers the array built by
      // queryNames().
      if (args.length > 0 && args[0] != null) {
        String arg = args[0];
        if (WILDCARD.equalsIgnoreCase(arg)) {
          objName = null;
        } else {
          // getInstance rejects a malformed name with MalformedObjectNameException, which is
          // printed with the prefix. A pattern such as "java.lang:*" is accepted and can match
          // several MBeans.
          objName = ObjectName.getInstance(arg);
        }
      }
      QueryExp query = null;

      Set<ObjectName> value = JoramMQJmxHelper.getHelper().queryNames(objName, query);
      // The header is printed even when the set is empty, so an unmatched pattern shows only
      // "ObjectNames:". The order of the names follows the returned Set.
      System.out.println("ObjectNames:");
      for (ObjectName obj : value) {
        System.out.println(obj);
      }
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  /**
   * Exactly two arguments are required, e.g. "java.lang:type=Runtime Uptime". Unlike
   * printJavaAttribute, println(Object) is used, so a null value prints "null".
   */
  public void getAttribute(String[] args) {
    if (args == null || args.length != 2) {
      help("getAttribute");
      return;
    }

    try {
      String objectName = args[0];
      String attName = args[1];
      // A malformed name fails here with MalformedObjectNameException before any MBean is
      // contacted.
      ObjectName objName = ObjectName.getInstance(objectName);
      Object value = JoramMQJmxHelper.getHelper().getAttribute(objName, attName);
      System.out.println(value);
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  /**
   * Prints one line per attribute as "<obj> <attribute>", with the object name echoed exactly as
   * typed.
   */
  public void getMBeanInfo(String[] args) {
    if (args == null || args.length != 1) {
      help("getMBeanInfo");
      return;
    }

    try {
      String objectName = args[0];
      ObjectName objName = ObjectName.getInstance(objectName);
      MBeanInfo info = JoramMQJmxHelper.getHelper().getMBeanInfo(objName);

      // Only attribute names are listed. Operations, types and descriptions in the MBeanInfo are
      // not printed, and an MBean with no attributes prints nothing.
      MBeanAttributeInfo[] attributes = info.getAttributes();
      for (MBeanAttributeInfo attribute : attributes) {
        StringBuffer buff = new StringBuffer();
        buff.append(objectName).append(" ").append(attribute.getName());
        System.out.println(buff.toString());
      }
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  public void cleanExpiredMessages(String[] args) {
    // For example, "true" or "TRUE" selects quiet output, "yes" leaves verbose output, and two
    // arguments print help without cleaning anything.
    boolean quiet = false;
    // A null array is handled like an empty one: quiet stays false and the operation still runs.
    if (args != null) {
      if (args.length > 1) {
        help("cleanExpiredMessages");
        return;
      } else if (args.length == 1) {
        // Boolean.parseBoolean returns true only for "true" in any case. Every other value, and a
        // missing argument, leaves quiet false.
        quiet = Boolean.parseBoolean(args[0]);
      }
    }

    try {
    	// quiet is autoboxed for the Object array, while the signature names the primitive
    	// "boolean" type declared by the operation.
    	Object ret = JoramMQJmxHelper.getHelper().clientManagerInvoke(getHostname(),
    					                                                              "cleanExpiredMessages",
    					                                                              new Object[] { quiet },
    					                                                              new String[] { boolean.class.getName() });
      // The operation's return value is printed as is, so the verbose or quiet text comes from the
      // client manager.
      System.out.println(ret);
    } catch (Exception exc) {
      System.out.println(ERROR_PREFIX + exc.getMessage());
    }
  }

  /**
   * Key of the platform MBean names built in printJavaAttribute.
   */
  final static String TYPE = "type";
  /**
   * Attribute names read from each MqttBridge MBean by checkMqttBridgeStatus. They must match what
   * those MBeans expose, or the read throws and ends the command.
   */
  public final static String MQTTBRIDGE_STREAM_ATT = "Name";
  public final static String MQTTBRIDGE_CLIENTID_ATT = "ClientId";
  public final static String MQTTBRIDGE_LOCALID_ATT = "LocalId";
  public final static String MQTTBRIDGE_STATUS_ATT = "Status";
  public final static String MQTTBRIDGE_LASTCONNECT_ATT = "LastConnect";
  public final static String MQTTBRIDGE_LASTDISCONNECT_ATT = "LastDisconnect";
  public final static String MQTTBRIDGE_SUCCESSFUL_ATT = "SuccessfulConnections";
  public final static String MQTTBRIDGE_ATTEMPTS_ATT = "ReconnectAttempts";
  public final static String MQTTBRIDGE_FORWARDED_ATT = "Forwarded";
  public final static String MQTTBRIDGE_QUEUED_ATT = "Queued";

  /**
   * Without streams, the pattern has no host key and matches MqttBridge MBeans of every host.
   * Named streams are looked up only under this server's host.
   */
  public void checkMqttBridgeStatus(String[] streams) {
    // Collects the matching MqttBridge MBean names first, then prints four lines for each one.
    // Failures go to the log at WARN and to stderr.
    try {
      JmxHelper helper = JoramMQJmxHelper.getHelper();
      Set<ObjectName> onames = null;
      // An empty array is handled like null and gives the all-hosts pattern.
      if ((streams == null) || (streams.length == 0)) {
        onames = helper.queryNames(ObjectName.getInstance("com.talvevik.jorammq:manager=MqttBridge,*"),
                                   null);
      } else {
        onames = new HashSet<ObjectName>();
        // One builder is reused. setLength(len) cuts it back to the ",stream=" prefix after each
        // name, e.g. "...host=h,stream=s1" and then "...host=h,stream=s2".
        StringBuilder strbuf = new StringBuilder();
        strbuf.append("com.talvevik.jorammq:manager=MqttBridge,host=");
        strbuf.append(getHostname());
        strbuf.append(",stream=");
        int len = strbuf.length();
          
        for (String name : streams) {
          // The stream name is inserted unquoted. A name with ObjectName syntax characters makes
          // getInstance throw, which aborts the whole command.
          strbuf.append(name);
          // Collecting into a HashSet means a stream named twice is reported once.
          onames.addAll(helper.queryNames(ObjectName.getInstance(strbuf.toString()), null));
          strbuf.setLength(len);
        }
      }
      
      // Any failing read ends the whole command at the outer catch, so bridges after it in the set
      // are not printed. Their order follows the HashSet or the returned Set.
      for (ObjectName oname : onames) {
        // The four identity attributes are cast to String, so a value of another type throws
        // ClassCastException, which the outer catch handles.
        String name = (String) helper.getAttribute(oname, MQTTBRIDGE_STREAM_ATT);
        String status = (String) helper.getAttribute(oname, MQTTBRIDGE_STATUS_ATT);
        String clientId = (String) helper.getAttribute(oname, MQTTBRIDGE_CLIENTID_ATT);
        String localId = (String) helper.getAttribute(oname, MQTTBRIDGE_LOCALID_ATT);
        // LocalId is printed only when it differs from ClientId.
        if (clientId.equals(localId)) {
          System.out.println("MQTTBridge stream=" + name + ", ClientId=" +  clientId + ' ' + status);
        } else {
          System.out.println("MQTTBridge stream=" + name + ", LocalId=" +  localId + ", ClientId=" +  clientId + ' ' + status);
        }
        // The counters are joined by string concatenation, so a null attribute prints as "null"
        // rather than failing.
        System.out.println(" # Last connection: " + helper.getAttribute(oname, MQTTBRIDGE_LASTCONNECT_ATT) + " / " + helper.getAttribute(oname, MQTTBRIDGE_SUCCESSFUL_ATT) + " successful");
        System.out.println(" # Last disconnection: " + helper.getAttribute(oname, MQTTBRIDGE_LASTDISCONNECT_ATT) + " (" + helper.getAttribute(oname, MQTTBRIDGE_ATTEMPTS_ATT) + " ongoing attempts)");
        System.out.println(" # " + helper.getAttribute(oname, MQTTBRIDGE_FORWARDED_ATT) + " forwarded messages since last boot");
        // The Waiting count is read from the client that has the bridge's LocalId, not its
        // ClientId.
        System.out.println(" # Queued: " + helper.getAttribute(oname, MQTTBRIDGE_QUEUED_ATT) + ", Waiting: " + helper.getClientAttribute(getHostname(), localId, "ToDeliverMessageCount"));
      }
    } catch (Exception exc) {
      // With DEBUG enabled the full stack trace is logged, and otherwise only the message. Both
      // are logged at WARN level.
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.WARN, "checkMqttBridgeStatus: error", exc);
      } else {
        logger.log(BasicLevel.WARN, "checkMqttBridgeStatus: "+ exc.getMessage());
      }
      // Unlike most commands, the failure goes to stderr, prefixed with the command name instead
      // of ERROR_PREFIX.
      System.err.println("checkMqttBridgeStatus: " + exc.getMessage());
    }
  }

  /**
   * Failures here are only logged. Nothing is written to stdout or stderr.
   */
  public void getMQBridgeStatus(String stream) {
    try {
      JmxHelper helper = JoramMQJmxHelper.getHelper();
      // Reads Status for the named stream from this host's MQBridge manager and prints it through
      // println(Object), so a null value prints "null".
      System.out.println(helper.getMQBridgeManagerAttribute(getHostname(), stream, "Status"));
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.WARN, "getMQBridgeStatus: error", exc);
      } else {
        logger.log(BasicLevel.WARN, "getMQBridgeStatus: "+ exc.getMessage());
      }
    }
  }

  /**
   * Same as getMQBridgeStatus but reads Forwarded. Failures are likewise only logged.
   */
  public void getMQBridgeForwarded(String stream) {
    try {
      JmxHelper helper = JoramMQJmxHelper.getHelper();
      System.out.println(helper.getMQBridgeManagerAttribute(getHostname(), stream, "Forwarded"));
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.WARN, "getMQBridgeForwarded: error", exc);
      } else {
        logger.log(BasicLevel.WARN, "getMQBridgeForwarded: "+ exc.getMessage());
      }
    }
  }

  /**
   * Same query scheme as checkMqttBridgeStatus, but on MQBridge MBeans. The query can also return
   * per-canal MBeans, which the filter below drops. Failures are only logged.
   */
  public void checkMQBridgeStatus(String[] streams) {
    try {
      JmxHelper helper = JoramMQJmxHelper.getHelper();
      Set<ObjectName> onames = null;
      if ((streams == null) || (streams.length == 0)) {
        // Without streams, the pattern matches MQBridge MBeans of any host, including canal
        // MBeans, which the loop below skips.
        onames = helper.queryNames(ObjectName.getInstance("com.talvevik.jorammq:manager=MQBridge,*"),
                                   null);
      } else {
        onames = new HashSet<ObjectName>();
        StringBuilder strbuf = new StringBuilder();
        strbuf.append("com.talvevik.jorammq:manager=MQBridge,host=");
        strbuf.append(getHostname());
        strbuf.append(",stream=");
        int len = strbuf.length();
          
        for (String name : streams) {
          strbuf.append(name);
          // Each stream name gives an exact, unquoted pattern. A name with no registered MBean
          // adds nothing and produces no output rather than an error.
          onames.addAll(helper.queryNames(ObjectName.getInstance(strbuf.toString()), null));
          strbuf.setLength(len);
        }
      }
      
      for (ObjectName oname : onames) {
        // Only stream MBeans, not their canals
        if ((oname.getKeyPropertyList().get("stream") != null) &&
            (oname.getKeyPropertyList().get("canal") == null)) {
          // print, not println: the returned status text is written exactly as returned.
          System.out.print(helper.mqBridgeManagerInvoke(oname, "printFullStatus"));
        }
      }
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.WARN, "checkMQBridgeStatus: error", exc);
      } else {
        logger.log(BasicLevel.WARN, "checkMQBridgeStatus: "+ exc.getMessage());
      }
    }
  }

  /**
   * Attribute names read from MQtoFile MBeans by checkMQtoFileStatus. Stored is shown as the count
   * of files stored since the last boot.
   */
  public final static String MQTOFILE_STREAM_ATT = "Name";
  public final static String MQTOFILE_STATUS_ATT = "Status";
  public final static String MQTOFILE_LASTCONNECT_ATT = "LastConnect";
  public final static String MQTOFILE_LASTDISCONNECT_ATT = "LastDisconnect";
  public final static String MQTOFILE_SUCCESSFUL_ATT = "SuccessfulConnections";
  public final static String MQTOFILE_ATTEMPTS_ATT = "ReconnectAttempts";
  public final static String MQTOFILE_STORED_ATT = "Stored";

  /**
   * Prints a header line and three indented detail lines for each matching MBean. When nothing
   * matches, nothing is printed. Any failed read ends the loop and is logged and written to
   * stderr.
   */
  public void checkMQtoFileStatus() {
    try {
      JmxHelper helper = JoramMQJmxHelper.getHelper();
      // Only MBeans with stream=in are queried, from any host.
      Set<ObjectName> onames = helper.queryNames(ObjectName.getInstance("com.talvevik.jorammq:manager=MQtoFile,stream=in,*"),
                                                 null);
      
      for (ObjectName oname : onames) {
        // Name and Status are cast to String for the header line. The counters below are
        // concatenated as objects.
        String name = (String) helper.getAttribute(oname, MQTOFILE_STREAM_ATT);
        String status = (String) helper.getAttribute(oname, MQTOFILE_STATUS_ATT);
        System.out.println("MQtoFile stream=" + name + ' ' + status);
        System.out.println(" # Last connection: " + helper.getAttribute(oname, MQTOFILE_LASTCONNECT_ATT) + " / " + helper.getAttribute(oname, MQTOFILE_SUCCESSFUL_ATT) + " successful");
        System.out.println(" # Last disconnection: " + helper.getAttribute(oname, MQTOFILE_LASTDISCONNECT_ATT) + " (" + helper.getAttribute(oname, MQTOFILE_ATTEMPTS_ATT) + " ongoing attempts)");
        System.out.println(" # " + helper.getAttribute(oname, MQTOFILE_STORED_ATT) + " files stored since last boot");
      }
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.WARN, "checkMQtoFileStatus: error", exc);
      } else {
        logger.log(BasicLevel.WARN, "checkMQtoFileStatus: "+ exc.getMessage());
      }
      System.err.println("checkMQtoFileStatus: " + exc.getMessage());
    }
  }

  /**
   * Attribute names read from FileToMQ MBeans by checkFileToMQStatus. Forwarded is shown as the
   * count of files forwarded since the last boot.
   */
  public final static String FILETOMQ_STREAM_ATT = "Name";
  public final static String FILETOMQ_STATUS_ATT = "Status";
  public final static String FILETOMQ_LASTCONNECT_ATT = "LastConnect";
  public final static String FILETOMQ_LASTDISCONNECT_ATT = "LastDisconnect";
  public final static String FILETOMQ_SUCCESSFUL_ATT = "SuccessfulConnections";
  public final static String FILETOMQ_ATTEMPTS_ATT = "ReconnectAttempts";
  public final static String FILETOMQ_FORWARDED_ATT = "Forwarded";

  /**
   * Mirrors checkMQtoFileStatus for the other direction. It queries FileToMQ MBeans with
   * stream=out and reports Forwarded where the other reports Stored.
   */
  public void checkFileToMQStatus() {
    try {
      JmxHelper helper = JoramMQJmxHelper.getHelper();
      // Only MBeans with stream=out are queried, from any host.
      Set<ObjectName> onames = helper.queryNames(ObjectName.getInstance("com.talvevik.jorammq:manager=FileToMQ,stream=out,*"),
					                                         null);
      
      for (ObjectName oname : onames) {
        String name = (String) helper.getAttribute(oname, FILETOMQ_STREAM_ATT);
        String status = (String) helper.getAttribute(oname, FILETOMQ_STATUS_ATT);
        System.out.println("FileToMQ stream=" + name + ' ' + status);
        System.out.println(" # Last connection: " + helper.getAttribute(oname, FILETOMQ_LASTCONNECT_ATT) + " / " + helper.getAttribute(oname, FILETOMQ_SUCCESSFUL_ATT) + " successful");
        System.out.println(" # Last disconnection: " + helper.getAttribute(oname, FILETOMQ_LASTDISCONNECT_ATT) + " (" + helper.getAttribute(oname, FILETOMQ_ATTEMPTS_ATT) + " ongoing attempts)");
        System.out.println(" # " + helper.getAttribute(oname, FILETOMQ_FORWARDED_ATT) + " files forwarded since last boot");
      }
    } catch (Exception exc) {
      // Same logging scheme as the other bridge commands: stack trace at DEBUG, message only
      // otherwise, then a line on stderr.
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.WARN, "checkFileToMQStatus: error", exc);
      } else {
        logger.log(BasicLevel.WARN, "checkFileToMQStatus: "+ exc.getMessage());
      }
      System.err.println("checkFileToMQStatus: " + exc.getMessage());
    }
  }
}
