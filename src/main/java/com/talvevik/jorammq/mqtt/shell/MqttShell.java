package com.talvevik.jorammq.mqtt.shell;

/**
 * Operations exposed as OSGi shell commands. The activator registers an implementation with
 * NAMESPACE as the command scope and COMMANDS as the function names, so each listed value is what
 * the shell looks up on that service when a user types the command.
 */
public interface MqttShell {
  /**
   * Used as the osgi.command.scope property; it qualifies every entry of COMMANDS, so changing it
   * changes the prefix users type.
   */
  final static String NAMESPACE = "jorammq:mqtt";
  
  // Server
  final static String HELP = "help";
  /**
   * USAGE is listed in COMMANDS and HELP is not, so only USAGE is registered as a shell function.
   */
  final static String USAGE = "usage";
  /**
   * Fields of an interface are implicitly public, static and final, so these carry the same
   * modifiers as the ones declared explicitly above. Their values must stay in step with the
   * method names below, since the shell resolves a typed command against the service's methods by
   * name.
   */
  String SHUTDOWN = "shutdown";
  String GET_OS_ATT = "getOperatingSystemAttribute";
  String PROCESS_CPU_LOAD = "processCpuLoad";
  String PROCESS_CPU_TIME = "processCpuTime";
  String SYSTEM_CPU_LOAD = "systemCpuLoad";
  String GET_RUNTIME_ATT = "getRuntimeAttribute";
  String GET_THREADING_ATT = "getThreadingAttribute";
  String BACKUP_SERVER = "backup";
  String DUMP_SERVER_STATE = "dumpServerState";
  String SET_LOGGER_LEVEL = "setLoggerLevel";
  String DUMP_CONNECTIONS = "dumpConnections";
  String DUMP_CONNECTION = "dumpConnection";
  String CLOSE_CONNECTION = "closeConnection";
  String CONNECTION_COUNT = "connectionCount";
  String PUBLISH_RECEIVED_RATE = "publishReceivedRate";
  String PUBLISH_SENT_RATE = "publishSentRate";
  String JORAMMQ_VERSION = "joramMQVersion";
  String JORAMMQ_LICENSE = "joramMQLicense";
  String JORAMMQ_EXPIRATION = "joramMQExpiration";
  String IS_CONNECTED = "isConnected";
  String TO_DELIVER_COUNT = "toDeliverCount";
  String QUEUING_COUNT_PER_MIN = "queuingCountPerMin";
  String PRINT_CLIENT_ATTRIBUTE = "printClientAttribute";
  String DELETE_SESSIONS = "deleteSessions";
  String DELETE_OLD_SESSIONS = "deleteOldSessions";
  String CLEAN_EXPIRED_MESSAGES = "cleanExpiredMessages";
  
  // Session
  String DUMP_CLIENTIDS = "dumpClientIds";
  String LOG_CLIENTIDS = "logClientIds";
  String DUMP_DURABLE_CLIENT_IDS = "dumpDurableClientIds";
  String LOG_DURABLE_CLIENT_IDS = "logDurableClientIds";
  String DUMP_CLIENT = "dumpClient";
  String DUMP_SESSIONS = "dumpSessions";
  String LOG_SESSIONS = "logSessions";
  String CHECK_TO_DELIVER_MESSAGE_COUNT = "checkToDeliverMessageCount";
  String CHECK_NOT_ACKED_SIZE = "checkNotAckedSize";
  String CHECK_DISCONNECTION_TIME = "checkDisconnectionTime";
  String GET_SUBSCRIPTIONS = "getSubscriptions";
  
  // Generic JMX
  String QUERY_NAMES = "queryNames";
  /**
   * Like QUERY_NAMES, which resolves to two overloads, with and without arguments, these take a
   * JMX object-name pattern. GET_ATTRIBUTE also expects an operator and an attribute, for example
   * pattern=".*:name=MQTT,type=server",operator="=",attribute=Version.
   */
  String GET_ATTRIBUTE = "getAttribute";
  String GET_MBEAN_INFO = "getMBeanInfo";
  
