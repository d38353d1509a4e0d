/*
 * Accepts TCP connections through a HawtDispatch transport server and wraps each accepted
 * connection in a ClientHandler that is also registered as a JMX MBean. The static init parses the
 * service arguments, builds the single instance and starts it, and stopService later tears that
 * same instance down. Each accepted transport gets the server's 32768-byte buffer sizes, a
 * JoramProxyCodec and its handler as listener before it is started. The clients list is shared by
 * the accept path, closeClient and stop.
 */
package com.talvevik.jorammq.mom.tcp;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.util.management.MXWrapper;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.fusesource.hawtdispatch.Dispatch;
import org.fusesource.hawtdispatch.DispatchQueue;
import org.fusesource.hawtdispatch.transport.TcpTransport;
import org.fusesource.hawtdispatch.transport.TcpTransportServer;
import org.fusesource.hawtdispatch.transport.Transport;
import org.fusesource.hawtdispatch.transport.TransportServer;
import org.fusesource.hawtdispatch.transport.TransportServerListener;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * Service accepting client connections on a TCP port and creating client
 * handlers.
 */
public class TcpProxyService {
  public static final Logger logger = Debug.getLogger(TcpProxyService.class.getName());

  /** Property name for the socket timeout.
   *  Default value is 10 000 ms.
   */
  public static final String SO_TIMEOUT_PROP = "org.objectweb.joram.mom.proxies.tcp.soTimeout";

  public static final int DEFAULT_SO_TIMEOUT = 10000;

  /**
   * Property indicating the maximum pool size.
   * Default value is 1.
   */
  public static final String POOL_SIZE_PROP = "org.objectweb.joram.mom.proxies.tcp.poolSize";

  public static final int DEFAULT_POOL_SIZE = 1;

  /**
   * Property indicating the maximum pending connections backlog.
   * Default value is 10.
   */
  public static final String BACKLOG_PROP = "org.objectweb.joram.mom.proxies.tcp.backlog";

  public static final int DEFAULT_BACKLOG = 10;

  public static final int DEFAULT_PORT = 16010;
  public static final String DEFAULT_BINDADDRESS = "0.0.0.0";

	/** 
	 * Tolerance threshold for clients clock(s) synchronization.
	 */
  long clockSynchroThreshold = 1000L;
  
  private static final String MBEAN_NAME = "type=Connection,mode=tcp";
  
  /** The service unique instance. */
  private static TcpProxyService proxyService;

  public static final String JMX_DOMAIN = "com.talvevik.jorammq";

