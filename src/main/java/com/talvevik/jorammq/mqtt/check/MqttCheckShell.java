/*
 * Shell commands that read attributes of one connector's status MBean over JMX and print them,
 * plus one command that writes a server-state dump to a file. Each command method checks how many
 * arguments it got and builds the MBean name from this server's host name and the connector id. It
 * then reads the attribute through JoramMQJmxHelper and prints the value, or "Error: " and the
 * exception, on standard output. The host name is looked up once and cached. A wrong argument
 * count prints usage: through help for the three single-argument commands, and as an inline line
 * for the other two.
 */
package com.talvevik.jorammq.mqtt.check;

import com.talvevik.jorammq.mqtt.JoramMQJmxHelper;

import fr.dyade.aaa.agent.AgentServer;

import java.util.Hashtable;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Administration tool.
 */
public class MqttCheckShell {

  /**
   * Optional command prefix shown in the usage text; help removes it before matching a command
   * name.
   */
  static final String NAMESPACE = "jorammq:mqtt";

  /**
   * Attribute names read from the status MBean; by the standard MBean naming rule they map to
   * getLatencyConnect, getLatencyPubSub and getStatusInfo.
   */
  static final String JMX_ATT_LATENCY_CONNECT = "LatencyConnect";
  static final String JMX_ATT_LATENCY_PUBSUB = "LatencyPubSub";
  static final String JMX_ATT_STATUS_INFO = "StatusInfo";

  /**
   * Each command name is also the name of the public method below that implements it.
   */
  static final String CMD_LATENCY_CONNECT = "getLatencyConnect";
  static final String CMD_LATENCY_PUBSUB = "getLatencyPubSub";
  static final String CMD_STATUS_INFO = "getStatusInfo";
  static final String CMD_GET_STATUS_ATT = "getStatusAttribute";
  static final String CMD_DUMP_SERVER_STATE = "dumpServerState";

  static String[] COMMANDS = {
    CMD_LATENCY_CONNECT,
    CMD_LATENCY_PUBSUB,
    CMD_STATUS_INFO,
    CMD_GET_STATUS_ATT,
    CMD_DUMP_SERVER_STATE
  };

  private String hostname;

  /**
   * The first call asks AgentServer for the host of this server's id and caches it. Any exception
   * reaches the calling command, which catches it and prints it.
   */
  private String getHostname() throws Exception {
    if (hostname == null) {
      hostname = AgentServer.getHostname(AgentServer.getServerId());
    }
    return hostname;
  }

  /**
   * Displays the help associated to the specified command.
   *
   * @param command  The command name for help.
   */
  private void help(String command) {
    if (command.startsWith(NAMESPACE)) {
    	command = command.substring(NAMESPACE.length());
    }
    StringBuffer buf = new StringBuffer();
    buf.append("Usage: [")
       .append(NAMESPACE)
       .append(":]")
       .append(command)
       .append(' ');
    // A known command gets its argument syntax and a one-line description. An unknown name is
    // reported on standard error and returns without printing usage.
    if (CMD_LATENCY_CONNECT.equals(command)) {
      buf.append("<connectorId>");
      buf.append("\n\t")
         .append("Returns the last connexion latency of the specified check component.");
    } else if (CMD_LATENCY_PUBSUB.equals(command)) {
        buf.append("<connectorId>");
        buf.append("\n\t")
           .append("Returns the last publish/Subscribe latency of the specified check component.");
    } else if (CMD_STATUS_INFO.equals(command)) {
      buf.append("<connectorId>");
      buf.append("\n\t")
         .append("Returns the last status of the specified check component.");
    } else if (CMD_DUMP_SERVER_STATE.equals(command)) {
        buf.append("<pathname>");
        buf.append("\n\t")
           .append("Dumps the state of the server in the specified file.");
    } else if (CMD_GET_STATUS_ATT.equals(command)) {
      buf.append("<connectorId> <att>");
      buf.append("\n\t")
      .append("Returns the last value of the attribute for the specified check component.");
    } else {
      System.err.println("Unknown command: " + command);
      return;
    }
    buf.append("\n\n");
    System.out.println(buf.toString());
  }
  
  /**
   * Builds the name in domain com.talvevik.jorammq with keys host, manager=Status and connector.
   * For example, host "h1" and connector "tcp-a" give connector=tcp-a, host=h1 and manager=Status.
   * A value that is not a legal unquoted JMX value, such as one with a comma, raises
   * MalformedObjectNameException, and Hashtable rejects a null value.
   */
  public static ObjectName createStatusName(String hostname, String connectorId) throws MalformedObjectNameException {
    Hashtable<String, String> jmxProperties = new Hashtable<String, String>();
    jmxProperties.put("host", hostname);
    jmxProperties.put("manager", "Status");
    jmxProperties.put("connector", connectorId);

    return new ObjectName("com.talvevik.jorammq", jmxProperties);
  }
  
  /**
   * Shared by the three single-argument commands. commandName is used only to pick the usage text
   * when the argument count is not exactly one.
   */
  private void printAttribute(String commandName, String attName, String[] args) {
    if (args.length != 1) {
      help(commandName);
      return;
    }
    
    String connectorId = args[0];

    try {
      ObjectName name = createStatusName(getHostname(), connectorId);
      
      Object value = JoramMQJmxHelper.getHelper().getAttribute(name, attName);
      System.out.println(value.toString());
      
    } catch (Exception exc) {
      System.out.println("Error: " + exc);
    }
  }
  
  /**
   * Prints the last connection latency of the specified check component.
   *
   * @param args  <connectorId>.
   */
  public void getLatencyConnect(String[] args) {
    printAttribute(CMD_LATENCY_CONNECT, JMX_ATT_LATENCY_CONNECT, args);
  }

  public void getLatencyPubSub(String[] args) {
    printAttribute(CMD_LATENCY_PUBSUB, JMX_ATT_LATENCY_PUBSUB, args);
  }
  
  public void getStatusInfo(String[] args) {
    printAttribute(CMD_STATUS_INFO, JMX_ATT_STATUS_INFO, args);
  }

  public void getStatusAttribute(String[] args) {
    // Takes any attribute name the status MBean exposes, for example NbTry or StatusMessage.
    if (args.length != 2) {
      System.out.println(CMD_GET_STATUS_ATT + " <connectorId> <attName>");
      return;
    }  
    String connectorId = args[0];
    String attName = args[1];
    try {
      ObjectName name = createStatusName(getHostname(), connectorId);
      
      Object value = JoramMQJmxHelper.getHelper().getAttribute(name, attName);
      System.out.println(value.toString());
      
    } catch (Exception exc) {
      System.out.println("Error: " + exc);
    }
  }
  
  public void dumpServerState(String[] args) {
    if (args.length != 1) {
      System.out.println(CMD_DUMP_SERVER_STATE + " <pathname>");
      return;
    }  

    String path = args[0];        
    try {
      // Passes no message, whereas the automatic dump in MqttServerStatus.setStatus passes the
      // reason for the failure.
      MqttCheckActivator.dumpServerState(path, null);
      System.out.println("dump file created");
    } catch (Exception exc) {
      System.out.println("Error: " + exc);
    }
  }
}
