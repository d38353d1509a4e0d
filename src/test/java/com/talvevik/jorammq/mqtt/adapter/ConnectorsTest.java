/*
 * Generates key stores with the JDK keytool in the broker directory. It then starts one TestBroker
 * with the MQTT server activator and ExamplePlugin, and an MqttAdapter with five connectors: TCP,
 * SSL needing client certificates, WebSocket, secure WebSocket wanting them, and in-VM. Tests
 * connect Paho, HiveMQ and raw in-VM clients and compare what subscribers receive, through the
 * inherited take, with expected sets. ExamplePlugin's static events queue and server reference are
 * shared by all tests here. Tests that poll events in order therefore clear the queue first.
 */
package com.talvevik.jorammq.mqtt.adapter;

import static com.talvevik.jorammq.mqtt.osgi.TestBroker.property;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hivemq.client.mqtt.datatypes.MqttUtf8String;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.hivemq.client.mqtt.mqtt5.auth.Mqtt5EnhancedAuthMechanism;
import com.hivemq.client.mqtt.mqtt5.exceptions.Mqtt5ConnAckException;
import com.hivemq.client.mqtt.mqtt5.message.auth.Mqtt5AuthBuilder;
import com.hivemq.client.mqtt.mqtt5.message.auth.Mqtt5Auth;
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAckReasonCode;
import com.talvevik.jorammq.mqtt.MqttTopicPath;
import com.talvevik.jorammq.mqtt.codec.CONNACK;
import com.talvevik.jorammq.mqtt.codec.CONNECT;
import com.talvevik.jorammq.mqtt.codec.DISCONNECT;
import com.talvevik.jorammq.mqtt.codec.PUBLISH;
import com.talvevik.jorammq.mqtt.codec.QoS;
import com.talvevik.jorammq.mqtt.codec.SUBACK;
import com.talvevik.jorammq.mqtt.codec.SUBSCRIBE;
import com.talvevik.jorammq.mqtt.codec.Topic;
import com.talvevik.jorammq.mqtt.osgi.TestBroker;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The connectors beyond TCP (SSL asking for client certificates, WebSocket, secure WebSocket,
 * in-VM) with the key store of the settings, and the plug-in API through the MqttServer service,
 * used by ExamplePlugin.
 */
public class ConnectorsTest extends MqttClientTestBase {
  private static TestBroker broker;
  /**
   * One free port per connector, chosen before the configuration that names them.
   */
  private static int tcp, ssl, ws, wss;

  @BeforeClass
  public static void startServer() throws Exception {
    tcp = TestBroker.freePort();
    ssl = TestBroker.freePort();
    ws = TestBroker.freePort();
    wss = TestBroker.freePort();
    // The second argument lists the activators started with the broker; ExamplePlugin is among
    // them so its start registers the auth plug-in and the client listener.
    broker = new TestBroker("mqtt-connectors", "com.talvevik.jorammq.mqtt.osgi.MqttServerActivator," + ExamplePlugin.class.getName());
    // The server key is valid 10 days, less than the warning delay; the server trusts the client's
    // certificate, and the clients trust the server key.
    keytool("-genkeypair", "-alias", "server", "-dname", "CN=localhost", "-validity", "10", "-keystore", "server.jks");
    // The client pair (CN=client1) is exported and imported into server.jks below, so the server
    // trusts it; the stranger's certificate never is.
    keytool("-genkeypair", "-alias", "client", "-dname", "CN=client1", "-keystore", "client.jks");
    keytool("-genkeypair", "-alias", "stranger", "-dname", "CN=stranger", "-keystore", "stranger.jks");
    keytool("-exportcert", "-alias", "client", "-file", "client.crt", "-keystore", "client.jks");
    // server.jks now holds the server key and the trusted client certificate; sslOptions also uses
    // it as the clients' trust store.
    keytool("-importcert", "-noprompt", "-alias", "client", "-file", "client.crt", "-keystore", "server.jks");
    String prefix = "com.talvevik.jorammq.mqtt.";
    // The keystore properties point the adapter at server.jks. The service arguments list the
    // connectors separated by spaces: clientAuth=NEED on ssl and WANT on wss.
    broker.configure(property(prefix + "keystore", broker.path("server.jks")) + property(prefix + "keystorepass", "changeit"),
        "<service class='com.talvevik.jorammq.mqtt.adapter.MqttAdapter' args='tcp://127.0.0.1:" + tcp
        + " ssl://127.0.0.1:" + ssl + "?clientAuth=NEED ws://127.0.0.1:" + ws + "/mqtt wss://127.0.0.1:" + wss
        + "/mqtt?clientAuth=WANT invm://localhost'/>");
    // Started only after all key stores exist, since the configuration names server.jks.
    broker.start();
  }

