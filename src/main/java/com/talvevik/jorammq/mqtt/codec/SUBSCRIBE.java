/*
 * Builds and parses the SUBSCRIBE control packet. decode reads the packet identifier, then the
 * property block if the version is 5, then topic filters, each with its options byte, until the
 * payload ends. encode writes the same layout back into one buffer. The version given to the
 * constructor picks the layout for both directions. The instance is changed in place through
 * fluent setters, so one object can be decoded and then encoded again. Header flags come from the
 * frame on decode and from HeaderBase on encode, which starts at QoS AT_LEAST_ONCE.
 */
package com.talvevik.jorammq.mqtt.codec;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;

import org.fusesource.hawtbuf.DataByteArrayOutputStream;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.objectweb.util.monolog.api.BasicLevel;

public final class SUBSCRIBE extends MessageSupport.HeaderBase implements MessageSupport.Message, MessageSupport.Acked {
  public static final byte TYPE = 8;

  public byte messageType() {
    return TYPE;
  }

  @Override
  public String toString() {
    return "SUBSCRIBE{" + "version=" + version + ", dup=" + dup() + ", qos=" + qos() + ", messageId=" + messageId
        + ", subscriptionIdentifier=" + subscriptionIdentifier + ", userProperties=" + userProperties + ", topics="
        + (topics == null ? null : Arrays.asList(topics)) + '}';
  }

  /**
   * Shared empty array, so topics() is not null on a fresh instance; topics(null) can still set it
   * to null, and toString handles that.
   */
  private static final Topic[] NO_TOPICS = new Topic[0];

  private int version;
  private short messageId;
  private Topic[] topics = NO_TOPICS;

  // V5 properties
  private int subscriptionIdentifier;
  /**
   * Stays null until a user property is decoded or set, so encode and toString test for null
   * before use.
   */
  private StringPairList userProperties;


  public SUBSCRIBE(int version) {
    this.version = version;
    // Every SUBSCRIBE starts with QoS 1 in its fixed header; decode overwrites this from the
    // received frame.
    qos(QoS.AT_LEAST_ONCE);
  }

  public SUBSCRIBE decode(final MQTTFrame frame) throws ProtocolException {
    assert (frame.buffers.length == 1);
    // Restores the dup and QoS flags from the received fixed header before the body is read.
    header(frame.header());
    try (EnhancedDataByteArrayInputStream is = new EnhancedDataByteArrayInputStream(frame.buffers[0])) {

      messageId = is.readShort();
      if (version == CodecHelper.MQTT_VERSION_5) {
        int variableLength = is.readVarInt();
        // Absolute end of the property block, because getPos already counts the two identifier
        // bytes and the length varint. For example, at position 3 with a length of 6, properties
        // run until position 9.
        int variableHeaderEnd = variableLength + is.getPos();

        BitSet pset = CodecHelper.createPropertySet();
        while (is.getPos() < variableHeaderEnd) {
          byte identifier = is.readByte();
          switch (identifier) {
            case CodecHelper.IDENTIFIER_SUBSCRIPTION_IDENTIFIER:
              CodecHelper.checkProperty(pset, identifier);
              subscriptionIdentifier = is.readVarInt();
              break;
            // User properties may repeat, so they skip checkProperty and each pair is appended in
            // arrival order.
            case CodecHelper.IDENTIFIER_USER_PROPERTY:
              if (userProperties == null) {
                userProperties = new StringPairList();
              }
              final UTF8Buffer key = MessageSupport.readUTF(is);
              final UTF8Buffer value = MessageSupport.readUTF(is);
              userProperties.add(key.toString(), value.toString());
              break;
            default:
              // Any other identifier is handed to CodecHelper.throwUndefinedProperty with the
              // frame name and identifier.
              CodecHelper.throwUndefinedProperty("Invalid SUBSCRIBE frame, undefined property: " + identifier);
          }
        }
      }

      ArrayList<Topic> list = new ArrayList<Topic>();
      // Topics take everything left in the buffer; an empty remainder gives an empty array, not an
      // error.
      while (is.available() > 0) {
        UTF8Buffer name = MessageSupport.readUTF(is);
        final byte subscriptionOptions = is.readByte();
        // The options byte is parsed the same way for every version, so bits 6 and 7 must be zero
        // even before version 5.
        if ((subscriptionOptions & 0b11000000) != 0) {
          throw new MalformedPacketException("Bits 6 and 7 of the Subscription Options byte are reserved for future use.");
        }
        // The two low bits can reach 3; any value without a matching QoS constant is rejected
        // before it indexes the enum.
        if ((subscriptionOptions & 0b00000011) >= QoS.values().length) {
          throw new MalformedPacketException("Invalid QoS in the Subscription Options byte.");
        }
        // Splits the options byte. For example, 0x25 (0010 0101) gives QoS index 1, noLocal true,
        // retainAsPublished false and retain handling 2.
        Topic topic = new Topic(name,
          QoS.values()[subscriptionOptions & 0b00000011],
          ((subscriptionOptions & 0b00000100) >>> 2) != 0,
          ((subscriptionOptions & 0b00001000) >>> 3 )!= 0,
            (byte) ((subscriptionOptions >>> 4) & 0b00000011));
        list.add(topic);
      }
      topics = list.toArray(new Topic[list.size()]);

    } catch (MalformedPacketException e) {
      // MalformedPacketException passes through unchanged; other I/O errors are rethrown below as
      // a plain ProtocolException carrying the message.
      if (CodecHelper.logger.isLoggable(BasicLevel.DEBUG)) CodecHelper.logger.log(BasicLevel.WARN, "Cannot decode SUBSCRIBE frame", e);
      throw e;
    } catch (IOException e) {
      if (CodecHelper.logger.isLoggable(BasicLevel.DEBUG)) CodecHelper.logger.log(BasicLevel.WARN, "Cannot decode SUBSCRIBE frame", e);
      throw new ProtocolException("Invalid SUBSCRIBE Frame: " + e.getMessage());
    }
    return this;
  }

