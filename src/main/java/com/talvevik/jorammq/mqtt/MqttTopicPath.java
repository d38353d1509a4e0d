/*
 * Wraps a concrete topic name together with its levels from MqttTopicLevel.parse, and compares
 * paths by those levels. The list constructor joins given levels with '/', and
 * createEmptyTopicPath gives a path with no name and no levels. Only the name is encoded or
 * serialized, so decode and readObject reparse it, without the empty, U+0000 and wildcard checks
 * that parse applies.
 */
package com.talvevik.jorammq.mqtt;

import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.EncodableHelper;
import fr.dyade.aaa.common.encoding.Encoder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper object used to parse and wrap topic path. A topic path is a list of
 * {@link MqttTopicLevel} wrapping the levels of the topic path, built by
 * parsing the topic name. Path parsing fails in case of null character in the
 * topic name, empty topic name or wildcard characters.
 *
 */
public class MqttTopicPath implements Serializable, Encodable {

  private static final long serialVersionUID = 2833918271097370053L;

  public static MqttTopicPath parse(String topicName) throws Exception {
    if (topicName.length() == 0)
      throw new Exception("Empty topic name forbidden");
    if (topicName.indexOf(0) >= 0)
      throw new Exception("Null character (Unicode U+0000) forbidden");
    List<MqttTopicLevel> path = MqttTopicLevel.parse(topicName);
    for (MqttTopicLevel tl: path) {
      if (tl.contains(MqttTopicFilter.MULTI_LEVEL))
        throw new Exception("Multi level path not valid: " + topicName);
      if (tl.contains(MqttTopicFilter.SINGLE_LEVEL))
        throw new Exception("Single level path not valid: " + topicName);
    }
    return new MqttTopicPath(topicName, path);
  }

  public static MqttTopicPath createEmptyTopicPath() {
    return new MqttTopicPath("", new ArrayList<MqttTopicLevel>(0));
  }

  /**
   * Cached hash code, where 0 means not yet computed.
   */
  private int hash = 0;
  private String topicName;
  /**
   * Java serialization carries only topicName and hash. decode and readObject rebuild path from
   * topicName.
   */
  private transient List<MqttTopicLevel> path;

  public MqttTopicPath() {
    
  }

  /**
   * Stores both values as given, with no check that path matches topicName.
   */
  MqttTopicPath(String topicName, List<MqttTopicLevel> path) {
    this.topicName = topicName;
    this.path = path;
  }

  public MqttTopicPath(List<MqttTopicLevel> path) {
    this.path = path;
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < path.size(); i++) {
      if (i > 0)
        buf.append('/');
      // Each level is appended through its toString, so the resulting name depends on
      // MqttTopicLevel.toString.
      buf.append(path.get(i));
    }
    topicName = buf.toString();
  }

  public String getTopicName() {
    return topicName;
  }

  public List<MqttTopicLevel> getPath() {
    return path;
  }

  /**
   * True when start's levels equal this path's first levels in order; an empty start always
   * matches.
   */
  public boolean startsWith(MqttTopicPath start) {
    if (start.path.size() > path.size())
      return false;
    int index = 0;
    for (MqttTopicLevel s: start.path) {
      if (! s.equals(path.get(index)))
        return false;
      index++;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = hash;
    if (hash == 0) {
      if (path.size() != 0) {
        for (MqttTopicLevel tpl: path)
          result = 31 * result + (tpl == null? 0: tpl.hashCode());
        result += 17 * topicName.hashCode();
        hash = result;
      }
    }
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null)
      return false;
    if (this == obj)
      return true;
    if (getClass() != obj.getClass())
      return false;
    return path.equals(((MqttTopicPath) obj).path);
  }

  @Override
  public String toString() {
    return "TopicPath [topicName=" + topicName + ", path=" + path + "]";
  }

  @Override
  public int getEncodableClassId() {
    return -1;
  }

  @Override
  public int getEncodedSize() throws Exception {
    return EncodableHelper.getStringEncodedSize(topicName);
  }

  @Override
  public void encode(Encoder encoder) throws Exception {
    encoder.encodeString(topicName);
  }

  @Override
  public void decode(Decoder decoder) throws Exception {
    topicName = decoder.decodeString();
    path = MqttTopicLevel.parse(topicName);
  }

  /**
   * Called by Java deserialization; path is transient, so it must be rebuilt here or getPath,
   * equals and hashCode would see null.
   */
  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    in.defaultReadObject();
    path = MqttTopicLevel.parse(topicName);
  }
}
