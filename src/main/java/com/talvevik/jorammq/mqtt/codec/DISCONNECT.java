package com.talvevik.jorammq.mqtt.codec;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.BitSet;

import org.fusesource.hawtbuf.DataByteArrayOutputStream;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.objectweb.util.monolog.api.BasicLevel;

/**
 * <p>
 * The DISCONNECT Packet is the final Control Packet sent before the Network Connection is closed.
 * </p>
 * <p>
 * With MQTT 5 the variable header contains the Reason Code and the properties:
 * </p>
 * <ul>
 * <li>Disconnect Reason Code
 * <li>Session Expiry Interval
 * <li>Reason String
 * <li>User Property
 * <li>Server Reference
 * </ul>
 */
public final class DISCONNECT extends MessageSupport.EmptyBase implements MessageSupport.Message {
  /**
   * MQTT control packet type 14 is DISCONNECT.
   */
  public static final byte TYPE = 14;

  public static final byte MALFORMED_PACKET = CodecHelper.RETURN_CODE_MALFORMED_CONTROL_PACKET;
  public static final byte PROTOCOL_ERROR = CodecHelper.RETURN_CODE_PROTOCOL_ERROR;
  public static final byte BAD_AUTHENTICATION_METHOD = CodecHelper.RETURN_CODE_BAD_AUTHENTICATION;

  /**
   * The Disconnect Reason Code.
   */
  private byte reasonCode = CodecHelper.RETURN_CODE_SUCCESS;

  /**
   * The Session Expiry Interval is a Four Byte Integer representing the Session Expiry Interval in seconds. If the
   * Session Expiry Interval is absent the value in the CONNECT packet is used.
   */
  private int sessionExpiryInterval = UInt32.NULL_VALUE;

  /**
   * This UTF-8 Encoded String can be used by the Client to identify another Server to use.
   */
  private UTF8Buffer serverReference;

  /**
   * This UTF-8 encoded String representing the reason associated with this response.
   * 
   * This reason string is a human-readable string designed for diagnostics and should be not be parsed by the Client.
   */
  private UTF8Buffer reasonString;
  private StringPairList userProperties;

  /**
   * The protocol level chooses the encoding. Below 5 the packet has no body; at 5 it carries a
   * reason code and properties.
   */
  private int version;

  @Override
  public byte messageType() {
    return TYPE;
  }

  public DISCONNECT(int version) {
    this.version = version;
  }

