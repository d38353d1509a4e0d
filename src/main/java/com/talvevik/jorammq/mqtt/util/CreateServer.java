package com.talvevik.jorammq.mqtt.util;

import fr.dyade.aaa.agent.AgentId;
import fr.dyade.aaa.agent.conf.A3CMLConfig;
import fr.dyade.aaa.agent.conf.A3CMLDomain;
import fr.dyade.aaa.agent.conf.A3CMLServer;
import fr.dyade.aaa.agent.conf.A3CMLService;
import fr.dyade.aaa.agent.conf.UnknownDomainException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.objectweb.joram.client.jms.Topic;
import org.objectweb.joram.client.jms.admin.AdminModule;

/**
 * Adds a server to an existing cluster, copying the admin server's services except
 * ConnectionManager, then notifies the other members and rewrites the XML configuration.
 */
public class CreateServer extends AdminCommand {

  private String serverConfigFilePath;

  private short adminServerId;

  private String hostName;

  private int port;

  public CreateServer(String serverConfigFilePath, short adminServerId, String hostName, int port) {
    this.serverConfigFilePath = serverConfigFilePath;
    this.adminServerId = adminServerId;
    this.hostName = hostName;
    this.port = port;
  }

  @Override
  public void execute() throws Exception {
    AdminHelper.connectJoramAdmin(serverConfigFilePath, adminServerId);
    A3CMLConfig a3cmlConfig = AdminHelper.getConfig();

    // Failures below are printed, then rethrown, so main reaches its exit status -1 path for
    // them.
    try {
      // check the cluster already exists
      String domainName = AdminHelper.DEFAULT_CLUSTER_DOMAIN_NAME;
      A3CMLDomain domain;
      try {
        domain = a3cmlConfig.getDomain(domainName);
      } catch (UnknownDomainException exc) {
        System.err.println("No existing cluster.");
        return;
      }

      // search an available server id
      // TODO: add a scalable algorithm to find an available server identifier
      short newSid = 0;
      Hashtable<Short, A3CMLServer> servers = a3cmlConfig.servers;
      // Linear scan for the lowest unused id, e.g. with servers 0, 1 and 3 the new id is 2; it
      // stops at Short.MAX_VALUE.
      while (newSid < Short.MAX_VALUE && servers.get(newSid) != null) {
        newSid += 1;
      }

      A3CMLServer adminServer = a3cmlConfig.servers.get(adminServerId);
      List<String> serviceList = new ArrayList<String>(adminServer.services.size()); 
      List<String> argsList = new ArrayList<String>(adminServer.services.size());
      for (A3CMLService s : adminServer.services) {
        // the ConnectionManager service is not copied to the new server
        if (s.classname.equals("org.objectweb.joram.mom.proxies.ConnectionManager")) {
          continue;
        }
        serviceList.add(s.classname);
        argsList.add(s.args);
      }

      // FIXME: check scope if adminServer out of cluster domain
      String[] services = new String[serviceList.size()];
      String[] args = new String[argsList.size()];
      serviceList.toArray(services);
      argsList.toArray(args);
      
      // The name is "S" followed by the id, e.g. "S2".
      String serverName = "S" + newSid;
      AdminModule.addServer(newSid, hostName, domainName, port, serverName, services, args);
      // The admin connection is closed and reopened after addServer, using the server entry from
      // the configuration read before the change.
      AdminModule.disconnect();

      if (! AdminHelper.connectJoramAdmin(a3cmlConfig.getServer(adminServerId))) {
        throw new Exception("Could not connect AdminModule, no available entry point provided by server " +
                            adminServerId + " defined in " + serverConfigFilePath);
      }

      // The domain comes from the configuration read before addServer.
      updateRootMqttTopic(AdminHelper.ADD_SERVER_TO_CLUSTER, newSid, domain);

      AdminHelper.updateXmlConfig(serverConfigFilePath);
      
      System.out.println("New server '" + newSid + "' added to the cluster.");
    } catch (Exception exc) {
      System.err.println("Command failure: " + exc);
      throw exc;
    } finally {
      AdminModule.disconnect();
    }
  }

  /**
   * Sets the given action property, with the given server id as value, on the root MQTT topic
   * of each other server of the cluster domain.
   */
  static void updateRootMqttTopic(String action, short sid, A3CMLDomain domain) throws Exception {
    List<A3CMLServer> clusteredServers = domain.servers;
    for (A3CMLServer server : clusteredServers) {
      // The server given by sid is skipped; only the other members are notified.
      if (server.sid != sid) {
        // notify each root MQTT topic agent about the server
        String rootTopicId = new AgentId(server.sid, server.sid, AgentId.MqttDefaultTopicStamp).toString();
        Topic rootTopic = Topic.createTopic(rootTopicId, AdminHelper.DEFAULT_MQTT_TOPIC_NAME);

        Properties props = new Properties();
        // The value is the server id as a decimal string, e.g. "2".
        props.put(action, "" + sid);
        rootTopic.setProperties(props);
      }
    }
  }

}
