/*
 * Accepts incoming MQTT transports for one connector URI and turns each into a running connection.
 * onAccept rejects a connection when the adapter is stopping, when too many accepted connections
 * are still pending, or when the remote address fails the allowed list built once by loadIpAllowed
 * in the constructor. Otherwise it applies this connector's socket settings for the transport
 * kind, attaches a codec and an MqttConnectionHandler, counts the connection as pending and starts
 * the transport. Handlers read the connector settings through the getters, and the MBean interface
 * exposes them. This class increments the pending count but never decrements it; that is left to
 * callers of decrementPendingConnections.
 */
package com.talvevik.jorammq.mqtt.adapter;

import com.talvevik.jorammq.mqtt.codec.MQTTProtocolCodec;

import fr.dyade.aaa.agent.AgentServer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import org.fusesource.hawtdispatch.Dispatch;
import org.fusesource.hawtdispatch.Task;
import org.fusesource.hawtdispatch.transport.SslTransport;
import org.fusesource.hawtdispatch.transport.TcpTransport;
import org.fusesource.hawtdispatch.transport.Transport;
import org.fusesource.hawtdispatch.transport.TransportServer;
import org.fusesource.hawtdispatch.transport.TransportServerListener;
import org.objectweb.util.monolog.api.BasicLevel;

/**
 * Accepts new MQTT client connections.
 */
public class MqttServer implements TransportServerListener, MqttServerMBean {
  
  /**
   * These three parts are joined by IP_ALLOWED_SEP_PROP into the keys
   * "com.talvevik.jorammq.mqtt.<uri>.ipallowed" and "com.talvevik.jorammq.mqtt.ipallowed" in
   * loadIpAllowed.
   */
  public static final String IP_ALLOWED_PRE_PROP = "com.talvevik.jorammq.mqtt";
  public static final String IP_ALLOWED_POST_PROP = "ipallowed";
  public static final String IP_ALLOWED_SEP_PROP = ".";

  /**
   * Stays null when no allowed-list property exists, which makes checkIpAllowed accept every
   * address; otherwise it holds the parsed entries, even if that list ends up empty.
   */
  private ArrayList<Authorized> ipAlloweds = null;

  private String uri;
  private int maxProducerWindowSize;
  private int maxConsumerWindowSize;
  /**
   * The constructor always overwrites this default with its own argument, as it does for
   * clientReceiveMaximum.
   */
  private int brokerReceiveMaximum = 65535;
  public int getBrokerReceiveMaximum() {
    return brokerReceiveMaximum;
  }
  public void setBrokerReceiveMaximum(int brokerReceiveMaximum) {
    this.brokerReceiveMaximum = brokerReceiveMaximum;
  }
  private int clientReceiveMaximum = 65535;
  private int qos0WindowSize;
  private int receiveBufferSize;
  private int sendBufferSize;
  private boolean queuedQos0;
  private int maxQueuedCount;
  private String clientAuth;
  private boolean accessControlEnabled;
  private String mbeanName;
  private TransportServer transportServer;
  private int tcpBacklog;
  private boolean tcpKeepAlive;
  private int maxReadRate;
  private int maxWriteRate;
  private byte priority;
  private boolean discardOld;
  private boolean replicateSubscriptions;
  /**
   * Package-private; this class only creates it at zero and reads it in getConnectionCount, so any
   * change comes from code outside this class.
   */
  AtomicInteger connectionCount;
  public int getClientReceiveMaximum() {
    return clientReceiveMaximum;
  }
  public void setClientReceiveMaximum(int clientReceiveMaximum) {
    this.clientReceiveMaximum = clientReceiveMaximum;
  }

