/*
 * Creates the cluster domain once, with the admin server as its first member, using the given
 * network class and port. It connects first, reads the live configuration, and treats
 * UnknownDomainException from getDomain as the sign that the domain is still missing. Only on
 * creation is the configuration file rewritten from the server's live configuration. Both paths
 * disconnect in the finally block.
 */
package com.talvevik.jorammq.mqtt.util;

import fr.dyade.aaa.agent.conf.A3CMLConfig;
import fr.dyade.aaa.agent.conf.A3CMLServer;
import fr.dyade.aaa.agent.conf.UnknownDomainException;

import org.objectweb.joram.client.jms.admin.AdminModule;

public class CreateCluster extends AdminCommand {

  private String serverConfigFilePath;
  
  private short adminServerId;
  
  private String networkClassName;
  
  private int port;

  public CreateCluster(String serverConfigFilePath, short adminServerId, String networkClassName, int port) {
    this.serverConfigFilePath = serverConfigFilePath;
    this.adminServerId = adminServerId;
    this.networkClassName = networkClassName;
    this.port = port;
  }

  @Override
  public void execute() throws Exception {
    AdminHelper.connectJoramAdmin(serverConfigFilePath, adminServerId);

    // getConfig needs the connection opened on the line above.
    A3CMLConfig a3cmlConfig = AdminHelper.getConfig();

    String domainName = AdminHelper.DEFAULT_CLUSTER_DOMAIN_NAME;
    try {
      // Called only for its exception: success means the domain exists, so nothing is created.
      a3cmlConfig.getDomain(domainName);
      System.err.println("Domain already exists: " + domainName);
    } catch (UnknownDomainException e) {
      // the cluster domain does not exist yet: create it
      A3CMLServer adminServer = a3cmlConfig.servers.get(adminServerId); 

      // Passes the domain name, the network class, the first member's server id and the port to
      // addDomain.
      AdminModule.addDomain(domainName, networkClassName, adminServer.sid, port);

      AdminHelper.updateXmlConfig(serverConfigFilePath);

      System.out.println("Cluster created, starting from server '" + adminServer.sid + "'");
      // The return runs the finally block, so the AdminModule connection is still closed.
      return;
    } finally {
      AdminModule.disconnect();
    }
  }

}
