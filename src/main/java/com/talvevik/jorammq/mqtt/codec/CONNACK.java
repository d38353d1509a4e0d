/*
 * Parses and builds the MQTT CONNACK packet for the protocol version given at construction. A
 * receiver creates it with that version and calls decode on a frame. A sender sets the session
 * flag, the reason code and any version 5 properties through the chained setters, then calls
 * encode or checkMaximumPacketSize. The reason code is kept as set and is converted to the
 * version's code set by wireCode only during encoding, while decode stores the wire byte as it is.
 * Version 5 properties are written only when set and may be read back in any order.
 */
package com.talvevik.jorammq.mqtt.codec;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.BitSet;

import org.fusesource.hawtbuf.DataByteArrayOutputStream;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.objectweb.util.monolog.api.BasicLevel;

/**
 * The CONNACK packet answers a CONNECT: the acknowledge flags (session present) and a return code,
 * then for version 5 the properties.
 */
public final class CONNACK implements MessageSupport.Message {
  /**
   * The control packet type, also set as the command type of every encoded frame.
   */
  public static final byte TYPE = 2;

  /**
   * Same byte values as the CodecHelper codes they copy.
   */
  public static final byte MALFORMED_PACKET = CodecHelper.RETURN_CODE_MALFORMED_CONTROL_PACKET;
  public static final byte BAD_AUTHENTICATION_METHOD = CodecHelper.RETURN_CODE_BAD_AUTHENTICATION;

  @Override
  public byte messageType() {
    return TYPE;
  }

  /**
   * Chooses the layout: whether the acknowledge flag is written, which code set wireCode produces,
   * and whether properties are read and written.
   */
  private int version;
  private boolean sessionPresent;
  private byte reasonCode;

  // V5 properties, each written only when set
  private int topicAliasMaximum;
  private int receiveMaximum;
  private int maximumPacketSize;
  /**
   * -1 marks the keep alive as unset.
   */
  private int serverKeepAlive = -1;
  private UTF8Buffer assignedClientIdentifier;
  private UTF8Buffer authMethod;
  private byte[] authData;
  private UTF8Buffer responseInfo;
  private UTF8Buffer reasonString;

  public CONNACK(int version) {
    this.version = version;
  }

