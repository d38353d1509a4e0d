package com.talvevik.jorammq.mqtt.accesscontrol;

import java.util.ArrayList;
import java.util.List;

class MqttUser {
  /** User name */
  private String userName;
  public String getUserName() {
    return userName;
  }
  /**
   * List of granted clientId prefix
   */
  private List<String> clientIdPrefixList;
  
  /** Topic tree for read */
  private TopicNode read;
  
  /** Topic tree for write */
  private TopicNode write;
  
  public MqttUser(String userName) {
    this.userName = userName;
    this.clientIdPrefixList = new ArrayList<String>();
    this.read = new TopicNode(null);
    this.write = new TopicNode(null);
  }
  
  public void addClientIdPrefix(String clientIdPrefix) {
    clientIdPrefixList.add(clientIdPrefix);
  }
  
  /**
   * Check if this clientId is in the list of granted prefix.
   * 
   * @param clientId
   * @return true if at least one granted prefix match
   */
  public boolean checkClientId(String clientId) {
    for (String clientIdPrefix : clientIdPrefixList) {
      if (clientId.startsWith(clientIdPrefix)) {
        return true;
      }
    }
    return false;
  }
  
  public int getClientIdPrefixListSize() {
    return clientIdPrefixList.size();
  }

  public TopicNode getRead() {
    return read;
  }

  public TopicNode getWrite() {
    return write;
  }

  @Override
  public String toString() {
    return "MqttUser [userName=" + userName + ", clientIdPrefixList=" + clientIdPrefixList + ", read=" + read
        + ", write=" + write + "]";
  }
  
  
}
