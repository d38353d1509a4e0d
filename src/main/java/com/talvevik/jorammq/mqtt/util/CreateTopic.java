/*
 * Admin command that connects to the admin server, checks that the requested topic name is a
 * single level of word characters, and creates it there as an MQTT topic agent. The admin
 * connection is closed in every case, including the early return on a rejected name.
 */
package com.talvevik.jorammq.mqtt.util;

import fr.dyade.aaa.agent.AgentId;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.joram.client.jms.Topic;
import org.objectweb.joram.client.jms.admin.AdminModule;

public class CreateTopic extends AdminCommand {
  private String serverConfigFilePath;
  private short adminServerId;
  private String topicPath;

  public CreateTopic(String serverConfigFilePath, short adminServerId, String topicPath) {
    this.serverConfigFilePath = serverConfigFilePath;
    this.adminServerId = adminServerId;
    this.topicPath = topicPath;
  }

  public void execute() throws Exception {
    AdminHelper.connectJoramAdmin(serverConfigFilePath, adminServerId);
    try {
      // The whole string must match, so "sensors" or "room_12" pass, while "a/b", "a b" and the
      // empty string are rejected before anything is created.
      Pattern p = Pattern.compile("\\w+");
      Matcher m = p.matcher(topicPath);
      if (!m.matches()) {
        System.err.println("1-level topic path required with word characters (a-zA-Z_0-9): " + topicPath);
        return;
      }
      createTopic(adminServerId, topicPath);
      System.out.println("Created topic: " + topicPath);
    } finally {
      AdminModule.disconnect();
    }
  }

  /**
   * Needs an open admin connection. The new topic is opened to any reader and any writer, and it
   * is returned only after being linked to its parent.
   */
  public static Topic createTopic(short sid, String topicPath) throws Exception {
    Properties properties = new Properties();
    properties.put("MqttTopicName", topicPath);
    Topic topic = Topic.create(sid, topicPath, "com.talvevik.jorammq.mqtt.adapter.agent.MqttTopic", properties);
    topic.setFreeReading();
    topic.setFreeWriting();
    // The new topic is attached to the server's default MQTT topic.
    Topic defaultMqttTopic = Topic.createTopic(new AgentId(sid, sid, AgentId.MqttDefaultTopicStamp).toString(),
        "MqttTopic");
    topic.setParent(defaultMqttTopic);
    return topic;
  }
}