  public MqttServer(String uri,
                    int maxProducerWindowSize,
                    int maxConsumerWindowSize,
                    int clientReceiveMaximum,
                    int brokerReceiveMaximum,
                    int qos0WindowSize,
                    int receiveBufferSize, 
                    int sendBufferSize,
                    boolean queuedQos0,
                    int maxQueuedCount,
                    boolean accessControlEnabled,
                    int tcpBacklog,
                    boolean tcpKeepAlive,
                    int maxReadRate,
                    int maxWriteRate,
                    byte priority,
                    boolean discardOld,
                    boolean replicateSubscriptions,
                    String clientAuth) {
    // Runs before any field is assigned, so a priority outside 0-9 aborts construction with a
    // RuntimeException.
    checkPriority(priority);
    this.uri = uri;
    this.receiveBufferSize = receiveBufferSize;
    this.sendBufferSize = sendBufferSize;
    this.maxProducerWindowSize = maxProducerWindowSize;
    this.maxConsumerWindowSize = maxConsumerWindowSize;
    this.queuedQos0 = queuedQos0;
    this.qos0WindowSize = qos0WindowSize;
    this.setClientReceiveMaximum(clientReceiveMaximum);
    this.setBrokerReceiveMaximum(brokerReceiveMaximum);
    this.maxQueuedCount = maxQueuedCount;
    this.discardOld = discardOld;
    this.accessControlEnabled = accessControlEnabled;
    this.clientAuth = clientAuth;
    this.tcpBacklog = tcpBacklog;
    this.tcpKeepAlive = tcpKeepAlive;
    this.maxReadRate = maxReadRate;
    this.maxWriteRate = maxWriteRate;
    this.priority = priority;
    this.replicateSubscriptions = replicateSubscriptions;

    mbeanName = MqttAdapter.getMBeanName()
                + "," + "connector" + "=" + uri;

    connectionCount = new AtomicInteger(0);
    
    // The allowed list is read only here, so later changes to the properties have no effect on
    // this server.
    loadIpAllowed(uri);
  }

  public String getUri() {
    return uri;
  }

  /**
   * Both suspend and resume delegate to transportServer, which must have been set through
   * setTransportServer first or the call throws NullPointerException.
   */
  public void suspend() {
    transportServer.suspend();
  }

  public void resume() {
    transportServer.resume();
  }

  public TransportServer getTransportServer() {
    return transportServer;
  }

  public void setTransportServer(TransportServer transportServer) {
    this.transportServer = transportServer;
  }

  public int getMaxProducerWindowSize() {
    return maxProducerWindowSize;
  }

  public void setMaxProducerWindowSize(int maxProducerWindowSize) {
    this.maxProducerWindowSize = maxProducerWindowSize;
  }

  public int getMaxConsumerWindowSize() {
    return maxConsumerWindowSize;
  }

  public void setMaxConsumerWindowSize(int maxConsumerWindowSize) {
    this.maxConsumerWindowSize = maxConsumerWindowSize;
  }

  public int getQos0WindowSize() {
    return qos0WindowSize;
  }

  public void setQos0WindowSize(int qos0WindowSize) {
    this.qos0WindowSize = qos0WindowSize;
  }

  public int getReceiveBufferSize() {
    return receiveBufferSize;
  }

  public void setReceiveBufferSize(int receiveBufferSize) {
    this.receiveBufferSize = receiveBufferSize;
  }

  public int getSendBufferSize() {
    return sendBufferSize;
  }

  public void setSendBufferSize(int sendBufferSize) {
    this.sendBufferSize = sendBufferSize;
  }

  public boolean isQueuedQos0() {
    return queuedQos0;
  }
  
  public boolean isDiscardOld() {
    return discardOld;
  }
  
  public void setDiscardOld(boolean discardOld) {
    this.discardOld = discardOld;
  }

  public void setQueuedQos0(boolean queuedQos0) {
    this.queuedQos0 = queuedQos0;
  }

  public int getMaxQueuedCount() {
    return maxQueuedCount;
  }

  public void setMaxQueuedCount(int maxQueuedCount) {
    this.maxQueuedCount = maxQueuedCount;
  }

  public String getClientAuth() {
    return clientAuth;
  }

  public void setClientAuth(String clientAuth) {
    this.clientAuth = clientAuth;
  }

  public int getTcpBacklog() {
    return tcpBacklog;
  }

  public void setTcpBacklog(int tcpBacklog) {
    this.tcpBacklog = tcpBacklog;
  }

  public boolean isTcpKeepAlive() {
    return tcpKeepAlive;
  }

  public void setTcpKeepAlive(boolean tcpKeepAlive) {
    this.tcpKeepAlive = tcpKeepAlive;
  }

  public int getMaxReadRate() {
    return maxReadRate;
  }

  public void setMaxReadRate(int maxReadRate) {
    this.maxReadRate = maxReadRate;
  }

  public int getMaxWriteRate() {
    return maxWriteRate;
  }

  public void setMaxWriteRate(int maxWriteRate) {
    this.maxWriteRate = maxWriteRate;
  }

  public byte getPriority() {
    return priority;
  }

  public void setPriority(byte priority) {
    checkPriority(priority);
    this.priority = priority;
  }
  
  /**
   * Accepts 0 through 9 inclusive; for example 9 passes, while 10 or -1 throws.
   */
  private void checkPriority(byte priority) {
    if (priority >= 0 && priority < 10) {
      return;
    }
    throw new RuntimeException(
      "Forbidden priority value (allowed are 0-9): " + priority);
  }

  public int getConnectionCount() {
    return connectionCount.get();
  }

