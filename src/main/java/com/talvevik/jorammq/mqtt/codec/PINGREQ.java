package com.talvevik.jorammq.mqtt.codec;

/**
 * A PINGREQ packet, sent by a client to keep the connection alive: the fixed header alone.
 */
public final class PINGREQ extends MessageSupport.EmptyBase implements MessageSupport.Message {
  public static final byte TYPE = 12;

  @Override
  public byte messageType() {
    return TYPE;
  }

  @Override
  public PINGREQ decode(MQTTFrame frame) {
    return this;
  }

  @Override
  public String toString() {
    return "PINGREQ";
  }
}
