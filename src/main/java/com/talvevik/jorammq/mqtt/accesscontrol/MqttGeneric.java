/*
 * Holds one generic ACL entry: a user-name regex plus client-id prefixes and topic filter and mode
 * pairs in document order, kept unresolved until MqttAclParser.parse applies them to the matching
 * users.
 */
package com.talvevik.jorammq.mqtt.accesscontrol;

import java.util.ArrayList;

public class MqttGeneric {
  
  String userFilter = null;
  public String getUserFilter() {
    return userFilter;
  }
  
  ArrayList<String> prefixes;
  ArrayList<TopicRule> rules;
  
  public MqttGeneric(String userFilter) {
    this.prefixes = new ArrayList<String>();
    this.rules = new ArrayList<TopicRule>();
    this.userFilter = userFilter;
  }
  
  public void addClientIdPrefix(String clientIdPrefix) {
    prefixes.add(clientIdPrefix);
  }
  
  public void addTopicRule(String filter, String mode) {
    rules.add(new TopicRule(filter, mode));
  }
  
  /**
   * One topic filter and its mode as written, possibly containing ${user}.
   */
  class TopicRule {
    String filter;
    String mode;
    
    public TopicRule(String filter, String mode) {
      this.filter = filter;
      this.mode = mode;
    }
  }
}
