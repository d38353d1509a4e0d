/*
 * Converts the acknowledgement packet of command type 4 between MQTTFrame and fields: a 2-byte
 * message id and, under MQTT version 5 only, a reason code, a reason string and user properties.
 * The version passed to the constructor steers decode, encode and toString alike. Callers either
 * fill an instance with decode, or set fields through the chained setters and then call encode or
 * checkMaximumPacketSize.
 */
package com.talvevik.jorammq.mqtt.codec;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.BitSet;

import org.fusesource.hawtbuf.DataByteArrayOutputStream;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.objectweb.util.monolog.api.BasicLevel;

public final class PUBACK implements MessageSupport.Message {

  public static final byte TYPE = 4;

  public byte messageType() { return TYPE; }

  /**
   * Fixed at construction; only CodecHelper.MQTT_VERSION_5 enables anything past the message id.
   */
  private int version;
  private short messageId;
  private byte reasonCode;
  private UTF8Buffer reasonString;
  private StringPairList userProperties;

  public PUBACK(int version) {
    this.version = version;
  }

  /**
   * For version 5, a 2-byte buffer yields reason code RETURN_CODE_SUCCESS and a 3-byte one stops
   * after the reason code. Only from 4 bytes on is a property length read, and properties are then
   * parsed until the stream position reaches its end.
   */
  public PUBACK decode(MQTTFrame frame) throws ProtocolException {
    assert(frame.buffers.length == 1);

    try (EnhancedDataByteArrayInputStream is = new EnhancedDataByteArrayInputStream(frame.buffers[0])) {
      messageId = is.readShort();
      if (version != CodecHelper.MQTT_VERSION_5) return this;
      if (frame.buffers[0].length < 3) {
        reasonCode = CodecHelper.RETURN_CODE_SUCCESS;
        return this;
      }
      reasonCode = is.readByte();
      if (frame.buffers[0].length < 4) return this;
      int variableLength = is.readVarInt();
      int variableHeaderEnd = variableLength + is.getPos();
      // Records seen properties so a repeated reason string is handed to checkProperty; user
      // properties bypass it and may repeat, each pair appended in arrival order.
      BitSet pset = CodecHelper.createPropertySet();
      while (is.getPos() < variableHeaderEnd) {
        // decode property
        byte identifier = is.readByte();
        switch (identifier) {
          case CodecHelper.IDENTIFIER_REASON_STRING:
            CodecHelper.checkProperty(pset, identifier);
            reasonString = MessageSupport.readUTF(is);
            break;
          case CodecHelper.IDENTIFIER_USER_PROPERTY:
            if (userProperties == null)
              userProperties = new StringPairList();
            UTF8Buffer key =  MessageSupport.readUTF(is);
            UTF8Buffer value =  MessageSupport.readUTF(is);
            userProperties.add(key.toString(), value.toString());
            break;
          default:
            CodecHelper.throwUndefinedProperty("Invalid PUBACK frame, undefined property: " +
                                               identifier);
        }
      }
    } catch (MalformedPacketException e) {
      if (CodecHelper.logger.isLoggable(BasicLevel.DEBUG))
        CodecHelper.logger.log(BasicLevel.WARN,
                               "Cannot decode PUBACK frame",
                               e);
      throw e;
    } catch (IOException e) {
      if (CodecHelper.logger.isLoggable(BasicLevel.DEBUG))
        CodecHelper.logger.log(BasicLevel.WARN,
                               "Cannot decode PUBACK frame",
                               e);
      throw new ProtocolException("Invalid PUBACK frame: " + e.getMessage());
    }
    return this;
  }