  @AfterClass
  public static void stopServer() throws Exception {
    broker.delete();
  }

  @Test
  public void sslAndWebSocketConnectorsCarryMqttAndTheClientCertificateReachesThePlugins() throws Exception {
    // Cleared so that the poll below reads this test's onConnect first, not an event left by an
    // earlier test.
    ExamplePlugin.events.clear();
    client("ssl://127.0.0.1:" + ssl, "ssl-sub", sslOptions("client.jks")).subscribe("c/#", 1);
    // The subject of the certificate presented over SSL reaches the plug-in's onConnect.
    assertEquals("onConnect ssl-sub CN=client1", ExamplePlugin.events.poll(10, TimeUnit.SECONDS));
    // With WANT on wss, a client presenting no certificate still connects.
    client("wss://127.0.0.1:" + wss + "/mqtt", "wss-sub", sslOptions(null)).subscribe("c/#", 1);
    client("ws://127.0.0.1:" + ws + "/mqtt", "ws-pub", new MqttConnectOptions()).publish("c/1", "m".getBytes(), 1, false);
    // The ws publisher's message on c/1 reaches both the SSL and the wss subscriber at QoS 1.
    assertEquals(set("ssl-sub c/1 m 1", "wss-sub c/1 m 1"), take(2));
  }

  @Test
  public void sslRefusesACertificateItDoesNotTrust() throws Exception {
    try {
      // stranger.jks holds a key the server does not trust, so the NEED handshake fails.
      client("ssl://127.0.0.1:" + ssl, "stranger", sslOptions("stranger.jks"));
      fail("connected with an unknown certificate");
    } catch (MqttException exc) {
      // No event names the stranger, so the refusal happens before the client listener hears of
      // it.
      assertTrue(ExamplePlugin.events.stream().noneMatch(e -> e.contains("stranger")));
    }
  }

  @Test
  public void keyStoreStatusWarnsOfTheKeyNearItsEnd() throws Exception {
    String log = broker.log();
    // The 10-day validity from startServer is below the warning delay, so the log holds a WARN
    // naming the server key; (?s) lets .* span lines.
    assertTrue(log, log.matches("(?s).*WARN.*adapter key store .*private key CN=localhost \\(aliases server\\) will expire at.*"));
  }

  @Test
  public void inVmClientExchangesWithTcpClients() throws Exception {
    // The test plays the in-VM client itself. It hands a transport to the in-VM server and
    // exchanges codec frames: CONNECT is answered by CONNACK and SUBSCRIBE v/# by SUBACK. A TCP
    // client's publish then arrives as a PUBLISH frame.
    InVMTransport transport = new InVMTransport();
    InVMTransportServer.getMqttServer().onAccept(transport);
    transport.send(new CONNECT(4).clientId(new UTF8Buffer("invm")).cleanSession(true));
    assertEquals(CONNACK.TYPE, transport.receive().messageType());
    transport.send(new SUBSCRIBE(4).messageId((short) 1).topics(new Topic[] {
      new Topic(new UTF8Buffer("v/#"), QoS.AT_LEAST_ONCE, false, false, (byte) 0) }));
    assertEquals(SUBACK.TYPE, transport.receive().messageType());
    // The TCP client publishes at QoS 0 to a topic the in-VM session subscribed to.
    client(tcp, "tcp-pub", true).publish("v/1", "in".getBytes(), 0, false);
    PUBLISH publish = (PUBLISH) transport.receive();
    assertEquals("v/1 in", publish.topicName() + " " + publish.payload().ascii());
    transport.send(new DISCONNECT(4));
  }

  @Test
  public void authPluginRunsTheAuthExchangeAndRefusesUnknownMethods() throws Exception {
    // The "challenge" method with suffix "-signed" answers "nonce" with "nonce-signed", which
    // ExamplePlugin accepts.
    assertEquals(Mqtt5ConnAckReasonCode.SUCCESS, authClient("auth1", "challenge", "-signed").connect().getReasonCode());
    // "-forged" gives "nonce-forged", which the plug-in refuses as not authorized.
    assertEquals(Mqtt5ConnAckReasonCode.NOT_AUTHORIZED, refusal(authClient("auth2", "challenge", "-forged")));
    // No plug-in is registered for "unknown", so the method itself is refused.
    assertEquals(Mqtt5ConnAckReasonCode.BAD_AUTHENTICATION_METHOD, refusal(authClient("auth3", "unknown", "")));
  }

