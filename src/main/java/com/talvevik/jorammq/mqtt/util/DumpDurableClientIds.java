/*
 * Admin command that asks a server to run a static method of the MQTT agent class and prints the
 * string that method returns.
 */
package com.talvevik.jorammq.mqtt.util;

import org.objectweb.joram.client.jms.admin.AdminModule;

@Deprecated
public class DumpDurableClientIds extends AdminCommand {
  private String serverConfigFilePath;
  private short adminServerId;

  public DumpDurableClientIds(String serverConfigFilePath, short adminServerId) {
    this.serverConfigFilePath = serverConfigFilePath;
    this.adminServerId = adminServerId;
  }

  public void execute() throws Exception {
    AdminHelper.connectJoramAdmin(serverConfigFilePath, adminServerId);
    try {
      String ret = dumpDurableClientIds(adminServerId);
      System.out.println("dump durable clientIds: " + ret);
    } finally {
      AdminModule.disconnect();
    }
  }

  /**
   * Calls the no-argument static method on server sid over the open admin connection and returns
   * its string result unchanged.
   */
  public static String dumpDurableClientIds(short sid) throws Exception {
    return AdminModule.invokeStaticServerMethod(sid, "com.talvevik.jorammq.mqtt.adapter.agent.MqttAgent",
        "dumpDurableClientIds", new Class[0], new Object[0]);
  }
}
