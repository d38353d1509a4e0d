/*
 * Represents one node of a topic tree. Each node holds a destination descriptor, a topic id, a
 * topic path and a map from the next topic level to its child nodes. addChild links a child both
 * ways: it puts the child in the map and sets the child's parent to this node. removeChild only
 * drops the map entry. Equality and hash code depend only on topicId, so two nodes with the same
 * id are equal whatever their path, descriptor or children.
 */
package com.talvevik.jorammq.mqtt.adapter;

import com.talvevik.jorammq.mqtt.MqttTopicLevel;
import com.talvevik.jorammq.mqtt.MqttTopicPath;

import fr.dyade.aaa.common.Debug;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.objectweb.joram.mom.dest.AdminTopic;
import org.objectweb.util.monolog.api.Logger;

public class TopicDesc {

   
   /**
    * Shared by every instance; it is named after this class.
    */
   public static Logger  logger = Debug.getLogger(TopicDesc.class.getName());

   
   private AdminTopic.DestinationDesc desc;
   
   private String topicId;

   /**
    * topic path
    */
   private MqttTopicPath topicPath;

   
   /**
    * A map which maps a name of the next level in the topic hierarchy to
    * an underlying TopicDesc structure.
    */
   private HashMap<MqttTopicLevel, TopicDesc> children;

   /**
    * parent
    */
   private TopicDesc parent;
   
   /**
    * It creates a TopicDesc structure.
    */
   public TopicDesc(AdminTopic.DestinationDesc desc,String topicId,MqttTopicPath topicPath) {
      this.desc = desc;
      this.topicId = topicId;
      this.topicPath = topicPath;
      
      this.children = new HashMap<MqttTopicLevel, TopicDesc>();
   }
   
   public TopicDesc getParent() {
      return this.parent;
   }

   public AdminTopic.DestinationDesc getDesc() {
      return this.desc;
   }

   public String getTopicId() {
      return this.topicId;
   }

   public MqttTopicPath getTopicPath() {
      return this.topicPath;
   }

   public void setDesc(AdminTopic.DestinationDesc desc) {
      this.desc = desc;
   }

   public void setTopicId(String topicId) {
      this.topicId = topicId;
   }

   public void setTopicPath(MqttTopicPath topicPath) {
      this.topicPath = topicPath;
   }
   
   public TopicDesc getChild(MqttTopicLevel name) {
      return this.children.get(name);
   }
   
   /**
    * A second child under an equal level name replaces the first in the map, but the replaced node
    * still has this node as its parent.
    */
   public void addChild(MqttTopicLevel name, TopicDesc child) {
      this.children.put(name, child);
      child.parent = this;
   }
   
   /**
    * The removed child's parent field is left as it was, so getParent() on a detached node still
    * returns this node.
    */
   public void removeChild(MqttTopicLevel name) {
      this.children.remove(name);
   }
   
   /**
    * Appends this node and its whole subtree recursively as nested parentheses. For example, a
    * node with one leaf child under level a gives "(TopicDesc
    * [...]children=,key=a,value=(TopicDesc [...]children=))".
    */
   public void dumpContent(StringBuffer content) {
      content.append('(');
      content.append(toString());
      content.append("children=");
      Set<Map.Entry<MqttTopicLevel, TopicDesc>> entries = this.children.entrySet();
      for (Map.Entry<MqttTopicLevel, TopicDesc> entry : entries) {
        content.append(",key=");
        content.append(entry.getKey());
        content.append(",value=");
        entry.getValue().dumpContent(content);
      }
      content.append(')');
   }
   
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Uses topicId alone, to match equals. A null id gives 31 * 1 + 0 = 31.
      result = prime * result + ((topicId == null) ? 0 : topicId.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      // The classes are compared exactly, so an instance of a subclass is never equal to a plain
      // TopicDesc.
      if (getClass() != obj.getClass())
         return false;
      TopicDesc other = (TopicDesc) obj;
      if (topicId == null) {
         if (other.topicId != null)
            return false;
      } else if (!topicId.equals(other.topicId))
         return false;
      return true;
   }

   @Override
   public String toString() {
      // Gives only the number of children; dumpContent prints the full subtree.
      return "TopicDesc [desc=" + desc + ", topicId=" + topicId + ", topicPath=" + topicPath + ", size=" + this.children.size() + "]";
   }

}
