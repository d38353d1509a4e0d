package com.talvevik.jorammq.mom.tcp;

import fr.dyade.aaa.common.Debug;

import java.io.IOException;

import org.fusesource.hawtbuf.DataByteArrayInputStream;
import org.fusesource.hawtdispatch.transport.AbstractProtocolCodec;
import org.objectweb.joram.mom.proxies.ProxyMessage;
import org.objectweb.joram.shared.client.AbstractJmsMessage;
import org.objectweb.joram.shared.client.AbstractJmsRequest;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public class JoramProxyCodec extends AbstractProtocolCodec {
  public static final Logger logger = Debug.getLogger(TcpProxyService.class.getName());

  private boolean handShaked;
  
  private long msgCounter;

  @Override
  protected void encode(Object value) throws IOException {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "JoramProxyCodec.encode(" + value + ')');

    if (value instanceof ProxyMessage) {
      encode((ProxyMessage) value);
    } else if (value instanceof HandshakeResponse) {
      encode((HandshakeResponse) value);
    } else {
      throw new IOException("Unknown type to encode: " + value);
    }
  }

  /**
   * Message encoding.
   */
  private void encode(ProxyMessage msg) throws IOException {
    try {

      int offset = nextWriteBuffer.position();

      // Write place for size value
      nextWriteBuffer.position(offset + 4);

      nextWriteBuffer.writeLong(msgCounter++);
      nextWriteBuffer.writeLong(msg.getAckId());
      AbstractJmsMessage.write(msg.getObject(), nextWriteBuffer);

      int mark = nextWriteBuffer.position();

      // Calculate and write the encoded size
      int encodedSize = mark - offset - 4;
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "encodedSize=" + encodedSize);
      }
      nextWriteBuffer.position(offset);
      nextWriteBuffer.writeInt(encodedSize);
      nextWriteBuffer.position(mark);
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.ERROR))
        logger.log(BasicLevel.ERROR, "", exc);

      throw new IOException(exc);
    }
  }

  /**
   * Encoding the handshake response object.
   */
  private void encode(HandshakeResponse res) throws IOException {
    try {
      nextWriteBuffer.writeInt(0);
      // Writing the time difference between client and server:
      nextWriteBuffer.writeLong(res.getDt());
      // Writing the status:
      int code = res.getCode();
      nextWriteBuffer.writeInt(code);
      // Encoding the error code and message:
      if (code > 0) {
        String msg = res.getMessage();
        if (msg == null) nextWriteBuffer.writeInt(-1);
        else {
          byte[] sbuf = msg.getBytes();
          nextWriteBuffer.writeInt(sbuf.length);
          nextWriteBuffer.write(sbuf, 0, sbuf.length);
        }
      }
      int key = res.getKey();
      // If succeeded, the key is written.
      if (key >= 0) {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "Write key: " + key);
        nextWriteBuffer.writeInt(key);
      }
    } catch (Exception exc) {
      throw new IOException(exc);
    }
  }

  /** The first decoding action: reads the handshake, then the messages. */
  protected Action initialDecodeAction() {
    return readMessage;
  }

  /** Simple structure for storing temporary handshake values. */
  static class HandshakeContext {
    DataByteArrayInputStream dbais;
    int numberOfBytesRead;
    boolean notEnoughBytes;
    String currentString;
    int currentInt;

    public HandshakeContext(DataByteArrayInputStream dbais, int numberOfBytesRead) {
      this.dbais = dbais;
      this.numberOfBytesRead = numberOfBytesRead;
    }
  }

  /** Auxiliary method to read a handshake string.  */
  private void readString(HandshakeContext handshakeContext) {
    // Checking if enough bytes can be read!
    int limit = readBuffer.position();
    if (((limit - readStart) - handshakeContext.numberOfBytesRead) < 4) {
      // Not enough bytes:
      readEnd = limit;
      handshakeContext.notEnoughBytes = true;
    } else {
      // Reading the string length:
      int stringLength = handshakeContext.dbais.readInt();
      handshakeContext.numberOfBytesRead += 4;
      if (stringLength > 0) {
        // Some data:
        limit = readBuffer.position();
        if (((limit - readStart) - handshakeContext.numberOfBytesRead) < stringLength) {
          // Not enough bytes:
          readEnd = limit;
          handshakeContext.notEnoughBytes = true;
        } else {
          // Enough bytes, reading string:
          handshakeContext.currentString = new String(readBuffer.array(), readStart
              + handshakeContext.numberOfBytesRead, stringLength);
          handshakeContext.numberOfBytesRead += stringLength;
          handshakeContext.dbais.setPos(handshakeContext.dbais.getPos() + stringLength);
          // Only the length is logged as the string may be a password.
          if (logger.isLoggable(BasicLevel.DEBUG))
            logger.log(BasicLevel.DEBUG, " -> read string, length = " + stringLength);
        }
      } else if (stringLength == 0) {
        // Empty string read:
        handshakeContext.currentString = "";
      } else {
        // Null reference passed:
        handshakeContext.currentString = null;
      }
    }
  }

  /** Auxiliary method to read a handshake int. */
  private void readInt(HandshakeContext handshakeContext) {
    // Checking if enough bytes can be read!
    int limit = readBuffer.position();
    if (((limit - readStart) - handshakeContext.numberOfBytesRead) < 4) {
      // Not enough bytes:
      readEnd = limit;
      handshakeContext.notEnoughBytes = true;
    } else {
      // Reading the int:
      handshakeContext.currentInt = handshakeContext.dbais.readInt();
      handshakeContext.numberOfBytesRead += 4;
    }
  }

  /** Decodes the handshake request. */
  private Object handshake() throws IOException {
    // Checking if enough bytes can be read!
    int available = readBuffer.position() - readStart;
    int numberOfBytesNeeded = 8 + 1 + 8;
    if (available < numberOfBytesNeeded) {
      // Not enough bytes, fixing the read end position:
      readEnd = readBuffer.position();
      return null;
    }
    HandshakeRequest handshake = new HandshakeRequest();

    // Reading the magic:
    byte[] magic = new byte[8];
    System.arraycopy(readBuffer.array(), readStart, magic, 0, magic.length);
    handshake.setMagic(magic);

    // Creating the reading stream:
    DataByteArrayInputStream dbais = new DataByteArrayInputStream(readBuffer.array());
    dbais.setPos(readStart + 8);

    // Reading the acknowledge mode:
    boolean noAckedQueue = ! dbais.readBoolean();
    handshake.setNoAckedQueue(noAckedQueue);
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, " -> noAckedQueue = " + noAckedQueue);

    // Reading the timestamp:
    long timestamp = dbais.readLong();
    handshake.setTimestamp(timestamp);
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, " -> timestamp = " + timestamp);

    // Reading the user identity (class name, user, password)
    HandshakeContext handshakeContext = new HandshakeContext(dbais, numberOfBytesNeeded);
    // Identity class name:
    readString(handshakeContext);
    if (handshakeContext.notEnoughBytes) return null;
    if (handshakeContext.currentString != null && handshakeContext.currentString.length() > 0)
      // Identity class can only be null or empty:
      throw new IOException("Incorrect identity class: " + handshakeContext.currentString);

    // User name:
    readString(handshakeContext);
    if (handshakeContext.notEnoughBytes) return null;
    handshake.setUserName(handshakeContext.currentString);

    // User password:
    readString(handshakeContext);
    if (handshakeContext.notEnoughBytes) return null;
    handshake.setPasswd(handshakeContext.currentString);

    // Reading the connection key:
    readInt(handshakeContext);
    if (handshakeContext.notEnoughBytes) return null;
    handshake.setKey(handshakeContext.currentInt);
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, " -> read key = " + handshake.getKey());

    if (handshake.getKey() == -1) {
      // Reading the heart beat.
      readInt(handshakeContext);
      if (handshakeContext.notEnoughBytes) return null;
      handshake.setHeartBeat(handshakeContext.currentInt);
    }
    // All data is read:
    handShaked = true;
    // Closing the stream:
    dbais.close();
    // Forwarding the read start position:
    readEnd = readStart += handshakeContext.numberOfBytesRead;
    return handshake;
  }

  /** Decodes a length-prefixed client message. */
  private Object readMessage() throws IOException {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "JoramProxyCodec.readMessage()");

    int available = readBuffer.position() - readStart;
    // The message length is not yet complete:
    if (available < 4) {
      readEnd = readBuffer.position();
      return null;
    }

    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "available=" + available);

    byte[] buf = readBuffer.array();
    int length = (buf[readStart + 0] & 0xFF) << 24 | 
                 (buf[readStart + 1] & 0xFF) << 16 |
                 (buf[readStart + 2] & 0xFF) << 8 |
                 (buf[readStart+3] & 0xFF);
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "length=" + length);

    int limit = readBuffer.position();
    // Not enough bytes:
    if (((limit - readStart) - 4) < length) {
      readEnd = limit;
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "Not enough bytes: " + ((limit - readStart) - 4));
      }
      return null;
    }

    readStart += 4;
    DataByteArrayInputStream dbais = new DataByteArrayInputStream(readBuffer.array());
    dbais.setPos(readStart);
    long messageId = dbais.readLong();
    long ackId = dbais.readLong();
    AbstractJmsRequest obj;
    try {
      obj = (AbstractJmsRequest) AbstractJmsMessage.read(dbais);
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "obj=" + obj);

      // Forwarding the read start position:
      readEnd = readStart += length;
    } catch (Exception e) {
      throw new IOException(e);
    }

    return new ProxyMessage(messageId, ackId, obj);
  }

  /** Decoding action: the handshake first, then the messages. */
  private final Action readMessage = new Action() {
    public Object apply() throws IOException {
      Object res;
      if (! handShaked)
        res = handshake();
      else
        res = readMessage();

      nextDecodeAction = readMessage;
      return res;
    }
  };
}
