/*
 * Parses and validates an MQTT subscription filter and matches concrete topic paths against it.
 * init splits the name with MqttTopicLevel.parse. It stores each '+' level as a null entry,
 * records a final '#' as the multiLevel flag instead of as an entry, and rejects any other use of
 * the wildcards. match, startsWith and resolveSubscriptionTopicPath all read that list, and
 * encoding carries only the name, which decode parses again.
 */
package com.talvevik.jorammq.mqtt;

import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.EncodableHelper;
import fr.dyade.aaa.common.encoding.Encoder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public class MqttTopicFilter implements Serializable, Encodable {

  private static final long serialVersionUID = -6780296483248234304L;

  public static Logger logger = Debug.getLogger(MqttTopicFilter.class.getName());

  public static final char MULTI_LEVEL = '#';
  public static final char SINGLE_LEVEL = '+';

  private String topicName;
  private boolean multiLevel;

  /**
   * Levels before any '#'; a null entry stands for '+', so readers of getPath must expect nulls.
   */
  private List<MqttTopicLevel> path;

  public static MqttTopicFilter parse(String topicName) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "TopicFilter.parse(" + topicName + ')');
    MqttTopicFilter res = new MqttTopicFilter();
    res.init(topicName);
    return res;
  }

  public boolean isMultiLevel() {
    return multiLevel;
  }

  public String getTopicName() {
    return topicName;
  }
  
  public List<MqttTopicLevel> getPath() {
    return path;
  }
  
  /**
   * Once multiLevel is set, any further level throws, so '#' must be the last level. Example:
   * "a/+/#" gives path [a, null] with multiLevel true, "a/#/b" throws at b, and "a/b+" throws
   * because '+' shares its level with other characters.
   */
  private void init(String topicName) throws Exception {
    if (topicName.length() == 0)
      throw new Exception("Empty topic name forbidden");
    if (topicName.indexOf(0) >= 0)
      throw new Exception("Null character (Unicode U+0000) forbidden");

    this.topicName = topicName;

    List<MqttTopicLevel> topicPath = MqttTopicLevel.parse(topicName);
    path = new ArrayList<MqttTopicLevel>();
    for (MqttTopicLevel tl: topicPath) {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "topic level: " + tl);
      if (multiLevel)
        throw new Exception("Multi level not last: " + topicName);
      if (tl.getLength() == 1 && tl.contains(MULTI_LEVEL)) {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "Multi level");
        multiLevel = true;
      } else if (tl.contains(MULTI_LEVEL)) {
        throw new Exception("Multi level path not valid: " + topicName);
      } else if (tl.getLength() == 1 && tl.contains(SINGLE_LEVEL)) {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "Single level");
        path.add(null);
      } else if (tl.contains(SINGLE_LEVEL)) {
        throw new Exception("Single level path not valid: " + topicName);
      } else {
        path.add(tl);
      }
    }
  }

  /**
   * Compares the given path's levels, in order, with this filter's leading entries and ignores any
   * '#'; a given path longer than the entry list fails at once.
   */
  public boolean startsWith(MqttTopicPath start) {
    if (start.getPath().size() > path.size())
      return false;
    int index = 0;
    for (MqttTopicLevel tl: start.getPath()) {
      if (! tl.equals(path.get(index)))
        return false;
      index++;
    }
    return true;
  }

  /**
   * Without '#' the level counts must be equal; with '#' the path needs at least as many levels as
   * there are entries, so "a/#" (one entry) matches both "a" and "a/b/c". Null entries accept any
   * level at their position.
   */
  public boolean match(MqttTopicPath tp) {
    if (multiLevel) {
      if (tp.getPath().size() < path.size())
        return false;
    } else {
      if (tp.getPath().size() != path.size())
        return false;
    }
    for (int i = 0; i < path.size(); i++) {
      MqttTopicLevel filter = path.get(i);
      if (filter != null && ! filter.equals(tp.getPath().get(i)))
        return false;
    }
    return true;
  }

  /**
   * Resolve subscription MQTT path, meaning the path until the first single
   * level (+).
   *
   * @return the subscription topic path.
   */
  public MqttTopicPath resolveSubscriptionTopicPath() {
    ArrayList<MqttTopicLevel> subscriptionTopicPath = new ArrayList<MqttTopicLevel>();
    StringBuffer topicName = new StringBuffer();
    // Copies entries and rebuilds their text with '/' separators up to the first null; "a/b/+/c"
    // yields "a/b", and a filter starting with '+' yields an empty name and path.
    for (int i = 0; i < path.size(); i++) {
      MqttTopicLevel tl = path.get(i);
      if (tl == null)
        break;
      if (i > 0)
        topicName.append('/');
      if (tl.getLength() > 0)
        topicName.append(tl.getValue(), tl.getOffset(), tl.getLength());
      subscriptionTopicPath.add(tl);
    }
    return new MqttTopicPath(topicName.toString(), subscriptionTopicPath);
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
    // Rebuilds path and multiLevel, and throws if the decoded name fails validation.
    init(topicName);
  }

  @Override
  public String toString() {
    return "TopicFilter [topicName=" + topicName + ", multiLevel=" + multiLevel + ", path=" + path + "]";
  }
}
