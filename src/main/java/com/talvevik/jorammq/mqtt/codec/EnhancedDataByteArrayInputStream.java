package com.talvevik.jorammq.mqtt.codec;

import java.io.InputStream;

import org.fusesource.hawtbuf.Buffer;

/**
 * Reads the body of an MQTT packet from a buffer. Unlike hawtbuf's DataByteArrayInputStream, every
 * read is bounds-checked: reading past the end throws a {@link MalformedPacketException}. Positions
 * count from the start of the buffer, whatever its offset in the underlying array.
 */
public class EnhancedDataByteArrayInputStream extends InputStream {
  private final byte[] data;
  private final int offset;
  private final int length;
  private int pos;

  public EnhancedDataByteArrayInputStream(Buffer buffer) {
    this(buffer.data, buffer.offset, buffer.length);
  }

  public EnhancedDataByteArrayInputStream(byte[] data) {
    this(data, 0, data.length);
  }

  private EnhancedDataByteArrayInputStream(byte[] data, int offset, int length) {
    this.data = data;
    this.offset = offset;
    this.length = length;
  }

  /**
   * @return the number of bytes read so far.
   */
  public int getPos() {
    return pos;
  }

  @Override
  public int available() {
    return length - pos;
  }

  private void require(int n) throws MalformedPacketException {
    if (n < 0 || n > length - pos)
      throw new MalformedPacketException("Packet too short: " + n + " bytes needed at " + pos + ", " + (length - pos) + " left");
  }

  @Override
  public int read() {
    if (pos >= length)
      return -1;
    return data[offset + pos++] & 0xFF;
  }

  /**
   * Fills exactly len bytes, or throws when fewer are left.
   */
  @Override
  public int read(byte[] b, int off, int len) throws MalformedPacketException {
    require(len);
    System.arraycopy(data, offset + pos, b, off, len);
    pos += len;
    return len;
  }

  public byte readByte() throws MalformedPacketException {
    require(1);
    return data[offset + pos++];
  }

  public boolean readBoolean() throws MalformedPacketException {
    return readByte() != 0;
  }

  public short readShort() throws MalformedPacketException {
    return (short) readUnsignedShort();
  }

  public int readUnsignedShort() throws MalformedPacketException {
    require(2);
    int res = ((data[offset + pos] & 0xFF) << 8) | (data[offset + pos + 1] & 0xFF);
    pos += 2;
    return res;
  }

  public int readInt() throws MalformedPacketException {
    return (readUnsignedShort() << 16) | readUnsignedShort();
  }

  /**
   * Reads an MQTT Variable Byte Integer: 7 bits a byte, least significant group first, at most 4
   * bytes.
   */
  public int readVarInt() throws MalformedPacketException {
    int value = 0;
    for (int i = 0; i < 4; i++) {
      byte b = readByte();
      value |= (b & 0x7F) << (7 * i);
      if ((b & 0x80) == 0)
        return value;
    }
    throw new MalformedPacketException("Variable byte integer longer than 4 bytes");
  }

  /**
   * Returns the next size bytes, or fewer if fewer are left: never null. The buffer shares the
   * underlying array.
   */
  public Buffer readBuffer(int size) {
    int n = Math.max(0, Math.min(size, length - pos));
    Buffer res = new Buffer(data, offset + pos, n);
    pos += n;
    return res;
  }

  @Override
  public void close() {
  }
}
