package com.talvevik.jorammq.mqtt.adapter;

import static com.talvevik.jorammq.mqtt.osgi.TestBroker.property;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvevik.jorammq.mqtt.osgi.TestBroker;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.Pipe;
import java.nio.channels.ReadableByteChannel;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.fusesource.hawtdispatch.transport.TcpTransport;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The limits of the broker: connections, subscriptions, pending connections, the address allow-list
 * of a connector, producer flow control and the maximum message size.
 */
public class LimitsTest extends MqttClientTestBase {
  private static TestBroker broker;
  private static int port;
  /** The subscription count is kept for the JVM, where the servers of other tests may leave a difference. */
  private static int baseline;

  @BeforeClass
  public static void startServer() throws Exception {
    port = TestBroker.freePort();
    String prefix = "com.talvevik.jorammq.mqtt.";
    broker = new TestBroker("mqtt-limits", "com.talvevik.jorammq.mqtt.osgi.MqttServerActivator");
    // The ipallowed key names the connector "tcp-" + port, the same name that appears in the
    // rejection message.
    broker.configure(property(prefix + "maxConnections", "3") + property(prefix + "maxSubscriptions", "3")
        + property(prefix + "maxMessageSize", "1000") + property(prefix + "serverMaxPendingConnections", "1")
        + property(prefix + "tcp-" + port + ".ipallowed", "198.51.100.0/24"),
        "<service class='com.talvevik.jorammq.mqtt.adapter.MqttAdapter' args='tcp://127.0.0.1:" + port
        + "?maxProducerWindowSize=100'/>");
    broker.start();
    // Read right after start, before any test subscribes.
    baseline = MqttAdapter.getAdapter().getSubscriptionCount();
  }

  @AfterClass
  public static void stopServer() throws Exception {
    broker.delete();
  }

  @Test
  public void refusesConnectionsOverTheLimit() throws Exception {
    // Needed first because the limit of 3 connections also counts clients left by earlier tests.
    awaitNoClient();
    // Three clients fill the limit, so the fourth, c3, is refused and the broker logs why.
    for (int i = 0; i < 3; i++) client(port, "c" + i, true);
    try {
      client(port, "c3", true);
      fail("connected over the limit");
    } catch (MqttException exc) {
      assertTrue(broker.log().contains("The limit of the connections is reached"));
    }
    ((MqttClient) clients.get(0)).disconnect();
    await(() -> MqttAdapter.getAdapter().getConnectionCount() == 2);
    client(port, "c4", true);
  }

  @Test
  public void dropsSubscriptionsOverTheLimit() throws Exception {
    awaitNoClient();
    // Free subscription slots, e.g. baseline 0 gives 3. The loop runs free + 1 times: s/0 to s/2
    // are accepted and delivered, while s/3 is over the limit and its message must not arrive.
    int free = 3 - baseline;
    MqttClient client = client(port, "subs", true);
    Set<String> expected = new HashSet<String>();
    for (int i = 0; i <= free; i++) {
      client.subscribe("s/" + i, 1);
      client.publish("s/" + i, "m".getBytes(), 1, false);
      if (i < free) expected.add("subs s/" + i + " m 1");
    }
    assertEquals(expected, take(free));
    // No further message may arrive within 500 ms, so the subscription over the limit delivered
    // nothing.
    assertNull(received.poll(500, TimeUnit.MILLISECONDS));
    assertTrue(broker.log().contains("The limit of the subscriptions is reached, reject the new subscription for subs"));
  }

  @Test
  public void closesPendingConnectionsOverTheLimit() throws Exception {
    // Three raw sockets that never send CONNECT exceed the one pending connection allowed, so the
    // broker closes the extra ones.
    try (Socket first = new Socket("127.0.0.1", port); Socket second = new Socket("127.0.0.1", port);
         Socket third = new Socket("127.0.0.1", port)) {
      third.setSoTimeout(5000);
      try {
        // A close shows as -1 and a reset as a SocketException; both pass. A read timeout after 5
        // seconds is not caught and fails the test.
        assertEquals(-1, third.getInputStream().read());
      } catch (SocketException reset) {}
    }
    assertTrue(broker.log().contains("Too many pending connections"));
  }

  @Test
  public void refusesAddressesOutOfTheAllowListButThisHost() throws Exception {
    // An IPv6 address matches no entry of the list, which holds IPv4 networks only.
    for (String address : new String[] { "192.0.2.7", "2001:db8::7" }) {
      // The pipe gives a read channel the test can check is closed after the rejection.
      Pipe pipe = Pipe.open();
      InetSocketAddress remote = new InetSocketAddress(address, 1883);
      // Only the remote address and read channel are overridden, so onAccept sees a foreign
      // address without a real socket.
      TcpTransport stranger = new TcpTransport() {
        public SocketAddress getRemoteAddress() {
          return remote;
        }

        public ReadableByteChannel getReadChannel() {
          return pipe.source();
        }
      };
      try {
        connector().onAccept(stranger);
        fail("accepted an address out of the list");
      } catch (Exception exc) {
        assertEquals("Connection rejected, the address " + remote.getAddress() + " is not authorized for the tcp-" + port + " connector.", exc.getMessage());
      }
      // A rejected transport has its read channel closed.
      assertFalse(pipe.source().isOpen());
    }
    assertTrue(client(port, "local", true).isConnected());
  }

  @Test
  public void producerFlowControlSuspendsThePublisherAndLosesNothing() throws Exception {
    client(port, "fc-sub", true).subscribe("f/#", 0);
    MqttClient pub = client(port, "fc-pub", true);
    Set<String> expected = new HashSet<String>();
    // 20 messages of 200 bytes, 4000 bytes in all, exceed the window of 100. The publisher must be
    // suspended at least once, and all 20 still arrive.
    for (int i = 0; i < 20; i++) {
      pub.publish("f/" + i, new byte[200], 0, false);
      expected.add("fc-sub f/" + i + " " + new String(new byte[200]) + " 0");
    }
    assertEquals(expected, take(20));
    assertTrue(MqttAdapter.getAdapter().getHandler("fc-pub").getFlowControlCounter() > 0);
  }

  @Test
  public void dropsMessagesOverTheMaximumSize() throws Exception {
    client(port, "big-sub", true).subscribe("b/#", 1);
    MqttClient pub = client(port, "big-pub", true);
    // 1001 bytes is one over maxMessageSize 1000, so only the small message reaches the
    // subscriber.
    pub.publish("b/big", new byte[1001], 1, false);
    pub.publish("b/small", "s".getBytes(), 1, false);
    assertEquals(set("big-sub b/small s 1"), take(1));
    assertNull(received.poll(500, TimeUnit.MILLISECONDS));
  }

  private MqttServer connector() {
    // The first and only server is the single TCP connector configured above.
    return MqttAdapter.getAdapter().getMqttServers().get(0);
  }

  /** Waits for the clients of the previous tests to be gone. */
  private static void awaitNoClient() throws Exception {
    // Both counts must settle: no connection, and subscriptions back at the baseline.
    await(() -> MqttAdapter.getAdapter().getConnectionCount() == 0 && MqttAdapter.getAdapter().getSubscriptionCount() == baseline);
  }

}
