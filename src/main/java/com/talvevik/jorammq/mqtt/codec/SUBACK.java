/*
 * Reads and writes the body of an MQTT SUBACK packet, whose layout depends on the version fixed at
 * construction. decode takes a frame's single buffer and reads the message id, then, for version 5
 * only, a length-prefixed property block (reason string and user properties), then treats every
 * remaining byte as a reason code. encode writes the same layout into a buffer sized from an
 * estimate. checkMaximumPacketSize encodes the packet and, if the result is over the limit, drops
 * the optional properties and returns null.
 */
package com.talvevik.jorammq.mqtt.codec;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.Arrays;
import java.util.BitSet;

import org.fusesource.hawtbuf.DataByteArrayOutputStream;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.objectweb.util.monolog.api.BasicLevel;

/**
 * A SUBACK packet: a message id, then for version 5 a property block, then one return code per
 * topic filter of the SUBSCRIBE, in every version.
 */
public final class SUBACK implements MessageSupport.Message {
  public static final byte TYPE = 9;

  public byte messageType() {
    return TYPE;
  }

  @Override
  public String toString() {
    final StringBuilder buff = new StringBuilder();
    buff.append("SUBACK{");
    buff.append("messageId=").append(messageId);
    buff.append(", reasonCode=").append(Arrays.toString(reasonCodes));
    // Only version 5 carries properties, so older versions print just the id and the codes.
    if (version == CodecHelper.MQTT_VERSION_5) {
      buff.append(", reasonString=").append(reasonString);
      buff.append(", userProperties=").append(userProperties);
    }
    buff.append('}');
    return buff.toString();
  }

  /**
   * A shared empty array keeps reasonCodes non-null, so encode and toString read its length
   * without a null check.
   */
  private static final byte[] NO_RETURN_CODES = new byte[0];

  private int version;
  private short messageId;
  private byte[] reasonCodes = NO_RETURN_CODES;

  private UTF8Buffer reasonString;
  private StringPairList userProperties;

  public SUBACK(int version) {
    this.version = version;
  }

  public SUBACK decode(MQTTFrame frame) throws ProtocolException {
    // This is checked only when assertions are enabled; otherwise any further buffers are ignored.
    assert (frame.buffers.length == 1);
    try (EnhancedDataByteArrayInputStream is = new EnhancedDataByteArrayInputStream(frame.buffers[0])) {

      messageId = is.readShort();
      if (version == CodecHelper.MQTT_VERSION_5) {
        int variableLength = is.readVarInt();
        // The end is measured from the position after the length field. For example, a length of 5
        // read at position 3 (a 2-byte id plus a 1-byte length) gives an end of 8.
        int variableHeaderEnd = variableLength + is.getPos();

        BitSet pset = CodecHelper.createPropertySet();
        while (is.getPos() < variableHeaderEnd) {
          byte identifier = is.readByte();
          switch (identifier) {
            case CodecHelper.IDENTIFIER_REASON_STRING:
              // Only the reason string is recorded in pset; user properties skip that check, so
              // they may repeat.
              CodecHelper.checkProperty(pset, identifier);
              reasonString = MessageSupport.readUTF(is);
              break;
            case CodecHelper.IDENTIFIER_USER_PROPERTY:
              if (userProperties == null) {
                userProperties = new StringPairList();
              }
              final UTF8Buffer key = MessageSupport.readUTF(is);
              final UTF8Buffer value = MessageSupport.readUTF(is);
              userProperties.add(key.toString(), value.toString());
              break;
            default:
              // Any other identifier goes to throwUndefinedProperty, with its number in the
              // message.
              CodecHelper.throwUndefinedProperty("Invalid SUBACK frame, undefined property: " + identifier);
          }
        }
      }

      // Every byte left after the properties is a return code.
      reasonCodes = is.readBuffer(is.available()).toByteArray();

    } catch (MalformedPacketException e) {
      if (CodecHelper.logger.isLoggable(BasicLevel.DEBUG)) CodecHelper.logger.log(BasicLevel.WARN, "Cannot decode SUBACK frame", e);
      // A malformed-packet error is rethrown with its own type rather than being wrapped.
      throw e;
    } catch (IOException e) {
      if (CodecHelper.logger.isLoggable(BasicLevel.DEBUG)) CodecHelper.logger.log(BasicLevel.WARN, "Cannot decode SUBACK frame", e);
      throw new ProtocolException("Invalid SUBACK frame: " + e.getMessage());
    }

    return this;
  }

