/*
 * Admin command that finds a topic by its admin name among the server's destinations and deletes
 * it. It disconnects even when the connection attempt itself throws.
 */
package com.talvevik.jorammq.mqtt.util;

import org.objectweb.joram.client.jms.Destination;
import org.objectweb.joram.client.jms.admin.AdminModule;

public class DeleteTopic extends AdminCommand {
  private String serverConfigFilePath;
  private short adminServerId;
  private String topicPath;

  public DeleteTopic(String serverConfigFilePath, short adminServerId, String topicPath) {
    this.serverConfigFilePath = serverConfigFilePath;
    this.adminServerId = adminServerId;
    this.topicPath = topicPath;
  }

  public void execute() throws Exception {
    try {
      AdminHelper.connectJoramAdmin(serverConfigFilePath, adminServerId);
      deleteTopic(topicPath);
    } finally {
      AdminModule.disconnect();
    }
  }

  /**
   * Needs an open admin connection; a missing topic is only reported on standard error and no
   * exception is thrown.
   */
  public static void deleteTopic(String topicPath) throws Exception {
    Destination[] destinations = AdminModule.getDestinations();
    Destination topic = null;
    // The scan does not stop at a match, so if several topics share the name, the last one listed
    // is deleted.
    for (Destination d : destinations) {
      if (d.isTopic() && d.getAdminName().equals(topicPath)) {
        topic = d;
      }
    }
    if (topic != null) {
      topic.delete();
      System.out.println("Deleted topic: " + topicPath);
    } else {
      System.err.println("Topic not found: " + topicPath);
    }
  }
}
