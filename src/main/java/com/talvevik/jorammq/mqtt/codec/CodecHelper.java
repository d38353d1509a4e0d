package com.talvevik.jorammq.mqtt.codec;

import fr.dyade.aaa.common.Configuration;
import fr.dyade.aaa.common.Debug;

import java.io.PrintWriter;
import java.net.ProtocolException;
import java.util.BitSet;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * Internal utility class.
 */
public final class CodecHelper {
  /**
   * Shared logger for the codec classes; DISCONNECT logs its decode failures and CodecHelper its
   * property warnings here.
   */
  public static final Logger logger = Debug.getLogger("com.talvevik.jorammq.mqtt.codec");

  // Properties for debugging codec
  public final static boolean CHECK_BUFFER_SIZE = false;

  public static PrintWriter csvFile = null;

  /**
   * Tags for the buffer passed to checkBufferAllocationSize: DISCONNECT reports its properties
   * buffer with VAR_HEADER_TYPE and its whole packet with FULL_BUFFER_TYPE.
   */
  public static final int VAR_HEADER_TYPE = 0;
  public static final int FULL_BUFFER_TYPE = 1;
  public static final int VAR_PAYLOAD_TYPE = 2;
  public static final int WILL_HEADER_TYPE = 3;

  /**
   * Hook to compare the estimated size of an encoding buffer with its final size.
   * Does nothing as buffer size checking is disabled.
   */
  public static void checkBufferAllocationSize(int frameType, int bufferType, int originalSize, int finalSize) {
  }

  /**
   * Per-item byte estimates used only to presize output streams. An underestimate costs one buffer
   * growth and copy, never a wrong encoding.
   */
  public static final int TOPIC_AVERAGE_SIZE = 48;
  public static final int USER_PROPERTY_AVERAGE_SIZE = 32;

  /**
   * These are the protocol level bytes sent in CONNECT (3, 4 and 5), not the marketing version
   * names. Their ascending order is what makes checks like version < MQTT_VERSION_5 select the
   * pre-5 encoding.
   */
  public static final int MQTT_VERSION_3_1 = 3;
  public static final int MQTT_VERSION_3_1_1 = 4;
  public static final int MQTT_VERSION_5 = 5;

  /**
   * Accepted protocol level range, inclusive at both ends: 3 to 5.
   */
  public static final int MQTT_VERSION_MIN = MQTT_VERSION_3_1;
  public static final int MQTT_VERSION_MAX = MQTT_VERSION_5;

  /**
   * -0x80 is the byte 0x80, the single SUBACK return code meaning Failure in MQTT 3.1.1. It has
   * the same value as RETURN_CODE_UNSPECIFIED_ERROR.
   */
  public static final byte[] SUBACK_FAILURE = new byte[]{-0x80};

  public static final String AUTH_METHOD_BASIC = "basic";

  /**
   * MQTT 5 property identifiers. The gaps in the numbering are identifiers this codec does not
   * name, and the decoders route those to throwUndefinedProperty.
   */
  public static final byte IDENTIFIER_PAYLOAD_FORMAT_INDICATOR = 1;
  public static final byte IDENTIFIER_MESSAGE_EXPIRY_INTERVAL = 2;
  public static final byte IDENTIFIER_CONTENT_TYPE = 3;
  public static final byte IDENTIFIER_RESPONSE_TOPIC = 8;
  public static final byte IDENTIFIER_CORRELATION_DATA = 9;
  public static final byte IDENTIFIER_SUBSCRIPTION_IDENTIFIER = 11;
  public static final byte IDENTIFIER_SESSION_EXPIRY_INTERVAL = 17;
  public static final byte IDENTIFIER_CLIENT_IDENTIFIER = 18;
  public static final byte IDENTIFIER_SERVER_KEEP_ALIVE = 19;
  public static final byte IDENTIFIER_AUTH_METHOD = 21;
  public static final byte IDENTIFIER_AUTH_DATA = 22;
  public static final byte IDENTIFIER_REQUEST_PROBLEM_INFO = 23;
  public static final byte IDENTIFIER_WILL_DELAY_INTERVAL = 24;
  public static final byte IDENTIFIER_REQUEST_RESPONSE_INFO = 25;
  public static final byte IDENTIFIER_RESPONSE_INFO = 26;
  public static final byte IDENTIFIER_SERVER_REFERENCE = 28;
  public static final byte IDENTIFIER_REASON_STRING = 31;
  public static final byte IDENTIFIER_RECEIVE_MAXIMUM = 33;
  public static final byte IDENTIFIER_TOPIC_ALIAS_MAXIMUM = 34;
  public static final byte IDENTIFIER_TOPIC_ALIAS = 35;
  public static final byte IDENTIFIER_MAXIMUM_QOS = 36;
  public static final byte IDENTIFIER_RETAIN_AVAILABLE = 37;
  public static final byte IDENTIFIER_USER_PROPERTY = 38;
  public static final byte IDENTIFIER_MAXIMUM_PACKET_SIZE = 39;
  public static final byte IDENTIFIER_WILDCARD_SUBSCRIPTION_AVAILABLE = 40;
  public static final byte IDENTIFIER_SUBSCRIPTION_IDENTIFIER_AVAILABLE = 41;
  public static final byte IDENTIFIER_SHARED_SUBSCRIPTION_AVAILABLE = 42;

