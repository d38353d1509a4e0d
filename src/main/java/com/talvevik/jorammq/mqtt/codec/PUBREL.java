/*
 * Reads and writes the MQTT packet of type 6 that releases a message id. decode fills the message
 * id from one frame buffer, and for version 5 also the reason code and properties; encode builds a
 * frame from those same fields. The version given to the constructor decides whether the reason
 * code and properties are read, written and printed. checkMaximumPacketSize encodes the packet
 * and, if it is too big, clears the optional properties and returns null.
 */
package com.talvevik.jorammq.mqtt.codec;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.BitSet;

import org.fusesource.hawtbuf.DataByteArrayOutputStream;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.objectweb.util.monolog.api.BasicLevel;

/**
 * PUBREL message.
 */
public final class PUBREL extends MessageSupport.HeaderBase implements MessageSupport.Message, MessageSupport.Acked {
	public static final byte TYPE = 6;

	public byte messageType() {
		return TYPE;
	}

	/**
	 * Compared only with CodecHelper.MQTT_VERSION_5; any other value gives the short layout
	 * holding just the message id.
	 */
	private int version;

	/**
	 * @param version MQTT version to be used
	 */
	public PUBREL(int version) {
		this.version = version;
		// Every PUBREL built here starts with QoS 1 in its fixed header; decode then replaces the
		// whole header with the received one.
		qos(QoS.AT_LEAST_ONCE);
	}
	
	private short messageId;
	
	/**
	 * Properties (MQTT 5 only)
	 */
	private byte reasonCode;
	private UTF8Buffer reasonString;
	private StringPairList userProperties;

	public PUBREL decode(MQTTFrame frame) throws ProtocolException {
		// The whole variable part must arrive as a single buffer.
		assert frame.buffers.length == 1;
		header(frame.header());
		try(EnhancedDataByteArrayInputStream input = new EnhancedDataByteArrayInputStream(frame.buffers[0])) {
			messageId = input.readShort();
			
			if (version == CodecHelper.MQTT_VERSION_5) {
				// A version 5 body of only the two message id bytes means success with no
				// properties.
				if (frame.buffers[0].length < 3) {
					reasonCode = CodecHelper.RETURN_CODE_SUCCESS;
					return this;
				}
				
				reasonCode = input.readByte();
			
				// With exactly three bytes, the reason code is present but the property length is
				// omitted, so the properties stay null.
				if (frame.buffers[0].length < 4) {
					return this;
				}
				
				int variableLength = input.readVarInt();
				// Converts the length into an absolute end position: id (2) + reason (1) +
				// one-byte length puts the position at 4, so length 7 ends the block at 11.
				int variableHeaderEnd = variableLength + input.getPos();
				BitSet pset = CodecHelper.createPropertySet();
				UTF8Buffer k, v;
				while (input.getPos() < variableHeaderEnd) {
					byte identifier = input.readByte();
					switch (identifier) {
					case CodecHelper.IDENTIFIER_REASON_STRING:
						// pset rejects a second reason string; user properties are not checked and
						// may repeat.
						CodecHelper.checkProperty(pset, identifier);
						reasonString = MessageSupport.readUTF(input);
						break;
					case CodecHelper.IDENTIFIER_USER_PROPERTY:
						if (userProperties == null) {
							userProperties = new StringPairList();
						}
						k = MessageSupport.readUTF(input);
						v = MessageSupport.readUTF(input);
						userProperties.add(k.toString(), v.toString());
						break;
					default: CodecHelper.throwUndefinedProperty(
							"Invalid PUBREL frame, undefined property: " + identifier);
					}
				}
			}
		} catch (MalformedPacketException mf) {
			// Logs at WARN but only when DEBUG is enabled, then rethrows the malformed-packet
			// error unchanged.
			if (CodecHelper.logger.isLoggable(BasicLevel.DEBUG)) {
				CodecHelper.logger.log(BasicLevel.WARN, "Cannot decode PUBREL frame", mf);
			}
			throw mf;
		} catch (Exception e) {
			if (CodecHelper.logger.isLoggable(BasicLevel.DEBUG)) {
				CodecHelper.logger.log(BasicLevel.WARN, "Cannot decode PUBREL frame", e);
			}
			// Any other failure becomes a ProtocolException carrying only the message text.
			throw new ProtocolException("Invalid PUBREL frame: " + e.getMessage());
		}
		return this;
	}

