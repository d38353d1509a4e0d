/*
 * Decodes and encodes MQTT PUBLISH packets, which carry an application message, for MQTT 5 and for
 * earlier versions as chosen by the constructor's version. decode applies the fixed header first,
 * then reads the topic, the message id (only when QoS is not at-most-once), the MQTT 5 property
 * block if present, and finally treats every remaining byte as the payload. encode writes the same
 * layout, sizing its buffer from an estimate and building the properties in a separate stream so
 * their length can be written in front of them. User properties are held either as a
 * StringPairList or as serialized bytes, and whichever form is missing is built lazily from the
 * other when it is asked for. The dup, qos and retain flags live in the HeaderBase superclass.
 */
package com.talvevik.jorammq.mqtt.codec;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.DataByteArrayOutputStream;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.objectweb.util.monolog.api.BasicLevel;

/**
 * <p>
 * The PUBLISH Control Packet is sent from a Client to a Server or from Server
 * to a Client to transport an Application Message.
 * </p>
 */
public final class PUBLISH extends MessageSupport.HeaderBase implements MessageSupport.Message, MessageSupport.Acked {
  
  public static final byte TYPE = 0x03;

  @Override
  public byte messageType() { return TYPE; }
  
  /**
   * Only the comparison with CodecHelper.MQTT_VERSION_5 matters: it decides whether decode and
   * encode handle the property block.
   */
  private int version;
  
  /**
   * Present on the wire only when QoS is not AT_MOST_ONCE, so decode and encode test the same
   * condition before touching it.
   */
  private short messageId;

  private UTF8Buffer topicName;

  private Buffer payload;

  /**
   * MQTT 5 features
   */
  private byte payloadFormatIndicator;
  /**
   * Kept as a signed int and widened as unsigned by messageExpiryInterval(); a value of zero or a
   * value that reads as negative is not written by encode.
   */
  private int publicationExpiry;
  /**
   * Zero means no alias. decode turns a received zero into (short) 0xFFFF, which is -1, and encode
   * only writes values above zero.
   */
  private short topicAlias = 0;
  private UTF8Buffer replyTopic;
  private byte[] correlationData;
  private StringPairList userProperties;
  /**
   * May hold several entries, one for each matching subscription, in the order received or added.
   */
  private ArrayList<Integer> subscriptionIdentifier;
  private UTF8Buffer contentType;
  
  public final static boolean PAYLOAD_BUFFER = false;
  
  public PUBLISH(int version) {
    this.version = version;
    // Defaulting to AT_LEAST_ONCE means a freshly built PUBLISH writes a message id unless qos is
    // changed before encode.
    qos(QoS.AT_LEAST_ONCE);
  }