  /**
   * Keep this one above the highest identifier (42), so the set from createPropertySet has a bit
   * for every named identifier without growing.
   */
  public static final byte MAX_IDENTIFIER = 43;

  /**
   * Returns dflt only when the property is absent. Any present value other than "true", ignoring
   * case, gives false, because Boolean.parseBoolean never throws.
   */
  public static final boolean getBoolean(String name, boolean dflt) {
    String strValue = Configuration.getProperty(name);
    if (strValue != null)
      return Boolean.parseBoolean(strValue);
    return dflt;
  }

  /**
   * A flag to check at the decoding if an unknown or undefined property is
   * here, and throws an exception.
   */
  public static final boolean CHECK_PROPERTY_THROW =
    Configuration.getBoolean("com.talvevik.jorammq.mqtt.codec.throwBadProperty");

  /**
   * A flag to activate the property check for duplicates.
   */
  public static final boolean CHECK_PROPERTY_DUP =
    getBoolean("com.talvevik.jorammq.mqtt.codec.checkDupProperty", true);

  /**
   * A flag to set the policy of response after detecting a dup property: if
   * set a ProtocolException is thrown, else just a WARNING trace is sent. By
   * default it takes the value of CHECK_PROPERTY_THROW.
   */
  public static final boolean CHECK_PROPERTY_DUP_THROW =
    getBoolean("com.talvevik.jorammq.mqtt.codec.throwdupProperty", CHECK_PROPERTY_THROW);

  /**
   * MQTT 3.x CONNACK return codes. MQTT 5 uses the RETURN_CODE_* reason codes below instead.
   */
  public static final byte CONNECTION_ACCEPTED = 0x0;
  public static final byte CONNECTION_REFUSED_UNACCEPTED_PROTOCOL_VERSION = 0x1;
  public static final byte CONNECTION_REFUSED_IDENTIFIER_REJECTED = 0x2;
  public static final byte CONNECTION_REFUSED_SERVER_UNAVAILABLE = 0x3;
  public static final byte CONNECTION_REFUSED_BAD_USERNAME_OR_PASSWORD = 0x4;
  public static final byte CONNECTION_REFUSED_NOT_AUTHORIZED = 0x5;

  /**
   * Reason code used into CONNACK/PUBACK ... and different ACK.
   */
  public static final byte RETURN_CODE_SUCCESS = 0x00;
  /**
   * Several names share 0x00 because a reason code's meaning depends on the packet carrying it.
   * Codes below 0x80 report success.
   */
  public static final byte RETURN_CODE_NORMAL_COMPLETION = (byte) 0x00;
  public static final byte RETURN_CODE_GRANTED_QOS_0 = (byte) 0x00;
  public static final byte RETURN_CODE_GRANTED_QOS_1 = (byte) 0x01;
  public static final byte RETURN_CODE_GRANTED_QOS_2 = (byte) 0x02;
  public static final byte RETURN_CODE_DISCONNECT_WITH_WILL_MESSAGE = 0x04;
  public static final byte RETURN_CODE_NO_MATCHING_SUBSCRIBERS = 0x10;
  public static final byte RETURN_CODE_NO_SUBSCRIPTION_EXISTED = 0x11;
  public static final byte RETURN_CODE_CONTINUE_AUTHENTICATION = 0x18;
  public static final byte RETURN_CODE_RE_AUTHENTICATE = 0x19;

