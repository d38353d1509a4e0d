/*
 * Tests the MQTT codec by writing packets through it into a java.nio Pipe and reading them back
 * from the same pipe. A proxy Transport exposes only the pipe's two ends. send drives one packet
 * through write, flush and read on a single thread, which works because the source end never
 * blocks and each packet is small enough to sit in the pipe. bytes reduces a frame to its header
 * byte followed by its first body buffer, so a frame built by encode and one produced by read can
 * be compared byte for byte. The cases are every packet type in both versions, version-dependent
 * codes, byte-by-byte arrival, the outgoing size limit and malformed input.
 */
package com.talvevik.jorammq.mqtt.codec;

import static org.fusesource.hawtbuf.UTF8Buffer.utf8;
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.hawtdispatch.transport.Transport;
import org.junit.Before;
import org.junit.Test;

import com.talvevik.jorammq.mqtt.Request;

/**
 * Packets written through the codec onto a pipe and read back from it.
 */
public class MQTTProtocolCodecTest {
  private Pipe pipe;
  private MQTTProtocolCodec codec;

  @Before
  public void setUp() throws Exception {
    pipe = Pipe.open();
    // Non-blocking, so codec.read returns null while no whole packet is there instead of hanging
    // the test thread.
    pipe.source().configureBlocking(false);
    codec = new MQTTProtocolCodec();
    // The proxy answers getReadChannel and getWriteChannel with the pipe's ends and null for every
    // other Transport method, so the codec reads back exactly what it wrote.
    codec.setTransport((Transport) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Transport.class },
        (p, m, a) -> m.getName().equals("getReadChannel") ? pipe.source()
            : m.getName().equals("getWriteChannel") ? pipe.sink() : null));
  }

  private MQTTFrame send(MessageSupport.Message msg) throws Exception {
    codec.write(new Request((short) 0, msg, null));
    // flush pushes the encoded bytes into the sink before read looks at the source.
    codec.flush();
    return (MQTTFrame) codec.read();
  }

  private static byte[] bytes(MQTTFrame frame) {
    // A frame with no buffers gives the header byte alone; only the first buffer is copied, and
    // the remaining-length bytes are left out.
    byte[] body = frame.buffers.length == 0 ? new byte[0] : frame.buffers[0].toByteArray();
    byte[] res = new byte[body.length + 1];
    res[0] = frame.header();
    System.arraycopy(body, 0, res, 1, body.length);
    return res;
  }

  private static MessageSupport.Message[] packets(int v) throws Exception {
    // v is the protocol level, 4 for MQTT 3.1.1 and 5 for MQTT 5; the MQTT 5 properties are only
    // set when it is 5.
    boolean v5 = (v == 5);
    StringPairList up = new StringPairList();
    up.add("k", "v");
    UTF8Buffer why = utf8("why");
    CONNECT connect = new CONNECT(v).clientId(utf8("c1")).cleanSession(true).keepAlive(30).userName(utf8("u"))
        .password(utf8("p")).willTopic(utf8("w/t")).willMessage(utf8("bye")).willQos(QoS.AT_LEAST_ONCE).willRetain(true);
    CONNACK connack = new CONNACK(v).setSessionPresent(true);
    PUBLISH publish = new PUBLISH(v).topicName(utf8("a/b")).messageId((short) 7).qos(QoS.EXACTLY_ONCE).retain(true)
        .dup(true).payload(new Buffer(new byte[300]));
    PUBACK puback = new PUBACK(v).messageId((short) 8);
    PUBREC pubrec = new PUBREC(v).messageId((short) 8);
    PUBREL pubrel = new PUBREL(v).messageId((short) 8);
    PUBCOMP pubcomp = new PUBCOMP(v).messageId((short) 8);
    // Under 5 the two booleans are true and the last byte is 2; under 4 they are false and 0.
    SUBSCRIBE subscribe = new SUBSCRIBE(v).messageId((short) 9)
        .topics(new Topic[] { new Topic(utf8("a/+"), QoS.EXACTLY_ONCE, v5, v5, (byte) (v5 ? 2 : 0)) });
    SUBACK suback = new SUBACK(v).messageId((short) 9).reasonCodes(new byte[] { 0, 1, 2 });
    UNSUBSCRIBE unsubscribe = new UNSUBSCRIBE(v).messageId((short) 10).topics(new UTF8Buffer[] { utf8("a/b") });
    UNSUBACK unsuback = new UNSUBACK(v).messageId((short) 10);
    DISCONNECT disconnect = new DISCONNECT(v);
    // Under 5 each packet also gets MQTT 5 properties, so the round trip checks their encoding as
    // well as the fixed fields.
    if (v5) {
      connect.sessionExpiryInterval(60).receiveMaximum(10).maximumPacketSize(1000).topicAliasMaximum(5)
          .requestResponseInfo(true).userProperties(up).authMethod(utf8("basic")).willDelayInterval(5)
          .willContentType(utf8("text"));
      connack.receiveMaximum(10).maximumPacketSize(1000).topicAliasMaximum(5).serverKeepAlive(20)
          .assignedClientIdentifier(utf8("id")).authMethod(utf8("basic")).authData(new byte[] { 1, 2 })
          .responseInfo(utf8("info")).reasonString(why);
      publish.payloadFormatIndicator((byte) 1).messageExpiryInterval(100).responseTopic(utf8("r/t"))
          .correlationData(new byte[] { 9 }).topicAlias((short) 3).userProperties(up).subscriptionIdentifier(42)
          .contentType(utf8("text/plain"));
      puback.reasonCode((byte) 0x10).reasonString(why).userProperties(up);
      pubrec.reasonCode((byte) 0x10).reasonString(why).userProperties(up);
      pubrel.reasonCode((byte) 0x92).reasonString(why).userProperties(up);
      pubcomp.reasonCode((byte) 0x92).reasonString(why).userProperties(up);
      subscribe.subscriptionIdentifier(4).userProperties(up);
      suback.reasonString(why);
      unsubscribe.userProperties(up);
      unsuback.reasonCodes(new byte[] { 0, 0x11 }).reasonString(why).userProperties(up);
      disconnect.reasonCode((byte) 4).serverReference(utf8("other")).reasonString(why).userProperties(up);
      // AUTH is only built for version 5, which is why that list has 15 packets and the version 4
      // list has 14.
      return new MessageSupport.Message[] { connect, connack, publish, puback, pubrec, pubrel, pubcomp, subscribe, suback,
          unsubscribe, unsuback, new PINGREQ(), new PINGRESP(), disconnect,
          new AUTH(v).reasonCode(AUTH.CONTINUE_AUTHENTICATION).authMethod(utf8("basic")).authData(new byte[] { 3 })
              .reasonString(why).userProperties(up) };
    }
    return new MessageSupport.Message[] { connect, connack, publish, puback, pubrec, pubrel, pubcomp, subscribe, suback,
        unsubscribe, unsuback, new PINGREQ(), new PINGRESP(), disconnect };
  }

  /**
   * Every packet type, in 3.1.1 and in 5 with its properties, crosses the codec unchanged and
   * decodes into a packet that encodes the same bytes again.
   */
  @Test
  public void roundTrip() throws Exception {
    // Each packet is encoded directly, sent through the codec, and decoded into a fresh instance
    // that is encoded again; all three byte arrays must be equal.
    for (int v : new int[] { 4, 5 }) {
      MessageSupport.Message[] packets = packets(v);
      assertEquals(v == 5 ? 15 : 14, packets.length);
      for (MessageSupport.Message msg : packets) {
        // Encoded before send, as the reference bytes for both comparisons.
        byte[] sent = bytes(msg.encode());
        MQTTFrame frame = send(msg);
        String what = "v" + v + " " + msg;
        assertEquals(what, msg.messageType(), frame.messageType());
        assertArrayEquals(what, sent, bytes(frame));
        // PINGREQ and PINGRESP have a no-argument constructor; every other type takes the version,
        // so the copy decodes under the same version.
        MessageSupport.Message copy = (msg instanceof PINGREQ || msg instanceof PINGRESP)
            ? msg.getClass().getConstructor().newInstance()
            : msg.getClass().getConstructor(int.class).newInstance(v);
        assertArrayEquals(what, sent, bytes(copy.decode(frame).encode()));
      }
    }
  }

  /**
   * CONNACK and SUBACK codes follow the version: 3.x return codes and the single SUBACK failure
   * code below 5, reason codes of 0x80 and above in 5.
   */
  @Test
  public void versionCodes() throws Exception {
    // An MQTT 5 CONNACK given code 5 reads back as CodecHelper.RETURN_CODE_NOT_AUTHORIZED, while a
    // 3.1.1 CONNACK keeps its code 4 unchanged.
    assertEquals(CodecHelper.RETURN_CODE_NOT_AUTHORIZED, new CONNACK(5).decode(send(new CONNACK(5).reasonCode((byte) 5))).reasonCode());
    assertEquals(4, new CONNACK(4).decode(send(new CONNACK(4).reasonCode(CodecHelper.RETURN_CODE_BAD_USERNAME_OR_PASSWORD))).reasonCode());
    // A 3.1.1 CONNACK body is two bytes, the flags and the return code, with no property section.
    assertEquals(2, send(new CONNACK(4)).buffers[0].length);
    // In 3.1.1 the SUBACK failure code 0x87 comes back as 0x80, while 0 is kept.
    assertArrayEquals(new byte[] { 0, (byte) 0x80 },
        new SUBACK(4).decode(send(new SUBACK(4).reasonCodes(new byte[] { 0, (byte) 0x87 }))).reasonCodes());
  }

  /**
   * A packet that arrives a byte at a time is framed once its last byte is there.
   */
  @Test
  public void partialReads() throws Exception {
    // Topic a and a 200-byte payload make a packet a little over 200 bytes, which fits the
    // 300-byte buffer read below.
    MQTTFrame sent = new PUBLISH(4).topicName(utf8("a")).payload(new Buffer(new byte[200])).encode();
    codec.write(sent);
    codec.flush();
    ByteBuffer wire = ByteBuffer.allocate(300);
    // The encoded packet is drained from the pipe so it can be fed back one byte at a time.
    pipe.source().read(wire);
    wire.flip();
    // read runs before each byte is written, so it sees every prefix from empty up to all but the
    // last byte, and each of those reads must return null.
    for (int i = 0; i < wire.limit(); i++) {
      assertNull(codec.read());
      pipe.sink().write(ByteBuffer.wrap(new byte[] { wire.get(i) }));
    }
    // With the last byte in, a single read returns the whole frame.
    assertArrayEquals(bytes(sent), bytes((MQTTFrame) codec.read()));
  }

  /**
   * A packet larger than the peer's maximum packet size is dropped, the next one goes through.
   */
  @Test
  public void maxWriteMessageLength() throws Exception {
    // 10 bytes is smaller than the PUBLISH below, whose payload alone is 20 bytes.
    codec.setMaxWriteMessageLength(10);
    codec.write(new Request((short) 0, new PUBLISH(4).topicName(utf8("a")).payload(new Buffer(new byte[20])), null));
    // Had the oversized PUBLISH been written, read would return it first; getting PINGRESP shows
    // that it was dropped and that the codec kept working.
    assertEquals(PINGRESP.TYPE, send(new PINGRESP()).messageType());
  }

  /**
   * A remaining length of more than 4 bytes breaks the stream; a body shorter than its content is
   * refused by the packet's decoder.
   */
  @Test
  public void malformed() throws Exception {
    // 0x30 is a PUBLISH header, and each 0xFF byte has the continuation bit set, so the remaining
    // length runs past the 4 bytes MQTT allows.
    pipe.sink().write(ByteBuffer.wrap(new byte[] { 0x30, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 1 }));
    try {
      codec.read();
      fail();
    } catch (MalformedPacketException exc) {
    }
    // A valid MQTT 5 PUBLISH whose body is then cut to its first 4 bytes; after the 2-byte length
    // prefix of the 3-byte topic a/b, the cut falls inside the topic.
    MQTTFrame frame = new PUBLISH(5).topicName(utf8("a/b")).payload(new Buffer(0)).encode();
    Buffer body = frame.buffers[0];
    frame.buffer(new Buffer(body.data, body.offset, 4));
    // The same truncated frame goes to three decoders, and the test expects each of them to throw
    // MalformedPacketException.
    for (MessageSupport.Message msg : new MessageSupport.Message[] { new PUBLISH(5), new CONNACK(5), new SUBACK(5) }) {
      try {
        msg.decode(frame);
        fail(msg.toString());
      } catch (MalformedPacketException exc) {
      }
    }
  }
}
