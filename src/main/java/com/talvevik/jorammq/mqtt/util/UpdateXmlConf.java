/*
 * Admin command that connects to the admin server, has AdminHelper update the XML configuration
 * file at the given path, and reports success. It disconnects even when the update fails.
 */
package com.talvevik.jorammq.mqtt.util;

import org.objectweb.joram.client.jms.admin.AdminModule;

public class UpdateXmlConf extends AdminCommand {
  private String serverConfigFilePath;
  private short adminServerId;

  public UpdateXmlConf(String serverConfigFilePath, short adminServerId) {
    this.serverConfigFilePath = serverConfigFilePath;
    this.adminServerId = adminServerId;
  }

  public void execute() throws Exception {
    AdminHelper.connectJoramAdmin(serverConfigFilePath, adminServerId);
    try {
      AdminHelper.updateXmlConfig(serverConfigFilePath);
      System.out.println("XML configuration updated.");
    } finally {
      AdminModule.disconnect();
    }
  }
}
