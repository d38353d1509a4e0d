/*
 * Builds a tree of MQTT topic levels. Each node maps child levels to child nodes, keeps a link to
 * its parent and may hold a retained message. addChild is what sets the parent link and keys the
 * child by its topic level, and checkEmpty uses that link to prune childless nodes upward.
 * Encoding writes the tree depth-first: for each node, its children, then an optional retained
 * message, then an optional topic level, each behind a presence flag. getEncodeSize mirrors that
 * layout byte for byte. Decoding rebuilds the children first and attaches them only once their own
 * topic levels are known.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import com.talvevik.jorammq.mqtt.MqttTopicLevel;

import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.EncodableFactory;
import fr.dyade.aaa.common.encoding.Encoder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.objectweb.util.monolog.api.Logger;

/**
 * Node of the topic tree, holding the retained message of a topic level.
 */
public class MqttPublicationNode implements Serializable, Encodable {

  private static final long serialVersionUID = 2705487136769777508L;

  /** Logger to use for logs */
  public static Logger logger = Debug.getLogger(MqttPublicationNode.class.getName());

  private MqttTopicLevel topicName;
  /**
   * Keyed by each child's topicName, so a child must have its level set before addChild.
   */
  private HashMap<MqttTopicLevel,MqttPublicationNode> children;
  private MqttRetainMessage retainMessage;
  /**
   * Set only by addChild. A root node, including one produced by decode, keeps a null parent.
   */
  private MqttPublicationNode parent;

  public void setTopicName(MqttTopicLevel topicName) {
    this.topicName = topicName;
  }

  public MqttPublicationNode() {
    children = new HashMap<MqttTopicLevel,MqttPublicationNode>();
  }

  /**
   * Creates a new <code>MqttPublicationNode</code> instance.
   *
   * @param topicName topic level of this node.
   */
  public MqttPublicationNode(MqttTopicLevel topicName) {
    this.topicName = topicName;
    children = new HashMap<MqttTopicLevel,MqttPublicationNode>();
  }

  public MqttTopicLevel getTopicName() {
    return topicName;
  }

  public Iterator<MqttPublicationNode> getChildren() {
    return children.values().iterator();
  }

  /**
   * Returns the <code>Collection</code> of all the child nodes.
   *
   * @return Collection
   */
  public Collection<MqttPublicationNode> getChildNodes() {
    return children.values();
  }

  public MqttRetainMessage getRetainMessage() {
    return retainMessage;
  }

  /**
   * Sets the retained message corresponding to this topic.
   * 
   * @param retainMessage MqttRetainMessage instance.
   */
  public void setRetainMessage(MqttRetainMessage retainMessage) {
    this.retainMessage = retainMessage;
  }

  public MqttPublicationNode getChild(MqttTopicLevel name) {
    return children.get(name);
  }

  public void addChild(MqttPublicationNode child) {
    // A child with an equal topic level replaces the earlier one.
    children.put(child.topicName, child);
    child.parent = this;
  }

  private void removeChild(MqttTopicLevel topicName) {
    children.remove(topicName);
  }

  void checkEmpty() {
    // Removes this node from its parent when it has no children, whatever its retained message,
    // and repeats the test on the parent. A node with a null parent, such as the root, is never
    // removed.
    if (children.isEmpty() && parent != null) {
      parent.removeChild(topicName);
      parent.checkEmpty();
    }
  }

  /**
   * Returns the content of the node.
   *
   * @param content StringBuffer to be filled.
   */
  public void dumpContent(StringBuffer content) {
    // Writes a nested parenthesised form, recursing into each child after its key.
    content.append('(');
    content.append("topicName=").append(topicName.toString());
    content.append(",retainMessage=").append(retainMessage);

    if (children.size() > 0) {
      content.append(",children=(");
      Set<Map.Entry<MqttTopicLevel,MqttPublicationNode>> entries = children.entrySet();
      for (Map.Entry<MqttTopicLevel,MqttPublicationNode> entry: entries) {
        content.append("key=");
        content.append(entry.getKey());
        content.append(",value=");
        entry.getValue().dumpContent(content);
      }
      content.append(")");
    }
    content.append(')');
  }

  @Override
  public String toString() {
    return "MqttPublicationNode [topicName=" + topicName +", retainMessage=" + retainMessage + "]";
  }