  @Override
  public PUBLISH decode(MQTTFrame frame) throws ProtocolException {
    assert (frame.buffers.length == 1);
    // The header has to be applied before the body is read, because qos() taken from it decides
    // whether a message id follows the topic.
    header(frame.header());
    try(EnhancedDataByteArrayInputStream is = new EnhancedDataByteArrayInputStream(frame.buffers[0])) {
      topicName = MessageSupport.readUTF(is);
      if (qos() != QoS.AT_MOST_ONCE) {
        messageId = is.readShort();
      }

      if (version == CodecHelper.MQTT_VERSION_5) {
        // Process within the Variable header the MQTT property's fields 
        int variableLength = is.readVarInt();
        // Converts the length into an absolute end position: if the position is 10 after the
        // length varint and the length is 7, properties are read until position 17.
        int variableHeaderEnd = variableLength + is.getPos();
        
        LOOP_PROPERTIES: {
          // Check for duplication of properties (except user property and subscription identifier)
          BitSet pset = CodecHelper.createPropertySet();          
          // Properties are read one identifier at a time until the end position is reached or
          // passed; everything after that is payload.
          while (is.getPos() < variableHeaderEnd) {
            byte identifier = is.readByte();
            switch (identifier) {
              case CodecHelper.IDENTIFIER_PAYLOAD_FORMAT_INDICATOR:
                CodecHelper.checkProperty(pset, identifier);
                payloadFormatIndicator = is.readByte();
                break;
              case CodecHelper.IDENTIFIER_MESSAGE_EXPIRY_INTERVAL:
                CodecHelper.checkProperty(pset, identifier);
                publicationExpiry = is.readInt();
                break;
              case CodecHelper.IDENTIFIER_TOPIC_ALIAS:
                CodecHelper.checkProperty(pset, identifier);
                topicAlias = is.readShort();
                // For example, a received alias of 0 is stored as -1, so it is not re-encoded,
                // because encode writes only positive aliases.
                if (topicAlias == 0) topicAlias = (short) 0xFFFF;
                break;
              case CodecHelper.IDENTIFIER_RESPONSE_TOPIC:
                CodecHelper.checkProperty(pset, identifier);
                replyTopic = MessageSupport.readUTF(is);
                break;
              case CodecHelper.IDENTIFIER_CORRELATION_DATA: {
                CodecHelper.checkProperty(pset, identifier);
                // The mask reads the length as unsigned: the bytes 0x80 0x00 give 32768 instead of
                // -32768. The length is then checked against the bytes left.
                int size = is.readShort() & 0xFFFF;
                if (size > is.available())
                  throw new ProtocolException("Invalid correlation data length: " + size);
                correlationData = new byte[size];
                is.read(correlationData);
              } break;
              // User properties skip the duplicate check, so repeated keys are all kept in the
              // order they arrive.
              case CodecHelper.IDENTIFIER_USER_PROPERTY: {
                if (userProperties == null) userProperties = new StringPairList();
                UTF8Buffer key = MessageSupport.readUTF(is);
                UTF8Buffer value = MessageSupport.readUTF(is);
                userProperties.add(key.toString(), value.toString());
              } break;
              case CodecHelper.IDENTIFIER_SUBSCRIPTION_IDENTIFIER: {
                // Subscription identifier identifies an integer which matches the filter of the subscription
                // When several subscriptions match the topic an array of integer is transported to the client
                if (subscriptionIdentifier == null) subscriptionIdentifier = new ArrayList<>();
                // Each occurrence adds one variable-length integer, so one packet can carry
                // several identifiers.
                subscriptionIdentifier.add(is.readVarInt());
              } break;
              case CodecHelper.IDENTIFIER_CONTENT_TYPE:
                CodecHelper.checkProperty(pset, identifier);
                contentType = MessageSupport.readUTF(is);
                break;
              default:
                // Any identifier not handled above makes decoding fail instead of being skipped.
                CodecHelper.throwUndefinedProperty("Invalid PUBLISH frame, undefined property: " + identifier);
            }
          }
        }
      }
      // The payload has no length prefix and takes all bytes that remain. A null result is
      // replaced by an empty buffer, so payload() is non-null after a successful decode.
      payload = is.readBuffer(is.available());
      if (payload == null) payload = new Buffer(0);
    } catch(MalformedPacketException e) {
      // The stack trace is logged only when DEBUG is enabled. A malformed-packet exception is
      // rethrown unchanged, while other I/O errors are wrapped as ProtocolException.
      if (CodecHelper.logger.isLoggable(BasicLevel.DEBUG))
        CodecHelper.logger.log(BasicLevel.WARN, "Cannot decode PUBLISH frame", e);
      throw e;
    } catch (IOException e) {
      if (CodecHelper.logger.isLoggable(BasicLevel.DEBUG))
        CodecHelper.logger.log(BasicLevel.WARN, "Cannot decode PUBLISH frame", e);
      throw new ProtocolException("Invalid PUBLISH frame: " + e.getMessage());
    }
    return this;
  }

