package com.talvevik.jorammq.mqtt.accesscontrol;

import com.talvevik.jorammq.mqtt.MqttTopicLevel;

import java.util.HashMap;

/**
 * Represent a node in a topic tree for accesses.
 */
public class TopicNode {
  /** Topic level for this node (null for root) */
  private MqttTopicLevel topicLevel;
  
  private HashMap<MqttTopicLevel, TopicNode> children;
  
  private boolean multiLevel;
  public boolean isMultiLevel() {
    return multiLevel;
  }
  public void setMultiLevel(boolean multiLevel) {
    this.multiLevel = multiLevel;
  }

  private boolean thisLevel;
  public boolean isThisLevel() {
    return thisLevel;
  }
  public void setThisLevel(boolean thisLevel) {
    this.thisLevel = thisLevel;
  }
  
  private TopicNode singleLevel;
  public TopicNode getSingleLevel() {
    return singleLevel;
  }
  public void setSingleLevel(TopicNode singleLevel) {
    this.singleLevel = singleLevel;
  }
  
  /**
   * Construct a TopicNode.
   * 
   * @param topicLevel
   */
  public TopicNode(MqttTopicLevel topicLevel) {
    this.topicLevel = topicLevel;
    children = new HashMap<MqttTopicLevel, TopicNode>();
  }
  
  /**
   * Returns the topic level.
   * 
   * @return the topic level
   */
  public MqttTopicLevel getTopicLevel() {
    return topicLevel;
  }

  /**
   * Adds a child in the node.
   * 
   * @param topicLevel
   * @param topicNode
   */
  public void addChild(MqttTopicLevel topicLevel, TopicNode topicNode) {
    children.put(topicLevel, topicNode);
  }

  /**
   * Gets a child in the node.
   * 
   * @param topicLevel
   * @return a child for the topic level, null if not found
   */
  public TopicNode getChild(MqttTopicLevel topicLevel) {
    return children.get(topicLevel);
  }

  @Override
  public String toString() {
    return "TopicNode [topicLevel=" + topicLevel + ", multiLevel=" + multiLevel + ", thisLevel=" + thisLevel
        + ", singleLevel=" + singleLevel + ", children=" + children + "]";
  }

  
}
