/*
 * Accepts MQTT-over-WebSocket connections through an embedded Jetty server. The constructor takes
 * host, port and context path from the bind URI and builds one connector, plain for ws and TLS for
 * wss, whose servlet passes each upgrade to WebSocketTransportCreator. Calls must come in order:
 * setDispatchQueue first, then start, which creates the accept queue and starts Jetty, and only
 * after that suspend, resume or fireAccept. fireAccept buffers each new transport in a bounded
 * queue and delivers it to the listener from the accept queue, which suspend and resume pause and
 * restart.
 */
package com.talvevik.jorammq.mqtt.adapter;

import fr.dyade.aaa.common.Debug;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.log.JavaUtilLog;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.fusesource.hawtdispatch.DispatchQueue;
import org.fusesource.hawtdispatch.Task;
import org.fusesource.hawtdispatch.TaskWrapper;
import org.fusesource.hawtdispatch.transport.TransportServer;
import org.fusesource.hawtdispatch.transport.TransportServerListener;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * A transport server implementation using the WebSocket transport.
 */
public class WebSocketTransportServer implements TransportServer {

  static public Logger logger = Debug.getLogger(WebSocketTransportServer.class.getName());

  /** URI of the WebSocket connector to bind to. */
  private URI uri;
  /**
   * Copied from the URI once in the constructor and reused by getBoundAddress and
   * getSocketAddress; prefix is the URI path forced to start with '/' and is also the servlet
   * context path.
   */
  private String bindScheme;
  private String host;
  private int port;
  private String prefix;

  private ServerConnector connector;
  private ServletContextHandler context;
  private Server server;

  private ExecutorService blockingExecutor; // thread pool =ExecutorService

  /** Listener notified on connection attempts. */
  private TransportServerListener listener;

  /**
   * dispatchQueue comes from setDispatchQueue; acceptDispatchQueue is created from it in start and
   * runs the listener callbacks, so it stays null until start.
   */
  private DispatchQueue dispatchQueue;
  private DispatchQueue acceptDispatchQueue;

  /**
   * Passes transports from fireAccept to the accept queue. With a capacity of 100, a put blocks
   * its caller while 100 transports are waiting, for instance while accepting is suspended.
   */
  private ArrayBlockingQueue<WebSocketTransport> pendingConnects = new ArrayBlockingQueue<WebSocketTransport>(100);

  private TransportServlet servlet;

  private SslContextFactory sslContextFactory;

  /**
   * Constructor.
   * 
   * @param uri URI of the WebSocket connector to bind to.
   * @throws Exception
   */
  public WebSocketTransportServer(URI uri, MqttServer transportServerContext) throws Exception {
    // These are JVM-wide system properties. Each Jetty level is DEBUG when the matching Debug
    // logger is at DEBUG and WARN otherwise, and Log.setLog then routes Jetty output to
    // java.util.logging.
    Properties envProps = System.getProperties();
    envProps.put("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StrErrLog"); 
    if (Debug.getLogger("org.eclipse.jetty").isLoggable(BasicLevel.DEBUG)) 
      envProps.put("org.eclipse.jetty.LEVEL", "DEBUG");
    else
      envProps.put("org.eclipse.jetty.LEVEL", "WARN");
    if (Debug.getLogger("org.eclipse.jetty.websocket").isLoggable(BasicLevel.DEBUG)) 
      envProps.put("org.eclipse.jetty.websocket.LEVEL", "DEBUG");
    else
      envProps.put("org.eclipse.jetty.websocket.LEVEL", "WARN");
    Log.setLog(new JavaUtilLog());
    
    this.uri = uri;
    bindScheme = uri.getScheme();
    host = uri.getHost();
    port = uri.getPort();
    
    server = new Server();
    // Scheme matching is exact and case-sensitive: "ws" gives a plain connector, "wss" gives a TLS
    // one, and anything else, "WS" or "http" included, makes the constructor throw.
    if ("ws".equals(bindScheme)) {
      connector = new ServerConnector(server);
    } else if ("wss".equals(bindScheme)) {
      connector = createSecuredConnector(server, uri, transportServerContext);
    } else {
      throw new Exception("Unknown scheme:" + bindScheme);
    } 
    connector.setAcceptQueueSize(transportServerContext.getTcpBacklog());
    connector.setPort(port);
    connector.setHost(host);

    server.addConnector(connector);

    prefix = uri.getPath();
    if (! prefix.startsWith("/")) {
      prefix = "/" + prefix;
    }

    context = new ServletContextHandler(ServletContextHandler.NO_SECURITY);
    context.setContextPath(prefix);
    // The connector answers on the path itself ("/mqtt"), not only below it ("/mqtt/").
    context.setAllowNullPathInfo(true);
    
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "WebSocketTransportServer(): " + prefix);

