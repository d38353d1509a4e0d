/*
 * Admin command that removes one server from the MQTT cluster domain. It first checks that the
 * domain and the server exist, then sends a RemoveServerFromCluster update to the root MQTT topic,
 * removes the server and rewrites the XML configuration file.
 */
package com.talvevik.jorammq.mqtt.util;

import fr.dyade.aaa.agent.conf.A3CMLConfig;
import fr.dyade.aaa.agent.conf.A3CMLDomain;
import fr.dyade.aaa.agent.conf.A3CMLServer;
import fr.dyade.aaa.agent.conf.UnknownDomainException;

import org.objectweb.joram.client.jms.admin.AdminModule;

public class DeleteServer extends AdminCommand {
  private String serverConfigFilePath;
  private short adminServerId;
  private short sid;

  public DeleteServer(String serverConfigFilePath, short adminServerId, short sid) {
    this.serverConfigFilePath = serverConfigFilePath;
    this.adminServerId = adminServerId;
    this.sid = sid;
  }

  public void execute() throws Exception {
    AdminHelper.connectJoramAdmin(serverConfigFilePath, adminServerId);
    A3CMLConfig a3cmlConfig = AdminHelper.getConfig();
    try {
      final String domainName = "MqttClusterDomain";
      A3CMLDomain domain;
      try {
        // A missing domain means no cluster exists, so the command only reports it and returns;
        // the finally block still disconnects.
        domain = a3cmlConfig.getDomain(domainName);
      } catch (UnknownDomainException exc) {
        System.err.println("No existing cluster.");
        return;
      }
      A3CMLServer server = a3cmlConfig.servers.get(sid);
      if (server == null) {
        System.err.println("Server not found: " + sid);
        return;
      }
      // The root topic is updated before the server is removed, and the XML file is rewritten last
      // so that it includes the removal.
      CreateServer.updateRootMqttTopic("RemoveServerFromCluster", sid, domain);
      AdminModule.removeServer(sid);
      AdminHelper.updateXmlConfig(serverConfigFilePath);
      System.out.println("Server '" + sid + "' removed from the cluster.");
    } catch (Exception exc) {
      System.err.println("Command failure: " + exc);
      throw exc;
    } finally {
      AdminModule.disconnect();
    }
  }
}
