package com.talvevik.jorammq.mqtt.codec;

import java.io.IOException;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtdispatch.transport.AbstractProtocolCodec;
import org.objectweb.util.monolog.api.BasicLevel;

import com.talvevik.jorammq.mqtt.Request;

/**
 * Frames MQTT control packets on a transport: the fixed header byte, the remaining length as a
 * variable byte integer, then the body. The framing is the same in MQTT 3.1, 3.1.1 and 5.
 * Reading gives {@link MQTTFrame} objects; writing takes {@link Request} objects (or frames and
 * messages).
 */
public class MQTTProtocolCodec extends AbstractProtocolCodec {
  /**
   * The largest remaining length a variable byte integer can hold.
   */
  public static final int MAX_REMAINING_LENGTH = 268435455;

  /**
   * Largest packet written, as set from the peer's Maximum Packet Size; 0 for no limit.
   */
  private int maxWriteMessageLength = 0;

  private byte header;

  public MQTTProtocolCodec() {
  }

  /**
   * @param maxWriteMessageLength the largest packet that may be sent, the whole packet counted.
   */
  public void setMaxWriteMessageLength(int maxWriteMessageLength) {
    this.maxWriteMessageLength = maxWriteMessageLength;
  }

  @Override
  protected void encode(Object value) throws IOException {
    MQTTFrame frame;
    if (value instanceof Request) {
      frame = ((Request) value).getFrame();
    } else if (value instanceof MQTTFrame) {
      frame = (MQTTFrame) value;
    } else {
      frame = ((MessageSupport.Message) value).encode();
    }

    // A packet larger than the peer accepts is not sent, as if it had been sent (MQTT 5 3.1.2.11.4).
    if (maxWriteMessageLength > 0 && frame.size() > maxWriteMessageLength) {
      if (CodecHelper.logger.isLoggable(BasicLevel.WARN))
        CodecHelper.logger.log(BasicLevel.WARN, "Frame discarded, larger than the maximum packet size " + maxWriteMessageLength + ": " + frame);
      return;
    }

    nextWriteBuffer.write(frame.header());
    int length = frame.remainingLength();
    do {
      int digit = length & 0x7F;
      length >>>= 7;
      nextWriteBuffer.write(length > 0 ? digit | 0x80 : digit);
    } while (length > 0);
    for (Buffer buffer : frame.buffers) {
      nextWriteBuffer.write(buffer.data, buffer.offset, buffer.length);
    }
  }

  @Override
  protected Action initialDecodeAction() {
    return readHeader;
  }

  /**
   * Reads the header byte and the remaining length, then hands on to the body.
   */
  private final Action readHeader = new Action() {
    public Object apply() throws IOException {
      int count = readBuffer.position() - readStart;
      // At least the header byte and one length byte.
      if (count < 2) {
        readEnd = readStart + 2;
        return null;
      }
      byte[] data = readBuffer.array();
      int length = 0;
      for (int i = 1; i <= 4; i++) {
        if (i >= count) {
          readEnd = readStart + i + 1;
          return null;
        }
        byte digit = data[readStart + i];
        length |= (digit & 0x7F) << (7 * (i - 1));
        if ((digit & 0x80) == 0) {
          header = data[readStart];
          readStart += i + 1;
          readEnd = readStart;
          // An empty body still comes as one (empty) buffer, as the decoders expect one.
          if (length == 0)
            return new MQTTFrame(new Buffer(0)).header(header);
          nextDecodeAction = readBody(length);
          return nextDecodeAction.apply();
        }
      }
      throw new MalformedPacketException("Malformed remaining length");
    }
  };

  private Action readBody(final int length) {
    return new Action() {
      public Object apply() throws IOException {
        Buffer body = readBytes(length);
        if (body == null)
          return null;
        nextDecodeAction = readHeader;
        // The frame outlives the read buffer: it gets its own copy.
        return new MQTTFrame(body.deepCopy()).header(header);
      }
    };
  }
}