  public MQTTFrame encode() {
    // Initial capacity estimate: 2 bytes of message id plus one per return code.
    final int frameSize = 2 + reasonCodes.length;
    int propsSize = 0;
    if (version == CodecHelper.MQTT_VERSION_5) {
      if (reasonString != null && reasonString.length() > 0) {
        // This counts 1 identifier byte, a 2-byte length prefix and the string bytes, so "ok"
        // counts as 5 bytes.
        propsSize += 3 + reasonString.length();
      }
      if (userProperties != null) {
        // User properties are estimated from an average size per pair, not measured, so the total
        // is only a capacity hint.
        propsSize += CodecHelper.USER_PROPERTY_AVERAGE_SIZE * userProperties.size();
      }
    }

    // The extra byte leaves room for a one-byte property length.
    try (DataByteArrayOutputStream os = new DataByteArrayOutputStream(frameSize + propsSize + 1)) {
      os.writeShort(messageId);

      if (version == CodecHelper.MQTT_VERSION_5) {
        try (DataByteArrayOutputStream osh = new DataByteArrayOutputStream(propsSize + 1)) {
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

          // This compares the estimated property size with the bytes actually written to osh.
          CodecHelper.checkBufferAllocationSize(TYPE, CodecHelper.VAR_HEADER_TYPE, propsSize, osh.position());

          if (osh.position() > 0) {
            final byte[] varHeader = osh.toBuffer().toByteArray();
            os.writeVarInt(varHeader.length);
            os.write(varHeader, 0, varHeader.length);
          } else {
            // With no properties, the length is a single zero byte. The body is then the 2-byte
            // id, 0x00, and the codes.
            os.writeByte(0);
          }
        }
        os.write(reasonCodes);
      } else {
        // Before 5 a refusal has the single code 0x80 (Failure).
        for (byte code : reasonCodes) {
          // Codes at or above 0x80 are negative as Java bytes, so a version 5 code such as 0x87
          // becomes SUBACK_FAILURE[0]. Codes 0, 1 and 2 pass unchanged.
          os.writeByte(code < 0 ? CodecHelper.SUBACK_FAILURE[0] : code);
        }
      }

      CodecHelper.checkBufferAllocationSize(TYPE, CodecHelper.FULL_BUFFER_TYPE, frameSize + propsSize, os.position());

      final MQTTFrame frame = new MQTTFrame();
      // The frame holds only the body; the packet type travels separately through commandType.
      frame.commandType(TYPE);
      return frame.buffer(os.toBuffer());

    } catch (IOException e) {
      throw new ProtocolRuntimeException("Cannot encode SUBACK frame: " + e.getMessage(), e);
    }
  }

  public SUBACK reasonString(UTF8Buffer reasonString) {
    this.reasonString = reasonString;
    return this;
  }

  public short messageId() {
    return messageId;
  }

  public SUBACK messageId(short messageId) {
    this.messageId = messageId;
    return this;
  }

  public byte[] reasonCodes() {
    // The stored array itself is returned, so changes made to it alter the packet.
    return reasonCodes;
  }

  /**
   * @param reasonCodes one code per topic filter; null stands for none.
   */
  public SUBACK reasonCodes(byte[] reasonCodes) {
    this.reasonCodes = (reasonCodes == null) ? NO_RETURN_CODES : reasonCodes;
    return this;
  }

  public MQTTFrame checkMaximumPacketSize(int maximumPacketSize) {
    MQTTFrame frame = null;
    // A limit of zero or less skips encoding, and null is returned.
    if (maximumPacketSize > 0) {
      frame = encode();
      if (frame.size() > maximumPacketSize) {
        // The shrunk packet is not encoded here: null is returned, and a smaller frame needs
        // another call to encode.
        reasonString(null);
        userProperties = null;
        frame = null;
      }
    }
    return frame;
  }
}