  /**
   * Codes from 0x80 up are errors. The (byte) cast is required because they exceed 127, so they
   * are negative as Java bytes and need & 0xFF to print as 128 and up.
   */
  public static final byte RETURN_CODE_UNSPECIFIED_ERROR = (byte) 0x80;
  public static final byte RETURN_CODE_MALFORMED_CONTROL_PACKET = (byte) 0x81;
  public static final byte RETURN_CODE_PROTOCOL_ERROR = (byte) 0x82;
  public static final byte RETURN_CODE_IMPLEMENTATION_SPECIFIC_ERROR = (byte) 0x83;
  public static final byte RETURN_CODE_UNSUPPORTED_PROTOCOL_VERSION = (byte) 0x84;
  public static final byte RETURN_CODE_IDENTIFIER_NOT_VALID = (byte) 0x85;
  public static final byte RETURN_CODE_BAD_USERNAME_OR_PASSWORD = (byte) 0x86;
  public static final byte RETURN_CODE_NOT_AUTHORIZED = (byte) 0x87;
  public static final byte RETURN_CODE_SERVER_UNAVAILABLE = (byte) 0x88;
  public static final byte RETURN_CODE_SERVER_BUSY = (byte) 0x89;
  public static final byte RETURN_CODE_BANNED = (byte) 0x8A;
  public static final byte RETURN_CODE_SERVER_SHUTTING_DOWN = (byte) 0x8B;
  public static final byte RETURN_CODE_BAD_AUTHENTICATION = (byte) 0x8C;
  public static final byte RETURN_CODE_KEEP_ALIVE_TIMEOUT = (byte) 0x8D;
  public static final byte RETURN_CODE_SESSION_TAKEN_OVER = (byte) 0x8E;
  public static final byte RETURN_CODE_TOPIC_FILTER_INVALID = (byte) 0x8F;
  public static final byte RETURN_CODE_TOPIC_INVALID = (byte) 0x90;
  public static final byte RETURN_CODE_PACKET_ID_IN_USE = (byte) 0x91;
  public static final byte RETURN_CODE_PACKET_ID_NOT_FOUND = (byte) 0x92;
  public static final byte RETURN_CODE_RECEIVE_MAXIMUM_EXCEEDED = (byte) 0x93;
  public static final byte RETURN_CODE_TOPIC_ALIAS_INVALID = (byte) 0x94;
  public static final byte RETURN_CODE_PACKET_TOO_LARGE = (byte) 0x95;
  public static final byte RETURN_CODE_MESSAGE_RATE_TOO_HIGH = (byte) 0x96;
  public static final byte RETURN_CODE_QUOTA_EXCEEDED = (byte) 0x97;
  public static final byte RETURN_CODE_ADMINISTRITIVE_ACTION = (byte) 0x98;
  public static final byte RETURN_CODE_PAYLOAD_FORMAT_INVALID = (byte) 0x99;
  public static final byte RETURN_CODE_RETAIN_NOT_SUPPORTED = (byte) 0x9A;
  public static final byte RETURN_CODE_QOS_NOT_SUPPORTED = (byte) 0x9B;
  public static final byte RETURN_CODE_USE_ANOTHER_SERVER = (byte) 0x9C;
  public static final byte RETURN_CODE_SERVER_MOVED = (byte) 0x9D;
  public static final byte RETURN_CODE_SHARED_SUBSCRIPTION_NOT_SUPPORTED	 = (byte) 0x9E;
  public static final byte RETURN_CODE_CONNECTION_RATE_EXCEEDED = (byte) 0x9F;
  public static final byte RETURN_CODE_MAXIMUM_CONNECT_TIME = (byte) 0xA0;
  public static final byte RETURN_CODE_SUBSCRIPTION_IDENTIFIER_NOT_SUPPORTED = (byte) 0xA1;
  public static final byte RETURN_CODE_WILDCARD_SUBSCRIPTION_NOT_SUPPORTED = (byte) 0xA2;

  /** A set of property to interact with JMS. */
  public static final String JMS_KEY_PAYLOAD_FORMAT_INDICATOR = "JMS_MQTT_PAYLOAD_FORMAT_INDICATOR";
  public static final String JMS_KEY_CONTENT_TYPE = "JMS_MQTT_CONTENT_TYPE";
  public static final String JMS_KEY_CORRELATION_DATA = "JMS_MQTT_CORRELATION_DATA";
  public static final String JMS_KEY_USER_PROPERTIES = "JMS_MQTT_USER_PROPERTIES";

  /**
   * Create a set of bit to permit to store each occurrence of a property into the variable header.
   * The set is not null only if the flag CHECK_PROPERTY_DUP is activated.
   *
   * @return the created set or null if the flag CHECK_PROPERTY_DUP is
   *         not activated
   */
  public static final BitSet createPropertySet() {
    // A BitSet of 43 bits covers identifiers 0 to 42. A null return is valid: checkProperty reads
    // the set only when CHECK_PROPERTY_DUP is true, which is exactly when a set was created.
    return (CHECK_PROPERTY_DUP) ? new BitSet(MAX_IDENTIFIER) : null;
  }


  /**
   * Reports an undefined property found while decoding.
   *
   * @param errorMsg the error message
   * @throws MalformedPacketException
   *         if CHECK_PROPERTY_THROW is activated, else a WARNING trace is
   *         sent.
   */
  public static final void throwUndefinedProperty(String errorMsg) throws MalformedPacketException {
    // When this only warns, the decoder returns here and keeps reading the frame.
    if (CHECK_PROPERTY_THROW) throw new MalformedPacketException(errorMsg);
    else logger.log(BasicLevel.WARN, errorMsg);
  }

  /**
   * Records the occurrence of a property and checks it is not duplicated, if
   * the flag CHECK_PROPERTY_DUP is activated.
   *
   * @param pset the set of properties already read
   * @param identifier the identifier of the property
   * @throws ProtocolException if the property is duplicated and
   *         CHECK_PROPERTY_DUP_THROW is activated, else a WARNING trace is sent.
   */
  public static final void checkProperty(BitSet pset, byte identifier) throws ProtocolException {
    // This guard also keeps the null set from createPropertySet from being dereferenced.
    if (CHECK_PROPERTY_DUP) {
      if (pset.get(identifier)) {
        String errorMsg = "Invalid frame, property sets more than one time: " + identifier;
        if (CHECK_PROPERTY_DUP_THROW) throw new ProtocolException(errorMsg);
        // In warn mode the caller goes on to read the duplicate, so the last occurrence's value is
        // the one kept.
        logger.log(BasicLevel.WARN, errorMsg);
      }
      pset.set(identifier);
    }
  }
}