  @Test
  public void clientListenerHearsTheClientsAndPluginsPublish() throws Exception {
    MqttClient client = client(tcp, "heard", true);
    client.subscribe("p/#", 1);
    client.publish("p/1", "x".getBytes(), 1, false);
    // A message published by the plug-in through MqttServer reaches the subscriber at QoS 0, next
    // to the client's own QoS 1 message.
    ExamplePlugin.server.publishMqttMessage(MqttTopicPath.parse("p/2"), "from-plugin".getBytes());
    assertEquals(set("heard p/1 x 1", "heard p/2 from-plugin 0"), take(2));
    client.disconnect();
    // Waits for onDisconnect before checking the whole set, since that event is recorded on the
    // broker side after the client's disconnect.
    await(() -> ExamplePlugin.events.contains("onDisconnect heard"));
    assertTrue(ExamplePlugin.events.toString(), ExamplePlugin.events.containsAll(set("onConnect heard", "onSubscribe heard p/#", "onPublish heard p/1", "onDisconnect heard")));
  }

  // ------------------------------------------------------------ helpers

  private static void keytool(String... args) throws Exception {
    // keytool is taken from the running JVM's java.home.
    List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool"));
    command.addAll(Arrays.asList(args));
    // Every command gets the store password; genkeypair also gets the key password and RSA, so all
    // stores and keys share "changeit".
    command.addAll(Arrays.asList("-storepass", "changeit"));
    if (args[0].equals("-genkeypair")) command.addAll(Arrays.asList("-keypass", "changeit", "-keyalg", "RSA"));
    // Runs in broker.dir, so the relative store and certificate names land beside the broker's
    // files; output is discarded and only a zero exit code is checked.
    assertEquals(0, new ProcessBuilder(command).directory(broker.dir).redirectErrorStream(true)
                 .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
  }

  /** A key store of the client (none to present no certificate) and the server key as trust. */
  private static MqttConnectOptions sslOptions(String keyStore) {
    Properties props = new Properties();
    // The com.ibm.ssl properties are Paho's SSL settings; server.jks is the trust store for every
    // SSL client.
    props.setProperty("com.ibm.ssl.trustStore", broker.path("server.jks"));
    props.setProperty("com.ibm.ssl.trustStorePassword", "changeit");
    if (keyStore != null) {
      props.setProperty("com.ibm.ssl.keyStore", broker.path(keyStore));
      props.setProperty("com.ibm.ssl.keyStorePassword", "changeit");
    }
    MqttConnectOptions options = new MqttConnectOptions();
    options.setSSLProperties(props);
    options.setHttpsHostnameVerificationEnabled(false);
    return options;
  }

  /** A HiveMQ client that answers the server's challenge with the challenge and the suffix. */
  private static Mqtt5BlockingClient authClient(String id, String method, String suffix) {
    // A dynamic proxy implements the mechanism: getMethod returns the given method name.
    // onContinue reads the server's challenge, decodes it as ASCII and appends the suffix, e.g.
    // "nonce" + "-signed". Other methods return null.
    Mqtt5EnhancedAuthMechanism mechanism = (Mqtt5EnhancedAuthMechanism) Proxy.newProxyInstance(
        ConnectorsTest.class.getClassLoader(), new Class<?>[] { Mqtt5EnhancedAuthMechanism.class }, (proxy, m, args) -> {
          switch (m.getName()) {
          case "getMethod": return MqttUtf8String.of(method);
          case "getTimeout": return 10;
          case "onAuth": return CompletableFuture.completedFuture(null);
          case "onContinue":
            // args[1] is the server's AUTH message and args[2] the builder of the client's answer.
            ByteBuffer challenge = ((Mqtt5Auth) args[1]).getData().get();
            ((Mqtt5AuthBuilder) args[2]).data((StandardCharsets.US_ASCII.decode(challenge) + suffix).getBytes());
            return CompletableFuture.completedFuture(true);
          case "onAuthSuccess": return CompletableFuture.completedFuture(true);
          default: return null;
          }
        });
    // Enhanced auth runs over the plain TCP connector.
    return Mqtt5Client.builder().identifier(id).serverHost("127.0.0.1").serverPort(tcp).enhancedAuth(mechanism).buildBlocking();
  }

  /**
   * Returns the reason code of the refused CONNACK. A successful connect fails the test; the
   * return null after fail is never reached.
   */
  private static Mqtt5ConnAckReasonCode refusal(Mqtt5BlockingClient client) {
    try {
      client.connect();
      fail("connected");
      return null;
    } catch (Mqtt5ConnAckException exc) {
      return exc.getMqttMessage().getReasonCode();
    }
  }
}
