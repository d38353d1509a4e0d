/*
 * Holds the fields of an MQTT CONNECT packet and converts them to and from a frame for protocol
 * versions 3.1, 3.1.1 and 5. decode reads the frame's single buffer in wire order: protocol name
 * and version, flag byte, keep-alive, version 5 connect properties, client id, the will section,
 * user name, then password. It overwrites this instance's fields and returns it. encode follows
 * the same order from the current fields, building each version 5 property block in its own stream
 * so the block's length can be written ahead of it. Setters return this so a packet can be built
 * by chained calls; some of them check ranges, and the will user properties keep a byte cache that
 * is built on demand.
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
 * Once a connection to the server has been established, the
 * CONNECT packet is the first packet sent from the client
 * to the server.
 * </p>
 *
 */
public final class CONNECT implements MessageSupport.Message {

	/**
	 * Command type that encode stamps on the frame and messageType reports.
	 */
	public static final byte TYPE = 1;
	/**
	 * Protocol name that decode accepts only together with version 3.1, and that encode writes for
	 * that version.
	 */
	private static final UTF8Buffer V3_PROTOCOL_NAME = new UTF8Buffer("MQIsdp");
	/**
	 * Protocol name that decode accepts for versions from 3.1.1 up to the maximum, and that encode
	 * writes for any version of at least 3.1.1.
	 */
	private static final UTF8Buffer V4_PROTOCOL_NAME = new UTF8Buffer("MQTT");
	/**
	 * Default will payload, so encode's will check (topic and message both non-null) depends only
	 * on willTopic unless willMessage is set to null.
	 */
	private static final UTF8Buffer emptyUTF8Buffer = new UTF8Buffer("");

	// Protocol version, can be 3, 4, 5
	private int version;

	/**
	 * Read from and written to bit 0x02 of the flag byte; encode rejects false when there is no
	 * client id.
	 */
	private boolean cleanStart = true;
	private UTF8Buffer userName;
	/**
	 * Name that userName() returns instead of the wire user name when it is set; encode never
	 * writes it.
	 */
	private UTF8Buffer authUserName;
	private UTF8Buffer password;
	/**
	 * Keep-alive in seconds, read and written as an unsigned 16-bit value.
	 */
	private int keepAlive = 30;
	private UTF8Buffer clientId;
	private UTF8Buffer willTopic;
	private UTF8Buffer willMessage = emptyUTF8Buffer;
	private byte willQos;
	private boolean willRetain;

	/**
	 * Will properties below exist only on the version 5 wire and are read or written only when the
	 * will flag is set.
	 */
	private int willDelayInterval;
	private byte willPayloadFormatIndicator;
	private int willMessageExpiryInterval;
	private UTF8Buffer willContentType;
	private UTF8Buffer willResponseTopic;
	private byte[] willCorrelationData;
	private StringPairList willUserProperties;
	/**
	 * Serialized form of willUserProperties: decode fills it, the setter clears it, and
	 * encodedWillUserProperties() rebuilds it when it is null.
	 */
	private byte[] encodedWillUserProperties;

	/**
	 * For versions before 5 this follows cleanStart: 0 when clean, UInt32.UINT_MAX otherwise.
	 */
	private int sessionExpiryInterval = 0;
	/**
	 * -1 marks "not given"; encode writes the property only for values from 1 to 65534.
	 */
	private int receiveMaximum = -1;
	private int maximumPacketSize;
	/**
	 * 0 means no aliases, and encode then leaves the property out.
	 */
	private int topicAliasMaximum = 0;
	private boolean requestResponseInfo;
	private boolean requestProblemInfo;
	private StringPairList userProperties;
	private UTF8Buffer authMethod;
	private byte[] authData;

	@Override
	public byte messageType() {
		return TYPE;
	}

	public CONNECT() {
		// -1 is below every supported version, so encode throws until a version is set or decoded.
		this.version = -1; // invalid value
	}
	
	public CONNECT(int version) {
		this.version = version;
	}
	
