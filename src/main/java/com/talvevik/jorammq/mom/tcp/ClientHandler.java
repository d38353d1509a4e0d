/*
 * Serves one TCP client of the JORAM proxy service over a HawtDispatch transport. Decoded commands
 * arrive in onTransportCommand, and the first one is expected to be a handshake. The handshake
 * checks the magic bytes, resolves the user's proxy through the admin topic, and opens or
 * reattaches a reliable connection context. Once the context's queue worker takes this handler as
 * its sender, later client requests go to that proxy using the stored proxyId, key and context,
 * and replies come back through send. Outgoing objects that the transport refuses wait in the
 * overflow list until onRefill drains them in order.
 */
package com.talvevik.jorammq.mom.tcp;

import fr.dyade.aaa.agent.AgentId;
import fr.dyade.aaa.agent.Channel;
import fr.dyade.aaa.common.Debug;

import java.io.IOException;
import java.util.LinkedList;

import org.fusesource.hawtdispatch.Dispatch;
import org.fusesource.hawtdispatch.transport.Transport;
import org.fusesource.hawtdispatch.transport.TransportListener;
import org.objectweb.joram.mom.dest.AdminTopic;
import org.objectweb.joram.mom.notifications.GetProxyIdNot;
import org.objectweb.joram.mom.proxies.CloseConnectionNot;
import org.objectweb.joram.mom.proxies.ConnectionContext;
import org.objectweb.joram.mom.proxies.ConnectionManager;
import org.objectweb.joram.mom.proxies.GetConnectionNot;
import org.objectweb.joram.mom.proxies.OpenConnectionNot;
import org.objectweb.joram.mom.proxies.ProxyMessage;
import org.objectweb.joram.mom.proxies.ProxyMessageSender;
import org.objectweb.joram.mom.proxies.ReliableConnectionContext;
import org.objectweb.joram.shared.client.AbstractJmsRequest;
import org.objectweb.joram.shared.security.SimpleIdentity;
import org.objectweb.joram.shared.stream.MetaData;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public class ClientHandler implements TransportListener, ProxyMessageSender, ClientHandlerMBean {
  public static final Logger logger = Debug.getLogger(ClientHandler.class.getName());

  private TcpProxyService tcpProxyService;

  private Transport transport;

  /**
   * Objects the transport refused in doSend, oldest first; onRefill removes each one only after
   * the transport has accepted it.
   */
  private LinkedList<Object> overflow;

  /**
   * Set only inside the task queued by close, so the close notification, transport stop and
   * service removal happen once.
   */
  private boolean closed;

  /** Identifier of the proxy to which the client is connected. */
  private AgentId proxyId; 
  /** Client connection key. */
  private int key;
  /** Client connection context. */
  private ReliableConnectionContext ctx;

  /**
   * Counts objects the transport accepted, whether offered directly by doSend or later from the
   * overflow list; exposed through the MBean.
   */
  private long sentCount;

  public ClientHandler(TcpProxyService tcpProxyService,
      Transport transport) {
    this.tcpProxyService = tcpProxyService;
    this.transport = transport;
    overflow = new LinkedList<>();
  }

  public int getOverflowSize() {
    return overflow.size();
  }
  
  public long getSentCount() {
    return sentCount;
  }

  /**
   * Colons are replaced, so a remote address ending in ":5000" yields a name ending in "-5000".
   */
  String getJmxName() {
    return "address=" + transport.getRemoteAddress().toString().replace(':', '-');
  }
  
  @Override
  public void onRefill() {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "ClientHandler.onRefill()");
    if (overflow.isEmpty() || transport == null) {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "No overflow");
      return;
    }
    Object cmd;
    // Stops at the first refusal and leaves that object at the head, so the next refill resumes in
    // the same order.
    while ((cmd = overflow.peek()) != null && transport.offer(cmd)) {
      sentCount += 1;
      overflow.removeFirst();
    }
  }

  @Override
  public void onTransportCommand(Object value) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "ClientHandler.onTransportCommand(" + value + ')');

    // Any failure, including one from the handshake or from forwarding, is logged at WARN and goes
    // no further up to the transport.
    try {
      if (value instanceof ProxyMessage) {
        onMessage((ProxyMessage) value);
      } else if (value instanceof HandshakeRequest) {
        onHandshake((HandshakeRequest) value);
      } else {
        if (logger.isLoggable(BasicLevel.WARN)) {
          logger.log(BasicLevel.WARN, "Unknown command: " + value);
        }
      }
    } catch (Throwable error) {
      if (logger.isLoggable(BasicLevel.WARN)) 
        logger.log(BasicLevel.WARN, "", error);
    }
  }

  /**
   * Forwards a message received from the client to the proxy with which
   * it is connected.
   */
  private void onMessage(ProxyMessage pm) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "ClientHandler.onMessage(" + pm + ')');

    // Relies on proxyId, key and ctx set by onHandshake. A payload that is not an
    // AbstractJmsRequest fails the cast, and onTransportCommand logs it.
    ConnectionManager.sendToProxy(proxyId, key, (AbstractJmsRequest) pm.getObject(), pm, ctx);
  }

  /**
   * Handles the first client message which is a <code>HandshakeRequest</code>.
   * <p>
   * It checks the client compatibility, retrieves the proxy identifier, opens
   * or retrieves the client connection context and sends back a
   * <code>HandshakeResponse</code>.
   */
  private void onHandshake(HandshakeRequest handshake) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "ClientHandler.onHandshake(" + handshake + ')');

    // Checks the magic number:
    byte[] magic = handshake.getMagic();
    // Each of the first five bytes must equal the server's byte, but a client byte of zero or
    // below passes as a wildcard. A magic shorter than five bytes is rejected.
    for (int i = 0; i < 5; i++) {
      if ((magic.length == i) || ((magic[i] != MetaData.joramMagic[i]) && (magic[i] > 0))) {
        String errorMsg = "Bad magic number. Client is not compatible with JORAM.";
        logger.log(BasicLevel.ERROR, errorMsg);
        close();
        return;
      }
    }
    // A version mismatch is fatal only when both sides give a positive value; otherwise it is
    // logged and the handshake goes on.
    if (magic[7] != MetaData.joramMagic[7]) { // Check the version number:
      if ((magic[7] > 0)
          && (MetaData.joramMagic[7] > 0)) {
        String errorMsg = "Bad protocol version number " + magic[7]
            + " != " + MetaData.joramMagic[7];
        logger.log(BasicLevel.ERROR, errorMsg);
        close();
        return;
      }
      logger.log(BasicLevel.WARN, "Wildcard protocol version number: from stream = "
          + magic[7] + ", from MetaData = "
          + MetaData.joramMagic[7]);
    }

    // Building the response message:
    HandshakeResponse res = new HandshakeResponse();
    
    // Collects the clock difference between client and server:
    long dt = Math.abs(handshake.getTimestamp() - System.currentTimeMillis());
    // For example, a client timestamp 3000 ms behind the server gives dt = 3000. Exceeding the
    // threshold only logs a warning, and dt is still returned to the client.
    if (dt > tcpProxyService.clockSynchroThreshold) {
      // The clock difference is too great!
      logger.log(BasicLevel.WARN, " -> bad clock synchronization between client and server: " + dt);
    }
    res.setDt(dt); // Difference between client and server clocks.
    
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, " -> read noAckedQueue = " + handshake.isNoAckedQueue());
    // Checks acknowledge mode. Acked queue is not supported.
    if (!handshake.isNoAckedQueue()) {
      String errorMsg = "Acked queue not supported";
      // Code 1 marks a failed handshake. The message is sent to the client, and the connection is
      // not closed here.
      res.setCode(1);
      res.setMessage(errorMsg);
      doSend(res);
      return;
    }

    // Retrieving the user identity (login, password):
    SimpleIdentity identity = new SimpleIdentity();
    identity.setIdentity(handshake.getUserName(), handshake.getPasswd());
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, " -> read identity = " + identity);
    //TODO security check!!! with connection ???
    
    // Asks for the JMS agent connection identifier:
    GetProxyIdNot gpin = new GetProxyIdNot(identity, transport.getRemoteAddress().toString());
    // Any exception from resolving the proxy is returned to the client as code 1 with the
    // exception's message.
    try {
      gpin.invoke(AdminTopic.getDefault());

      // Gets the assigned proxy identifier:
      proxyId = gpin.getProxyId();
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "", exc);

      res.setCode(1);
      res.setMessage(exc.getMessage());
      doSend(res);
      return;
    }
    
    key = handshake.getKey();
    // A key of -1 asks for a new connection: a reliable context is opened with the client's
    // heartbeat, and its key replaces -1 so the response can carry it. Any other key reattaches
    // the existing context.
    if (key == -1) {
      // Creates and initializes the connection:
      OpenConnectionNot ocn = new OpenConnectionNot(
          ConnectionContext.Type.RELIABLE,
          handshake.getHeartBeat(),
          handshake.isNoAckedQueue());

      // A failure here is not caught locally; it reaches onTransportCommand and is only logged, so
      // no response is sent.
      ocn.invoke(proxyId);
      ctx = (ReliableConnectionContext) ocn.getConnectionContext();
      key = ctx.getKey();
    } else {
      GetConnectionNot gcn = new GetConnectionNot(key);
      try { 
        gcn.invoke(proxyId);
      } catch (Exception exc) {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "", exc);

        res.setCode(1);
        res.setMessage(exc.getMessage());
        doSend(res);
        return;
      }
      ctx = (ReliableConnectionContext) gcn.getConnectionContext();
    }

    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "ctx.isNoAckedQueue: " + ctx.isNoAckedQueue());

    try {
      // Registering this handler as the queue worker's sender routes the proxy's outgoing messages
      // to send, and from there through doSend and the overflow list.
      if (ctx.isNoAckedQueue()) {
        // NoAckedQueue: this handler becomes the sender of the queue worker.
        // TODO: What happen if the QueueWorker not exists?
        // Do we really care about activation and deactivation?
        ctx.getQueueWorker().sender = this;

        res.setCode(0);
        // A reconnecting client can later present this key to take the GetConnectionNot branch.
        res.setKey(key);

        doSend(res);
      } else {
        res.setCode(1);
        res.setMessage("Acked queue mode not supported");
        doSend(res);
      }
    } catch (Throwable error) {
      if (logger.isLoggable(BasicLevel.ERROR))
        logger.log(BasicLevel.ERROR, "", error);
    }
  }

  @Override
  public void onTransportConnected() {
    // Starts delivery of decoded commands once connected; suspend and resume toggle reading
    // afterwards.
    transport.resumeRead();
  }

  @Override
  public void onTransportDisconnected() {
  }

  @Override
  public void onTransportFailure(IOException exc) {
    logger.log(BasicLevel.WARN, "onTransportFailure", exc);

    // A transport failure ends the session in the same way as a rejected handshake.
    close();
  }

  public void suspend() {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "ClientHandler.suspend()");

    // The call is posted to the transport's dispatch queue, so the read state changes from that
    // queue whichever thread calls suspend.
    transport.getDispatchQueue().execute(new Runnable() {
      public void run() {
        transport.suspendRead();
      }
    });
  }

  public void resume() {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "ClientHandler.resume()");

    transport.getDispatchQueue().execute(new Runnable() {
      public void run() {
        transport.resumeRead();
      }
    });
  }

  public void close() {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "close()");

    // All closing work runs on the dispatch queue. Once the flag is set, later close calls, such
    // as one from onTransportFailure after a rejected handshake, do nothing.
    transport.getDispatchQueue().execute(new Runnable() {
      @Override
      public void run() {
        if (! closed) {
          closed = true;
          // send a close notification to the channel
          Channel.sendTo(proxyId, new CloseConnectionNot(key));
          transport.stop(Dispatch.NOOP);
          // A removal failure is only logged; the flag stays set, so closing is not retried.
          try { tcpProxyService.closeClient(ClientHandler.this); } catch (Exception exc) {
            if (logger.isLoggable(BasicLevel.WARN)) {
              logger.log(BasicLevel.WARN, "", exc);
            }
          }
        }
      }
    });
  }

  @Override
  public void execute(Runnable task) {
    // Tasks handed over through ProxyMessageSender run on the transport's queue, the same one that
    // runs close, suspend and resume.
    transport.getDispatchQueue().execute(task);
  }

  @Override
  public boolean isExecutor() {
    // Returns true unconditionally, so callers can rely on execute being available.
    return true;
  }

  @Override
  public void send(ProxyMessage pm) throws Exception {
    // Proxy messages share doSend with handshake responses, including its overflow handling and
    // sent count.
    doSend(pm);
  }

  private void doSend(Object msg) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "send(" + msg + ')');

    // Keeps the message in the overflow list if the transport cannot take it.
    if (transport.offer(msg)) {
      sentCount += 1;
    } else {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "Overlowed: " + msg + ')');
      // A refused object stays queued here until onRefill reports that the transport can take
      // more.
      overflow.addLast(msg);
    }
  }
}
