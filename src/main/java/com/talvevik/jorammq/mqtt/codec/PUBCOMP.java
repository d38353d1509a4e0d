/*
 * Converts the completion packet of command type 7 to and from MQTTFrame, with the same layout as
 * the acknowledgement codec: a 2-byte message id, followed under MQTT version 5 by a reason code
 * and an optional block of one reason string and any number of user properties. Both decode and
 * encode branch on the version stored at construction. checkMaximumPacketSize encodes first and
 * trims properties only when the result is too large.
 */
package com.talvevik.jorammq.mqtt.codec;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.BitSet;

import org.fusesource.hawtbuf.DataByteArrayOutputStream;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.objectweb.util.monolog.api.BasicLevel;

public final class PUBCOMP implements MessageSupport.Message {

  public static final byte TYPE = 7;

  public byte messageType() { return TYPE; }

  /**
   * Chosen once by the constructor; with any value other than CodecHelper.MQTT_VERSION_5 the
   * packet is just the message id.
   */
  private int version;
  private short messageId;
  private byte reasonCode;
  private UTF8Buffer reasonString;
  private StringPairList userProperties;

  public PUBCOMP(int version) {
    this.version = version;
  }

  /**
   * A 2-byte version 5 buffer has no reason code, so it defaults to RETURN_CODE_SUCCESS. A 3-byte
   * buffer carries the code but no property length, and anything longer has its properties read up
   * to the declared end.
   */
  public PUBCOMP decode(MQTTFrame frame) throws ProtocolException {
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
      BitSet pset = CodecHelper.createPropertySet();
      while (is.getPos() < variableHeaderEnd) {
        // decode property
        byte identifier = is.readByte();
        // Only the reason string goes through checkProperty against the seen-set, so a second one
        // is caught there. User property pairs are simply appended, and any other identifier goes
        // to throwUndefinedProperty.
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
            CodecHelper.throwUndefinedProperty("Invalid PUBCOMP frame, undefined property: " + 
                                                identifier);
        }
      }
    } catch (MalformedPacketException e) {
      if (CodecHelper.logger.isLoggable(BasicLevel.DEBUG))
        CodecHelper.logger.log(BasicLevel.WARN,
                               "Cannot decode PUBCOMP frame",
                               e);
      throw e;
    } catch (IOException e) {
      if (CodecHelper.logger.isLoggable(BasicLevel.DEBUG))
        CodecHelper.logger.log(BasicLevel.WARN,
                               "Cannot decode PUBCOMP frame",
                               e);
      // Other read errors are rewrapped as a ProtocolException holding only the message text.
      throw new ProtocolException("Invalid PUBCOMP frame: " + e.getMessage());
    }
    return this;
  }

  public MQTTFrame encode() {
    // For example, one user property and no reason string give 2 + USER_PROPERTY_AVERAGE_SIZE.
    // This approximation only sizes the buffers and is later passed, with the bytes really
    // written, to checkBufferAllocationSize.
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
        if (propsSize > 2) { // at least 1 property
          // Writing the properties into their own stream lets their byte count be prefixed as a
          // variable-length integer before they are copied in.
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
            // If both properties turned out empty nothing was written, and a single zero length
            // byte follows the reason code instead.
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
      // encode declares no checked exception, so stream failures surface as an unchecked
      // ProtocolRuntimeException.
      throw new ProtocolRuntimeException("Cannot encode PUBCOMP frame:" + e.getMessage(), e);
    }
  }

  public UTF8Buffer reasonString() { return reasonString; }
  public PUBCOMP reasonString(UTF8Buffer reasonString) {
    this.reasonString = reasonString;
    return this;
  }
  
  public short messageId() { return messageId; }
  public PUBCOMP messageId(short messageId) {
    this.messageId = messageId;
    return this;
  }

  public byte reasonCode() { return reasonCode; }
  public PUBCOMP reasonCode(byte reasonCode) {
    this.reasonCode = reasonCode;
    return this;
  }

  public StringPairList userProperties() { return userProperties; }
  public PUBCOMP userProperties(StringPairList userProperties) {
    this.userProperties = userProperties;
    return this;
  }

  public String toString() {
    StringBuilder buff = new StringBuilder();
    buff.append("PUBCOMP{");
    buff.append("messageId=").append(messageId);
    if (version == CodecHelper.MQTT_VERSION_5) {
      // Printed unsigned, 0 to 255.
      buff.append(", reasonCode=").append(reasonCode&0xff);
      buff.append(", reasonString=").append(reasonString);
      buff.append(", userProperties=").append(userProperties);
    }
    buff.append('}');
    return buff.toString();
  }

  /**
   * A limit of 0 or less means no check, and a null result with nothing encoded. A frame over the
   * limit also gives null, after the reason string and user properties are removed from this
   * object, leaving the caller to re-encode the smaller packet.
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
