/*
 * Serves as the Joram proxy's connection context for an MQTT adapter. Replies and errors from the
 * proxy are forwarded to a JoramProxyListener, and the context marks itself closed when a
 * CnxCloseRequest passes through getRequest. initialize assigns the key and reopens the context,
 * so it can be reused.
 */
package com.talvevik.jorammq.mqtt.adapter;

import java.io.Serializable;

import org.objectweb.joram.mom.proxies.ConnectionContext;
import org.objectweb.joram.mom.proxies.OpenConnectionNot;
import org.objectweb.joram.shared.client.AbstractJmsReply;
import org.objectweb.joram.shared.client.AbstractJmsRequest;
import org.objectweb.joram.shared.client.CnxCloseRequest;
import org.objectweb.joram.shared.excepts.MomException;

public class JoramConnectionContext implements ConnectionContext, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Assigned only by initialize. getKey returns 0 before that.
   */
  private int key;

  private JoramProxyListener proxyListener;

  /** @return The key of this connection context. */
  public int getKey() {
    return key;
  }

  private boolean closed;

  public void setProxyListener(JoramProxyListener proxyListener) {
    this.proxyListener = proxyListener;
  }

  public void pushReply(AbstractJmsReply reply) {
    // The listener must be set first, or this throws NullPointerException.
    proxyListener.onReply(reply);
  }

  public AbstractJmsRequest getRequest(Object req) {
    AbstractJmsRequest request = (AbstractJmsRequest) req;
    // Any other request type passes through unchanged. A non-AbstractJmsRequest throws
    // ClassCastException.
    if (request instanceof CnxCloseRequest)
      closed = true;

    return request;
  }

  public void pushError(MomException exc) {
    proxyListener.onError(exc);
  }

  public boolean isClosed() {
    return closed;
  }

  public void initialize(int key, OpenConnectionNot not) {
    // Also clears the closed flag, so a context closed by an earlier CnxCloseRequest becomes
    // usable again.
    this.key = key;
    closed = false;
  }
}
