/*
 * Decodes and encodes the MQTT PUBREC packet, which answers a QoS 2 PUBLISH with the same
 * messageId. For MQTT 5 it also carries a reason code and a property block made of a reason string
 * and user properties; short frames mean default values. encode writes the property block only
 * when an optional property is set. checkMaximumPacketSize encodes against a size limit and, if
 * the frame is too large, removes the optional properties and returns null.
 */
package com.talvevik.jorammq.mqtt.codec;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.BitSet;

import org.fusesource.hawtbuf.DataByteArrayOutputStream;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.objectweb.util.monolog.api.BasicLevel;

/**
 * <p>
 * A PUBREC Packet is the response to a PUBLISH Packet with QoS 2. It is the second
 * packet of the QoS 2 protocol exchange.
 * </p>
 */
public final class PUBREC implements MessageSupport.Message {

  public static final byte TYPE = 0x05;

  @Override
  public byte messageType() { return TYPE; }
  
  private int version; 

  private short messageId;
  private byte reasonCode;
  private UTF8Buffer reasonString;
  private StringPairList userProperties;
  
  public PUBREC(int version) {
    this.version = version;
  }

  @Override
  public PUBREC decode(MQTTFrame frame) throws ProtocolException {
    assert(frame.buffers.length == 1);
    try (EnhancedDataByteArrayInputStream is = new EnhancedDataByteArrayInputStream(frame.buffers[0])) {
      messageId = is.readShort();
      if (version == CodecHelper.MQTT_VERSION_5) {
        // A 2-byte frame holds only the message id, which MQTT 5 reads as success with no
        // properties.
        if (frame.buffers[0].length < 3) {
          reasonCode = CodecHelper.RETURN_CODE_SUCCESS;
          return this;
        }
        reasonCode = is.readByte();
        // A 3-byte frame has a reason code but no property length, so decoding stops here.
        if (frame.buffers[0].length < 4) {
          return this;
        }
        // Process within the Variable header the MQTT property's fields 
        int variableLength = is.readVarInt();
        int variableHeaderEnd = variableLength + is.getPos();
        
        LOOP_PROPERTIES: {
          // Check for duplication of properties (except user property)
          BitSet pset = CodecHelper.createPropertySet();          
          // Only a reason string, which may appear once, and user properties, which may repeat,
          // are accepted; any other identifier aborts decoding.
          while (is.getPos() < variableHeaderEnd) {
            byte identifier = is.readByte();
            switch (identifier) {
              case CodecHelper.IDENTIFIER_REASON_STRING:
                CodecHelper.checkProperty(pset, identifier);
                reasonString = MessageSupport.readUTF(is);
                break;
              case CodecHelper.IDENTIFIER_USER_PROPERTY: {
                if (userProperties == null) userProperties = new StringPairList();
                UTF8Buffer key = MessageSupport.readUTF(is);
                UTF8Buffer value = MessageSupport.readUTF(is);
                userProperties.add(key.toString(), value.toString());
              } break;
              default:
                CodecHelper.throwUndefinedProperty("Invalid PUBREC frame, undefined property: " + identifier);
            }
          }
        }
      }
    } catch(MalformedPacketException e) {
      if (CodecHelper.logger.isLoggable(BasicLevel.DEBUG))
        CodecHelper.logger.log(BasicLevel.WARN, "Cannot decode PUBREC frame", e);
      throw e;
    } catch (IOException e) {
      if (CodecHelper.logger.isLoggable(BasicLevel.DEBUG))
        CodecHelper.logger.log(BasicLevel.WARN, "Cannot decode PUBREC frame", e);
      throw new ProtocolException("Invalid PUBREC frame: " + e.getMessage());
    }
    return this;
  }