  public boolean isAccessControlEnabled() {
    return accessControlEnabled;
  }

  public void setAccessControlEnabled(boolean accessControlEnabled) {
    this.accessControlEnabled = accessControlEnabled;
  }

  public boolean isReplicateSubscriptions() {
    return replicateSubscriptions;
  }
  
  public void setReplicateSubscriptions(boolean replicateSubscriptions) {
    this.replicateSubscriptions = replicateSubscriptions;
  }

  /**
   * Both limits are read once from agent-server properties when the object is built, with defaults
   * of 100 and 1000.
   */
  private final int maxPendingConnections = AgentServer.getInteger("com.talvevik.jorammq.mqtt.serverMaxPendingConnections", 100);
  private final int pendingConnectionsWarnThreshold = AgentServer.getInteger("com.talvevik.jorammq.mqtt.serverPendingConnectionsWarnThreshold", 1000);
  
  /**
   * Counts connections that onAccept fully accepted; rejected connections are never counted.
   */
  private AtomicInteger nbPendingConnections = new AtomicInteger(0);

  public final int getPendingConnections() {
    return nbPendingConnections.get();
  }

  public final void decrementPendingConnections() {
    nbPendingConnections.getAndDecrement();
  }
  
  private final void incrementPendingConnections() {
    nbPendingConnections.getAndIncrement();
  }

  // A limit below 1 disables the check
  private final boolean testPendingConnections() {
    if (maxPendingConnections < 1)
      return false;
    // The comparison is strict: with the default limit of 100, the 101st pending connection does
    // not trip the check but the next accept does.
    return (nbPendingConnections.get() > maxPendingConnections);
  }

  /**
   * Holds the length of the current run of overload rejections; it is cleared by the first
   * connection accepted after the run.
   */
  private int nbPendingClose = 0;

  public final int getPendingClose() {
    return nbPendingClose;
  }

