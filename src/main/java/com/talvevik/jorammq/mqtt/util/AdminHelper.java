/*
 * Connects the Joram AdminModule to a server described in an A3CML configuration file, reads the
 * running configuration back, and rewrites that file from it. The file-based connectJoramAdmin
 * parses the file, finds the server by id and passes it to the A3CMLServer overload, which opens
 * the connection. getConfig and updateXmlConfig both call AdminModule.getConfiguration, so they
 * must run after a successful connect and before the caller disconnects. Both escape ampersands
 * before the text is parsed or written.
 */
package com.talvevik.jorammq.mqtt.util;

import fr.dyade.aaa.agent.conf.A3CML;
import fr.dyade.aaa.agent.conf.A3CMLConfig;
import fr.dyade.aaa.agent.conf.A3CMLServer;
import fr.dyade.aaa.agent.conf.A3CMLService;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.jms.ConnectionFactory;

import org.objectweb.joram.client.jms.admin.AdminModule;
import org.objectweb.joram.client.jms.tcp.TcpConnectionFactory;

public class AdminHelper {

  public static final String MQTT_TOPIC_NAME = "MqttTopicName";

  /**
   * Property names that CreateServer.updateRootMqttTopic sets on the root MQTT topics, with a
   * server id as the value.
   */
  public static final String ADD_SERVER_TO_CLUSTER = "AddServerToCluster";

  public static final String REMOVE_SERVER_FROM_CLUSTER = "RemoveServerFromCluster";

  public static final String DEFAULT_MQTT_TOPIC_NAME = "MqttTopic";

  public static final String DEFAULT_CLUSTER_DOMAIN_NAME = "MqttClusterDomain";

  /**
   * Relative path, so it resolves against the process working directory.
   */
  public static final String DEFAULT_TMP_DIR_PATH = "./bin/tmp";

  /**
   * Returns false without connecting unless the server declares both services. The TCP port is the
   * TcpProxyService argument, parsed as an integer. The ConnectionManager argument is split on
   * spaces, and its first two tokens are passed as the admin name and password, so "root root"
   * connects as root/root. Fewer than two tokens makes nextToken throw.
   */
  public static boolean connectJoramAdmin(A3CMLServer server) throws Exception {
    A3CMLService joram = server.getService("org.objectweb.joram.mom.proxies.ConnectionManager");
    A3CMLService tcp = server.getService("org.objectweb.joram.mom.proxies.tcp.TcpProxyService");

    if ((joram != null) && (tcp != null)) {
      ConnectionFactory cf = TcpConnectionFactory.create(server.hostname,
          Integer.parseInt(tcp.args));
      StringTokenizer st = new StringTokenizer(joram.args, " ");
      AdminModule.connect(cf, st.nextToken(), st.nextToken());
      return true;
    }
    return false;
  }

  public static void connectJoramAdmin(String serverConfigFilePath, short adminServerId) throws Exception {
    File configFile = new File(serverConfigFilePath);
    Reader fileReader = new FileReader(configFile);

    A3CMLConfig a3cmlConfig = null;
    try {
      // The reader is closed in the finally block whether parsing succeeds or fails, and a failure
      // is rethrown with the file path in front of its message.
      a3cmlConfig = A3CML.getConfig(fileReader);
    } catch (Exception exc) {
      throw new Exception(serverConfigFilePath + ": " + exc.getMessage(), exc);
    } finally {
      fileReader.close();
    }

    Hashtable<Short, A3CMLServer> servers = a3cmlConfig.servers;

    if (servers.size() == 0) {
      throw new Exception("No server defined in " + serverConfigFilePath);
    }

    // The short argument autoboxes to Short, which matches the table's key type.
    A3CMLServer server = servers.get(adminServerId);
    if (server == null) {
      throw new Exception("Server " + adminServerId + " not found in " + serverConfigFilePath);
    }

    // A false result means the server declares no admin entry point, which is reported as an error
    // here.
    if (!AdminHelper.connectJoramAdmin(server)) {
      throw new Exception("Could not connect AdminModule, no available entry point provided by server " + adminServerId +
                          " defined in " + serverConfigFilePath);
    }
  }

  public static A3CMLConfig getConfig() throws Exception {
    String config = AdminModule.getConfiguration();

    // replace & by &amp;
    config = toXml(config);

    Reader strReader = new StringReader(config);
    A3CMLConfig a3cmlConfig = null;

    try {
      a3cmlConfig = A3CML.getConfig(strReader);
    } catch (Exception exc) {
      throw new Exception("AdminModule configuration: " + exc.getMessage(), exc);
    }

    // FIXME: check JoramTcp port is declared

    return a3cmlConfig;
  }

  /**
   * Every ampersand is escaped, e.g. "a&b" becomes "a&amp;b"; "&" has no special meaning in the
   * regex or the replacement.
   */
  public static String toXml(String str) {
    // The regex "&" is literal, so "a&b" becomes "a&amp;b".
    return str.replaceAll("&", "&amp;");
  }

  public static void updateXmlConfig(String serverConfigFilePath) throws Exception {
    // mkdir creates only the last directory, so ./bin must already exist for the writer below to
    // succeed.
    File newConfigDir = new File(DEFAULT_TMP_DIR_PATH);
    if (!newConfigDir.exists()) { 
      newConfigDir.mkdir();
    }

    String newConfigFilePath = DEFAULT_TMP_DIR_PATH + "/jorammq.xml";
    String updatedConfig = AdminModule.getConfiguration();

    updatedConfig = toXml(updatedConfig);

    // FIXME: get this comment from server.xml template
    File newConfFile = new File(newConfigFilePath);
    // The false flag truncates any earlier temporary file instead of appending to it.
    PrintWriter writer = new PrintWriter(new FileWriter(newConfFile, false));
    writer.print("<?xml version=\"1.0\"?>\n"
        + "<!-- JoramMQ broker configuration with a single server.\n"
        + "     With the default configuration, the modifications of this file are taken into\n"
        + "     account each time JoramMQ is started.\n"
        + "   Otherwise the server has to be stopped, and the command 'bin/jorammq-admin -update'\n"
        + "     has to be called, before the server can be restarted. -->\n");
    writer.println(updatedConfig);
    writer.flush();
    writer.close();

    File serverConfigFile = new File(serverConfigFilePath);
    // The old file is deleted first so the rename can move the temporary file onto its path.
    serverConfigFile.delete();
    newConfFile.renameTo(serverConfigFile);
  }

}
