/*
 * Holds the tree of known MQTT topics for this server as a single shared instance. It keeps one
 * tree for topic names starting with $ and another for all other names, each rooted at the
 * server's default topic. putTopic walks a topic's path levels, creates empty placeholder nodes
 * for missing intermediate levels, and places or fills in the node for the last level. getTopic
 * follows a path as far as nodes exist, then climbs to the nearest node that carries a
 * destination, so a lookup resolves to the closest registered ancestor. removeTopic drops the last
 * level's node when the whole path is present.
 */
package com.talvevik.jorammq.mqtt.adapter;

import com.talvevik.jorammq.mqtt.MqttTopicLevel;
import com.talvevik.jorammq.mqtt.MqttTopicPath;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttTopic;

import fr.dyade.aaa.agent.AgentId;
import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.common.Debug;

import java.util.List;

import org.objectweb.joram.mom.dest.AdminTopic;
import org.objectweb.joram.shared.DestinationConstants;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public final class MqttTopicRepository {
  public static Logger logger =
      Debug.getLogger(MqttTopicRepository.class.getName());
  
  private static MqttTopicRepository singleton;
  
  public static MqttTopicRepository getSingleton() {
    return singleton;
  }
  
  static {
    singleton = new MqttTopicRepository();
  }

  /**
   * Both roots are built when the instance is created, from this server's default topic id. Each
   * carries a destination and an empty path, so getTopic's upward climb stops at the root at the
   * latest.
   */
  private TopicDesc topicRoot = createTopicRoot(false);
  private TopicDesc $topicRoot = createTopicRoot(true);
  
  private MqttTopicRepository() {}
  
  public TopicDesc getTopicRoot() {
    return topicRoot;
  }
  
  public TopicDesc get$topicRoot() {
    return $topicRoot;
  }

  private TopicDesc createTopicRoot(boolean is$) {
    AgentId topicId =
      MqttTopic.getDefault(AgentServer.getServerId(), is$);
    // Topic root
    return new TopicDesc(new AdminTopic.DestinationDesc(topicId,
                                                        MqttTopic.getDefaultName(is$),
                                                        DestinationConstants.TOPIC_TYPE),
                         topicId.toString(),
                         MqttTopicPath.createEmptyTopicPath());
  }
  
  public String dumpContent() {
    StringBuffer buf = new StringBuffer();
    topicRoot.dumpContent(buf);
    $topicRoot.dumpContent(buf);
    return buf.toString();
  }

  public void putTopic(TopicDesc topicDesc) {
    if (logger.isLoggable(BasicLevel.DEBUG)) 
      logger.log(BasicLevel.DEBUG, "MqttTopicRepository.putTopic(" +
                                    topicDesc + ')');
    MqttTopicPath topicPath = topicDesc.getTopicPath();
    
    // The first character picks the tree: a name such as $x/y goes under $topicRoot, and a name
    // such as a/b goes under topicRoot.
    if (topicPath.getTopicName().startsWith("$")) {
      putTopic(topicDesc, $topicRoot);
    } else {
      putTopic(topicDesc, topicRoot);
    }
  }
  
  public void removeTopic(TopicDesc topicDesc) {
    if (logger.isLoggable(BasicLevel.DEBUG)) 
      logger.log(BasicLevel.DEBUG, "MqttTopicRepository.removeTopic(" +
                                   topicDesc + ')');
    MqttTopicPath topicPath = topicDesc.getTopicPath();

    topicPath.getPath();
    if (topicPath.getTopicName().startsWith("$")) {
      removeTopic(topicDesc, $topicRoot);
    } else {
      removeTopic(topicDesc, topicRoot);
    }
  }
  
  private void putTopic(TopicDesc topicDesc, TopicDesc parent) {
    MqttTopicPath topicPath = topicDesc.getTopicPath();
    // Insert the new topic if not already existing.
    TopicDesc child;
    List<MqttTopicLevel> path = topicPath.getPath();
    int i = 0;
    for (MqttTopicLevel tl : path) {
      child = parent.getChild(tl);
      if (child == null) {
        // When the node is missing at the last level, the given descriptor itself becomes the
        // node.
        if (i == path.size() -1) {
          // Last level of path, add child (new topic).
          parent.addChild(tl, topicDesc);
          break;
        }
        // Non existing path, create an intermediate topic level.
        child = new TopicDesc(null, null, null);
        parent.addChild(tl, child);
      } else {
        // An existing placeholder at the last level is filled in with the new topic's values. A
        // node that already has a destination is left as it is, so registering the same path twice
        // has no effect.
        if (child.getDesc() == null &&
            i == path.size() -1) {
          // Path exists but was not a topic path, update. 
          child.setDesc(topicDesc.getDesc());
          child.setTopicId(topicDesc.getTopicId());
          child.setTopicPath(topicDesc.getTopicPath());
        }
      }
      parent = child;
      i++;
    }
  }
  
  private void removeTopic(TopicDesc topicDesc, TopicDesc parent) {
    MqttTopicPath topicPath = topicDesc.getTopicPath();
    // Remove the topic if existing.
    TopicDesc child;
    List<MqttTopicLevel> path = topicPath.getPath();
    int i = 0;
    for (MqttTopicLevel tl : path) {
      child = parent.getChild(tl);
      if (child == null) {
        // A path that is not fully present means there is nothing to remove.
        return;
      }
      if (i == path.size() -1) {
        // Only the last level's node is detached; placeholder levels above it stay in the tree.
        parent.removeChild(tl);
      }
      parent = child;
      i++;
    }
  }
  
  public TopicDesc getTopic(MqttTopicPath topicPath) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttTopicRepository.getTopic(" +
          topicPath + ')');
    
    if (topicPath.getTopicName().startsWith("$")) {
      return getTopic(topicPath, $topicRoot);
    } else {
      return getTopic(topicPath, topicRoot);
    }
  }
  
  public TopicDesc getTopic(MqttTopicPath topicPath, TopicDesc parent)
  throws Exception {
    // Find the resolved topic.
    List<MqttTopicLevel> path = topicPath.getPath();
    // Stops at the first missing level. For a/b/c where only a/b exists, parent ends at the b
    // node.
    for (MqttTopicLevel tl : path) {
      TopicDesc child = parent.getChild(tl);
      if (child == null) {
        break;
      }
      parent = child;
    }
    // Climbs past placeholders to the nearest node with a destination. In the example, if b is a
    // placeholder and a is registered, a is returned; with nothing registered, the root is
    // returned.
    while (parent.getDesc() == null) {
      parent = parent.getParent();
    }
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "Resolved topic: " + parent);
    }
    return parent;
  }
}