	/**
	 * Copies references, so buffers, arrays and property lists are shared with the source.
	 * encodedWillUserProperties is not copied and is rebuilt on first request.
	 */
	public CONNECT(final CONNECT other) {
		this.version = other.version;
		this.cleanStart=other.cleanStart;
		this.userName=other.userName;
		this.authUserName=other.authUserName;
		this.password=other.password;
		this.keepAlive=other.keepAlive;
		this.clientId=other.clientId;
		this.willTopic=other.willTopic;
		this.willMessage=other.willMessage;
		this.willQos=other.willQos;
		this.willRetain=other.willRetain;
		this.willDelayInterval=other.willDelayInterval;
		this.willPayloadFormatIndicator=other.willPayloadFormatIndicator;
		this.willMessageExpiryInterval=other.willMessageExpiryInterval;
		this.willContentType=other.willContentType;
		this.willResponseTopic=other.willResponseTopic;
		this.willCorrelationData=other.willCorrelationData;
		this.willUserProperties=other.willUserProperties;
		this.sessionExpiryInterval=other.sessionExpiryInterval;
		this.receiveMaximum=other.receiveMaximum;
		this.maximumPacketSize=other.maximumPacketSize;
		this.topicAliasMaximum=other.topicAliasMaximum;
		this.requestResponseInfo=other.requestResponseInfo;
		this.requestProblemInfo=other.requestProblemInfo;
		this.userProperties=other.userProperties;
		this.authMethod=other.authMethod;
		this.authData=other.authData;
	}

