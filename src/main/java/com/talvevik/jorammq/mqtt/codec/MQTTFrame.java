package com.talvevik.jorammq.mqtt.codec;

import org.fusesource.hawtbuf.Buffer;

/**
 * One MQTT control packet as read or written on the wire: the fixed header byte and the body (the
 * variable header and the payload), whose length is the remaining length.
 */
public class MQTTFrame extends MessageSupport.HeaderBase {
  private static final Buffer[] NO_BUFFERS = new Buffer[0];

  public Buffer[] buffers = NO_BUFFERS;

  public MQTTFrame() {
  }

  public MQTTFrame(Buffer buffer) {
    buffer(buffer);
  }

  public MQTTFrame buffer(Buffer buffer) {
    buffers = new Buffer[] { buffer };
    return this;
  }

  @Override
  public byte header() {
    return super.header();
  }

  @Override
  public MQTTFrame header(byte header) {
    return (MQTTFrame) super.header(header);
  }

  @Override
  public byte messageType() {
    return super.messageType();
  }

  @Override
  public MQTTFrame commandType(int type) {
    return (MQTTFrame) super.commandType(type);
  }

  @Override
  public boolean dup() {
    return super.dup();
  }

  @Override
  public MQTTFrame dup(boolean dup) {
    return (MQTTFrame) super.dup(dup);
  }

  @Override
  public QoS qos() {
    return super.qos();
  }

  @Override
  public MQTTFrame qos(QoS qos) {
    return (MQTTFrame) super.qos(qos);
  }

  @Override
  public boolean retain() {
    return super.retain();
  }

  @Override
  public MQTTFrame retain(boolean retain) {
    return (MQTTFrame) super.retain(retain);
  }

  /**
   * @return the remaining length: the sum of the body buffers' lengths.
   */
  public int remainingLength() {
    int res = 0;
    for (Buffer b : buffers)
      res += b.length;
    return res;
  }

  /**
   * @return the size of the whole packet on the wire: the header byte, the remaining length as a
   *         variable byte integer and the body.
   */
  public int size() {
    int length = remainingLength();
    int res = 1 + length;
    do {
      res++;
      length >>>= 7;
    } while (length > 0);
    return res;
  }

  /**
   * @return the frame with its body in hexadecimal, for logs.
   */
  public String dump() {
    StringBuilder buf = new StringBuilder(toString()).append(" [");
    for (Buffer b : buffers) {
      for (int i = 0; i < b.length; i++)
        buf.append(Character.forDigit((b.data[b.offset + i] >> 4) & 0xF, 16)).append(Character.forDigit(b.data[b.offset + i] & 0xF, 16));
    }
    return buf.append(']').toString();
  }

  @Override
  public String toString() {
    return "MQTTFrame(type=" + messageType() + ", flags=" + (header & 0x0F) + ", remainingLength=" + remainingLength() + ")";
  }
}
