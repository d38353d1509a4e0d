package com.talvevik.jorammq.mqtt.codec;

import java.io.IOException;
import java.net.ProtocolException;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.DataByteArrayOutputStream;
import org.fusesource.hawtbuf.UTF8Buffer;

/**
 * Types and helpers shared by the MQTT packet classes.
 */
public final class MessageSupport {

  private MessageSupport() {
  }

  /**
   * An MQTT control packet, encoded to and decoded from an {@link MQTTFrame}.
   */
  public interface Message {
    MQTTFrame encode();

    Message decode(MQTTFrame frame) throws ProtocolException;

    byte messageType();
  }

  /**
   * A packet that carries a message id and is acknowledged by the peer.
   */
  public interface Acked extends Message {
    boolean dup();

    Acked dup(boolean dup);

    QoS qos();

    short messageId();

    Acked messageId(short messageId);
  }

  /**
   * Holds the fixed header byte: packet type in bits 7-4, DUP in bit 3, QoS in bits 2-1 and RETAIN
   * in bit 0.
   */
  public abstract static class HeaderBase {
    protected byte header;

    protected byte header() {
      return header;
    }

    protected HeaderBase header(byte header) {
      this.header = header;
      return this;
    }

    protected byte messageType() {
      return (byte) ((header & 0xF0) >>> 4);
    }

    /**
     * Sets the packet type and keeps the flag bits.
     */
    protected HeaderBase commandType(int type) {
      header = (byte) ((header & 0x0F) | ((type << 4) & 0xF0));
      return this;
    }

    protected boolean dup() {
      return (header & 0x08) != 0;
    }

    protected HeaderBase dup(boolean dup) {
      header = (byte) (dup ? (header | 0x08) : (header & ~0x08));
      return this;
    }

    /**
     * The QoS bits 11 are not a QoS level: such a packet is refused.
     */
    protected QoS qos() {
      int qos = (header & 0x06) >>> 1;
      if (qos == 3)
        throw new ProtocolRuntimeException("Invalid QoS 3 in fixed header", null);
      return QoS.values()[qos];
    }

    protected HeaderBase qos(QoS qos) {
      header = (byte) ((header & ~0x06) | (qos.ordinal() << 1));
      return this;
    }

    protected boolean retain() {
      return (header & 0x01) != 0;
    }

    protected HeaderBase retain(boolean retain) {
      header = (byte) (retain ? (header | 0x01) : (header & ~0x01));
      return this;
    }
  }

  /**
   * A packet made of the fixed header alone (remaining length 0).
   */
  public abstract static class EmptyBase {
    public abstract byte messageType();

    public EmptyBase decode(MQTTFrame frame) throws ProtocolException {
      return this;
    }

    public MQTTFrame encode() {
      return new MQTTFrame().commandType(messageType());
    }
  }

  /**
   * Reads a UTF-8 encoded string: a two-byte length, then the bytes.
   */
  public static UTF8Buffer readUTF(EnhancedDataByteArrayInputStream is) throws ProtocolException {
    int size = is.readUnsignedShort();
    if (size > is.available())
      throw new MalformedPacketException("String of " + size + " bytes, " + is.available() + " left");
    return is.readBuffer(size).utf8();
  }

  /**
   * Writes a UTF-8 encoded string: a two-byte length, then the bytes. Null is written as an empty
   * string.
   */
  public static void writeUTF(DataByteArrayOutputStream os, Buffer buf) throws IOException {
    if (buf == null) {
      os.writeShort(0);
      return;
    }
    os.writeShort(buf.length);
    os.write(buf.data, buf.offset, buf.length);
  }
}
