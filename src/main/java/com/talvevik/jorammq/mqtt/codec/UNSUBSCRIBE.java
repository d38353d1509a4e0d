/*
 * Encodes and decodes an MQTT UNSUBSCRIBE packet made of a message id, an MQTT 5 property block
 * that may hold only user properties, and a list of UTF-8 topic filters. decode fills this
 * object's fields from a single-buffer frame and returns it, while encode builds a new frame from
 * those fields, the stored header and the packet type. The version passed to the constructor
 * decides whether a property block is read or written, so both ends must agree on it. Setters
 * return this so calls can be chained.
 */
package com.talvevik.jorammq.mqtt.codec;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Arrays;

import org.fusesource.hawtbuf.DataByteArrayOutputStream;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.objectweb.util.monolog.api.BasicLevel;

final public class UNSUBSCRIBE extends MessageSupport.HeaderBase implements MessageSupport.Message, MessageSupport.Acked {

    /**
     * Written as the frame's command type in encode and returned by messageType.
     */
    public static final byte TYPE = 10;

    @Override
    public byte messageType() {
        return TYPE;
    };

    /**
     * Default for topics, so a new instance encodes with zero topics instead of failing on a null
     * array.
     */
    public static final UTF8Buffer[] NO_TOPICS = new UTF8Buffer[0];

    /**
     * Only the value CodecHelper.MQTT_VERSION_5 turns on property handling; any other version
     * reads and writes no property block.
     */
    private int version;

    private short messageId;
    private UTF8Buffer topics[] = NO_TOPICS;
    private StringPairList userProperties;

    public UNSUBSCRIBE(int version) {
        this.version = version;
        // UNSUBSCRIBE is always given QoS at-least-once in its header, which encode copies into
        // the frame.
        qos(QoS.AT_LEAST_ONCE);
    }

    public UNSUBSCRIBE decode(MQTTFrame frame) throws ProtocolException {
        assert (frame.buffers.length == 1);
        header(frame.header());
        try 
        {
        
            // Every read below comes from the frame's single buffer, in wire order.
            EnhancedDataByteArrayInputStream is = new EnhancedDataByteArrayInputStream(frame.buffers[0]);
            try 
            {
                messageId = is.readShort();
                if (version == CodecHelper.MQTT_VERSION_5) {
                    // The property length is a variable-length integer; varEndPos makes it
                    // absolute, so with the position at 3 and a length of 10, properties are read
                    // until position 13.
                    int varLength = is.readVarInt();
                    int varEndPos = varLength + is.getPos();
                    while (is.getPos() < varEndPos) {
                        byte identifier = is.readByte();
                        switch (identifier) {
                            case CodecHelper.IDENTIFIER_USER_PROPERTY:
                                // Created lazily, so a null list means the frame carried no user
                                // properties; repeated keys are kept as separate entries.
                                if (userProperties == null) userProperties = new StringPairList();
                                UTF8Buffer userKey = MessageSupport.readUTF(is);
                                UTF8Buffer userValue = MessageSupport.readUTF(is);
                                userProperties.add(userKey.toString(), userValue.toString());
                                break;
                            default :
                                // A user property is the only identifier accepted here; any other
                                // byte goes to throwUndefinedProperty.
                                CodecHelper.throwUndefinedProperty("Invalid UNSUBSCRIBE frame, undefined property: " + identifier);
                        }
                    }
                }
                ArrayList<UTF8Buffer> t = new ArrayList<UTF8Buffer>();
                // All bytes left after the header are read as topic filters, so an empty payload
                // yields a zero-length array.
                while (is.available() > 0) {
                 t.add(MessageSupport.readUTF(is));
                }
                topics = t.toArray(new UTF8Buffer[t.size()]);
                return this;
            } 
            finally 
            {
                is.close();
            }
        } 
        catch (MalformedPacketException e) {
            // Logged only when debug logging is enabled; the exception is then rethrown unchanged,
            // while other IOExceptions are wrapped in a ProtocolException.
            if (CodecHelper.logger.isLoggable(BasicLevel.DEBUG)) {
                CodecHelper.logger.log(BasicLevel.WARN, "Cannot decode UNSUBSCRIBE frame", e);
            }
            throw e;
        } catch (IOException e) {
          if (CodecHelper.logger.isLoggable(BasicLevel.DEBUG)) {
            CodecHelper.logger.log(BasicLevel.WARN, "Cannot decode UNSUBSCRIBE frame", e);
          }
            throw new ProtocolException("Invalid UNSUBSCRIBE frame: " + e.getMessage());
        }
    }