  /**
   * Runs the admission checks in order (adapter stopping, pending overload, allowed IP) and then
   * sets up and starts the transport. Each rejection throws, so the transport server reports it
   * back through onAcceptError.
   */
  public void onAccept(Transport transport) throws Exception {
    if (MqttAdapter.logger.isLoggable(BasicLevel.DEBUG))
      MqttAdapter.logger.log(BasicLevel.DEBUG,
                     "MqttServer.onAccept()");
    if (MqttAdapter.isStopping()) {
      MqttAdapter.logcnx.log(BasicLevel.INFO,
                     "MQTT Adapter closing, reject connection from " + transport.getRemoteAddress());

      // onAcceptError drops this exception type without logging, because the INFO line above
      // already records the rejection.
      throw new MqttAdapterClosingException();
    }

    if (testPendingConnections()) {
      nbPendingClose += 1;
      // This throttles the warning to one line per threshold rejections: with 1000 it logs on the
      // 1st, 1001st, 2001st rejection and so on.
      if ((nbPendingClose % pendingConnectionsWarnThreshold) == 1)
        MqttAdapter.logger.log(BasicLevel.WARN,
                       "Too many pending connections (" + nbPendingConnections + ") , closes incoming connection for " + uri + " (" + nbPendingClose + ")"
                       + ", last from " + transport.getRemoteAddress());
      // The read channel is closed here, before the exception is thrown; TooManyPendingConnections
      // is then ignored silently by onAcceptError.
      transport.getReadChannel().close();

      throw new TooManyPendingConnections();
    }
    
    // reset nbPendingClose
    if (nbPendingClose != 0) {
      // Once the overload ends, the first accepted connection logs how many connections were
      // refused during the run, then starts a new count.
      MqttAdapter.logger.log(BasicLevel.WARN,
          "Too many pending connections for " + uri + ", required closing " + nbPendingClose + " incoming connections.");
      nbPendingClose = 0;
    }

    InetAddress addr = null;
    SocketAddress sa = transport.getRemoteAddress();
    // Only socket addresses carry an InetAddress; for any other kind addr stays null and the IP
    // check is skipped.
    if (sa instanceof InetSocketAddress) {
      addr = ((InetSocketAddress)sa).getAddress();
    }
    // checkIpAllowed can itself throw UnknownHostException or SocketException, which leave
    // onAccept like any other rejection.
    if (addr != null && (!checkIpAllowed(addr.getHostAddress()))) {
      transport.getReadChannel().close();
      throw new Exception("Connection rejected, the address " + addr
                          + " is not authorized for the " + uri + " connector.");
    }

    X509Certificate[] clientCertificateChain;

    // Buffer sizes, keep-alive and rate limits are applied per transport kind: SSL and TCP get all
    // of them, WebSocket only the receive buffer and InVM none; any other class is refused.
    if (transport instanceof SslTransport) {
      SslTransport sslTransport = (SslTransport) transport;

      sslTransport.setSendBufferSize(sendBufferSize);
      sslTransport.setReceiveBufferSize(receiveBufferSize);
      sslTransport.setKeepAlive(tcpKeepAlive);
      sslTransport.setMaxReadRate(maxReadRate);
      sslTransport.setMaxWriteRate(maxWriteRate);

      // The peer certificate chain exists only for SSL and WebSocket; it is null for TCP and InVM
      // transports.
      clientCertificateChain = sslTransport.getPeerX509Certificates();
    } else if (transport instanceof TcpTransport) {
      TcpTransport tcpTransport = (TcpTransport)transport;

      tcpTransport.setSendBufferSize(sendBufferSize);
      tcpTransport.setReceiveBufferSize(receiveBufferSize);
      tcpTransport.setKeepAlive(tcpKeepAlive);
      tcpTransport.setMaxReadRate(maxReadRate);
      tcpTransport.setMaxWriteRate(maxWriteRate);

      clientCertificateChain = null;
    } else if (transport instanceof WebSocketTransport) {
      WebSocketTransport wsTransport = (WebSocketTransport) transport;

      wsTransport.setReceiveBufferSize(receiveBufferSize);

      clientCertificateChain = wsTransport.getClientCertificateChain();
    } else if(transport instanceof InVMTransport) {
      clientCertificateChain = null;
    } else { 
      throw new Exception("Unknown transport: " + transport.getClass().getName());
    }

    // A fresh codec is created for each connection, so no codec state is shared between clients.
    MQTTProtocolCodec codec = new MQTTProtocolCodec();
    transport.setProtocolCodec(codec);
    final MqttConnectionHandler handler = new MqttConnectionHandler(MqttAdapter.getAdapter(), 
                                                                    this, 
                                                                    transport,
                                                                    mbeanName);
    MqttAdapter.logger.log(BasicLevel.DEBUG, "Creates handler: " + handler);
    handler.setClientCertificateChain(clientCertificateChain);
    
    // The count is raised only after every check has passed and the handler exists, so each
    // increment matches exactly one started transport.
    incrementPendingConnections();

    // The handler is installed as the transport listener before start is called.
    transport.setTransportListener(handler);
    
    // The two branches differ only in whether a callback logs that the transport has started.
    if (MqttAdapter.logger.isLoggable(BasicLevel.DEBUG)) {
      MqttAdapter.logger.log(BasicLevel.DEBUG,
                             "MqttServer.onAccept(), start Transport");
      transport.start(new Task() {
          public void run() {
            MqttAdapter.logger.log(BasicLevel.DEBUG,
                                   "MqttServer.onAccept(), Transport started");
          }
        });
    } else {
      transport.start(Dispatch.NOOP);
    }
  }

  /**
   * Ignores the two rejection types thrown by onAccept and logs every other error at ERROR level,
   * with the stack trace only when DEBUG is enabled.
   */
  public void onAcceptError(Exception error) {
    if (error instanceof TooManyPendingConnections) {
      return;
    }
    if (error instanceof MqttAdapterClosingException) {
      // MqttAdapter closing
      return;
    }

    if (MqttAdapter.logger.isLoggable(BasicLevel.DEBUG))
        MqttAdapter.logger.log(BasicLevel.ERROR,
                               "Error occured while accepting MQTT client connection",
                               error);
    else
      MqttAdapter.logger.log(BasicLevel.ERROR, 
                             "Error occured while accepting MQTT client connection: " 
                             + error.getMessage());
  }

  /**
   * Registers under the same mbeanName given to the handlers; unregisterMBean removes it by that
   * name.
   */
  void registerMBean() {
    MqttAdapter.getAdapter().registerMBean(this, mbeanName);
  }

  void unregisterMBean() {
    MqttAdapter.getAdapter().unregisterMBean(mbeanName);
  }

  /**
   * One allowed-list entry: addr keeps the original text for logging, ip is the IPv4 address
   * packed big-endian into an int, and mask has the prefix bits set.
   */
  class Authorized {
    String addr;
    int ip;
    int mask;

    public Authorized(String addr,
                      int ip,
                      int mask) {
      this.addr = addr;
      this.ip = ip;
      this.mask = mask;
    }
    public String toString() {
      return addr;
    }
  }