  @Override
  public CONNACK decode(MQTTFrame frame) throws ProtocolException {
    // Only the first buffer is read, and this check runs only when assertions are enabled.
    assert frame.buffers.length == 1;
    try (EnhancedDataByteArrayInputStream is = new EnhancedDataByteArrayInputStream(frame.buffers[0])) {
      // Only bit 0 of the acknowledge flags is kept; the other bits are ignored.
      sessionPresent = (is.readByte() & 0x01) != 0;
      // Stored as the raw wire byte without translation, so a version 5 refusal reads back as a
      // negative byte.
      reasonCode = is.readByte();
      // A version 5 CONNACK that ends right after the return code has no property block, so every
      // property field keeps its current value, including serverKeepAlive at -1 on a new instance.
      if (version == CodecHelper.MQTT_VERSION_5 && is.available() > 0) {
        // readVarInt runs before getPos, so the end counts from just past the length field: a
        // length of 5 read as one byte at position 2 leaves the position at 3 and ends the
        // properties at 8.
        int variableHeaderEnd = is.readVarInt() + is.getPos();
        // One set serves the whole frame, so checkProperty sees every identifier already read in
        // this CONNACK.
        BitSet pset = CodecHelper.createPropertySet();
        while (is.getPos() < variableHeaderEnd) {
          byte identifier = is.readByte();
          switch (identifier) {
            case CodecHelper.IDENTIFIER_CLIENT_IDENTIFIER:
              CodecHelper.checkProperty(pset, identifier);
              assignedClientIdentifier = MessageSupport.readUTF(is);
              break;
            case CodecHelper.IDENTIFIER_SERVER_KEEP_ALIVE:
              CodecHelper.checkProperty(pset, identifier);
              serverKeepAlive = is.readUnsignedShort();
              break;
            case CodecHelper.IDENTIFIER_AUTH_METHOD:
              CodecHelper.checkProperty(pset, identifier);
              authMethod = MessageSupport.readUTF(is);
              break;
            case CodecHelper.IDENTIFIER_AUTH_DATA:
              CodecHelper.checkProperty(pset, identifier);
              // Binary data is a two-byte length followed by that many bytes; read fills the array
              // exactly or throws MalformedPacketException when the frame is shorter.
              authData = new byte[is.readUnsignedShort()];
              is.read(authData);
              break;
            case CodecHelper.IDENTIFIER_RESPONSE_INFO:
              CodecHelper.checkProperty(pset, identifier);
              responseInfo = MessageSupport.readUTF(is);
              break;
            case CodecHelper.IDENTIFIER_REASON_STRING:
              CodecHelper.checkProperty(pset, identifier);
              reasonString = MessageSupport.readUTF(is);
              break;
            case CodecHelper.IDENTIFIER_RECEIVE_MAXIMUM:
              CodecHelper.checkProperty(pset, identifier);
              // Goes through the range-checked setter, so a value of 0 throws a ProtocolException,
              // which the IOException handler below rewraps.
              receiveMaximum(is.readUnsignedShort());
              break;
            case CodecHelper.IDENTIFIER_TOPIC_ALIAS_MAXIMUM:
              CodecHelper.checkProperty(pset, identifier);
              topicAliasMaximum = is.readUnsignedShort();
              break;
            case CodecHelper.IDENTIFIER_MAXIMUM_PACKET_SIZE:
              CodecHelper.checkProperty(pset, identifier);
              // Same kind of check as receiveMaximum; readInt joins two unsigned shorts, so a
              // value with the top bit set arrives negative and is refused.
              maximumPacketSize(is.readInt());
              break;
            // Any identifier not handled above goes to CodecHelper.throwUndefinedProperty.
            default:
              CodecHelper.throwUndefinedProperty("Invalid CONNACK frame, undefined property: " + identifier);
          }
        }
      }
    } catch (MalformedPacketException e) {
      // MalformedPacketException is rethrown unchanged; the stack trace goes to the log only when
      // debug logging is enabled.
      if (CodecHelper.logger.isLoggable(BasicLevel.DEBUG))
        CodecHelper.logger.log(BasicLevel.WARN, "Cannot decode CONNACK frame", e);
      throw e;
    } catch (IOException e) {
      if (CodecHelper.logger.isLoggable(BasicLevel.DEBUG))
        CodecHelper.logger.log(BasicLevel.WARN, "Cannot decode CONNACK frame", e);
      // Any other IOException, including the ProtocolException from the range-checked setters,
      // becomes a new ProtocolException that carries only the message.
      throw new ProtocolException("Invalid CONNACK frame: " + e.getMessage());
    }
    return this;
  }

  /**
   * The return code as the version knows it: before 5 the codes are 0 to 5, in 5 every refusal is
   * 0x80 or above, so a code of the other set is translated.
   */
  private byte wireCode() {
    // Version 5 maps each pre-5 refusal code to its version 5 counterpart; any other value,
    // including 0 and codes already in the version 5 set, is sent unchanged.
    if (version == CodecHelper.MQTT_VERSION_5) {
      switch (reasonCode) {
        case CodecHelper.CONNECTION_REFUSED_UNACCEPTED_PROTOCOL_VERSION:
          return CodecHelper.RETURN_CODE_UNSUPPORTED_PROTOCOL_VERSION;
        case CodecHelper.CONNECTION_REFUSED_IDENTIFIER_REJECTED:
          return CodecHelper.RETURN_CODE_IDENTIFIER_NOT_VALID;
        case CodecHelper.CONNECTION_REFUSED_SERVER_UNAVAILABLE:
          return CodecHelper.RETURN_CODE_SERVER_UNAVAILABLE;
        case CodecHelper.CONNECTION_REFUSED_BAD_USERNAME_OR_PASSWORD:
          return CodecHelper.RETURN_CODE_BAD_USERNAME_OR_PASSWORD;
        case CodecHelper.CONNECTION_REFUSED_NOT_AUTHORIZED:
          return CodecHelper.RETURN_CODE_NOT_AUTHORIZED;
        default:
          return reasonCode;
      }
    }
    // The byte is signed, so a version 5 code of 0x80 or above is negative here, and a
    // non-negative value is taken to be in the pre-5 set already.
    if (reasonCode >= 0)
      return reasonCode;
    switch (reasonCode) {
      case CodecHelper.RETURN_CODE_UNSUPPORTED_PROTOCOL_VERSION:
        return CodecHelper.CONNECTION_REFUSED_UNACCEPTED_PROTOCOL_VERSION;
      case CodecHelper.RETURN_CODE_IDENTIFIER_NOT_VALID:
        return CodecHelper.CONNECTION_REFUSED_IDENTIFIER_REJECTED;
      case CodecHelper.RETURN_CODE_BAD_USERNAME_OR_PASSWORD:
        return CodecHelper.CONNECTION_REFUSED_BAD_USERNAME_OR_PASSWORD;
      // Banned and bad authentication have no pre-5 counterpart and fold into not authorized; any
      // other unmatched version 5 code becomes server unavailable.
      case CodecHelper.RETURN_CODE_NOT_AUTHORIZED:
      case CodecHelper.RETURN_CODE_BANNED:
      case CodecHelper.RETURN_CODE_BAD_AUTHENTICATION:
        return CodecHelper.CONNECTION_REFUSED_NOT_AUTHORIZED;
      default:
        return CodecHelper.CONNECTION_REFUSED_SERVER_UNAVAILABLE;
    }
  }

