/*
 * Builds and parses the UNSUBACK acknowledgement. It holds the packet identifier, then for version
 * 5 a property block with an optional reason string and user properties, then the reason code
 * bytes. The version given to the constructor decides whether properties are read, written and
 * printed. checkMaximumPacketSize encodes the packet against a size limit and, when the packet is
 * too large, strips the optional properties from this instance.
 */
package com.talvevik.jorammq.mqtt.codec;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.Arrays;
import java.util.BitSet;

import org.fusesource.hawtbuf.DataByteArrayOutputStream;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.objectweb.util.monolog.api.BasicLevel;

public final class UNSUBACK implements MessageSupport.Message {
  public static final byte TYPE = 11;

  public byte messageType() {
    return TYPE;
  }

  @Override
  public String toString() {
    final StringBuilder buff = new StringBuilder();
    buff.append("UNSUBACK{");
    buff.append("messageId=").append(messageId);
    if (version == CodecHelper.MQTT_VERSION_5) {
      buff.append(", reasonCode=").append(Arrays.toString(reasonCodes));
      buff.append(", reasonString=").append(reasonString);
      buff.append(", userProperties=").append(userProperties);
    }
    buff.append('}');
    return buff.toString();
  }

  /**
   * Shared empty array, so reasonCodes is not null until a decode or setter replaces it.
   */
  private static final byte[] NO_RETURN_CODES = new byte[0];

  private int version;
  private short messageId;
  private byte[] reasonCodes = NO_RETURN_CODES;

  private UTF8Buffer reasonString;
  private StringPairList userProperties;

  public UNSUBACK(int version) {
    this.version = version;
  }

  /**
   * Unlike SUBSCRIBE, no fixed header is copied from the frame.
   */
  public UNSUBACK decode(MQTTFrame frame) throws ProtocolException {
    assert (frame.buffers.length == 1);
    try (EnhancedDataByteArrayInputStream is = new EnhancedDataByteArrayInputStream(frame.buffers[0])) {

      messageId = is.readShort();
      if (version == CodecHelper.MQTT_VERSION_5) {
        int variableLength = is.readVarInt();
        // Absolute end of the property block, since the length counts from just after the varint;
        // for example, position 3 plus a length of 10 ends at 13.
        int variableHeaderEnd = variableLength + is.getPos();

        BitSet pset = CodecHelper.createPropertySet();
        while (is.getPos() < variableHeaderEnd) {
          byte identifier = is.readByte();
          switch (identifier) {
            case CodecHelper.IDENTIFIER_REASON_STRING:
              CodecHelper.checkProperty(pset, identifier);
              reasonString = MessageSupport.readUTF(is);
              break;
            // User properties may appear many times, so only the reason string goes through
            // checkProperty.
            case CodecHelper.IDENTIFIER_USER_PROPERTY:
              if (userProperties == null) {
                userProperties = new StringPairList();
              }
              final UTF8Buffer key = MessageSupport.readUTF(is);
              final UTF8Buffer value = MessageSupport.readUTF(is);
              userProperties.add(key.toString(), value.toString());
              break;
            default:
              CodecHelper.throwUndefinedProperty("Invalid UNSUBACK frame, undefined property: " + identifier);
          }
        }
      }

      // Every byte after the properties is taken as a reason code; an empty remainder gives an
      // empty array.
      reasonCodes = is.readBuffer(is.available()).toByteArray();

    } catch (MalformedPacketException e) {
      if (CodecHelper.logger.isLoggable(BasicLevel.DEBUG)) CodecHelper.logger.log(BasicLevel.WARN, "Cannot decode UNSUBACK frame", e);
      throw e;
    } catch (IOException e) {
      if (CodecHelper.logger.isLoggable(BasicLevel.DEBUG)) CodecHelper.logger.log(BasicLevel.WARN, "Cannot decode UNSUBACK frame", e);
      throw new ProtocolException("Invalid UNSUBACK frame: " + e.getMessage());
    }

    return this;
  }

  public MQTTFrame encode() {
    // Capacity guess: 2 identifier bytes plus one byte per reason code.
    final int frameSize = 2 + reasonCodes.length;
    int propsSize = 0;
    if (version == CodecHelper.MQTT_VERSION_5) {
      if (reasonString != null && reasonString.length() > 0) {
        // 1 identifier byte, 2 length bytes and the string bytes; for example, 13 for a 10-byte
        // string.
        propsSize += 3 + reasonString.length();
      }
      if (userProperties != null) {
        // A flat 32 bytes per user pair is an estimate only.
        propsSize += 32 * userProperties.size();
      }
    }

    try (DataByteArrayOutputStream os = new DataByteArrayOutputStream(frameSize + propsSize)) {
      os.writeShort(messageId);

      if (version == CodecHelper.MQTT_VERSION_5) {
        if (propsSize > 0) {
          // Property bytes are collected separately so their length can be written first as a
          // variable integer.
          try (DataByteArrayOutputStream osh = new DataByteArrayOutputStream(propsSize)) {
            if (reasonString != null && reasonString.length() > 0) {
              osh.write(CodecHelper.IDENTIFIER_REASON_STRING);
              MessageSupport.writeUTF(osh, reasonString);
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

        CodecHelper.checkBufferAllocationSize(TYPE, CodecHelper.FULL_BUFFER_TYPE, frameSize + propsSize, os.position());

        // Reason codes follow the property block in the same buffer.
        os.write(reasonCodes);
      }

      final MQTTFrame frame = new MQTTFrame();
      // Only the command type is set; no fixed header flags are copied into the frame.
      frame.commandType(TYPE);
      return frame.buffer(os.toBuffer());

    } catch (IOException e) {
      throw new ProtocolRuntimeException("Cannot encode UNSUBACK frame: " + e.getMessage(), e);
    }
  }


  public UTF8Buffer reasonString() {
    return reasonString;
  }

  public UNSUBACK reasonString(UTF8Buffer reasonString) {
    this.reasonString = reasonString;
    return this;
  }

  public short messageId() {
    return messageId;
  }

  public UNSUBACK messageId(short messageId) {
    this.messageId = messageId;
    return this;
  }

  public byte[] reasonCodes() {
    return reasonCodes;
  }

  public UNSUBACK reasonCodes(byte[] reasonCodes) {
    this.reasonCodes = reasonCodes;
    return this;
  }

  public StringPairList userProperties() {
    return userProperties;
  }

  public UNSUBACK userProperties(StringPairList userProperties) {
    this.userProperties = userProperties;
    return this;
  }


  /**
   * Returns the encoded frame when it fits, and null both when the limit is 0 or below and when
   * the limit is exceeded. In the second case the reason string and user properties are cleared on
   * this instance, so a later encode is smaller.
   */
  public MQTTFrame checkMaximumPacketSize(int maximumPacketSize) {
    MQTTFrame frame = null;
    if (maximumPacketSize > 0) {
      frame = encode();
      if (frame.size() > maximumPacketSize) {
        reasonString(null);
        userProperties(null);
        frame = null;
      }
    }
    return frame;
  }
}
