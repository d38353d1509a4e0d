/*
 * Encodes and decodes the MQTT AUTH packet: a reason code followed by a property block of
 * authentication method, authentication data, reason string and user properties. decode fills the
 * fields from the frame's single buffer, but only for MQTT 5. encode builds the body from the
 * values set through the fluent setters and refuses older versions. checkMaximumPacketSize encodes
 * against a peer's limit and, when the frame is too large, strips the optional diagnostic
 * properties so the caller can encode again.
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
 * <p>
 * An AUTH frame sent by a client to a server or a server to a client.
 * </p>
 */
public final class AUTH implements MessageSupport.Message {
    /**
     * Control packet type number of AUTH in MQTT, written as the command type of encoded frames.
     */
    public static final byte TYPE = 15;

    public static final byte SUCCESS = CodecHelper.RETURN_CODE_SUCCESS;
    public static final byte CONTINUE_AUTHENTICATION = CodecHelper.RETURN_CODE_CONTINUE_AUTHENTICATION;

    /**
     * Protocol level given at construction; only version 5 makes decode read anything and lets
     * encode run.
     */
    private int version;
    private byte reasonCode;

    private UTF8Buffer authMethod;
    private byte[] authData;
    private UTF8Buffer reasonString;
    private StringPairList userProperties;

    @Override
    public byte messageType() { return TYPE; }

    public AUTH(int version) {
        this.version = version;
    }

    @Override
    public AUTH decode(MQTTFrame frame) throws ProtocolException {
        // decode reads only buffers[0], so the whole body is expected in one buffer.
        assert frame.buffers.length == 1;
        if (version == CodecHelper.MQTT_VERSION_5) {
            try (EnhancedDataByteArrayInputStream is = new EnhancedDataByteArrayInputStream(frame.buffers[0])) {
                reasonCode = is.readByte();

                // The property length is a variable-byte integer counted from after itself: with
                // one reason-code byte and a one-byte length of 10, the position is 2 and the
                // properties end at 12.
                int variableLength = is.readVarInt();
                int variableHeaderEnd = variableLength + is.getPos();
                // A fresh set per frame, passed to checkProperty for each single-valued property;
                // user properties bypass it because MQTT allows them to repeat.
                BitSet pset = CodecHelper.createPropertySet();

                while (is.getPos() < variableHeaderEnd) {
                    byte identifier = is.readByte();
                    switch (identifier) {
                        case CodecHelper.IDENTIFIER_AUTH_DATA:
                            CodecHelper.checkProperty(pset, identifier);
                            // two-byte length, unsigned
                            int size = is.readShort() & 0xFFFF;
                            this.authData = new byte[size];
                            is.read(this.authData);
                            break;

                        case CodecHelper.IDENTIFIER_AUTH_METHOD:
                            CodecHelper.checkProperty(pset, identifier);
                            this.authMethod = MessageSupport.readUTF(is);
                            break;

                        case CodecHelper.IDENTIFIER_REASON_STRING:
                            CodecHelper.checkProperty(pset, identifier);
                            this.reasonString = MessageSupport.readUTF(is);
                            break;

                        case CodecHelper.IDENTIFIER_USER_PROPERTY:
                            // Created on the first user property; pairs are appended in arrival
                            // order and duplicates are kept.
                            if (this.userProperties == null) {
                                this.userProperties = new StringPairList();
                            }
                            UTF8Buffer key = MessageSupport.readUTF(is);
                            UTF8Buffer value = MessageSupport.readUTF(is);
                            this.userProperties.add(key.toString(), value.toString());
                            break;

                        default:
                            // Identifiers not listed above are passed to throwUndefinedProperty
                            // with the offending number in the message.
                            CodecHelper.throwUndefinedProperty("Invalid AUTH frame, undefined property: "
                                                                + identifier);
                            break;
                    }
                }
            } catch (MalformedPacketException e) {
                if (CodecHelper.logger.isLoggable(BasicLevel.DEBUG))
                    CodecHelper.logger.log(BasicLevel.WARN, "Cannot decode AUTH frame", e);
                throw e;
            } catch (IOException e) {
                if (CodecHelper.logger.isLoggable(BasicLevel.DEBUG))
                    CodecHelper.logger.log(BasicLevel.WARN, "Cannot decode AUTH frame", e);
                // Other read failures become a ProtocolException carrying only the message,
                // without the cause.
                throw new ProtocolException("Invalid AUTH frame: " + e.getMessage());
            }
        }
        // For any version other than 5 nothing is read and every field keeps its default.
        return this;
    }