  @Override
  public MQTTFrame encode() {
    int propsSize = 0;
    if (version == CodecHelper.MQTT_VERSION_5) {
      // The 2 reserves room for the property length, so a value above 2 means at least one
      // optional property is set.
      propsSize = 2; // property length
      if (reasonString != null)
        propsSize += (2 + reasonString.length);
      if (userProperties != null) propsSize += userProperties.size() * CodecHelper.USER_PROPERTY_AVERAGE_SIZE;
    }
    try(DataByteArrayOutputStream os = new DataByteArrayOutputStream(2 + propsSize)) {
      os.writeShort(messageId);
      // Write MQTT properties fields - as the header may be present only short length, be sure there is some things to write !
      if (version == CodecHelper.MQTT_VERSION_5) {
        os.writeByte(reasonCode);
        // With no optional properties the separate stream is skipped and one zero byte stands for
        // the empty property list.
        if (propsSize > 2) {
          try(DataByteArrayOutputStream osh = new DataByteArrayOutputStream(propsSize)) {
            LOOP_PROPERTIES: {
              if (reasonString != null && reasonString.length() > 0) {
                osh.write(CodecHelper.IDENTIFIER_REASON_STRING);
                MessageSupport.writeUTF(osh, reasonString);
              }
              if (userProperties != null && !userProperties.isEmpty()) {
                for (int i=0; i<userProperties.size(); i++) {
                  osh.write(CodecHelper.IDENTIFIER_USER_PROPERTY);
                  MessageSupport.writeUTF(osh, UTF8Buffer.utf8(userProperties.getName(i)));
                  MessageSupport.writeUTF(osh, UTF8Buffer.utf8(userProperties.getValue(i)));                
                }        
              }
            }
            osh.flush();
            CodecHelper.checkBufferAllocationSize(TYPE, CodecHelper.VAR_HEADER_TYPE, propsSize, osh.position());
            // Tells the Length of properties and valid only if there are at least one property
            if (osh.position() > 0) {
              byte[] varHeader = osh.toBuffer().toByteArray();
              assert(varHeader.length == osh.position());
              os.writeVarInt(varHeader.length);
              os.write(varHeader, 0, varHeader.length);
            } else {
              // Reached when a reason string or property list is set but empty, so nothing was
              // written to the stream.
              os.writeByte(0);
            }
          }
        } else { 
          os.writeByte(0);
        }
      }
      CodecHelper.checkBufferAllocationSize(TYPE, CodecHelper.FULL_BUFFER_TYPE, 2 + propsSize, os.position());
      MQTTFrame frame = new MQTTFrame();
      frame.commandType(TYPE);
      // No fixed-header flags are set here, only the command type.
      return frame.buffer(os.toBuffer());
    } catch (IOException e) {
      throw new ProtocolRuntimeException("Cannot encode PUBREC frame: " + e.getMessage(), e);
    }
  }

  public UTF8Buffer reasonString() {
    return reasonString;
  }

  public PUBREC reasonString(UTF8Buffer reasonString) {
    this.reasonString = reasonString;
    return this;
  }

  public short messageId() {
    return messageId;
  }

  public PUBREC messageId(short messageId) {
    this.messageId = messageId;
    return this;
  }

  public StringPairList userProperties() {
    return userProperties;
  }

  /**
   * @param userProperties the userProperties to set
   */
  public PUBREC userProperties(StringPairList userProperties) {
    this.userProperties = userProperties;
    return this;
  }

  public byte reasonCode() {
    return reasonCode;
  }

  public PUBREC reasonCode(byte reasonCode) {
    this.reasonCode = reasonCode;
    return this;
  }

  @Override
  public String toString() {
    StringBuilder buff = new StringBuilder();
    buff.append("PUBREC{");
    buff.append("messageId=").append(messageId);
    if (version == CodecHelper.MQTT_VERSION_5) { // MQTT v5 only
      // The mask prints the code unsigned: 0x80 shows as 128, not -128.
      buff.append(", reasonCode=").append((reasonCode & 0xFF));
      buff.append(", reasonString=").append(reasonString);
      buff.append(", userProperties=").append(userProperties);
    }
    buff.append('}');
    return buff.toString();
  }

  /**
   * Encodes the packet if a maximum size is set; when the frame exceeds it,
   * the reason string and user properties are dropped and null is returned.
   * @param maximumPacketSize the maximum packet size, or 0 if none
   */
  public MQTTFrame checkMaximumPacketSize(int maximumPacketSize) {
    // Returns the encoded frame only when a positive limit is given and the frame fits. When there
    // is no limit it returns null without encoding. When the frame is too large it clears the
    // reason string and user properties on this object and returns null, so the caller must encode
    // again.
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