  // MQTT Bridge JMX
  String CHECK_MQTTBRIDGE_STATUS = "checkMqttBridgeStatus";
  /**
   * These two map to methods that take a single pattern String rather than an argument array.
   */
  String GET_MQBRIDGE_STATUS = "getMQBridgeStatus";
  String GET_MQBRIDGE_FORWARDED = "getMQBridgeForwarded";
  String CHECK_MQBRIDGE_STATUS = "checkMQBridgeStatus";
  String CHECK_MQTOFILE_STATUS = "checkMQtoFileStatus";
  String CHECK_FILETOMQ_STATUS = "checkFileToMQStatus";
  
  /**
   * Only names in this array are registered with the shell; a constant declared above but left out
   * of it cannot be called as a command.
   */
  final static String [] COMMANDS = {
    // Server
    USAGE,
    SHUTDOWN,
    GET_OS_ATT,
    PROCESS_CPU_LOAD,
    PROCESS_CPU_TIME,
    SYSTEM_CPU_LOAD,
    GET_RUNTIME_ATT,
    GET_THREADING_ATT,
    BACKUP_SERVER,
    DUMP_SERVER_STATE,
    SET_LOGGER_LEVEL,
    DUMP_CONNECTIONS,
    DUMP_CONNECTION,
    CLOSE_CONNECTION,
    CONNECTION_COUNT,
    PUBLISH_RECEIVED_RATE,
    PUBLISH_SENT_RATE,
    JORAMMQ_VERSION,
    JORAMMQ_LICENSE,
    JORAMMQ_EXPIRATION,
    IS_CONNECTED,
    TO_DELIVER_COUNT,
    QUEUING_COUNT_PER_MIN,
    PRINT_CLIENT_ATTRIBUTE,
    DELETE_SESSIONS,
    DELETE_OLD_SESSIONS,
    CLEAN_EXPIRED_MESSAGES,
    
    // Sessions
    DUMP_DURABLE_CLIENT_IDS,
    LOG_DURABLE_CLIENT_IDS,
    DUMP_CLIENTIDS,
    LOG_CLIENTIDS,
    DUMP_CLIENT,
    DUMP_SESSIONS,
    LOG_SESSIONS,
    CHECK_TO_DELIVER_MESSAGE_COUNT,
    CHECK_NOT_ACKED_SIZE,
    CHECK_DISCONNECTION_TIME,
    GET_SUBSCRIPTIONS,
    
    // JMX Generic
    QUERY_NAMES,
    GET_ATTRIBUTE,
    GET_MBEAN_INFO,
    
    // JMXBridge
    CHECK_MQTTBRIDGE_STATUS,
    GET_MQBRIDGE_STATUS,
    GET_MQBRIDGE_FORWARDED,
    CHECK_MQBRIDGE_STATUS,
    CHECK_MQTOFILE_STATUS,
    CHECK_FILETOMQ_STATUS
  };
  
  /**
   * Display usage commands
   */
  void usage(String [] args);

  /**
   * Stops the Server
   */
  void shutdown();
  
  /**
   * Display an Operating SystemAttribute
   */
  void getOperatingSystemAttribute(String [] args);

  /**
   * Display process CPU time 
   */
  void processCpuTime ();

  /**
   * Display the recent CPU usage for the Java virtual machine process 
   */
  void processCpuLoad ();
  
  /**
   * Display system's recent CPU usage.
   */
  void systemCpuLoad ();
  
  /**
   * Display a Runtime attribute.
   */
  void getRuntimeAttribute(String[] args);

  /**
   * Display a threading attribute.
   */
  void getThreadingAttribute(String[] args);
  
  /**
   * Backup the server. Creates a copy of the server durable state in the backup dir.
   */
  void backup(String [] args);
  
  /**
   * Set the level of a logger named logger to level.
   */
  void setLoggerLevel(String [] args);
  
  /**
   * Dumps on the server console content of every destination in the server.
   */
  void dumpServerState(String [] args);
  
  /**
   * Get an array of data, one String per client, containing the following data:<ul>
   * <li>clientId</li>
   * <li>clientAddr</li>
   * <li>connectTimestamp</li>
   * <li>cleanSession</li>
   * <li>cnxPendingCount</li>
   * <li>jmsCnxId</li>
   * <li>creationTimestamp</li>
   * <li>deliveringCount</li>
   * <li>pendingMessageCount</li>
   * <li>remove</li>
   * <li>durable</li>
   * </ul>
   */
  void dumpConnections();