  @Override
  public MQTTFrame encode() {
    try (DataByteArrayOutputStream os = new DataByteArrayOutputStream(64)) {
      // MQTT 3.1 has no acknowledge flags: the byte is reserved.
      os.writeByte((sessionPresent && version > CodecHelper.MQTT_VERSION_3_1) ? 1 : 0);
      // The code is translated here, so the same CONNACK can be given a code from either set.
      os.writeByte(wireCode());

      // Properties go into a separate stream first because their total length must be written
      // before them as a variable byte integer.
      if (version == CodecHelper.MQTT_VERSION_5) {
        try (DataByteArrayOutputStream osh = new DataByteArrayOutputStream(64)) {
          // Null and empty strings are both skipped, and so is an empty authData array.
          if (assignedClientIdentifier != null && assignedClientIdentifier.length() > 0) {
            osh.write(CodecHelper.IDENTIFIER_CLIENT_IDENTIFIER);
            MessageSupport.writeUTF(osh, assignedClientIdentifier);
          }
          // Unlike the other numeric properties, a keep alive of 0 is written; only a negative
          // value such as the initial -1 leaves it out.
          if (serverKeepAlive >= 0) {
            osh.write(CodecHelper.IDENTIFIER_SERVER_KEEP_ALIVE);
            osh.writeShort(serverKeepAlive);
          }
          if (authMethod != null && authMethod.length() > 0) {
            osh.write(CodecHelper.IDENTIFIER_AUTH_METHOD);
            MessageSupport.writeUTF(osh, authMethod);
          }
          if (authData != null && authData.length > 0) {
            osh.write(CodecHelper.IDENTIFIER_AUTH_DATA);
            osh.writeShort(authData.length);
            osh.write(authData);
          }
          if (responseInfo != null && responseInfo.length() > 0) {
            osh.write(CodecHelper.IDENTIFIER_RESPONSE_INFO);
            MessageSupport.writeUTF(osh, responseInfo);
          }
          if (reasonString != null && reasonString.length() > 0) {
            osh.write(CodecHelper.IDENTIFIER_REASON_STRING);
            MessageSupport.writeUTF(osh, reasonString);
          }
          // Zero marks receiveMaximum, topicAliasMaximum and maximumPacketSize as unset; the two
          // range-checked setters never store zero.
          if (receiveMaximum > 0) {
            osh.write(CodecHelper.IDENTIFIER_RECEIVE_MAXIMUM);
            osh.writeShort(receiveMaximum);
          }
          if (topicAliasMaximum > 0) {
            osh.write(CodecHelper.IDENTIFIER_TOPIC_ALIAS_MAXIMUM);
            osh.writeShort(topicAliasMaximum);
          }
          if (maximumPacketSize > 0) {
            osh.write(CodecHelper.IDENTIFIER_MAXIMUM_PACKET_SIZE);
            osh.writeInt(maximumPacketSize);
          }
          osh.flush();
          CodecHelper.checkBufferAllocationSize(TYPE, CodecHelper.VAR_HEADER_TYPE, 64, osh.position());

          // A frame with no properties still needs a property length of zero.
          if (osh.position() > 0) {
            // For example, a keep alive alone takes 3 bytes (identifier plus short), so the block
            // is the length byte 3 followed by those 3 bytes.
            byte[] varHeader = osh.toBuffer().toByteArray();
            os.writeVarInt(varHeader.length);
            os.write(varHeader, 0, varHeader.length);
          } else {
            // A single zero byte is the variable byte integer form of a zero length.
            os.writeByte(0);
          }
        }
      }
      CodecHelper.checkBufferAllocationSize(TYPE, CodecHelper.FULL_BUFFER_TYPE, 64, os.position());

      MQTTFrame frame = new MQTTFrame();
      frame.commandType(TYPE);
      return frame.buffer(os.toBuffer());
    } catch (IOException e) {
      // encode declares no checked exception, so a stream failure is wrapped in the unchecked
      // ProtocolRuntimeException.
      throw new ProtocolRuntimeException("Cannot encode CONNACK frame: " + e.getMessage(), e);
    }
  }