  /**
   * Factory used to create instances when decoding.
   */
  public static class Factory implements EncodableFactory {
    public Encodable createEncodable() {
      return new MqttPublicationNode();
    }
  }

  public int getEncodableClassId() {
    return 262160;
  }

  /**
   * @throws Exception unspecialized
   */
  private int getEncodeSize(MqttPublicationNode node) throws Exception {
    // A null node adds nothing. Otherwise it counts three presence flags of one byte each, a
    // 4-byte child count when there are children, and the nested sizes. For example, a node with
    // no children, no retained message and no topic level takes 3 bytes.
    int encodedSize = 0;

    if (node != null) {
      encodedSize += 1;
      if (node.children.size() > 0) {
        encodedSize += 4;
        Set<Map.Entry<MqttTopicLevel,MqttPublicationNode>> entries = node.children.entrySet();
        for (Map.Entry<MqttTopicLevel,MqttPublicationNode> entry: entries) {
          encodedSize += getEncodeSize(entry.getValue());
        }
      }
      encodedSize += 1;
      if (node.retainMessage != null) {
        encodedSize += node.retainMessage.getEncodedSize();
      }

      encodedSize += 1;
      if (node.topicName != null) {
        encodedSize += node.topicName.getEncodedSize();
      }
    }
    return encodedSize;
  }

  /**
   * @throws Exception unspecialized
   */
  public int getEncodedSize() throws Exception {
    return getEncodeSize(this);
  }

  /**
   * @throws Exception unspecialized
   */
  private void encode(Encoder encoder, MqttPublicationNode node, int index) throws Exception {
    if (node != null) {
      // Children are written before this node's own fields, each as a complete nested node. This
      // order has to match decode.
      if (node.children.size() > 0) {
        encoder.encodeBoolean(true);
        encoder.encode32(node.children.size());

        Set<Map.Entry<MqttTopicLevel,MqttPublicationNode>> entries = node.children.entrySet();
        for (Map.Entry<MqttTopicLevel,MqttPublicationNode> entry: entries) {
          encode(encoder, entry.getValue(), index+1);
        }
      } else
        encoder.encodeBoolean(false);

      if (node.retainMessage != null) {
        encoder.encodeBoolean(true);
        node.retainMessage.encode(encoder);
      } else
        encoder.encodeBoolean(false);

      if (node.topicName != null) {
        encoder.encodeBoolean(true);
        node.topicName.encode(encoder);
      } else
        encoder.encodeBoolean(false);
    }
  }

  /**
   * @throws Exception unspecialized
   */
  public void encode(Encoder encoder) throws Exception {
    encode(encoder, this, 1);
  }

  /**
   * @throws Exception unspecialized
   */
  private MqttPublicationNode decode(Decoder decoder, MqttPublicationNode node, int index) throws Exception {
    // Children are decoded into a temporary list because a child's topicName is only read after
    // its own children and retained message. addChild needs that name as the map key.
    ArrayList<MqttPublicationNode> childs = new ArrayList<MqttPublicationNode>();
    boolean toDecode = decoder.decodeBoolean();
    if (toDecode) {
      int childSize = decoder.decode32();
      for (int i = 0; i < childSize; i++) {
        // Each child starts with a null topicName, which is filled in only if a topic level was
        // encoded for it.
        MqttPublicationNode child = decode(decoder, new MqttPublicationNode(null), index+1);
        childs.add(child);
      }
    }

    toDecode = decoder.decodeBoolean();
    if (toDecode) {
      node.retainMessage = new MqttRetainMessage();
      node.retainMessage.decode(decoder);
    }

    toDecode = decoder.decodeBoolean();
    if (toDecode) {
      node.topicName = new MqttTopicLevel();
      node.topicName.decode(decoder);
    }

    // Children decoded without a topic level are dropped rather than added.
    for (MqttPublicationNode child : childs) {
      if (child != null && child.topicName != null)
        node.addChild(child);
    }

    return node;
  }

  /**
   * @throws Exception unspecialized
   */
  public void decode(Decoder decoder) throws Exception {
    // The root gets an empty topic level first, which the decoded level replaces when one was
    // encoded.
    topicName = new MqttTopicLevel(new char[0], 0, 0);
    decode(decoder, this, 1);
  }
}