	@Override
	public CONNECT decode(MQTTFrame frame) throws ProtocolException {
		// Only buffers[0] is read, so the whole variable header and payload must be in one buffer.
		assert frame.buffers.length == 1;
		try (EnhancedDataByteArrayInputStream is = new EnhancedDataByteArrayInputStream(frame.buffers[0])) {
			UTF8Buffer protocolName = MessageSupport.readUTF(is);
			// Masked to read the version byte as unsigned (0 to 255).
			version = is.readByte() & 0xFF;
			if (V4_PROTOCOL_NAME.equals(protocolName)) {
				// The name and version must agree. For example, "MQTT" with version 3 or "MQIsdp"
				// with version 4 is refused.
				if (version < CodecHelper.MQTT_VERSION_3_1_1 || version > CodecHelper.MQTT_VERSION_MAX) {
					throw new ProtocolException("Invalid CONNECT frame: protocol name/version mismatch");
				}
			} else if (V3_PROTOCOL_NAME.equals(protocolName)) {
				if (version != CodecHelper.MQTT_VERSION_3_1) {
					throw new ProtocolException("Invalid CONNECT frame: protocol name/version mismatch");
				}
			} else {
				throw new ProtocolException("Invalid CONNECT frame");
			}
			byte flags = is.readByte();
			// Worked example: flags 0xCE (1100 1110) gives user name and password present, retain
			// false, will QoS (0x08 >>> 3) = 1, will flag set and clean start set.
			boolean username_flag = (flags & 0x80) > 0;
			boolean password_flag = (flags & 0x40) > 0;
			willRetain = (flags & 0x20) > 0;
			willQos = (byte) ((flags & 0x18) >>> 3);
			boolean will_flag = (flags & 0x04) > 0;
			cleanStart = (flags & 0x02) > 0;

			// QoS 3 is never valid, and without a will both QoS and retain must be zero. This also
			// keeps willQos() within QoS.values().
			if (will_flag) {
				if (willQos == 3) {
					throw new ProtocolException("Invalid CONNECT frame: willQoS should be 0, 1 or 2 [MQTT-3.1.2-12].");
				}
			} else {
				// make sure QoS can only be 0 in that case
				if (willQos != 0) {
					throw new ProtocolException("Invalid CONNECT frame: willQoS should be set to 0 [MQTT-3.1.2-11].");
				}
				// make sure retain can only be false in that case
				if (willRetain) {
					throw new ProtocolException("Invalid CONNECT frame: willRetain should be set to 0 [MQTT-3.1.2-13].");
				}
			}
			keepAlive = is.readUnsignedShort();

			// 3.1.2.11 CONNECT Properties
			if (version == CodecHelper.MQTT_VERSION_5) {
				try {
					int variableLength = is.readVarInt();
					// The property length counts from the current position. For example, a length
					// of 5 read when the position is 10 makes the loop stop once the position
					// reaches 15.
					final int variableHeaderEnd = variableLength + is.getPos();
					// Tracks which identifiers have been seen so checkProperty can refuse a
					// repeat; user properties skip this check because they may repeat.
					BitSet pset = CodecHelper.createPropertySet();
					while (is.getPos() < variableHeaderEnd) {
						byte identifier = is.readByte();
						switch (identifier) {
						case CodecHelper.IDENTIFIER_SESSION_EXPIRY_INTERVAL: {
							CodecHelper.checkProperty(pset, identifier);
							sessionExpiryInterval = is.readInt();
							// The value read is replaced by UInt32.MAX_VALUE when UInt32.isNull
							// reports it.
							if (UInt32.isNull(sessionExpiryInterval)) {
								sessionExpiryInterval = UInt32.MAX_VALUE;
							}
							break;
						}
						case CodecHelper.IDENTIFIER_RECEIVE_MAXIMUM: {
							CodecHelper.checkProperty(pset, identifier);
							receiveMaximum = is.readUnsignedShort();
							// The unsigned read gives 0 to 65535, and 0 is refused explicitly.
							if (receiveMaximum == 0) {
								throw new ProtocolException("Invalid value 0 for property " + identifier);
							}
							break;
						}
						case CodecHelper.IDENTIFIER_MAXIMUM_PACKET_SIZE: {
							CodecHelper.checkProperty(pset, identifier);
							// This goes through the setter, so a non-positive value is rejected. A
							// wire value of 0x80000000 or more reads as a negative int and fails
							// here.
							maximumPacketSize(is.readInt());
							break;
						}
						case CodecHelper.IDENTIFIER_TOPIC_ALIAS_MAXIMUM: {
							CodecHelper.checkProperty(pset, identifier);
							topicAliasMaximum = is.readUnsignedShort();
							break;
						}
						case CodecHelper.IDENTIFIER_REQUEST_RESPONSE_INFO: {
							CodecHelper.checkProperty(pset, identifier);
							requestResponseInfo = is.readBoolean();
							break;
						}
						case CodecHelper.IDENTIFIER_REQUEST_PROBLEM_INFO: {
							CodecHelper.checkProperty(pset, identifier);
							requestProblemInfo = is.readBoolean();
							break;
						}
						case CodecHelper.IDENTIFIER_USER_PROPERTY: {
							// Pairs are appended in wire order to a list created on the first one,
							// so the list stays null when the frame has none.
							if (userProperties == null) {
								userProperties = new StringPairList();
							}
							final UTF8Buffer key = MessageSupport.readUTF(is);
							final UTF8Buffer value = MessageSupport.readUTF(is);
							userProperties.add(key.toString(), value.toString());
							break;
						}
						case CodecHelper.IDENTIFIER_AUTH_METHOD: {
							CodecHelper.checkProperty(pset, identifier);
							authMethod = MessageSupport.readUTF(is);
							break;
						}
						case CodecHelper.IDENTIFIER_AUTH_DATA: {
							CodecHelper.checkProperty(pset, identifier);
							// Auth data carries a 16-bit length prefix followed by that many raw
							// bytes.
							final int size = is.readUnsignedShort();
							authData = new byte[size];
							is.read(authData);
							break;
						}
						default: {
							CodecHelper.throwUndefinedProperty("Invalid CONNECT frame, undefined property: " + identifier);
							break;
						}
						}
					}
					// Checked after the loop because the two properties may come in either order.
					if (authData != null && authMethod == null) {
						throw new ProtocolException("AuthData property with no authMethod property");
					}
				} catch (MalformedPacketException mfe) {
					// Rethrown as is, so the caller gets its own type rather than the rewrapped
					// form built in the next handler.
					throw mfe;
				} catch (IOException me) {
					throw new ProtocolException("Invalid Variable header: " + me.getMessage());
				}
			} else {
				// Version 3 frames carry no session expiry, so it is derived from the clean flag,
				// as cleanSession(boolean) does.
				if (cleanStart) {
					sessionExpiryInterval = 0;
				} else {
					sessionExpiryInterval = UInt32.UINT_MAX;
				}
			}
			clientId = MessageSupport.readUTF(is);
			// An empty client id on the wire is stored as null.
			if (clientId.length == 0) {
				clientId = null;
			}

			if (will_flag) {
				// 3.1.3.2 Will Properties
				if (version == CodecHelper.MQTT_VERSION_5) {
					// Any failure here, including an undefined identifier, becomes a
					// ProtocolException prefixed with "Invalid will properties".
					try {
						int variableLength = is.readVarInt();
						final int variableHeaderEnd = variableLength + is.getPos();
						final BitSet pwset = CodecHelper.createPropertySet();
						while (is.getPos() < variableHeaderEnd) {
							final byte identifier = is.readByte();
							switch (identifier) {
							case CodecHelper.IDENTIFIER_WILL_DELAY_INTERVAL: {
								CodecHelper.checkProperty(pwset, identifier);
								willDelayInterval = is.readInt();
								break;
							}
							case CodecHelper.IDENTIFIER_PAYLOAD_FORMAT_INDICATOR: {
								CodecHelper.checkProperty(pwset, identifier);
								willPayloadFormatIndicator = is.readByte();
								break;
							}
							case CodecHelper.IDENTIFIER_MESSAGE_EXPIRY_INTERVAL: {
								CodecHelper.checkProperty(pwset, identifier);
								willMessageExpiryInterval = is.readInt();
								break;
							}
							case CodecHelper.IDENTIFIER_CONTENT_TYPE: {
								CodecHelper.checkProperty(pwset, identifier);
								willContentType = MessageSupport.readUTF(is);
								break;
							}
							case CodecHelper.IDENTIFIER_RESPONSE_TOPIC: {
								CodecHelper.checkProperty(pwset, identifier);
								willResponseTopic = MessageSupport.readUTF(is);
								break;
							}
							case CodecHelper.IDENTIFIER_CORRELATION_DATA: {
								CodecHelper.checkProperty(pwset, identifier);
								final int size = is.readUnsignedShort();
								willCorrelationData = new byte[size];
								is.read(willCorrelationData);
								break;
							}
							case CodecHelper.IDENTIFIER_USER_PROPERTY: {
								if (willUserProperties == null) {
									willUserProperties = new StringPairList();
								}
								final UTF8Buffer key = MessageSupport.readUTF(is);
								final UTF8Buffer value = MessageSupport.readUTF(is);
								willUserProperties.add(key.toString(), value.toString());		
								break;
							}
							default: {
								CodecHelper.throwUndefinedProperty("Invalid CONNECT frame, undefined will property: " + identifier);
								break;
							}
							}
						}
						if (willUserProperties != null) {
							// The cache is filled now so encodedWillUserProperties() does not need
							// to serialize again.
							encodedWillUserProperties = willUserProperties.toByteArray();
						}

					} catch (Exception me) {
						throw new ProtocolException("Invalid will properties: " + me.getMessage());
					}
				}
				// Will topic and message follow the will properties and are read only when the
				// will flag is set.
				willTopic = MessageSupport.readUTF(is);
				willMessage = MessageSupport.readUTF(is);
			}
			// Each optional string is read only if its flag bit was set, in the fixed order user
			// name then password.
			if (username_flag) {
				userName = MessageSupport.readUTF(is);
			}
			if (password_flag) {
				password = MessageSupport.readUTF(is);
			}
		} catch (IOException ex) {
			if (CodecHelper.logger.isLoggable(BasicLevel.DEBUG)) {
				CodecHelper.logger.log(BasicLevel.WARN, "Cannot decode CONNECT frame", ex);
			}
			throw new ProtocolException("Invalid CONNECT frame: " + ex.getMessage());
		}
		return this;
	}

