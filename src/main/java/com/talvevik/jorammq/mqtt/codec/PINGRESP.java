package com.talvevik.jorammq.mqtt.codec;

/**
 * A PINGRESP packet, the server's answer to a PINGREQ: the fixed header alone.
 */
public final class PINGRESP extends MessageSupport.EmptyBase implements MessageSupport.Message {
  public static final byte TYPE = 13;

  @Override
  public byte messageType() {
    return TYPE;
  }

  @Override
  public PINGRESP decode(MQTTFrame frame) {
    return this;
  }

  @Override
  public String toString() {
    return "PINGRESP";
  }
}