  public static void init(String args, boolean firstTime) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG,
          "TcpProxyService.init(" + args + ',' + firstTime + ')');

		int port = DEFAULT_PORT; 
		String address = DEFAULT_BINDADDRESS; 
		if (args != null) {
			StringTokenizer st = new StringTokenizer(args);
			port = Integer.parseInt(st.nextToken());
			if (st.hasMoreTokens()) {
				address = st.nextToken();
			}
		}
		// Read from the agent server configuration, falling back to 10 when the property is
		// absent.
		int backlog = AgentServer.getInteger(BACKLOG_PROP, DEFAULT_BACKLOG);
		
		if (logger.isLoggable(BasicLevel.DEBUG)) {
			logger.log(BasicLevel.DEBUG, "TcpProxyService.init() - binding to " + address + ", port " + port);
		}
		// Each call replaces the static instance, so stopService only reaches the most recently
		// initialised service.
		proxyService = new TcpProxyService(port, backlog, address);
		proxyService.init();
	}
  public static void stopService() {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "TcpProxyService.stop()");
    try {
      // If init never ran, proxyService is null and the resulting exception is caught and logged
      // like any failure from stop.
      proxyService.stop();
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.WARN))
        logger.log(BasicLevel.WARN, "", exc);
    }
  }  

  /** TCP port the ProxyService listens to. */
  private int port;
  private int backlog;
  private String address;
  private ExecutorService blockingExecutor;
 
  private TransportServer transportServer;

  private AtomicInteger clientCounter;

  /** List of ClientHandlers created for each connection on the 
   * TCP port the ProxyService listens to. */
  List<ClientHandler> clients;

  private int receiveBufferSize;
  private int sendBufferSize;
	  
  public TcpProxyService(int port, int backlog, String address) throws Exception {
    this.port = port;
    this.backlog = backlog;
    this.address = address;
    receiveBufferSize = 32768;
    sendBufferSize = 32768;

    // Two threads serve the transport server's blocking work; getBlockingExecutor exposes this
    // pool and stop shuts it down.
    blockingExecutor = Executors.newFixedThreadPool(2);
    clientCounter = new AtomicInteger();
    clients = new ArrayList<ClientHandler>();
  }
  
  public ExecutorService getBlockingExecutor() {
  	return blockingExecutor;
  }

  protected void init() throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "ServerHandler.init()");

    // Joram's connection contexts hand the replies to their QueueWorker through this executor.
    org.objectweb.joram.mom.proxies.tcp.TcpProxyService.createExecutors();
    TcpTransportServer tcpTs = new TcpTransportServer(new URI("tcp://"+address+":"+port));
    tcpTs.setReceiveBufferSize(receiveBufferSize);
    tcpTs.setSendBufferSize(sendBufferSize);
    transportServer = tcpTs;
    DispatchQueue dispatchQueue =
      Dispatch.createQueue("joramTcpProxyService");
    transportServer.setDispatchQueue(dispatchQueue);
    transportServer.setBlockingExecutor(blockingExecutor);
    transportServer.setTransportServerListener(new ServerHandler());
    // The server starts last, so the dispatch queue, executor and listener are already in place
    // when the first connection arrives.
    transportServer.start(Dispatch.NOOP);
  }  
  
  private void stop() throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "ServerHandler.stop()");
    // Accepting stops first, then the executor is shut down and the Joram executors are removed,
    // and only then are the remaining clients closed and the list emptied.
    transportServer.stop(Dispatch.NOOP);
    blockingExecutor.shutdown();
    org.objectweb.joram.mom.proxies.tcp.TcpProxyService.removeExecutors();
    for (ClientHandler client:  clients) client.close();
    clients.clear();
  }    
  
  /**
   * Undoes what onAccept set up: the handler leaves the tracked list and its MBean is unregistered
   * under the same domain and name it was registered with.
   */
  void closeClient(ClientHandler client) throws Exception {
    clients.remove(client);
    MXWrapper.unregisterMBean(JMX_DOMAIN, client.getJmxName());
  }
  
  class ServerHandler implements TransportServerListener {
  	public void onAccept(Transport transport) throws Exception {
  		if (logger.isLoggable(BasicLevel.DEBUG))
  			logger.log(BasicLevel.DEBUG, "ServerHandler.onAccept(" + transport.getRemoteAddress() + ')');
  		
  		// Only TcpTransport instances are handled; any other transport makes onAccept throw with
  		// its class name.
  		if (transport instanceof TcpTransport) {
  			((TcpTransport) transport).setSendBufferSize(sendBufferSize);
  			((TcpTransport) transport).setReceiveBufferSize(receiveBufferSize);
  			// The codec, list entry, MBean and listener are all in place before the transport
  			// starts, so the handler is tracked and reachable through JMX before it receives any
  			// event.
  			transport.setProtocolCodec(new JoramProxyCodec());
  			ClientHandler handler = new ClientHandler(TcpProxyService.this, transport);
  			clients.add(handler);
  			MXWrapper.registerMBean(handler, JMX_DOMAIN, handler.getJmxName());
  			transport.setTransportListener(handler);
  			transport.start(Dispatch.NOOP);
  		} else {
  			throw new Exception("Unknown transport: " + transport.getClass().getName());
  		}
  	}
  	
  	public void onAcceptError(Exception exc) {
  		// Accept failures are logged at WARN without a level check and are not rethrown.
  		logger.log(BasicLevel.WARN, "onAcceptError", exc);
  	}
  }
  
}