  /**
   * Looks up "com.talvevik.jorammq.mqtt.<uri>.ipallowed" first, then the connector-independent
   * "com.talvevik.jorammq.mqtt.ipallowed". If neither is set, ipAlloweds stays null and every
   * address is accepted.
   */
  private void loadIpAllowed(String uri) {
    String allowedList = AgentServer.getProperty(IP_ALLOWED_PRE_PROP
                                                 + IP_ALLOWED_SEP_PROP
                                                 + uri
                                                 + IP_ALLOWED_SEP_PROP
                                                 + IP_ALLOWED_POST_PROP);
    if (allowedList == null)
	   allowedList = AgentServer.getProperty(IP_ALLOWED_PRE_PROP
		                                    + IP_ALLOWED_SEP_PROP
                                            + IP_ALLOWED_POST_PROP);
    if (allowedList == null)
      return;
    
    if (MqttAdapter.logger.isLoggable(BasicLevel.DEBUG))
      MqttAdapter.logger.log(BasicLevel.DEBUG,
                             "MqttServer.loadIpAllowed allowedList = "
                             + allowedList);

    // Once any property exists the list is non-null, so if every entry is rejected below, only
    // local addresses pass checkIpAllowed.
    ipAlloweds = new ArrayList<Authorized>();
 
    StringTokenizer st = new StringTokenizer(allowedList, ",");
    while (st.hasMoreTokens()) {
      String addr = st.nextToken().trim();
      int prefix = 0;
      String[] parts = addr.split("/");
      String ip = parts[0];
      // With no prefix the value is 0, and Java masks the shift count so that 1 << 32 equals 1;
      // the mask then becomes all ones and the entry matches only that exact address, as with /32.
      if (parts.length < 2)
        prefix = 0;
      else 
        prefix = Integer.parseInt(parts[1]);
      if (prefix < 0 || prefix > 32) {
        MqttAdapter.logger.log(BasicLevel.WARN,
                               "MQTT connector IP restrictions, bad mask "
                               + addr);
        continue;
      }
      Inet4Address inet4 = null;
      try {
        // Host names are resolved once at load time, so later DNS changes are not seen; IPv6
        // results are skipped.
        InetAddress resolved = InetAddress.getByName(ip);
        if (!(resolved instanceof Inet4Address)) {
          MqttAdapter.logger.log(BasicLevel.WARN,
                                 "MQTT connector IP restrictions, not an IPv4 address " + ip);
          continue;
        }
        inet4 = (Inet4Address) resolved;
      } catch (UnknownHostException exc) {
        MqttAdapter.logger.log(BasicLevel.WARN, 
                               "MQTT connector IP restrictions, Cannot resolve " + ip);
        continue;
      }
      byte[] bytes = inet4.getAddress();
      int ipInt = ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | ((bytes[3] & 0xff) << 0);
      // For example, prefix 24 gives ~((1 << 8) - 1) = 0xFFFFFF00, so only the first three octets
      // are compared.
      ipAlloweds.add(new Authorized(addr, ipInt,  ~((1 << (32 - prefix)) - 1)));
    }
  }

  /**
   * Returns true when there is no allowed list, for wildcard, loopback or local-interface
   * addresses, or when the masked IPv4 address matches an entry's masked address.
   */
  private boolean checkIpAllowed(String addr)
  throws UnknownHostException, SocketException {
    if (ipAlloweds == null) 
      return true;

    if (MqttAdapter.logger.isLoggable(BasicLevel.DEBUG))
      MqttAdapter.logger.log(BasicLevel.DEBUG,
                             "MqttServer.checkIpAllowed address="
                             + addr + ", ipAlloweds=" + ipAlloweds);

    // The caller passes getHostAddress(), a numeric literal, so this parses the string rather than
    // performing a name lookup.
    InetAddress inetAddress = InetAddress.getByName(addr);
    
    if (inetAddress.isAnyLocalAddress() || inetAddress.isLoopbackAddress())
      return true;
    
    // An address that belongs to one of this host's own network interfaces is always let through,
    // whatever the list says.
    if (NetworkInterface.getByInetAddress(inetAddress) != null)
      return true;

    // Allowed-list entries are IPv4 only, so no entry can match any other address.
    if (!(inetAddress instanceof Inet4Address))
      return false;

    byte[] bytes = inetAddress.getAddress();
    int ipInt = ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | ((bytes[3] & 0xff) << 0);

    for (Authorized authorized : ipAlloweds) {
      if ((authorized.ip & authorized.mask) == (ipInt & authorized.mask)) {
        if (MqttAdapter.logger.isLoggable(BasicLevel.DEBUG))
          MqttAdapter.logger.log(BasicLevel.DEBUG,
                                 "MqttServer.checkIpAllowed address "
                                 + addr + " authorized.");
        return true;
      }
    }
    return false;
  }
}
