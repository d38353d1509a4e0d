package com.talvevik.jorammq.mqtt.adapter.bridge;

import com.talvevik.jorammq.mqtt.adapter.MqttAdapter;
import com.talvevik.jorammq.mqtt.adapter.WebSocketTransport;

import java.io.IOException;
import java.net.SocketAddress;
import java.net.URI;
import java.util.concurrent.Future;

import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.fusesource.hawtdispatch.Task;
import org.objectweb.util.monolog.api.BasicLevel;

/**
 * Client side of MQTT over WebSocket, used by the bridge for ws:// and wss:// brokers. The
 * connection asks for the "mqtt" sub-protocol and carries binary frames.
 */
public class WSTransport extends WebSocketTransport {

  private WebSocketClient client;
  private URI uri;
  private Session wsSession;
  private Task onStarted;

  private WSTransport(WebSocketClient client) {
    super(MqttAdapter.getAdapter().getBlockingExecutor());
    this.client = client;
  }

  public static WSTransport createWSTransport() {
    return new WSTransport(new WebSocketClient());
  }

  /**
   * The key store, if any, gives the client certificate and the trusted certificates; otherwise
   * the JVM defaults apply.
   */
  public static WSTransport createWSSTransport(String keystoreFilePath, String keystorePass, String keystoreType) {
    SslContextFactory.Client ssl = new SslContextFactory.Client();
    if (keystoreFilePath != null) {
      ssl.setKeyStorePath(keystoreFilePath);
      ssl.setKeyStorePassword(keystorePass);
      ssl.setTrustStorePath(keystoreFilePath);
      ssl.setTrustStorePassword(keystorePass);
      if (keystoreType != null) {
        ssl.setKeyStoreType(keystoreType);
        ssl.setTrustStoreType(keystoreType);
      }
    }
    return new WSTransport(new WebSocketClient(ssl));
  }

  /** Only host and port are used: no basic authentication is sent to the proxy. */
  public void setProxy(String host, int port, String auth) {
    client.getHttpClient().getProxyConfiguration().getProxies().add(new HttpProxy(host, port));
  }

  public void connecting(URI uri) {
    this.uri = uri;
  }

  /** Connects; the transport is started once the WebSocket session is open. */
  @Override
  protected void _start(Task onCompleted) {
    onStarted = onCompleted;
    try {
      client.start();
      ClientUpgradeRequest request = new ClientUpgradeRequest();
      request.setSubProtocols("mqtt");
      final Future<Session> future = client.connect(this, uri, request);
      getBlockingExecutor().execute(new Runnable() {
        public void run() {
          try {
            future.get();
          } catch (Exception exc) {
            failed(exc);
          }
        }
      });
    } catch (Exception exc) {
      failed(exc);
    }
  }

  private void failed(final Exception exc) {
    logger.log(BasicLevel.WARN, "WSTransport: cannot connect to " + uri + ": " + exc.getMessage());
    getDispatchQueue().execute(new Runnable() {
      public void run() {
        // Started, as a TcpTransport that fails to connect, so that the listener can stop it.
        onStarted.run();
        getTransportListener().onTransportFailure(new IOException("Cannot connect to " + uri, exc));
      }
    });
  }

  /** Closed once stopped, as a TcpTransport: a failed connection is not closed yet. */
  @Override
  public boolean isClosed() {
    return getServiceState() == STOPPED;
  }

  @Override
  public void onWebSocketConnect(Session session) {
    wsSession = session;
    super.onWebSocketConnect(session);
    getDispatchQueue().execute(new Runnable() {
      public void run() {
        started();
      }
    });
  }

  /**
   * The listener hears of the connection once the transport is started, so that the frames it
   * offers then (the CONNECT) are written: the server side does it the other way round.
   */
  private void started() {
    onStarted.run();
    getTransportListener().onTransportConnected();
  }

  @Override
  protected void _stop(Task onCompleted) {
    if (wsSession != null) super._stop(onCompleted); else onCompleted.run();
    getBlockingExecutor().execute(new Runnable() {
      public void run() {
        try {
          client.stop();
        } catch (Exception exc) {
          logger.log(BasicLevel.WARN, "WSTransport: cannot stop the client of " + uri, exc);
        }
      }
    });
  }

  @Override
  public SocketAddress getRemoteAddress() {
    return (wsSession == null) ? null : wsSession.getRemoteAddress();
  }

  @Override
  public SocketAddress getLocalAddress() {
    return (wsSession == null) ? null : wsSession.getLocalAddress();
  }
}
