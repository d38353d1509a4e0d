/*
 * A ProtocolException subtype that only carries a message; the decoders rethrow it unchanged.
 */
package com.talvevik.jorammq.mqtt.codec;

import java.net.ProtocolException;

public class MalformedPacketException extends ProtocolException {

  public MalformedPacketException(String msg) {
    super(msg);
  }
}