	public MQTTFrame encode() {
		int propsSize = 0;
		if (version == CodecHelper.MQTT_VERSION_5) {
			// propsSize estimates the bytes after the message id; 2 counts the reason code and a
			// one-byte property length.
			propsSize = 2; // reason code + property length
			if (reasonString != null) {
				// Counts a two-byte length prefix, so a 10-byte reason string gives 2 + 2 + 10 =
				// 14.
				propsSize += 2 + reasonString.length;
			}
			if (userProperties != null) {
				propsSize += userProperties.size() * CodecHelper.USER_PROPERTY_AVERAGE_SIZE; // approximate
			}
		}
		
		try(DataByteArrayOutputStream os = new DataByteArrayOutputStream(2 + propsSize)) {
			os.writeShort(messageId);
			if (version == CodecHelper.MQTT_VERSION_5) {
				os.writeByte(reasonCode);
				// Stays at 2 when both properties are null, and also for an empty user list, so
				// only a zero length is written.
				if (propsSize > 2) {
					try(DataByteArrayOutputStream osh = new DataByteArrayOutputStream(propsSize)) {
						// An empty reason string is skipped, which can leave osh empty and lead to
						// the zero length below.
						if (reasonString != null && reasonString.length() > 0) {
							osh.write(CodecHelper.IDENTIFIER_REASON_STRING);
							MessageSupport.writeUTF(osh, reasonString);
						}
						if (userProperties != null && ! userProperties.isEmpty()) {
							for (int i = 0; i < userProperties.size(); i++) {
								osh.write(CodecHelper.IDENTIFIER_USER_PROPERTY);
								MessageSupport.writeUTF(osh, UTF8Buffer.utf8(userProperties.getName(i)));
								MessageSupport.writeUTF(osh, UTF8Buffer.utf8(userProperties.getValue(i)));
							}
						}
						osh.flush();
						CodecHelper.checkBufferAllocationSize(TYPE, CodecHelper.VAR_HEADER_TYPE, propsSize, osh.position());
						if (osh.position() > 0) {
							byte[] varHeader = osh.toBuffer().toByteArray();
							assert varHeader.length == osh.position();
							// Properties go out as a variable-length count followed by their
							// bytes.
							os.writeVarInt(varHeader.length);
							os.write(varHeader, 0, varHeader.length);
						} else {
							os.writeByte(0);
						}
					}
				} else {
					os.writeByte(0);
				}
			}
			CodecHelper.checkBufferAllocationSize(TYPE, CodecHelper.FULL_BUFFER_TYPE, 2 + propsSize, os.position());
			MQTTFrame frame = new MQTTFrame();
			frame.header(header());
			frame.commandType(TYPE);
			return frame.buffer(os.toBuffer());
		} catch(IOException e) {
			// The stream writes to memory, so this IOException is turned into an unchecked error.
			throw new ProtocolRuntimeException("The impossible happened: " + e.getMessage(), e);
		}
	}

	public boolean dup() {
		return super.dup();
	}

	public PUBREL dup(boolean dup) {
		// The cast lets callers keep chaining PUBREL setters.
		return (PUBREL) super.dup(dup);
	}

	public QoS qos() {
		return super.qos();
	}

	/**
	 * Property (MQTT 5 only)
	 */
	public UTF8Buffer reasonString() {
		return reasonString;
	}

	/**
	 * Property (MQTT 5 only)
	 */
	public PUBREL reasonString(UTF8Buffer reasonString) {
		this.reasonString = reasonString;
		return this;
	}

	public short messageId() {
		return messageId;
	}

	public PUBREL messageId(short messageId) {
		this.messageId = messageId;
		return this;
	}
	
	/**
	 * Property (MQTT 5 only)
	 */
	public StringPairList userProperties() {
		return userProperties;
	}

	public PUBREL userProperties(StringPairList userProperties) {
		this.userProperties = userProperties;
		return this;
	}
	
	public byte reasonCode() { return reasonCode; }
	
	public PUBREL reasonCode(byte reasonCode) {
		this.reasonCode = reasonCode;
		return this;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("PUBREL{");
		buff.append("dup=").append(dup());
		buff.append(", qos=").append(qos());
		buff.append(", messageId=").append(messageId);
		if (version == CodecHelper.MQTT_VERSION_5) {
			// Masks to show the code as 0–255, so byte -110 prints 146.
			buff.append(", reasonCode=").append(reasonCode & 0xff);
			buff.append(", reasonString=").append(reasonString);
			buff.append(", userProperties=").append(userProperties);
		}
		buff.append('}');
		return buff.toString();
	}
	
	public MQTTFrame checkMaximumPacketSize(int maximumPacketSize) {
		MQTTFrame frame = null;
		// A zero or negative limit skips encoding and returns null.
		if (maximumPacketSize > 0) {
			frame = encode();
			if (frame.size() > maximumPacketSize) {
				// Clearing these means a later encode writes only the id, the reason code and a
				// zero property length.
				reasonString(null);
				userProperties(null);
				frame = null;
			}
		}
		return frame;
	}
}
