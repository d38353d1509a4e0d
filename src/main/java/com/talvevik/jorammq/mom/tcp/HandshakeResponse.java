package com.talvevik.jorammq.mom.tcp;

/**
 * The answer to a <code>HandshakeRequest</code>, encoded by
 * <code>JoramProxyCodec</code>.
 */
public class HandshakeResponse {
  /** Difference between the client and server clocks. */
  private long dt;
  /** 0 when the connection is accepted. */
  private int code;
  /** The error message when it is not. */
  private String message;
  /** The connection key; -1 (not sent) until the connection is accepted. */
  private int key = -1;

  public long getDt() {
    return dt;
  }

  public void setDt(long dt) {
    this.dt = dt;
  }

  public int getCode() {
    return code;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public int getKey() {
    return key;
  }

  public void setKey(int key) {
    this.key = key;
  }
}