  @Override
  public DISCONNECT decode(MQTTFrame frame) throws ProtocolException {
    // Before MQTT 5, DISCONNECT has no variable header, so the empty-body base decoding applies.
    if (version < CodecHelper.MQTT_VERSION_5)
      return (DISCONNECT) super.decode(frame);

    // For levels above 5 nothing is decoded, and this instance is returned unchanged.
    if (version == CodecHelper.MQTT_VERSION_5) {
      // What's not provided is just ignored
      if (frame.buffers.length == 0 ||frame.buffers[0].isEmpty()) {
        reasonCode = CodecHelper.RETURN_CODE_SUCCESS;
        return this;
      }

      assert frame.buffers.length == 1;
      
      try (EnhancedDataByteArrayInputStream is = new EnhancedDataByteArrayInputStream(frame.buffers[0])) {
        reasonCode = is.readByte();
  
        int variableLength = 0;
        // With a single byte left, the property length is not read and is taken as 0, so no
        // properties are decoded.
        if (is.available() >= 2)
          variableLength = is.readVarInt();
  
        // Absolute end offset of the properties. Example: the reason code at 0 and a one-byte
        // length of 5 leave pos at 2, so the end is 7.
        int variableHeaderEnd = variableLength + is.getPos();
  
        BitSet pset = CodecHelper.createPropertySet();
        while (is.getPos() < variableHeaderEnd) {
          byte identifier = is.readByte();
          switch (identifier) {
  
            case CodecHelper.IDENTIFIER_SESSION_EXPIRY_INTERVAL:
              CodecHelper.checkProperty(pset, identifier);
              sessionExpiryInterval = is.readInt();
              // A null-marked interval read from the wire is stored as UInt32.MAX_VALUE.
              if (UInt32.isNull(sessionExpiryInterval))
                sessionExpiryInterval = UInt32.MAX_VALUE;
              continue;
  
            case CodecHelper.IDENTIFIER_SERVER_REFERENCE:
              CodecHelper.checkProperty(pset, identifier);
              serverReference = MessageSupport.readUTF(is);
              continue;
  
            case CodecHelper.IDENTIFIER_REASON_STRING:
              CodecHelper.checkProperty(pset, identifier);
              reasonString = MessageSupport.readUTF(is);
              continue;
  
            // User Property may repeat, so it skips the duplicate check. Pairs are kept in arrival
            // order.
            case CodecHelper.IDENTIFIER_USER_PROPERTY:
              // A User Property can be defined many times into the frame. In this case we used a StringPairList to
              // manage it.
              if (userProperties == null)
                userProperties = new StringPairList();
  
              UTF8Buffer key = MessageSupport.readUTF(is);
              UTF8Buffer value = MessageSupport.readUTF(is);
              userProperties.add(key.toString(), value.toString());
              continue;
  
            default:
              // Throws or only warns depending on CodecHelper.CHECK_PROPERTY_THROW.
              CodecHelper.throwUndefinedProperty("Invalid DISCONNECT frame, undefined property: " + identifier);
          }
        }
       } catch (MalformedPacketException exc) {
        // The cause is logged only when DEBUG is enabled, but the exception is rethrown either
        // way. This clause must precede the IOException one, or that clause would catch it and
        // rewrap it.
        if (CodecHelper.logger.isLoggable(BasicLevel.DEBUG))
          CodecHelper.logger.log(BasicLevel.WARN, "Cannot decode DISCONNECT frame", exc);
        throw exc;
      } catch (IOException exc) {
        if (CodecHelper.logger.isLoggable(BasicLevel.DEBUG))
          CodecHelper.logger.log(BasicLevel.WARN, "Cannot decode DISCONNECT frame", exc);
        // Other read failures are rewrapped, including the ProtocolException from the duplicate
        // check. Only their message is kept, not the cause.
        throw new ProtocolException("Invalid DISCONNECT frame: " + exc.getMessage());
      }
    }
    return this;
  }

  @Override
  public MQTTFrame encode() {
    if (version < CodecHelper.MQTT_VERSION_5)
      return super.encode();

    // Initial size estimate: 5 bytes for the Session Expiry Interval (identifier plus four-byte
    // integer) and one more byte. Example: a 10-byte reason string and two user properties give 6
    // + 11 + 64 = 81.
    int propsSize = 5 + 1;
    if (version == CodecHelper.MQTT_VERSION_5) {
      if (serverReference != null)
        propsSize += 1 + serverReference.length();
      if (reasonString != null)
        propsSize += 1 + reasonString.length();
      if (userProperties != null)
        propsSize += userProperties.size() * CodecHelper.USER_PROPERTY_AVERAGE_SIZE;
    }

    try (DataByteArrayOutputStream os = new DataByteArrayOutputStream(1 + propsSize)) {
      os.writeByte(reasonCode);

      // In fact the predefined capacity should be enough in almost all cases. If not the buffer increases automatically
      // one time (copy + new buffer).
      try (DataByteArrayOutputStream osh = new DataByteArrayOutputStream(1 + propsSize)) {
        // Empty strings are omitted, the same as null ones.
        if ((serverReference != null) && (serverReference.length() > 0)) {
          osh.write(CodecHelper.IDENTIFIER_SERVER_REFERENCE);
          MessageSupport.writeUTF(osh, serverReference);
        }
        if ((reasonString != null) && (reasonString.length() > 0)) {
          osh.write(CodecHelper.IDENTIFIER_REASON_STRING);
          MessageSupport.writeUTF(osh, reasonString);
        }
        // Written only when the interval is not the UInt32 null marker.
        if (! UInt32.isNull(sessionExpiryInterval)) {
          osh.write(CodecHelper.IDENTIFIER_SESSION_EXPIRY_INTERVAL);
          osh.writeInt(sessionExpiryInterval);
        }
        if (userProperties != null && !userProperties.isEmpty()) {
          for (int i=0; i<userProperties.size(); i++) {
            osh.write(CodecHelper.IDENTIFIER_USER_PROPERTY);
            MessageSupport.writeUTF(osh, UTF8Buffer.utf8(userProperties.getName(i)));
            MessageSupport.writeUTF(osh, UTF8Buffer.utf8(userProperties.getValue(i)));
          }
        }
        osh.flush();

        // The disabled hook ignores its arguments, so the 500 estimate has no effect.
        CodecHelper.checkBufferAllocationSize(TYPE, CodecHelper.VAR_HEADER_TYPE, 500, osh.position());
        // The property length must precede the properties as a variable byte integer, which is why
        // they are built in a separate stream first. With no properties a single 0 byte is
        // written, so a version 5 body always has at least two bytes.
        if (osh.position() > 0) {
          byte[] varHeader = osh.toBuffer().toByteArray();
          assert varHeader.length == osh.position();
          os.writeVarInt(varHeader.length);
          os.write(varHeader, 0, varHeader.length);
        } else {
          os.writeByte(0);
        }
      }
      CodecHelper.checkBufferAllocationSize(TYPE, CodecHelper.FULL_BUFFER_TYPE, 500, os.position());

      MQTTFrame frame = new MQTTFrame();
      frame.commandType(TYPE);
      return frame.buffer(os.toBuffer());
    } catch (IOException exc) {
      // encode declares no checked exception, so failures from the in-memory streams surface as
      // ProtocolRuntimeException.
      throw new ProtocolRuntimeException("Cannot encode DISCONNECT frame: " + exc.getMessage(), exc);
    }
  }