    @Override
    public MQTTFrame encode() {
        // AUTH has no encoding before MQTT 5, so lower versions fail immediately.
        if (version < CodecHelper.MQTT_VERSION_5)
            throw new IllegalArgumentException("Invalid MQTT version " + version);

        try (DataByteArrayOutputStream os = new DataByteArrayOutputStream(256)) {
            os.writeByte(reasonCode);

            // Properties go to a separate stream so their total length is known and can be written
            // as a variable-byte integer ahead of them.
            try (DataByteArrayOutputStream osh = new DataByteArrayOutputStream(256)) {
                // Null or empty values are skipped; the order is method, data, reason string, then
                // user properties.
                if (this.authMethod != null && this.authMethod.length() > 0) {
                    osh.write(CodecHelper.IDENTIFIER_AUTH_METHOD);
                    MessageSupport.writeUTF(osh, this.authMethod);
                }
                if (this.authData != null && this.authData.length > 0) {
                    osh.write(CodecHelper.IDENTIFIER_AUTH_DATA);
                    osh.writeShort(this.authData.length);
                    osh.write(this.authData);
                }
                if (this.reasonString != null && this.reasonString.length() > 0){
                    osh.write(CodecHelper.IDENTIFIER_REASON_STRING);
                    MessageSupport.writeUTF(osh, this.reasonString);
                }
                if (this.userProperties != null && !this.userProperties.isEmpty()) {
                    // Each pair is its own property: the identifier, then name and value as UTF-8
                    // strings.
                    for (int i = 0; i < this.userProperties.size(); i++) {
                        osh.write(CodecHelper.IDENTIFIER_USER_PROPERTY);
                        MessageSupport.writeUTF(osh, UTF8Buffer.utf8(this.userProperties.getName(i)));
                        MessageSupport.writeUTF(osh, UTF8Buffer.utf8(this.userProperties.getValue(i)));
                    }
                }
                osh.flush();
                CodecHelper.checkBufferAllocationSize(TYPE, CodecHelper.VAR_HEADER_TYPE, 500, osh.position());

                // With no properties a single zero byte is written as the property length, so a
                // bare AUTH body is two bytes: the reason code and 0.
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
        } catch (Exception e) {
            // Any exception surfaces as an unchecked RuntimeException carrying only its message.
            throw new RuntimeException("Cannot encode AUTH frame: " + e.getMessage());
        }
    }

    public UTF8Buffer authMethod() {
        return authMethod;
    }

    /**
     * Setters store the given reference as is and return this, so calls can be chained before
     * encode.
     */
    public AUTH authMethod(UTF8Buffer authMethod) {
        this.authMethod = authMethod;
        return this;
    }

    public byte[] authData() {
        return authData;
    }

    public AUTH authData(byte[] authData) {
        this.authData = authData;
        return this;
    }

    public byte reasonCode() {
        return reasonCode;
    }

    public AUTH reasonCode(byte reasonCode) {
        this.reasonCode = reasonCode;
        return this;
    }

    public UTF8Buffer reasonString() {
        return reasonString;
    }

    public AUTH reasonString(UTF8Buffer reasonString) {
        this.reasonString = reasonString;
        return this;
    }

    public StringPairList userProperties() {
        return userProperties;
    }

    public AUTH userProperties(StringPairList userProperties) {
        this.userProperties = userProperties;
        return this;
    }
    
    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append("AUTH{");
        buff.append(", authMethod=").append(this.authMethod);
        buff.append(", authData=").append(Arrays.toString(this.authData));
        // Masked to print the code unsigned, e.g. a byte of -121 prints as 135.
        buff.append(", reasonCode=").append(this.reasonCode & 0xff);
        buff.append(", userProperties=").append(this.userProperties);
        buff.append('}');
        return buff.toString();
    }

    /**
     * Check Maximum Packet Size specified by MQTT 5 Client or Server.
     *
     * If a positive maximum is given, the frame is encoded and returned when it fits.
     * If it does not fit, the Reason String and User Properties are omitted and
     * null is returned. Null is also returned when no maximum is given.
     */
    public MQTTFrame checkMaximumPacketSize(int maximumPacketSize) {
        MQTTFrame frame = null;

        // A maximum of zero or less means no limit, so no frame is built and null comes back.
        if (maximumPacketSize > 0) {
            frame = this.encode();
            if (frame.size() > maximumPacketSize) {
                // Clearing mutates this AUTH; the caller must call encode again for the reduced
                // frame, whose size is not rechecked here.
                this.reasonString(null);
                this.userProperties(null);
                frame = null;
            }
        }

        return frame;
    }
}
