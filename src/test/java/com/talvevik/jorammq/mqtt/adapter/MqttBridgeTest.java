/*
 * Checks the outbound MQTT bridges by having the broker bridge to itself, once per transport.
 * startServer generates a key store with keytool, opens three Relay threads (TLS front, HTTP
 * CONNECT proxy, plain relay to the ws connector), writes one bridge per prefix into bridges.xml
 * and waits until each bridge's MBean reports CONNECTED. The tests publish on a/# with local
 * clients and read the prefixed copies through the shared received queue; cutting the relays
 * simulates a remote broker that goes away. Bridge state is read through the platform MBean server
 * and the shell command.
 */
package com.talvevik.jorammq.mqtt.adapter;

import static com.talvevik.jorammq.mqtt.adapter.MqttClientTestBase.received;
import static com.talvevik.jorammq.mqtt.adapter.MqttClientTestBase.set;
import static com.talvevik.jorammq.mqtt.adapter.MqttClientTestBase.take;
import static com.talvevik.jorammq.mqtt.osgi.TestBroker.property;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvevik.jorammq.mqtt.adapter.bridge.MqttBridgeManager;
import com.talvevik.jorammq.mqtt.osgi.TestBroker;
import com.talvevik.jorammq.mqtt.shell.impl.MqttShellImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.SAXParseException;

/**
 * The outbound MQTT bridges of the broker, whose remote broker is the broker itself: each bridge
 * forwards "a/#" under its own prefix, over tcp, ws, ssl (through a TLS front made here, the
 * broker's ssl connector needing the adapter key store) and tcp through an HTTP CONNECT proxy.
 * Each but tcp goes through a relay that the test can cut, as a remote broker that restarts.
 */
public class MqttBridgeTest {
  private static final String[] PREFIXES = { "tcp", "ws", "ssl", "px" };
  private static TestBroker broker;
  private static int port;
  private static Relay tls, proxy, ws;
  private final List<MqttClient> clients = new ArrayList<MqttClient>();

  @BeforeClass
  public static void startServer() throws Exception {
    broker = new TestBroker("mqtt-bridge",
        "com.talvevik.jorammq.mqtt.osgi.MqttServerActivator,com.talvevik.jorammq.mqtt.accesscontrol.AccessControlActivator");
    // port must be set before any Relay is built, since a Relay decides whether it is the proxy by
    // comparing its target with port.
    port = TestBroker.freePort();
    int wsPort = TestBroker.freePort();
    File keystore = new File(broker.dir, "ks.jks");
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "b",
        "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "JKS",
        "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    // A failing keytool stops the whole class here rather than in the first TLS handshake.
    assertEquals(0, keytool.waitFor());
    tls = new Relay(keystore, port);
    proxy = new Relay(null, port);
    ws = new Relay(null, wsPort);
    // %1$s is the prefix, %2$s the URI and %3$s extra attributes; for "tcp" this gives bridge name
    // btcp, localId l-tcp, clientId r-tcp and prefix tcp, and the name is what attribute() looks
    // up as stream=b<prefix>.
    String bridge = "<bridge name='b%1$s' uri='%2$s' localId='l-%1$s' clientId='r-%1$s' prefix='%1$s'%3$s>"
        + "<outbound topic='a/#' qos='2'/></bridge>";
    broker.write("bridges.xml", "<config>"
        + String.format(bridge, "tcp", "tcp://127.0.0.1:" + port, "")
        + String.format(bridge, "ws", "ws://127.0.0.1:" + ws.getPort() + "/", " willTopic='will/bws' willMessage='gone' willQos='2'")
        + String.format(bridge, "ssl", "ssl://127.0.0.1:" + tls.getPort(), " keystore='" + keystore + "' keystorepass='changeit'")
        + String.format(bridge, "px", "tcp://127.0.0.1:" + port + "?proxy.host=127.0.0.1&amp;proxy.port="
                        + proxy.getPort() + "&amp;proxy.auth=u:p", "")
        + "</config>");
    String prefix = "com.talvevik.jorammq.mqtt.";
    broker.configure(property(prefix + "bridge.file", broker.path("bridges.xml"))
        + property(prefix + "bridge.publishStatus", "true"),
        "<service class='com.talvevik.jorammq.mqtt.adapter.MqttAdapter' args='tcp://127.0.0.1:" + port
        + " ws://127.0.0.1:" + wsPort + "'/>");
    broker.start();
    // Every bridge is connected before the tests start.
    for (String bridgePrefix : PREFIXES) {
      long end = System.currentTimeMillis() + 20000L;
      // Waits up to 20 seconds per bridge, polling every 100 ms, and reports the last status seen
      // on timeout.
      while (!"CONNECTED".equals(attribute(bridgePrefix, "Status"))) {
        if (System.currentTimeMillis() > end) fail("bridge " + bridgePrefix + ": " + attribute(bridgePrefix, "Status"));
        Thread.sleep(100L);
      }
    }
  }

