package com.talvevik.jorammq.mqtt;

import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.EncodableHelper;
import fr.dyade.aaa.common.encoding.Encoder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One level of a topic name or filter: a slice of the characters of the name. Two levels are equal
 * when their characters are, wherever they stand.
 */
public class MqttTopicLevel implements Serializable, Encodable {

  private static final long serialVersionUID = 1L;

  private static final char[] EMPTY = new char[0];

  private char[] value = EMPTY;
  private int offset;
  private int length;

  /**
   * Splits a topic name on '/', keeping empty levels: "a//b" gives [a, "", b] and "/a" gives ["", a].
   * Wildcards are not checked here. The levels share the characters of the name.
   */
  public static List<MqttTopicLevel> parse(String topicName) {
    char[] chars = topicName.toCharArray();
    List<MqttTopicLevel> path = new ArrayList<MqttTopicLevel>();
    int start = 0;
    for (int i = 0; i <= chars.length; i++) {
      if (i == chars.length || chars[i] == '/') {
        path.add(new MqttTopicLevel(chars, start, i - start));
        start = i + 1;
      }
    }
    return path;
  }

  public MqttTopicLevel() {
  }

  public MqttTopicLevel(char[] value, int offset, int length) {
    this.value = value;
    this.offset = offset;
    this.length = length;
  }

  public char[] getValue() {
    return value;
  }

  public int getOffset() {
    return offset;
  }

  public int getLength() {
    return length;
  }

  public boolean contains(char c) {
    for (int i = offset; i < offset + length; i++) {
      if (value[i] == c)
        return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    int result = 0;
    for (int i = offset; i < offset + length; i++)
      result = 31 * result + value[i];
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null || getClass() != obj.getClass())
      return false;
    MqttTopicLevel other = (MqttTopicLevel) obj;
    if (length != other.length)
      return false;
    for (int i = 0; i < length; i++) {
      if (value[offset + i] != other.value[other.offset + i])
        return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return new String(value, offset, length);
  }

  @Override
  public int getEncodableClassId() {
    return -1;
  }

  @Override
  public int getEncodedSize() throws Exception {
    return EncodableHelper.getStringEncodedSize(toString());
  }

  @Override
  public void encode(Encoder encoder) throws Exception {
    encoder.encodeString(toString());
  }

  @Override
  public void decode(Decoder decoder) throws Exception {
    value = decoder.decodeString().toCharArray();
    offset = 0;
    length = value.length;
  }
}
