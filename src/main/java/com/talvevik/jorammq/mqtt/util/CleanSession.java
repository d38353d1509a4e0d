/*
 * Connects to the admin server named in the configuration file, checks the client id, and remotely
 * asks MqttAgent on that server to clean that client's session. Disconnect always runs in a
 * finally block.
 */
package com.talvevik.jorammq.mqtt.util;

import org.objectweb.joram.client.jms.admin.AdminModule;

@Deprecated
public class CleanSession extends AdminCommand {

  private String serverConfigFilePath;

  private short adminServerId;

  private String clientId;

  public CleanSession(String serverConfigFilePath, short adminServerId, String clientId) {
    this.serverConfigFilePath = serverConfigFilePath;
    this.adminServerId = adminServerId;
    this.clientId = clientId;
  }

  @Override
  public void execute() throws Exception {
    AdminHelper.connectJoramAdmin(this.serverConfigFilePath, this.adminServerId);

    try {
      // The check comes after connecting, so an invalid id still disconnects through the finally
      // block.
      if (clientId == null || clientId.isEmpty()) {
        System.err.println("the clientId is not valid: " + clientId);
        return;
      }

      cleanSession(adminServerId, clientId);
      System.out.println("delete clientId: " + clientId);
    } finally {
      AdminModule.disconnect();
    }
  }

  public static void cleanSession(short sid, String clientId) throws Exception {
    org.objectweb.joram.client.jms.admin.AdminModule.invokeStaticServerMethod(sid, "com.talvevik.jorammq.mqtt.adapter.agent.MqttAgent",
                                                                              "cleanSession", new Class[] { String.class },
                                                                              new Object[] { clientId });
  }

}