    public MQTTFrame encode() {
        // Computes the message variable header size;
        int vhSize = 2 + topics.length * CodecHelper.TOPIC_AVERAGE_SIZE; // messageID + an estimated 48 bytes per topic
        // Computes the properties size
        int propertiesSize = 0;
        if (version == CodecHelper.MQTT_VERSION_5) {
            if (userProperties != null)
                propertiesSize += userProperties.size() * CodecHelper.USER_PROPERTY_AVERAGE_SIZE; // estimated 32 bytes per user property

        }
        try 
        {
        
            DataByteArrayOutputStream os = new DataByteArrayOutputStream(vhSize + propertiesSize);
            try
            {
            
                os.writeShort(messageId);
                if (version == CodecHelper.MQTT_VERSION_5) 
                {
                    // propertiesSize is above zero only when the user property list is non-null
                    // and non-empty; otherwise a single zero byte stands for an empty property
                    // block.
                    if (propertiesSize > 0) 
                    {
                        // Properties go into a separate buffer first because their total length
                        // must be written before them and is known only afterwards.
                        DataByteArrayOutputStream osh = new DataByteArrayOutputStream(propertiesSize);
                        
                        try 
                        {
                        
                            if (userProperties != null && !userProperties.isEmpty()) 
                            {
                                for (int i = 0; i < userProperties.size(); i++) 
                                {
                                    osh.write(CodecHelper.IDENTIFIER_USER_PROPERTY);
                                    MessageSupport.writeUTF(osh, UTF8Buffer.utf8(userProperties.getName(i)));
                                    MessageSupport.writeUTF(osh, UTF8Buffer.utf8(userProperties.getValue(i)));
                                }
                            }
                            osh.flush();
                            CodecHelper.checkBufferAllocationSize(TYPE, CodecHelper.VAR_HEADER_TYPE, propertiesSize, osh.position());
                            if (osh.position() > 0) 
                            {
                                byte[] varArray = osh.toBuffer().toByteArray();
                                assert varArray.length == osh.position();
                                // Length prefix, then the property bytes copied into the main
                                // stream.
                                os.writeVarInt(varArray.length);
                                os.write(varArray, 0, varArray.length);
                            }
                            else
                              os.writeByte(0);
                              
                        } 
                        finally 
                        {
                            osh.close();
                        }
                    }
                    else
                        os.writeByte(0);
                }
                // Each topic is written as a length-prefixed UTF-8 string, after the id and any
                // property block, matching the order decode reads them.
                for (UTF8Buffer topic : topics) {
                    MessageSupport.writeUTF(os, topic);
                }
                CodecHelper.checkBufferAllocationSize(TYPE, CodecHelper.FULL_BUFFER_TYPE, vhSize + propertiesSize, os.position());
                MQTTFrame frame = new MQTTFrame();
                frame.header(header());
                frame.commandType(TYPE);
                return frame.buffer(os.toBuffer());
            } 
            finally 
            {
                os.close();
            }
        } 
        catch (IOException e) {
            throw new ProtocolRuntimeException("Cannot encode UNSUBSCRIBE frame: " + e.getMessage(), e);
        }
    }

    public boolean dup() {
        // These overrides narrow the return type to UNSUBSCRIBE so calls can be chained.
        return super.dup();
    }

    public UNSUBSCRIBE dup(boolean dup) {
        return (UNSUBSCRIBE) super.dup(dup);
    }

    public QoS qos() {
        return super.qos();
    }

    public short messageId() {
        return messageId;
    }

    public UNSUBSCRIBE messageId(short messageId) {
        this.messageId = messageId;
        return this;
    }

    public UTF8Buffer[] topics() {
        return topics;
    }

    /**
     * The array is stored as given, so later changes by the caller show up in encode.
     */
    public UNSUBSCRIBE topics(UTF8Buffer[] topics) {
        this.topics = topics;
        return this;
    }

    public StringPairList userProperties() {
        return userProperties;
    }

    /**
     * Passing null leaves MQTT 5 frames with an empty property block.
     */
    public UNSUBSCRIBE userProperties(StringPairList userProperties) {
        this.userProperties = userProperties;
        return this;
    }

    public String toString() {
        // Topics are shown as a list, or as null if the array was set to null.
        return "UNSUBSCRIBE{" + 
            "dup=" + dup() + 
            ", qos=" + qos() + 
            ", messageId=" + messageId + 
            ", topics=" + (topics == null ? null : Arrays.asList(topics)) + 
            ", userProperties=" + userProperties +
            '}';
    }
}
