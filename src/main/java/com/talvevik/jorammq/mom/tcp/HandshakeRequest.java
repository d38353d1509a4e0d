package com.talvevik.jorammq.mom.tcp;

/**
 * The first message of a client connection, as decoded by
 * <code>JoramProxyCodec</code>.
 */
public class HandshakeRequest {
  /** The Joram magic number and protocol version of the client. */
  private byte[] magic;
  private boolean noAckedQueue;
  /** The client's clock. */
  private long timestamp;
  private String userName;
  private String passwd;
  /** The key of the connection to resume, -1 for a new connection. */
  private int key;
  /** The heart beat period of a new connection. */
  private int heartBeat;

  public byte[] getMagic() {
    return magic;
  }

  public void setMagic(byte[] magic) {
    this.magic = magic;
  }

  public boolean isNoAckedQueue() {
    return noAckedQueue;
  }

  public void setNoAckedQueue(boolean noAckedQueue) {
    this.noAckedQueue = noAckedQueue;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getPasswd() {
    return passwd;
  }

  public void setPasswd(String passwd) {
    this.passwd = passwd;
  }

  public int getKey() {
    return key;
  }

  public void setKey(int key) {
    this.key = key;
  }

  public int getHeartBeat() {
    return heartBeat;
  }

  public void setHeartBeat(int heartBeat) {
    this.heartBeat = heartBeat;
  }
}