  /**
   * For MQTT 3.1 this flag never reaches the wire, because encode writes 0 there.
   */
  public CONNACK setSessionPresent(boolean sessionPresent) {
    this.sessionPresent = sessionPresent;
    return this;
  }

  /**
   * Returns the value as set or as decoded, before any translation by wireCode.
   */
  public byte reasonCode() {
    return reasonCode;
  }

  public CONNACK reasonCode(byte reasonCode) {
    this.reasonCode = reasonCode;
    return this;
  }

  /**
   * Not range-checked; encode writes it only when positive.
   */
  public CONNACK topicAliasMaximum(int topicAliasMaximum) {
    this.topicAliasMaximum = topicAliasMaximum;
    return this;
  }

  /**
   * @param receiveMaximum from 1 to 65535
   * @throws ProtocolException if the value is out of range
   */
  public CONNACK receiveMaximum(int receiveMaximum) throws ProtocolException {
    // Zero is refused, so a value set here is never 0, and 0 stays only as the unset default.
    if (receiveMaximum <= 0 || receiveMaximum > 65535)
      throw new ProtocolException("Invalid receive maximum " + receiveMaximum);
    this.receiveMaximum = receiveMaximum;
    return this;
  }

  /**
   * @param maximumPacketSize a positive size
   * @throws ProtocolException if the value is not positive
   */
  public CONNACK maximumPacketSize(int maximumPacketSize) throws ProtocolException {
    if (maximumPacketSize <= 0)
      throw new ProtocolException("Invalid maximum packet size " + maximumPacketSize);
    this.maximumPacketSize = maximumPacketSize;
    return this;
  }

  /**
   * A negative value leaves the property out of encode.
   */
  public CONNACK serverKeepAlive(int serverKeepAlive) {
    this.serverKeepAlive = serverKeepAlive;
    return this;
  }

  /**
   * Null or empty leaves the property out of encode, and the same holds for authMethod, authData,
   * responseInfo and reasonString.
   */
  public CONNACK assignedClientIdentifier(UTF8Buffer assignedClientIdentifier) {
    this.assignedClientIdentifier = assignedClientIdentifier;
    return this;
  }

  public CONNACK authMethod(UTF8Buffer authMethod) {
    this.authMethod = authMethod;
    return this;
  }

  public CONNACK authData(byte[] authData) {
    this.authData = authData;
    return this;
  }

  public CONNACK responseInfo(UTF8Buffer responseInfo) {
    this.responseInfo = responseInfo;
    return this;
  }

  public CONNACK reasonString(UTF8Buffer reasonString) {
    this.reasonString = reasonString;
    return this;
  }

  @Override
  public String toString() {
    // Masking with 0xFF prints the code unsigned, so a version 5 refusal shows as 128 or above
    // instead of a negative number; the property fields appear only for version 5.
    return "CONNACK{version=" + version + ", sessionPresent=" + sessionPresent + ", reasonCode=" + (reasonCode & 0xFF)
        + (version == CodecHelper.MQTT_VERSION_5 ? ", assignedClientIdentifier=" + assignedClientIdentifier
            + ", serverKeepAlive=" + serverKeepAlive + ", authMethod=" + authMethod + ", responseInfo=" + responseInfo
            + ", reasonString=" + reasonString + ", receiveMaximum=" + receiveMaximum + ", topicAliasMaximum="
            + topicAliasMaximum + ", maximumPacketSize=" + maximumPacketSize : "")
        + '}';
  }

  /**
   * Returns the encoded frame when it fits. When it is too large, it removes the reason string from
   * this object and returns null, so the caller encodes again without it. A limit of 0 or less also
   * returns null, and no encoding is done.
   */
  public MQTTFrame checkMaximumPacketSize(int maximumPacketSize) {
    MQTTFrame frame = null;
    if (maximumPacketSize > 0) {
      frame = encode();
      // For example, a 130-byte body needs two remaining-length bytes, so the size is 1 + 2 + 130
      // = 133; with a limit of 132 the reason string is dropped and null is returned.
      if (frame.size() > maximumPacketSize) {
        // Only the reason string is removed, so if the frame is still too large without it, the
        // next call returns null again with nothing left to drop.
        reasonString(null);
        frame = null;
      }
    }
    return frame;
  }
}
