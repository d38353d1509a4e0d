/*
 * Connects to the admin server named in the configuration file and remotely calls
 * MqttAgent.cleanOlderSession there with the duration and the optional ignore pattern. It then
 * prints what it requested and disconnects in a finally block.
 */
package com.talvevik.jorammq.mqtt.util;

import org.objectweb.joram.client.jms.admin.AdminModule;

@Deprecated
public class CleanOlderSession extends AdminCommand {

  private String serverConfigFilePath;

  private short adminServerId;

  private long duration;

  private String ignoreRegexp;

  public CleanOlderSession(String serverConfigFilePath, short adminServerId, long duration, String ignoreRegexp) {
    this.serverConfigFilePath = serverConfigFilePath;
    this.adminServerId = adminServerId;
    this.duration = duration;
    this.ignoreRegexp = ignoreRegexp;
  }

  @Override
  public void execute() throws Exception {
    // Connecting happens before the try, so a failed connect skips the disconnect.
    AdminHelper.connectJoramAdmin(this.serverConfigFilePath, this.adminServerId);

    try {
      cleanOlderSession(adminServerId, duration, ignoreRegexp);
      // A null pattern is passed through unchanged, and only the printed line differs.
      if (ignoreRegexp != null) {
        System.out.println("delete olderSession: " + duration + ", ignore: " + ignoreRegexp);
      } else {
        System.out.println("delete olderSession: " + duration);
      }
    } finally {
      AdminModule.disconnect();
    }
  }

  public static void cleanOlderSession(short sid, long duration, String ignoreRegexp) throws Exception {
    // The Class array must match the remote method's parameters; the duration is boxed to Long and
    // the call targets the long parameter.
    org.objectweb.joram.client.jms.admin.AdminModule.invokeStaticServerMethod(sid, "com.talvevik.jorammq.mqtt.adapter.agent.MqttAgent",
                                                                              "cleanOlderSession", new Class[] { long.class, String.class },
                                                                              new Object[] { duration, ignoreRegexp });
  }

}