	@Override
	public MQTTFrame encode() {
		try {
			try (DataByteArrayOutputStream os = new DataByteArrayOutputStream(128)) {
				// Checked before anything is written: a null or empty client id needs a clean
				// start.
				if ((clientId == null || clientId.length == 0) && !cleanStart) {
					throw new IllegalArgumentException("A clean session must be used when no clientId is specified");
				}
				if (version == CodecHelper.MQTT_VERSION_3_1) {
					MessageSupport.writeUTF(os, V3_PROTOCOL_NAME);
					os.writeByte(version);
				}
				else if (version >= CodecHelper.MQTT_VERSION_3_1_1) {
					MessageSupport.writeUTF(os, V4_PROTOCOL_NAME);
					os.writeByte(version);
				}
				else {
					throw new IllegalArgumentException("Invalid MQTT version: " + version);
				}
				int flags = 0;
				if (userName != null) {
					flags |= 0x80;
				}
				if (password != null) {
					flags |= 0x40;
				}
				// The will flag, retain bit and QoS bits are set only when both will topic and
				// message are present. For example, QoS 2 with retain gives 0x04 | 0x20 | 0x10 =
				// 0x34.
				if (willTopic != null && willMessage != null) {
					flags |= 0x04;
					if (willRetain) {
						flags |= 0x20;
					}
					flags |= (willQos << 3) & 0x18;
				}
				if (cleanStart) {
					flags |= 0x02;
				}
				os.writeByte(flags);

				os.writeShort(keepAlive);

				// Send properties for MQTT v5
				if (version == CodecHelper.MQTT_VERSION_5) {
					// Properties go to a separate stream first, because their total length must
					// come before them as a variable-length integer.
					try (DataByteArrayOutputStream osh = new DataByteArrayOutputStream(128)) {
						// Written unless UInt32.isNull reports the value, so 0 is still sent.
						if (!UInt32.isNull(sessionExpiryInterval)) {
							osh.write(CodecHelper.IDENTIFIER_SESSION_EXPIRY_INTERVAL);
							osh.writeInt((int) sessionExpiryInterval);
						}
						if (receiveMaximum > 0 && receiveMaximum < 65535) {
							osh.write(CodecHelper.IDENTIFIER_RECEIVE_MAXIMUM);
							osh.writeShort((int) receiveMaximum);
						}
						if (maximumPacketSize > 0) {
							osh.write(CodecHelper.IDENTIFIER_MAXIMUM_PACKET_SIZE);
							osh.writeInt(maximumPacketSize);
						}
						if (topicAliasMaximum > 0 && topicAliasMaximum < 65536) {
							osh.write(CodecHelper.IDENTIFIER_TOPIC_ALIAS_MAXIMUM);
							osh.writeShort((int) topicAliasMaximum);
						}
						if (requestResponseInfo) {
							osh.write(CodecHelper.IDENTIFIER_REQUEST_RESPONSE_INFO);
							osh.writeBoolean(requestResponseInfo);
						}
						if (requestProblemInfo) {
							osh.write(CodecHelper.IDENTIFIER_REQUEST_PROBLEM_INFO);
							osh.writeBoolean(requestProblemInfo);
						}
						if (userProperties != null && !userProperties.isEmpty()) {
							for (int i = 0; i < userProperties.size(); i++) {
								osh.write(CodecHelper.IDENTIFIER_USER_PROPERTY);
								MessageSupport.writeUTF(osh, UTF8Buffer.utf8(userProperties.getName(i)));
								MessageSupport.writeUTF(osh, UTF8Buffer.utf8(userProperties.getValue(i)));
							}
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
						osh.flush();
						CodecHelper.checkBufferAllocationSize(TYPE, CodecHelper.VAR_HEADER_TYPE, 128, osh.position());
						// An empty property block is encoded as a single zero length byte.
						if (osh.position() > 0) {
							final byte[] varHeader = osh.toBuffer().toByteArray();
							assert (varHeader.length == osh.position());
							os.writeVarInt(varHeader.length);
							os.write(varHeader, 0, varHeader.length);
						}
						else {
							os.writeByte(0);
						}
					}
				}

				MessageSupport.writeUTF(os, clientId);
		
				// The same test as the will flag above, so the flag bits and the will section
				// always agree.
				if (willTopic != null && willMessage != null) {
					if (version == CodecHelper.MQTT_VERSION_5) {
						try (DataByteArrayOutputStream osh = new DataByteArrayOutputStream(128)) {
							if (willDelayInterval > 0) {
								osh.write(CodecHelper.IDENTIFIER_WILL_DELAY_INTERVAL);
								osh.writeInt((int) willDelayInterval);
							}
							if (willPayloadFormatIndicator > 0) {
								osh.write(CodecHelper.IDENTIFIER_PAYLOAD_FORMAT_INDICATOR);
								osh.writeByte(willPayloadFormatIndicator);
							}
							if (willMessageExpiryInterval > 0) {
								osh.write(CodecHelper.IDENTIFIER_MESSAGE_EXPIRY_INTERVAL);
								osh.writeInt((int) willMessageExpiryInterval);
							}
							if (willContentType != null && willContentType.length() > 0) {
								osh.write(CodecHelper.IDENTIFIER_CONTENT_TYPE);
								MessageSupport.writeUTF(osh, willContentType);
							}
							if (willResponseTopic != null && willResponseTopic.length() > 0) {
								osh.write(CodecHelper.IDENTIFIER_RESPONSE_TOPIC);
								MessageSupport.writeUTF(osh, willResponseTopic);
							}
							if (willCorrelationData != null && willCorrelationData.length > 0) {
								osh.write(CodecHelper.IDENTIFIER_CORRELATION_DATA);
								osh.writeShort(willCorrelationData.length);
								osh.write(willCorrelationData);
							}
							if (willUserProperties != null && !willUserProperties.isEmpty()) {
								for (int i = 0; i < willUserProperties.size(); i++) {
									osh.write(CodecHelper.IDENTIFIER_USER_PROPERTY);
									MessageSupport.writeUTF(osh, UTF8Buffer.utf8(willUserProperties.getName(i)));
									MessageSupport.writeUTF(osh, UTF8Buffer.utf8(willUserProperties.getValue(i)));
								}
							}
							osh.flush();
							CodecHelper.checkBufferAllocationSize(TYPE, CodecHelper.WILL_HEADER_TYPE, 128, osh.position());
							final byte[] willProps = osh.toBuffer().toByteArray();
							final int willPropsSize = osh.position();
							// The length is always written, as 0 when there are no will
							// properties, because version 5 expects the field once the will flag
							// is set.
							os.writeVarInt(willPropsSize);
							if (willProps != null && willPropsSize > 0) {
								os.write(willProps, 0, willPropsSize);
							}
						}
					}
					MessageSupport.writeUTF(os, willTopic);
					MessageSupport.writeUTF(os, willMessage);
				}

				// Writes the wire user name, never authUserName, in the same order decode reads.
				if (userName != null) {
					MessageSupport.writeUTF(os, userName);
				}
				if (password != null) {
					MessageSupport.writeUTF(os, password);
				}
				CodecHelper.checkBufferAllocationSize(TYPE, CodecHelper.FULL_BUFFER_TYPE, 128, os.position());
				MQTTFrame frame = new MQTTFrame();
				frame.commandType(TYPE);
				return frame.buffer(os.toBuffer());
			}
		} catch (IOException ex) {
			throw new ProtocolRuntimeException("Cannot encode CONNECT frame: " + ex.getMessage(), ex);
		}
	}

	public boolean cleanSession() {
		return cleanStart;
	}

	/**
	 * Unlike cleanStart(boolean), this also resets sessionExpiryInterval: 0 when clean,
	 * UInt32.UINT_MAX otherwise. Call it after sessionExpiryInterval(int) or it overwrites that
	 * value.
	 */
	public CONNECT cleanSession(boolean cleanSession) {
		this.cleanStart = cleanSession;
		if (cleanSession) {
			this.sessionExpiryInterval = 0;
		}
		else {
			this.sessionExpiryInterval = UInt32.UINT_MAX;
		}
		return this;
	}

	public boolean cleanStart() { 
		return cleanStart;
	}

	/**
	 * Changes only the flag and leaves sessionExpiryInterval as it is, as version 5 treats them
	 * separately.
	 */
	public CONNECT cleanStart(boolean cleanStart) { 
		this.cleanStart = cleanStart;
		return this;
	}

	public UTF8Buffer clientId() {
		return clientId;
	}

	public CONNECT clientId(UTF8Buffer clientId) {
		this.clientId = clientId;
		return this;
	}

	public int keepAlive() {
		return keepAlive;
	}

	public CONNECT keepAlive(int keepAlive) {
		this.keepAlive = keepAlive;
		return this;
	}

	public UTF8Buffer password() {
		return password;
	}

	public CONNECT password(UTF8Buffer password) {
		this.password = password;
		return this;
	}

	public UTF8Buffer userName() {
		// A set authUserName takes priority; baseUserName() still returns the name from the wire.
		if (authUserName != null) return authUserName;
		return userName;
	}
	
	public UTF8Buffer baseUserName() {
		return userName;
	}

	public UTF8Buffer authUserName() {
		return authUserName;
	}

	public CONNECT userName(UTF8Buffer userName) {
		this.userName = userName;
		return this;
	}

	public CONNECT authUserName(UTF8Buffer userName) {
		this.authUserName = userName;
		return this;
	}

	public UTF8Buffer willMessage() {
		return willMessage;
	}

	public CONNECT willMessage(UTF8Buffer willMessage) {
		this.willMessage = willMessage;
		return this;
	}

	public QoS willQos() {
		// Maps the stored ordinal back to the enum; decode keeps it within 0 to 2.
		return QoS.values()[willQos];
	}

	public CONNECT willQos(QoS willQos) {
		this.willQos = (byte) willQos.ordinal();
		return this;
	}

	public boolean willRetain() {
		return willRetain;
	}

	public CONNECT willRetain(boolean willRetain) {
		this.willRetain = willRetain;
		return this;
	}

	public UTF8Buffer willTopic() {
		return willTopic;
	}

	public CONNECT willTopic(UTF8Buffer willTopic) {
		this.willTopic = willTopic;
		return this;
	}
	
	public int version() {
		return version;
	}
	
	public CONNECT version(int version) {
		// Values below MQTT_VERSION_MIN are refused. Higher values are stored, and encode sends
		// the "MQTT" name for any of them.
		if (version >= CodecHelper.MQTT_VERSION_MIN)
			this.version = version;
		else 
			throw new IllegalArgumentException("Invalid version: " + version);
		return this;
	}

	// MQTT V5 methods

	public int sessionExpiryInterval() {
		return sessionExpiryInterval;
	}

	public CONNECT sessionExpiryInterval(int sessionExpiryInterval) {
		this.sessionExpiryInterval = sessionExpiryInterval;
		return this;
	}

	public UTF8Buffer authMethod() {
		return authMethod;
	}

	public CONNECT authMethod(UTF8Buffer authMethod) {
		this.authMethod = authMethod;
		return this;
	}

	public byte[] authData() {
		return authData;
	}

	public CONNECT authData(byte[] authData) {
		this.authData = authData;
		return this;
	}

	public boolean requestProblemInfo() {
		return requestProblemInfo;
	}

	public CONNECT requestProblemInfo(boolean requestProblemInfo) {
		this.requestProblemInfo = requestProblemInfo;
		return this;
	}

	public long willDelayInterval() {
		// Reads the stored int as unsigned 32-bit. For example, -1 gives 4294967295.
		return 0xffffffffL & willDelayInterval;
	}

	public CONNECT willDelayInterval(int willDelayInterval) {
		this.willDelayInterval = willDelayInterval;
		return this;
	}

	public byte willPayloadFormatIndicator() {
		return willPayloadFormatIndicator;
	}

	public CONNECT willPayloadFormatIndicator(byte payloadFormat) {
		this.willPayloadFormatIndicator = payloadFormat;
		return this;
	}

	public long willMessageExpiryInterval() {
		return 0xffffffffL & willMessageExpiryInterval;
	}

	public CONNECT willMessageExpiryInterval(int willMessageExpiryInterval) {
		this.willMessageExpiryInterval = willMessageExpiryInterval;
		return this;
	}

	public UTF8Buffer willContentType() {
		return willContentType;
	}

	public CONNECT willContentType(UTF8Buffer willContentType) {
		this.willContentType = willContentType;
		return this;
	}

	public UTF8Buffer willResponseTopic() {
		return willResponseTopic;
	}

	public CONNECT willResponseTopic(UTF8Buffer willResponseTopic) {
		this.willResponseTopic = willResponseTopic;
		return this;
	}

	public byte[] willCorrelationData() {
		return willCorrelationData;
	}

	public CONNECT willCorrelationData(byte[] willCorrelationData) {
		this.willCorrelationData = willCorrelationData;
		return this;
	}

	public StringPairList willUserProperties() {
		return willUserProperties;
	}

	public CONNECT willUserProperties(StringPairList willUserProperties) {
		this.willUserProperties = willUserProperties;
		// Clears the cached bytes so the next encodedWillUserProperties() call serializes the new
		// list.
		this.encodedWillUserProperties = null;
		return this;
	}

	public byte[] encodedWillUserProperties() throws IOException {
		// Rebuilt only when a list exists and the cache is empty. Returns null when there are no
		// will user properties.
		if (willUserProperties != null && encodedWillUserProperties == null) {
			encodedWillUserProperties = willUserProperties.toByteArray();
		}
		return encodedWillUserProperties;
	}

	public boolean requestResponseInfo() {
		return requestResponseInfo;
	}

	public CONNECT requestResponseInfo(boolean requestResponseInfo) {
		this.requestResponseInfo = requestResponseInfo;
		return this;
	}

	public int receiveMaximum() {
		return receiveMaximum;
	}

	public CONNECT receiveMaximum(int receiveMaximum) {
		// Values outside 1 to 65535 are ignored without error, so the previous value is kept.
		if (receiveMaximum > 0 && receiveMaximum < 65536) this.receiveMaximum = receiveMaximum;
		return this;
	}

	public int topicAliasMaximum() {
		return topicAliasMaximum;
	}

	public CONNECT topicAliasMaximum(int aliasMax) {
		// Unlike receiveMaximum, 0 is accepted here. Out-of-range values are ignored.
		if (aliasMax >= 0 && aliasMax < 65536) this.topicAliasMaximum = aliasMax;
		return this;
	}

	public StringPairList userProperties() {
		return userProperties;
	}

	public CONNECT userProperties(StringPairList userProps) {
		this.userProperties = userProps;
		return this;
	}
	
	public int maximumPacketSize() {
		// The setter only stores positive values, so the mask leaves them as they are; the default
		// 0 stays 0.
		return maximumPacketSize & 0x7fffffff;
	}
	
	public CONNECT maximumPacketSize(int maximumPacketSize) throws ProtocolException {
		// Throws instead of ignoring, so decode refuses a zero or a wire value that reads as a
		// negative int.
		if (maximumPacketSize > 0) {
			this.maximumPacketSize = maximumPacketSize;
		}
		else {
			throw new ProtocolException("Invalid maximum packet size " + maximumPacketSize);
		}
		return this;
	}

	@Override
	public String toString() {
		// Shows sessionExpiryInterval through UInt32.toString, so it prints as unsigned;
		// willDelayInterval prints as the raw signed int.
		return "CONNECT{" +
				"cleanStart=" + cleanStart +
				", keepAlive=" + keepAlive +
				", sessionExpiryInterval=" + UInt32.toString(sessionExpiryInterval) +
				", authMethod=" + authMethod +
				", authData=" + Arrays.toString(authData) +
				", requestProblemInfo=" + requestProblemInfo +
				", willDelayInterval=" + willDelayInterval +
				", requestResponseInfo=" + requestResponseInfo +
				", receiveMaximum=" + receiveMaximum +
				", topicAliasMaximum=" + topicAliasMaximum +
				", userProperties=" + userProperties +
				", clientId=" + clientId +
				", willTopic=" + willTopic +
				", willMessage=" + willMessage +
				", willRetain=" + willRetain +
				", willQos=" + willQos +
				", userName=" + userName +
				", maximumPacketSize=" + maximumPacketSize +
				", version=" + version +
				'}';
	}
}