  /**
   * @return the Reason Code
   */
  public byte reasonCode() {
    return reasonCode;
  }

  /**
   * @param reasonCode the Reason Code to set
   * @return this instance
   */
  public DISCONNECT reasonCode(byte reasonCode) {
    this.reasonCode = reasonCode;
    return this;
  }

  /**
   * @return the Session Expiry Interval
   */
  public int sessionExpiryInterval() {
    return sessionExpiryInterval;
  }

  /**
   * @param sessionExpiryInterval the Session Expiry Interval to set
   * @return this instance
   */
  public DISCONNECT sessionExpiryInterval(int sessionExpiryInterval) {
    this.sessionExpiryInterval = sessionExpiryInterval;
    return this;
  }

  public UTF8Buffer serverReference() {
    return serverReference;
  }

  public DISCONNECT serverReference(UTF8Buffer serverReference) {
    this.serverReference = serverReference;
    return this;
  }
 
  /**
   * @return the Reason String
   */
  public UTF8Buffer reasonString() {
    return reasonString;
  }

  /**
   * @param reasonString the Reason String to set
   * @return this instance
   */
  public DISCONNECT reasonString(UTF8Buffer reasonString) {
    this.reasonString = reasonString;
    return this;
  }

  /**
   * @return the User Properties
   */
  public StringPairList userProperties() {
    return userProperties;
  }

  /**
   * @param userProperties the User Properties to set
   * @return this instance
   */
  public DISCONNECT userProperties(StringPairList userProperties) {
    this.userProperties = userProperties;
    return this;
  }

  @Override
  public String toString() {
    if (version == CodecHelper.MQTT_VERSION_5) {
      // & 0xFF prints error codes as 128 and up instead of negative numbers.
      return "DISCONNECT(reasonCode="+(reasonCode & 0xFF)+", sessionExpiryInterval=" + sessionExpiryInterval + ", serverReference=" + serverReference + ", reasonString=" + reasonString + ", userProperties=" + userProperties + ")";
    }
    return "DISCONNECT";
  }

  /**
   * Checks the maximumPacketSize of DISCONNECT. If the size of the encoded frame is upper to the maximumPacketSize,
   * the reasonString and the userProperties are removed from this instance and null is returned.
   * 
   * @param maximumPacketSize The maximumPacketSize of the frame after decoding.
   * @return The encoded frame if its size is correct, else null (also null if maximumPacketSize is not positive).
   */
  public MQTTFrame checkMaximumPacketSize(int maximumPacketSize) {
    // A maximumPacketSize of 0 or less returns null without encoding, so the caller cannot tell it
    // apart from an oversized frame.
    MQTTFrame frame = null;
    if (maximumPacketSize > 0) {
      frame = encode();
      if (frame.size() > maximumPacketSize) {
        // Side effect: the reason string and user properties are dropped from this instance and
        // null is returned. The caller must call encode again to get the smaller frame, which
        // still carries the server reference and session expiry.
        reasonString(null);
        userProperties(null);
        frame = null;
      }
    }
    return frame;
  }
}