  public MQTTFrame encode() {
    // Only an initial capacity guess: 2 bytes for the identifier plus an average size per topic,
    // later compared with the real size.
    final int frameSize = 2 + (topics.length * CodecHelper.TOPIC_AVERAGE_SIZE);
    int propsSize = 0;
    if (version == CodecHelper.MQTT_VERSION_5) {
      if (subscriptionIdentifier > 0) {
        // 5 bytes covers the identifier byte plus a variable integer of up to four bytes.
        propsSize += 5;
      }
      if (userProperties != null) {
        // A flat 32 bytes per pair is an estimate, not the exact encoded length.
        propsSize += 32 * userProperties.size();
      }
    }

    try (DataByteArrayOutputStream os = new DataByteArrayOutputStream(frameSize + propsSize)) {
      os.writeShort(messageId);

      if (version == CodecHelper.MQTT_VERSION_5) {
        // propsSize is positive only when a property may be written; otherwise the property length
        // is a single zero byte.
        if (propsSize > 0) {
          // Properties go to a separate stream first because their total length must be written
          // ahead of them as a variable integer.
          try (DataByteArrayOutputStream osh = new DataByteArrayOutputStream(propsSize)) {
            if (subscriptionIdentifier > 0) {
              osh.write(CodecHelper.IDENTIFIER_SUBSCRIPTION_IDENTIFIER);
              osh.writeVarInt(subscriptionIdentifier);
            }
            if (userProperties != null && !userProperties.isEmpty()) {
              for (int i = 0; i < userProperties.size(); i++) {
                osh.write(CodecHelper.IDENTIFIER_USER_PROPERTY);
                MessageSupport.writeUTF(osh, UTF8Buffer.utf8(userProperties.getName(i)));
                MessageSupport.writeUTF(osh, UTF8Buffer.utf8(userProperties.getValue(i)));
              }
            }
            osh.flush();

            CodecHelper.checkBufferAllocationSize(TYPE, CodecHelper.VAR_HEADER_TYPE, propsSize, osh.position());

            // Can be empty when a user property list exists but holds no pairs, which still needs
            // the zero length byte.
            if (osh.position() > 0) {
              final byte[] varHeader = osh.toBuffer().toByteArray();
              assert (varHeader.length == osh.position());
              os.writeVarInt(varHeader.length);
              os.write(varHeader, 0, varHeader.length);
            } else {
              os.writeByte(0);
            }
          }
        } else {
          os.writeByte(0);
        }

        for (Topic topic : topics) {
          MessageSupport.writeUTF(os, topic.name());
          // The QoS ordinal fills bits 0 and 1. For example, QoS index 2 with noLocal and retain
          // handling 1 gives 0b00010110.
          byte subscriptionOptions = (byte) topic.qos().ordinal();

          if (topic.noLocal()) {
            subscriptionOptions |= 0b00000100;
          }
          if (topic.retainAsPublished()) {
            subscriptionOptions |= 0b00001000;
          }

          subscriptionOptions |= topic.retainHandling() << 4;

          os.writeByte(subscriptionOptions);
        }
      } else {
        // Before version 5 only the QoS byte is written, so noLocal, retainAsPublished and retain
        // handling are dropped.
        for (Topic topic : topics) {
          MessageSupport.writeUTF(os, topic.name());
          os.writeByte(topic.qos().ordinal());
        }
      }

      CodecHelper.checkBufferAllocationSize(TYPE, CodecHelper.FULL_BUFFER_TYPE, frameSize + propsSize, os.position());

      final MQTTFrame frame = new MQTTFrame();
      // The fixed header comes from HeaderBase and carries the QoS set in the constructor and any
      // dup flag.
      frame.header(header());
      frame.commandType(TYPE);
      return frame.buffer(os.toBuffer());

    } catch (IOException e) {
      throw new ProtocolRuntimeException("Cannot encode SUBSCRIBE frame: " + e.getMessage(), e);
    }
  }

  public boolean dup() {
    return super.dup();
  }

  public SUBSCRIBE dup(boolean dup) {
    return (SUBSCRIBE) super.dup(dup);
  }

  public QoS qos() {
    return super.qos();
  }

  public short messageId() {
    return messageId;
  }

  public SUBSCRIBE messageId(short messageId) {
    this.messageId = messageId;
    return this;
  }

  public Topic[] topics() {
    return topics;
  }

  /**
   * Keeps the caller's array without copying, so later changes to it show up in encode.
   */
  public SUBSCRIBE topics(Topic[] topics) {
    this.topics = topics;
    return this;
  }

  public int subscriptionIdentifier() {
    return subscriptionIdentifier;
  }

  /**
   * Rejects 0 and refuses a second value once a positive one is held; decode assigns the field
   * directly without this check.
   */
  public SUBSCRIBE subscriptionIdentifier(int subscriptionIdentifier) throws ProtocolException {
    if (subscriptionIdentifier == 0) {
      throw new ProtocolException("Subscription Identifier has a value of 0");
    }
    if (this.subscriptionIdentifier > 0) {
      throw new ProtocolException("Include the Subscription " + "Identifier more than once");
    }
    this.subscriptionIdentifier = subscriptionIdentifier;
    return this;
  }

  public StringPairList userProperties() {
    return userProperties;
  }

  public SUBSCRIBE userProperties(StringPairList userProperties) {
    this.userProperties = userProperties;
    return this;
  }

}