  @AfterClass
  public static void stopServer() throws Exception {
    broker.delete();
    // Closing the server sockets ends each relay's accept loop.
    tls.server.close();
    proxy.server.close();
    ws.server.close();
  }

  @After
  public void closeClients() throws Exception {
    for (MqttClient client : clients) {
      if (client.isConnected()) client.disconnect();
      client.close();
    }
    clients.clear();
    // received is static and shared, so leftovers are cleared before the next test.
    received.clear();
  }

  @Test
  public void forwardsUnderThePrefixWithQosAndRetainOverEachTransport() throws Exception {
    // +/a/# matches the prefixed copies but not the original a/... topics, and the copies do not
    // match the bridges' a/# filter, so nothing is bridged twice.
    client("watch").subscribe("+/a/#", 2);
    MqttClient pub = client("pub");
    pub.publish("a/x", "m0".getBytes(), 0, false);
    pub.publish("a/y", "m1".getBytes(), 1, true);
    pub.publish("a/z", "m2".getBytes(), 2, false);
    pub.publish("b/x", "not bridged".getBytes(), 1, false);
    Set<String> expected = new HashSet<String>();
    for (String prefix : PREFIXES) {
      expected.addAll(set("watch " + prefix + "/a/x m0 0", "watch " + prefix + "/a/y m1 1", "watch " + prefix + "/a/z m2 2"));
    }
    // Four prefixes times three QoS levels make 12; b/x matches no outbound filter.
    assertEquals(expected, take(12));
    assertEquals(null, received.poll(500, TimeUnit.MILLISECONDS));
    // The retain flag went along: the remote broker keeps the message.
    client("late").subscribe("+/a/y", 1);
    // Each bridge forwarded the retain flag, so a late subscriber gets one retained copy per
    // prefix.
    assertEquals(set("late tcp/a/y m1 1 retained", "late ws/a/y m1 1 retained", "late ssl/a/y m1 1 retained",
                     "late px/a/y m1 1 retained"), take(4));
  }