  public MQTTFrame encode() {
    // Size estimate for the initial buffers: a 10-byte reason string and no user properties give 2
    // + 12 = 14, so the stream starts with room for 16 bytes. User properties count at an average
    // size, not their real length.
    int propsSize = 0;
    if (version == CodecHelper.MQTT_VERSION_5) {
      propsSize = 2; // reason code + properties length
      if (reasonString != null) propsSize += 2 + reasonString.length; // reason string property
      if (userProperties != null) propsSize += userProperties.size() * CodecHelper.USER_PROPERTY_AVERAGE_SIZE; // user properties
    }
  
    try (DataByteArrayOutputStream os = new DataByteArrayOutputStream(2 + propsSize)) {
      os.writeShort(messageId);

      if (version == CodecHelper.MQTT_VERSION_5) {
        os.writeByte(reasonCode);
        if (propsSize > 2) {
          // Properties are gathered separately because their total length must be written before
          // them as a variable-length integer.
          try (DataByteArrayOutputStream osh = new DataByteArrayOutputStream(propsSize)) {
            if (reasonString != null && reasonString.length() > 0) {
              osh.write(CodecHelper.IDENTIFIER_REASON_STRING);
              MessageSupport.writeUTF(osh, reasonString);
            }
            if (userProperties != null && ! userProperties.isEmpty()) {
              for (int i=0; i<userProperties.size(); i++) {
                osh.write(CodecHelper.IDENTIFIER_USER_PROPERTY);
                MessageSupport.writeUTF(osh, UTF8Buffer.utf8(userProperties.getName(i)));
                MessageSupport.writeUTF(osh, UTF8Buffer.utf8(userProperties.getValue(i)));
              }
            }
            osh.flush();
            CodecHelper.checkBufferAllocationSize(TYPE, CodecHelper.VAR_HEADER_TYPE, propsSize, osh.position());
            // A nonempty estimate can still produce no bytes, as with an empty reason string and
            // an empty list. A zero length is then written, so a version 5 packet never falls
            // below 4 bytes.
            if (osh.position() > 0) {
              byte[] vh = osh.toBuffer().toByteArray();
              assert (vh.length == osh.position());
              os.writeVarInt(vh.length);
              os.write(vh, 0, vh.length);
            } else
              os.writeByte(0);
          }
        } else
          os.writeByte(0);
      }
      
      CodecHelper.checkBufferAllocationSize(TYPE, CodecHelper.FULL_BUFFER_TYPE, 2 + propsSize, os.position());
      MQTTFrame frame = new MQTTFrame();
      frame.commandType(TYPE);
      return frame.buffer(os.toBuffer());

    } catch (IOException e) {
      throw new ProtocolRuntimeException("Cannot encode PUBACK frame: " + e.getMessage(), e);
    }
  }
  
  public UTF8Buffer reasonString() { return reasonString; }
  public PUBACK reasonString(UTF8Buffer reasonString) {
    this.reasonString = reasonString;
    return this;
  }

  public short messageId() { return messageId; }
  public PUBACK messageId(short messageId) {
    this.messageId = messageId;
    return this;
  }

  public byte reasonCode() { return reasonCode; }
  public PUBACK reasonCode(byte reasonCode) {
    this.reasonCode = reasonCode;
    return this;
  }

  public StringPairList userProperties() { return userProperties; }
  public PUBACK userProperties(StringPairList userProperties) {
    this.userProperties = userProperties;
    return this;
  }

  public String toString() {
    StringBuilder buff = new StringBuilder();
    buff.append("PUBACK{");
    buff.append("messageId=").append(messageId);
    if (version == CodecHelper.MQTT_VERSION_5) {
      // Masking shows the byte as 0 to 255 rather than negative.
      buff.append(", reasonCode=").append(reasonCode&0xff);
      buff.append(", reasonString=").append(reasonString);
      buff.append(", userProperties=").append(userProperties);
    }
    buff.append('}');
    return buff.toString();
  }

  /**
   * Returns null without encoding when the limit is 0 or less, and the encoded frame when it fits.
   * Otherwise it returns null after stripping the reason string and user properties from this
   * instance, so the caller must encode again.
   */
  public MQTTFrame checkMaximumPacketSize(int maximumPacketSize) {
    MQTTFrame frame = null;
    if (maximumPacketSize > 0) {
      frame = encode();
      if (frame.size() > maximumPacketSize) {
        // delete properties
        reasonString(null);
        userProperties(null);
        frame = null;
      }
    }
    return frame;
  }
}