  @Override
  public MQTTFrame encode() {
    // Four bytes cover the 2-byte topic length prefix and the 2-byte message id, which is counted
    // even when QoS 0 leaves it out.
    int frameSize = 4;
    if (topicName != null) {
      frameSize += topicName.getLength();
    }
    int propsSize = 0;
    // MQTT 5 PUBLISH optional variable header
    LOOP_PROPERTIES: {
      if (version == CodecHelper.MQTT_VERSION_5) {
        // The sizes are estimates: user properties are counted at an average size, so the buffer
        // may need to grow. checkBufferAllocationSize later compares the estimate with the real
        // size.
        propsSize += 16; // estimate for the fixed-size properties and the length encoding
        if (replyTopic != null) propsSize += replyTopic.length();
        if (correlationData != null) propsSize += correlationData.length;
        if (userProperties != null) propsSize += userProperties.size() * CodecHelper.USER_PROPERTY_AVERAGE_SIZE;
      }
    }    
    // A missing payload counts as an empty one when sizing the buffer.
    try(DataByteArrayOutputStream os = new DataByteArrayOutputStream(frameSize + propsSize + payloadSize())) {
      MessageSupport.writeUTF(os, topicName);
      if (qos() != QoS.AT_MOST_ONCE) {
        // Must match decode: with QoS 0 no message id is written, and the receiver expects none.
        os.writeShort(messageId);
      }
      if (version == CodecHelper.MQTT_VERSION_5) {
        // Properties go into their own stream because their total length is a varint that must
        // come before them, and it is only known after they are written.
        try (DataByteArrayOutputStream osh = new DataByteArrayOutputStream(propsSize) ) {
          LOOP_PROPERTIES: {
            // Write MQTT properties
            if (payloadFormatIndicator > 0) {
              osh.write(CodecHelper.IDENTIFIER_PAYLOAD_FORMAT_INDICATOR);
              osh.writeByte(payloadFormatIndicator);
            }
            if (publicationExpiry > 0) {
              osh.write(CodecHelper.IDENTIFIER_MESSAGE_EXPIRY_INTERVAL);
              osh.writeInt(publicationExpiry);
            }
            if (topicAlias > 0) {
              osh.write(CodecHelper.IDENTIFIER_TOPIC_ALIAS);
              osh.writeShort(topicAlias);            
            }
            if (replyTopic != null && replyTopic.length() > 0) {
              osh.write(CodecHelper.IDENTIFIER_RESPONSE_TOPIC);
              MessageSupport.writeUTF(osh, replyTopic);
            }
            if (correlationData != null && correlationData.length > 0) {
              osh.write(CodecHelper.IDENTIFIER_CORRELATION_DATA);
              osh.writeShort(correlationData.length);
              osh.write(correlationData);
            }
            // If only the serialized form was supplied, the list is rebuilt here and cached in the
            // field, so user properties are encoded whichever form the caller set.
            if (userProperties == null && encodedUserProperties != null) userProperties = StringPairList.fromByteArray(encodedUserProperties);
            if (userProperties != null && !userProperties.isEmpty()) {
              for (int i=0; i<userProperties.size(); i++) {
                osh.write(CodecHelper.IDENTIFIER_USER_PROPERTY);
                MessageSupport.writeUTF(osh, UTF8Buffer.utf8(userProperties.getName(i)));
                MessageSupport.writeUTF(osh, UTF8Buffer.utf8(userProperties.getValue(i)));                
              }        
            }
            if (subscriptionIdentifier != null) {
              for (int i=0; i<subscriptionIdentifier.size(); i++) {
                osh.write(CodecHelper.IDENTIFIER_SUBSCRIPTION_IDENTIFIER);
                osh.writeVarInt(subscriptionIdentifier.get(i));
              }      
            }
            if (contentType != null && contentType.length() > 0) {
              osh.write(CodecHelper.IDENTIFIER_CONTENT_TYPE);
              MessageSupport.writeUTF(osh, contentType);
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
            os.writeByte(0);
          }
        }
      }
      MQTTFrame frame = new MQTTFrame();
      // The fixed header flags come from the superclass, and the command type is then set to
      // PUBLISH.
      frame.header(header());
      frame.commandType(TYPE);
      // The payload is appended last without a length; the receiver takes the rest of the frame as
      // payload, as decode does.
      if (payload != null && payload.length > 0) os.write(payload);
      // Compares the first estimate, which counts a null payload as zero, with the number of bytes
      // actually written.
      CodecHelper.checkBufferAllocationSize(TYPE, CodecHelper.FULL_BUFFER_TYPE, frameSize + propsSize + payloadSize(), os.position());
      frame.buffer(os.toBuffer());
      return frame;
    } catch (IOException e) {
      // encode declares no checked exceptions, so I/O failures are rethrown as an unchecked
      // ProtocolRuntimeException.
      throw new ProtocolRuntimeException("Cannot encode PUBLISH frame: " + e.getMessage(), e);
    }
  }
  
  @Override
  public boolean dup() {
    return super.dup();
  }

  /**
   * These overrides only narrow the return type to PUBLISH so that setter calls can be chained.
   */
  @Override
  public PUBLISH dup(boolean dup) {
    return (PUBLISH) super.dup(dup);
  }

  @Override
  public QoS qos() {
    return super.qos();
  }

  @Override
  public PUBLISH qos(QoS qos) {
    return (PUBLISH) super.qos(qos);
  }

  @Override
  public boolean retain() {
    return super.retain();
  }

  @Override
  public PUBLISH retain(boolean retain) {
    return (PUBLISH) super.retain(retain);
  }

  @Override
  public short messageId() {
    return messageId;
  }

  @Override
  public PUBLISH messageId(short messageId) {
    this.messageId = messageId;
    return this;
  }

  public Buffer payload() {
    return payload;
  }

  public PUBLISH payload(Buffer payload) {
    this.payload = payload;
    return this;
  }
  
  public int payloadSize() {
    // A missing payload counts as zero bytes, which keeps the size estimate in encode valid.
    if (payload == null) return 0;
    return payload.length();
  }

  public UTF8Buffer topicName() {
    return topicName;
  }

  public PUBLISH topicName(UTF8Buffer topicName) {
    this.topicName = topicName;
    return this;
  }
 
  /**
   * @return the payloadFormatIndicator
   */
  public byte payloadFormatIndicator() {
    return payloadFormatIndicator;
  }

  /**
   * @param payloadFormatIndicator the payloadFormatIndicator to set
   */
  public PUBLISH payloadFormatIndicator(byte payloadFormatIndicator) {
    this.payloadFormatIndicator = payloadFormatIndicator;
    return this;
  }

  /**
   * @return the publicationExpiry
   */
  public long messageExpiryInterval() {
    // The mask reads the stored int as unsigned: -1 comes back as 4294967295.
    return publicationExpiry&0XFFFFFFFFL;
  }

  /**
   * @param messageExpiryInterval the publicationExpiry to set
   */
  public PUBLISH messageExpiryInterval(int messageExpiryInterval) {
    this.publicationExpiry = messageExpiryInterval;
    return this;
  }

  /**
   * @return the replyTopic
   */
  public UTF8Buffer responseTopic() {
    return replyTopic;
  }

  /**
   * @param responseTopic the replyTopic to set
   */
  public PUBLISH responseTopic(UTF8Buffer responseTopic) {
    this.replyTopic = responseTopic;
    return this;
  }

  /**
   * @return the correlationData
   */
  public byte[] correlationData() {
    return correlationData;
  }

  /**
   * @param correlationData the correlationData to set
   */
  public PUBLISH correlationData(byte[] correlationData) {
    this.correlationData = correlationData;
    return this;
  }

  /**
   * @return the topicAlias
   */
  public short topicAlias() {
    return topicAlias;
  }

  /**
   * @param topicAlias the topicAlias to set
   */
  public PUBLISH topicAlias(short topicAlias) {
    this.topicAlias = topicAlias;
    return this;
  }

  /**
   * @return the userProperties
   * @throws IOException 
   */
  public StringPairList userProperties() throws IOException {
    // The list is decoded from the serialized form on first access and then cached, so later calls
    // return the same list object.
    if (userProperties == null && encodedUserProperties != null) userProperties = StringPairList.fromByteArray(encodedUserProperties);
    return userProperties;
  }

  /**
   * @param userProperties the userProperties to set
   */
  public PUBLISH userProperties(StringPairList userProperties) {
    this.userProperties = userProperties;
    return this;
  }
  
  /** 
   * Serialized form of the user properties, converted lazily to and from userProperties
   */
  private byte[] encodedUserProperties;

  /**
   * @return the encodedUserProperties in byte[]
   * @throws IOException 
   */
  public byte[] encodedUserProperties() throws IOException {
    // The serialized form is built from the list on first access and cached; after that the cached
    // bytes are returned.
    if (userProperties != null && encodedUserProperties == null) encodedUserProperties = userProperties.toByteArray();
    return encodedUserProperties;
  }

  /**
   * @param encodedUserProperties the encodedUserProperties to set
   */
  public PUBLISH encodedUserProperties(byte[] encodedUserProperties) {
    this.encodedUserProperties = encodedUserProperties;
    return this;
  }

  /**
   * @return the subscriptionIdentifier
   */
  public ArrayList<Integer> subscriptionIdentifier() {
    return subscriptionIdentifier;
  }

  /**
   * @param id the subscriptionIdentifier to add
   * @throws ProtocolException 
   */
  public PUBLISH subscriptionIdentifier(int id) throws ProtocolException {
    // Any value below 1 is rejected, for example 0 or -5, before the list is created.
    if (id < 1) throw new ProtocolException("The Subscription Identifier has a bad value " + id);
    if (subscriptionIdentifier == null) subscriptionIdentifier = new ArrayList<>();
    subscriptionIdentifier.add(id);
    return this;
  }

  /**
   * @param subscriptionIdentifiers the subscriptionIdentifiers to set
   * @throws ProtocolException 
   */
  public PUBLISH subscriptionIdentifier(List<Integer> subscriptionIdentifiers) throws ProtocolException {
    // The list form rejects a list only when it contains 0. A null list is ignored, and the
    // entries are added to any identifiers already held, not substituted for them.
    if (subscriptionIdentifiers != null && subscriptionIdentifiers.contains(0))
      throw new ProtocolException("The Subscription Identifier has a forbidden value " + subscriptionIdentifiers);
    if (subscriptionIdentifiers != null) {
      if (subscriptionIdentifier == null) subscriptionIdentifier = new ArrayList<>();
      subscriptionIdentifier.addAll(subscriptionIdentifiers);
    }
    return this;
  }

  /**
   * @return the contentType
   */
  public UTF8Buffer contentType() {
    return contentType;
  }

  /**
   * @param contentType the contentType to set
   */
  public PUBLISH contentType(UTF8Buffer contentType) {
    this.contentType = contentType;
    return this;
  }

  @Override
  public String toString() {
    // correlationData is an array, so it prints as an object reference and not as its bytes.
    return "PUBLISH{" +
        "version="    + version +                 
        ", dup="      + dup() +
        ", qos="      + qos() + 
        ", retain="   + retain() + 
        ", messageId="+ messageId +
        ", topicName=" + topicName +
        ", payloadFormatIndicator=" + payloadFormatIndicator +
        ", publicationExpiry=" + publicationExpiry +
        ", replyTopic=" + replyTopic +
        ", correlationData=" + correlationData +
        ", topicAlias=" + topicAlias +
        ", userProperties=" + userProperties +
        ", subscriptionIdentifier=" + subscriptionIdentifier +
        ", contentType=" + contentType +
        ", payload="  + payload +
        '}';
  }
}