  @Test
  public void reconnectsAndDeliversWhatItQueuedAndReportsItsStatus() throws Exception {
    String[] cut = { "ws", "ssl", "px" };
    client("status").subscribe(new String[] { "$SYS/broker/mqttbridge/+/status", "will/#" }, new int[] { 0, 2 });
    // One " connected at" status per bridge reaches the new subscriber.
    assertEquals(4, count(take(4), " connected at"));
    client("watch").subscribe("+/a/q/#", 2);
    for (Relay relay : new Relay[] { ws, tls, proxy }) relay.cut(true);
    // The remote broker publishes the will of the ws bridge with the QoS of the file.
    Set<String> lost = take(4);
    assertTrue(lost.toString(), lost.remove("status will/bws gone 2"));
    assertEquals(3, count(lost, " disconnected at"));
    MqttClient pub = client("pub");
    pub.publish("a/q/1", "q1".getBytes(), 1, false);
    pub.publish("a/q/2", "q2".getBytes(), 2, false);
    // The tcp bridge is not relayed, so its copies still arrive while the other three are down.
    assertEquals(set("watch tcp/a/q/1 q1 1", "watch tcp/a/q/2 q2 2"), take(2));
    // Each cut bridge holds both publications while disconnected.
    for (String prefix : cut) assertEquals(2L, attribute(prefix, "Queued"));
    for (Relay relay : new Relay[] { ws, tls, proxy }) relay.cut(false);
    // Once the relays reopen, 9 messages come: two queued copies for each of the three bridges
    // plus their three " connected at" statuses.
    Set<String> values = take(9);
    for (String prefix : cut) {
      assertTrue(values.remove("watch " + prefix + "/a/q/1 q1 1") && values.remove("watch " + prefix + "/a/q/2 q2 2"));
    }
    assertEquals(3, count(values, " connected at"));
    // Each bridge is connected once more, and the MBean and the console command report it.
    Thread.sleep(500L);
    // Two successful connections: the first at startup, the second after the cut.
    for (String prefix : cut) assertEquals(2L, attribute(prefix, "SuccessfulConnections"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // The shell command prints to System.out, so its output is captured and the original stream
    // restored in the finally block.
    System.setOut(new PrintStream(out, true));
    try {
      new MqttShellImpl().checkMqttBridgeStatus(new String[] { "bpx" });
    } finally {
      System.setOut(stdout);
    }
    assertTrue(out.toString(), out.toString().startsWith("MQTTBridge stream=bpx, LocalId=l-px, ClientId=r-px CONNECTED\n"));
  }

  @Test
  public void refusesABridgeFileThatBreaksTheSchema() throws Exception {
    // The file has no uri and an out-of-range qos; the schema error must name uri.
    broker.write("bad.xml", "<config><bridge name='bad' clientId='x'><outbound topic='a/#' qos='3'/></bridge></config>");
    try {
      new MqttBridgeManager(MqttAdapter.getAdapter()).init(broker.path("bad.xml"));
      fail("bad bridge file accepted");
    } catch (SAXParseException exc) {
      assertTrue(exc.getMessage(), exc.getMessage().contains("uri"));
    }
  }

  private MqttClient client(String id) throws Exception {
    MqttClient client = new MqttClient("tcp://127.0.0.1:" + port, id, new MemoryPersistence());
    clients.add(client);
    client.setCallback(new MqttClientTestBase.Recorder(id));
    MqttConnectOptions options = new MqttConnectOptions();
    options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
    client.connect(options);
    return client;
  }

  private static int count(Set<String> values, String part) {
    int count = 0;
    for (String value : values) {
      if (value.contains(part)) count++;
    }
    return count;
  }

  private static Object attribute(String prefix, String name) throws Exception {
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    Set<ObjectName> names = mbs.queryNames(new ObjectName("com.talvevik.jorammq:manager=MqttBridge,stream=b" + prefix + ",*"), null);
    // Returns null when no MBean is registered yet, which the status wait treats as not yet
    // connected.
    return names.isEmpty() ? null : mbs.getAttribute(names.iterator().next(), name);
  }

  /**
   * Relays connections to a port of the broker: a TLS front with the key store, an HTTP CONNECT
   * proxy that wants the user "u:p" (to the tcp port), or a plain relay. Cut, it closes its
   * connections and refuses new ones.
   */
  static class Relay extends Thread {
    final ServerSocket server;
    private final boolean isProxy;
    private final int target;
    /**
     * Written by the test thread and read by the connection threads.
     */
    private volatile boolean cut;
    /**
     * Copy-on-write because connection threads add sockets while cut iterates over them.
     */
    private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();

    Relay(File keystore, int target) throws Exception {
      this.target = target;
      // Only the relay without a key store that targets the tcp port acts as proxy; the ws relay
      // targets wsPort and stays plain.
      isProxy = keystore == null && target == port;
      InetAddress host = InetAddress.getLoopbackAddress();
      if (keystore == null) {
        server = new ServerSocket(0, 50, host);
      } else {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
          ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = ctx.getServerSocketFactory().createServerSocket(0, 50, host);
      }
      setDaemon(true);
      start();
    }

    int getPort() {
      return server.getLocalPort();
    }

    void cut(boolean cut) throws IOException {
      this.cut = cut;
      // Closing both ends of every relayed pair drops the bridges' connections at once; the cut
      // flag then refuses their reconnects until it is cleared.
      for (Socket socket : sockets) socket.close();
    }

    public void run() {
      try {
        while (true) {
          // Each connection gets its own thread, so a slow or stalled client does not block
          // accept.
          final Socket socket = server.accept();
          new Thread() {
            public void run() {
              try {
                relay(socket);
              } catch (IOException exc) {
                try {
                  // An IOException thrown in relay, such as a refused proxy request or a cut
                  // relay, closes the client's socket.
                  socket.close();
                } catch (IOException exc2) {}
              }
            }
          }.start();
        }
      } catch (IOException closed) {}
    }

    private void relay(Socket socket) throws IOException {
      InputStream in = socket.getInputStream();
      if (isProxy) {
        StringBuilder request = new StringBuilder();
        // Reads byte by byte up to the blank line ending the headers, so no MQTT bytes after them
        // are consumed.
        while (request.indexOf("\r\n\r\n") < 0) {
          int c = in.read();
          if (c < 0) throw new IOException("closed");
          request.append((char) c);
        }
        String status = "200 Connection established";
        // The header must hold Basic credentials for u:p, otherwise 407; with the right
        // credentials a cut relay, or a CONNECT to another address than the tcp port, gets 502.
        if (!request.toString().contains("Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString("u:p".getBytes())))
          status = "407 Proxy authentication required";
        else if (cut || !request.toString().startsWith("CONNECT 127.0.0.1:" + port + " "))
          status = "502 Bad gateway";
        socket.getOutputStream().write(("HTTP/1.1 " + status + "\r\n\r\n").getBytes());
        // Any status other than 200 ends the connection after the reply has been sent.
        if (!status.startsWith("200")) throw new IOException(status);
      } else if (cut) {
        throw new IOException("cut");
      }
      // The broker socket is registered with the client socket so that cut closes both.
      Socket broker = new Socket("127.0.0.1", target);
      sockets.add(socket);
      sockets.add(broker);
      pipe(in, broker.getOutputStream());
      pipe(broker.getInputStream(), socket.getOutputStream());
    }

    private void pipe(final InputStream in, final OutputStream out) {
      new Thread() {
        public void run() {
          try {
            in.transferTo(out);
          } catch (IOException exc) {}
          try {
            // Closing the output side when one direction ends closes its socket, which in turn
            // ends the pipe running the other way.
            out.close();
          } catch (IOException exc) {}
        }
      }.start();
    }
  }
}