    servlet = new TransportServlet(this);
    // Because the servlet is mapped at "/" inside the context, every request under the prefix
    // reaches the WebSocket servlet.
    context.addServlet(new ServletHolder(servlet), "/");
  }

  /**
   * Builds the wss connector and also stores its SslContextFactory in a field. When the adapter
   * has a keystore, the TLS context uses MqttAdapter's key and trust managers; otherwise it falls
   * back to the JVM default SSLContext.
   */
  private ServerConnector createSecuredConnector(Server server, URI uri, MqttServer transportServerContext) throws Exception {
    KeyStore keyStore = MqttAdapter.getKeyStore();
    SSLContext sslContext;

    if (keyStore != null) {
      sslContext = SSLContext.getInstance("TLS");
      sslContext.init(MqttAdapter.getKeyManagerFactory().getKeyManagers(),
                      MqttAdapter.getTrustManagerFactory().getTrustManagers(),
                      null);
    } else {
      logger.log(BasicLevel.WARN, "KeyStore not existing, use default.");

      // init on default keystore.
      sslContext = SSLContext.getDefault();
    }
 
    sslContextFactory = new SslContextFactory.Server();
    sslContextFactory.setSslContext(sslContext);

    // The value is matched case-insensitively; any other value, null included, leaves both
    // client-auth flags unset.
    String clientAuth = transportServerContext.getClientAuth();
    if("NEED".equalsIgnoreCase(clientAuth)) {
      sslContextFactory.setNeedClientAuth(true);
    } else if("WANT".equalsIgnoreCase(clientAuth)) {
      sslContextFactory.setWantClientAuth(true);
    }

    return new ServerConnector(server, sslContextFactory);
  }
  
  public synchronized void start(Task onComplete) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "WebSocketTransportServer.start(): " + uri);
    // Needs setDispatchQueue to have run first; suspend, resume and fireAccept all use the queue
    // created here.
    acceptDispatchQueue = dispatchQueue.createQueue("accept: " + uri);

   server.setHandler(context);

    // During startup the context class loader is the one that loaded this class, so classes Jetty
    // looks up that way come from the adapter's loader. The finally block restores the caller's
    // loader even when start fails.
    ClassLoader old = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
    try {
      server.start();
    } finally {
      Thread.currentThread().setContextClassLoader(old);
    }
    // Runs only after Jetty has started; if server.start throws, onComplete is skipped and the
    // exception reaches the caller.
    onComplete.run();
  }

  public void start(Runnable onComplete) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "WebSocketTransportServer.start()");
    start(new TaskWrapper(onComplete));
  }
  
  public synchronized void stop(Task onComplete) throws Exception {
    if (server != null) {
      try {
        // A failure while stopping is logged rather than thrown, so onComplete still runs.
        server.stop();
      } catch (Exception exc) {
        logger.log(BasicLevel.WARN, "Error stopping WebSocket connector: " + uri, exc);
      }
    }
    onComplete.run();
  }

  public void stop(Runnable onComplete) throws Exception {
    stop(new TaskWrapper(onComplete));
  }

  public void setTransportServerListener(TransportServerListener listener) {
    this.listener = listener;
  }

  public String getBoundAddress() {
    return bindScheme + "://" + host + ":" + port + prefix;
  }

  public SocketAddress getSocketAddress() {
    return new InetSocketAddress(host, port);
  }
  
  public DispatchQueue getDispatchQueue() {
    return this.dispatchQueue;
  }

  public void setDispatchQueue(DispatchQueue dispatchQueue) {
    this.dispatchQueue = dispatchQueue;
  }

  /**
   * Suspending holds back delivery to the listener; transports keep collecting in pendingConnects
   * until resume.
   */
  public void suspend() {
    acceptDispatchQueue.suspend();
  }

  public void resume() {
    acceptDispatchQueue.resume();
  }
  
  public Executor getBlockingExecutor() {
    return blockingExecutor;
  }

  /**
   * Sets the thread pool that handles blocking tasks.
   * The given executor must be an ExecutorService.
   */
  public void setBlockingExecutor(Executor blockingExecutor) {
    // An executor that is not an ExecutorService fails here with ClassCastException.
    this.blockingExecutor = (ExecutorService) blockingExecutor;
  }

  void fireAccept(WebSocketTransport wst) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "WebSocketTransportServer.fireAccept()");
    try {
      // Blocks while the buffer is full; if the thread is interrupted, the transport is not queued
      // and a warning is logged.
      pendingConnects.put(wst);
    } catch (InterruptedException exc) {
      logger.log(BasicLevel.WARN, "WebSocketTransportServer.fireAccept: " + exc.getMessage());
    }

    // Each call schedules one task that polls one transport from the FIFO buffer, so a task may
    // deliver a transport buffered by an earlier call rather than its own. poll returns null on an
    // empty buffer, and the task then does nothing.
    acceptDispatchQueue.execute(new Runnable() {
      public void run() {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "WebSocketTransportServer.doFireAccept()");

        WebSocketTransport pending = pendingConnects.poll();
        if (pending != null) {
          try {
            listener.onAccept(pending);
          } catch (Exception exc) {
            if (logger.isLoggable(BasicLevel.DEBUG))
              logger.log(BasicLevel.WARN, "WebSocketTransportServer.doFireAccept()", exc);
            else
              logger.log(BasicLevel.WARN, "WebSocketTransportServer.doFireAccept(): " + exc.getMessage());
          }
        }
      }
    });
  }

  @SuppressWarnings("serial")
  class TransportServlet extends WebSocketServlet {
    private WebSocketTransportServer webSocketTransportServer;

    public TransportServlet(WebSocketTransportServer webSocketTransportServer) {
      logger.log(BasicLevel.DEBUG, "WebSocketTransportServer.TransportServlet()");
      this.webSocketTransportServer = webSocketTransportServer;
    }

    public void configure(WebSocketServletFactory factory) {
      logger.log(BasicLevel.DEBUG, "WebSocketTransportServer.TransportServlet.configure()");
      factory.setCreator(new WebSocketTransportCreator(webSocketTransportServer));
    }
  }
  
  class WebSocketTransportCreator implements WebSocketCreator {
    private WebSocketTransportServer webSocketTransportServer;

    public WebSocketTransportCreator(WebSocketTransportServer webSocketTransportServer) {
      this.webSocketTransportServer = webSocketTransportServer;
    }

    public Object createWebSocket(ServletUpgradeRequest request, ServletUpgradeResponse response) {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "WebSocketTransportServer.WebSocketTransportCreator.createWebSocket(): " + request.hasSubProtocol("mqtt") + " -> " + request);
      List<String> subprotocols = request.getSubProtocols();
      // The first offered subprotocol that starts with "mqtt" wins and is echoed back: offering
      // ["chat", "mqttv3.1", "mqtt"] accepts "mqttv3.1".
      for (String subprotocol : subprotocols) {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "WebSocketTransportServer.WebSocketTransportCreator.createWebSocket(): " + subprotocol);

        if (subprotocol.startsWith("mqtt")) {
          response.setAcceptedSubProtocol(subprotocol);
          return new WebSocketTransport(webSocketTransportServer, request);
        }
      }

      // When no subprotocol matches, or none is offered, null is returned and no
      // WebSocketTransport is created.
      return null;
    }
  }
}
