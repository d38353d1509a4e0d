package com.talvevik.jorammq.mqtt;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;

import fr.dyade.aaa.common.encoding.ByteBufferDecoder;
import fr.dyade.aaa.common.encoding.ByteBufferEncoder;

/**
 * Topic filters against topic names, level by level.
 */
public class MqttTopicFilterTest {

  private static boolean match(String filter, String name) throws Exception {
    return MqttTopicFilter.parse(filter).match(MqttTopicPath.parse(name));
  }

  @Test
  public void wildcards() throws Exception {
    assertTrue(match("a/+/c", "a/b/c"));
    assertFalse(match("a/+/c", "a/b/c/d"));
    assertFalse(match("a/+/c", "a/b/d"));
    assertTrue(match("+/c", "ab/c"));
    assertTrue(match("+/+", "/a"));
    assertFalse(match("+", "a/b"));
    assertTrue(match("a/#", "a"));
    assertTrue(match("a/#", "a/b/c"));
    assertFalse(match("a/#", "b/a"));
    assertTrue(match("a//b", "a//b"));
    assertFalse(match("a//b", "a/b"));
    // A subscription is filed under the path before its first wildcard: "$" names are reached
    // only by filters that spell the "$" level, never by a leading wildcard.
    assertEquals("$SYS/a", MqttTopicFilter.parse("$SYS/a/+/b").resolveSubscriptionTopicPath().getTopicName());
    assertEquals("", MqttTopicFilter.parse("+/a").resolveSubscriptionTopicPath().getTopicName());
    assertEquals("", MqttTopicFilter.parse("#").resolveSubscriptionTopicPath().getTopicName());
    for (String bad : new String[] { "a/#/b", "a#", "a/b+", "" }) {
      try {
        MqttTopicFilter.parse(bad);
        fail(bad);
      } catch (Exception exc) {
      }
    }
    try {
      MqttTopicPath.parse("a/+");
      fail();
    } catch (Exception exc) {
    }
  }

  /**
   * A level is stored by its text alone, wherever it stood in its topic name.
   */
  @Test
  public void levelEncoding() throws Exception {
    List<MqttTopicLevel> path = MqttTopicLevel.parse("x/abc/");
    assertEquals(3, path.size());
    MqttTopicLevel level = path.get(1);
    ByteBuffer buf = ByteBuffer.allocate(level.getEncodedSize());
    level.encode(new ByteBufferEncoder(buf));
    buf.flip();
    MqttTopicLevel copy = new MqttTopicLevel();
    copy.decode(new ByteBufferDecoder(buf));
    assertEquals(level, copy);
    assertEquals(level.hashCode(), copy.hashCode());
    assertEquals("abc", copy.toString());
  }
}