  /**
   * Get an array of data containing the following information:<ul>
   * <li>clientId</li>
   * <li>clientAddr</li>
   * <li>connectTimestamp</li>
   * <li>cleanSession</li>
   * <li>cnxPendingCount</li>
   * <li>jmsCnxId</li>
   * <li>creationTimestamp</li>
   * <li>deliveringCount</li>
   * <li>pendingMessageCount</li>
   * <li>remove</li>
   * <li>durable</li>
   * </ul>
  */
  void dumpConnection(String [] args);
  
  /**
   * Stops the connection with the denoted client
   */
  void closeConnection (String [] args);
  
  /**
   * Gets the connection count.
   */
  void connectionCount (String [] args);
  
  /**
   * Gets the received publish message rate.
   */
  void publishReceivedRate (String [] args);
  
  /**
   * Gets the sent publish message rate.
   */
  void publishSentRate (String [] args);
  
  /**
   * Gets the version.
   */
  void getJoramMQVersion ();
  
  /**
   * Gets the license.
   */
  void getJoramMQLicense ();

  /**
   * Gets the expiration.
   */
  void getJoramMQExpiration ();
  
  /**
   * Tests whether the denoted client is connected.
   */
  void isConnected(String [] args);
  
  /**
   * Gets the number of messages to be delivered.
   */
  void toDeliverCount(String [] args);
  
  /**
   * Gets the number of messages not yet acknowledged. 
   * Response is a String containing an array with first and 
   * latest slots. 
   */
  void queuingCountPerMin(String [] args);
  
  /**
   * Gets the value of one clientId attribute.
   */
  void printClientAttribute(String [] args);
  
  /**
   * Remove sessions whose timestamp is older than a given duration.
   */
  void deleteSessions(String [] args);
  
 
 
  /**
   * Delete offlines sessions since for a given duration.
   */
  void deleteOldSessions(String [] args);
  
  /**
   * Cleans expired Messages.
   */
  void cleanExpiredMessages(String [] args);
  
  /**
   * Dumps clientids on the server console
   */
  void dumpClientIds();
  
  /**
   * Call logEventDumpClientIds
   */
  void logClientIds();

  /**
   * Dumps offlines clientids on the server console
   */
  void dumpDurableClientIds();

  /**
   * Call logEventDumpDurableClientIds
   */
  void logDurableClientIds();
  
  /**
   * Dumps client content on server console. Shows current messages and subscriptions.
   */
  void dumpClient(String [] args);

  /**
   * Dumps session on the server console. Shows current messages and subscriptions.
   */
  void dumpSessions();

  /**
   * Call logEventDumpSession for every session in session list.
   */
  void logSessions();

  /**
   * Displays the number of messages to deliver to the denoted client.
   */
  void checkToDeliverMessageCount(String [] args);

  /**
   * Displays the number of messages not acknowledged by the denoted client. 
   */
  void checkNotAckedSize(String [] args);

  /**
   * Displays the time of last disconnection. 
   */
  void checkDisconnectionTime(String [] args);
  
  /**
   * Displays client's subscriptions.
   */
  void getSubscriptions(String [] args);

  /**
   * Displays the JMX keys of all MBeans of the server
   */
  void queryNames();
  
  /**
   * Displays the JMX keys of all MBeans of the server matching the query
   */
  void queryNames(String [] args);

  /**
   * Displays an MBean attribute.<br/> 
   * pattern=".*:name=MQTT,type=server",operator="=",attribute=Version.
   */
  void getAttribute(String [] args);
  
  
  /**
   * Displays JMX information on the operations, attributes, constructors and notifications 
   * that an MBean exposes for management. <br/>
   * pattern=".*:name=MQTT,type=server"
   */
  void getMBeanInfo(String [] args);
  
  /**
   * pattern=".*:name=MQTT,type=mqttbridge"
   * Checks for MQTT Bridge status.
   */
  void checkMqttBridgeStatus(String [] args);
  
  /**
   * Get MQTT to MQ status form the pattern string
   */
  void getMQBridgeStatus(String pattern);

  /**
   * Get MQTT to MQ forwarded message form the pattern string
   */
  void getMQBridgeForwarded(String pattern);

  /**
   * Check the status of all MQTT to MQ bridges.
   */
  void checkMQBridgeStatus(String [] args);
  
  /**
   * Check the status of the MQTT to file bridge.
   */
  void checkMQtoFileStatus();
  
  /**
   * Check the status of the File to MQ  bridge.
   */
  void checkFileToMQStatus();
}
