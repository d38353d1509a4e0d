package com.talvevik.jorammq.mqtt.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvevik.jorammq.mqtt.accesscontrol.AccessControlActivator;
import com.talvevik.jorammq.mqtt.accesscontrol.Password;
import com.talvevik.jorammq.mqtt.osgi.MqttServerActivator;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.common.Debug;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.felix.framework.Felix;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The broker jobs with Paho clients, through an agent server running the MqttAdapter service
 * (a plain connector and one with access control) and the OSGi activators of the program.
 */
public class MqttAdapterTest {
  static File dir;
  private static int port, aclPort;
  private static Felix felix;
  static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
  private final List<Object> clients = new ArrayList<Object>();
  private IMqttToken connack;

  @BeforeClass
  public static void startServer() throws Exception {
    dir = Files.createTempDirectory("mqtt-adapter").toFile();
    // The server logs its warnings in the directory of the test.
    write("a3debug.cfg", "handler.f.type file\nhandler.f.output " + new File(dir, "server.log")
          + "\nlogger.root.handler.0 f\nlogger.root.level WARN\n");
    System.setProperty(Debug.DEBUG_DIR_PROPERTY, dir.getPath());
    port = freePort();
    aclPort = freePort();
    File passwd = new File(dir, "passwd.properties");
    Files.write(passwd.toPath(), new byte[0]);
    Password.main(new String[] { passwd.getPath(), "admin", "admin" });
    Password.main(new String[] { passwd.getPath(), "user1", "user1" });
    write("acl.xml", "<acl><user name='admin'><clientId prefix=''/><topic filter='#'/></user>"
        + "<generic user='user.*'><clientId prefix='${user}-'/><topic filter='users/${user}/#' mode='rw'/>"
        + "<topic filter='public/#' mode='r'/></generic></acl>");
    String prefix = "com.talvevik.jorammq.mqtt.";
    write("a3servers.xml", "<config>" + property("Transaction", "com.talvevik.txlog.TxLogTransaction")
        + property(prefix + "dataPath", new File(dir, "s0").getPath())
        + property(prefix + "accesscontrol.password.file", passwd.getPath())
        + property(prefix + "accesscontrol.acl.file", new File(dir, "acl.xml").getPath())
        + property(prefix + "accesscontrol.update.period", "200")
        + "<server id='0' name='S0' hostname='localhost'>"
        + "<service class='org.objectweb.joram.mom.proxies.ConnectionManager' args='root root'/>"
        + "<service class='com.talvevik.jorammq.mqtt.adapter.MqttAdapter' args='tcp://127.0.0.1:" + port
        + " tcp://127.0.0.1:" + aclPort + "?accessControl=true'/></server></config>");
    System.setProperty(AgentServer.CFG_DIR_PROPERTY, dir.getPath());
    startBroker();
  }

  @AfterClass
  public static void stopServer() throws Exception {
    stopBroker();
    System.clearProperty(AgentServer.CFG_DIR_PROPERTY);
    System.clearProperty(Debug.DEBUG_DIR_PROPERTY);
    try (Stream<Path> paths = Files.walk(dir.toPath())) {
      paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }
  }

  /** The start of the program: the agent server, then the OSGi activators. */
  static void startBroker() throws Exception {
    AgentServer.init(new String[] { "0", new File(dir, "s0").getPath() });
    AgentServer.start();
    Map<String, Object> config = new HashMap<String, Object>();
    config.put("org.osgi.framework.storage", new File(dir, "felix").getPath());
    config.put("felix.systembundle.activators",
               Arrays.asList(new MqttServerActivator(), new AccessControlActivator()));
    felix = new Felix(config);
    felix.start();
  }

  static void stopBroker() throws Exception {
    felix.stop();
    felix.waitForStop(10000L);
    AgentServer.stop();
  }

  @Before
  public void clear() {
    received.clear();
  }

  @After
  public void closeClients() throws Exception {
    for (Object client : clients) {
      try {
        if (client instanceof MqttClient) {
          if (((MqttClient) client).isConnected()) ((MqttClient) client).disconnect();
          ((MqttClient) client).close();
        } else if (client instanceof org.eclipse.paho.client.mqttv3.MqttAsyncClient) {
          ((org.eclipse.paho.client.mqttv3.MqttAsyncClient) client).close();
        } else {
          MqttAsyncClient client5 = (MqttAsyncClient) client;
          if (client5.isConnected()) client5.disconnect().waitForCompletion();
          client5.close();
        }
      } catch (Exception exc) {}
    }
    clients.clear();
  }

  @Test
  public void connectsWithMqtt311And5() throws Exception {
    assertTrue(client(port, "c311", true).isConnected());
    client5(port, "", true, null);
    assertNotNull(connack.getResponseProperties().getAssignedClientIdentifier());
  }

  @Test
  public void refusesAnUnknownProtocolVersion() throws Exception {
    try (Socket socket = new Socket("127.0.0.1", port)) {
      socket.getOutputStream().write(new byte[] { 0x10, 13, 0, 4, 'M', 'Q', 'T', 'T', 6, 2, 0, 60, 0, 1, 'x' });
      socket.setSoTimeout(5000);
      InputStream in = socket.getInputStream();
      try {
        while (in.read() >= 0);
      } catch (SocketException reset) {}
    }
  }

  @Test
  public void deliversQos012OnWildcardsUntilUnsubscribed() throws Exception {
    MqttClient sub = client(port, "sub", true);
    sub.subscribe(new String[] { "a/+/c", "x/#" }, new int[] { 2, 2 });
    MqttClient pub = client(port, "pub", true);
    for (int qos = 0; qos < 3; qos++) {
      pub.publish("a/b/c", ("a" + qos).getBytes(), qos, false);
      pub.publish("x/y/z", ("x" + qos).getBytes(), qos, false);
    }
    pub.publish("a/b/d", "no".getBytes(), 1, false);
    assertEquals(set("sub a/b/c a0 0", "sub a/b/c a1 1", "sub a/b/c a2 2",
                     "sub x/y/z x0 0", "sub x/y/z x1 1", "sub x/y/z x2 2"), take(6));
    sub.unsubscribe("a/+/c");
    pub.publish("a/b/c", "after".getBytes(), 1, false);
    pub.publish("x/1", "still".getBytes(), 1, false);
    assertEquals(set("sub x/1 still 1"), take(1));
    assertNull(received.poll(500, TimeUnit.MILLISECONDS));
  }

  @Test
  public void keepsDeliversAndClearsRetainedMessages() throws Exception {
    MqttClient pub = client(port, "pub-r", true);
    pub.publish("r/t", "kept".getBytes(), 1, true);
    client(port, "ret1", true).subscribe("r/#", 1);
    assertEquals(set("ret1 r/t kept 1 retained"), take(1));
    pub.publish("r/t", new byte[0], 1, true);
    assertEquals(set("ret1 r/t  1"), take(1));
    client(port, "ret2", true).subscribe("r/#", 1);
    assertNull(received.poll(500, TimeUnit.MILLISECONDS));
  }

  @Test
  public void publishesTheWillOfAClientThatDrops() throws Exception {
    client(port, "watcher", true).subscribe("will/#", 1);
    org.eclipse.paho.client.mqttv3.MqttAsyncClient willer =
        new org.eclipse.paho.client.mqttv3.MqttAsyncClient(url(port), "willer", new MemoryPersistence());
    clients.add(willer);
    MqttConnectOptions options = new MqttConnectOptions();
    options.setWill("will/willer", "gone".getBytes(), 1, false);
    willer.connect(options).waitForCompletion();
    willer.disconnectForcibly(0L, 100L, false);
    assertEquals(set("watcher will/willer gone 1"), take(1));
  }

  @Test
  public void keepsQos1MessagesOfPersistentSessionsAcrossARestart() throws Exception {
    client(port, "durable", false).subscribe("d/#", 1);
    client5(port, "expiring", true, null).subscribe("e/#", 1).waitForCompletion();
    closeClients();
    MqttClient pub = client(port, "pub-d", true);
    pub.publish("d/1", "away".getBytes(), 1, false);
    pub.publish("e/1", "away".getBytes(), 1, false);
    closeClients();
    stopBroker();
    startBroker();
    client(port, "durable", false);
    client5(port, "expiring", false, null);
    assertEquals(set("durable d/1 away 1", "expiring e/1 away 1"), take(2));
  }

  @Test
  public void aSecondConnectionTakesOverTheClientId() throws Exception {
    client(port, "same", true);
    MqttClient second = client(port, "same", true);
    assertEquals(set("same lost"), take(1));
    assertTrue(second.isConnected());
  }

  @Test
  public void givesEachMessageToOneMemberOfASharedSubscription() throws Exception {
    client(port, "member1", true).subscribe("$share/g/s/t", 1);
    client(port, "member2", true).subscribe("$share/g/s/t", 1);
    MqttClient pub = client(port, "pub-s", true);
    Set<String> expected = new HashSet<String>();
    for (int i = 0; i < 10; i++) {
      pub.publish("s/t", ("s" + i).getBytes(), 1, false);
      expected.add("s/t s" + i + " 1");
    }
    Set<String> messages = new HashSet<String>();
    for (String msg : take(10)) messages.add(msg.substring(msg.indexOf(' ') + 1));
    assertEquals(expected, messages);
    assertNull(received.poll(500, TimeUnit.MILLISECONDS));
  }

  @Test
  public void refusesWrongPasswordsAndWhatTheAclDoesNotGrant() throws Exception {
    try {
      client(aclPort, "admin-1", true, "admin", "bad");
      fail("connected with a wrong password");
    } catch (MqttSecurityException exc) {
      assertEquals(MqttSecurityException.REASON_CODE_NOT_AUTHORIZED, exc.getReasonCode());
    }
    client(aclPort, "admin-2", true, "admin", "admin").subscribe(new String[] { "users/#", "public/#" });
    MqttClient user = client(aclPort, "user1-a", true, "user1", "user1");
    assertArrayEquals(new int[] { 1, 128 },
                      user.subscribeWithResponse(new String[] { "users/user1/#", "private/x" }, new int[] { 1, 1 }).getGrantedQos());
    IMqttToken token = client5(aclPort, "user1-b", true, "user1").publish("public/a", "no".getBytes(), 1, false);
    token.waitForCompletion(5000L);
    assertArrayEquals(new int[] { 0x87 }, token.getReasonCodes());
    user.publish("users/user1/a", "ok".getBytes(), 1, false);
    assertEquals(set("admin-2 users/user1/a ok 1", "user1-a users/user1/a ok 1"), take(2));
    assertNull(received.poll(500, TimeUnit.MILLISECONDS));
  }

  @Test
  public void thePasswordToolAddsAUser() throws Exception {
    Password.main(new String[] { new File(dir, "passwd.properties").getPath(), "user9", "pw9" });
    long end = System.currentTimeMillis() + 10000L;
    while (true) {
      try {
        client(aclPort, "user9-a", true, "user9", "pw9");
        return;
      } catch (MqttSecurityException exc) {
        if (System.currentTimeMillis() > end) throw exc;
        Thread.sleep(200L);
      }
    }
  }

  // ------------------------------------------------------------ helpers

  private MqttClient client(int port, String id, boolean clean) throws Exception {
    return client(port, id, clean, null, null);
  }

  private MqttClient client(int port, String id, boolean clean, String user, String password) throws Exception {
    MqttClient client = new MqttClient(url(port), id, new MemoryPersistence());
    clients.add(client);
    client.setCallback(new Recorder(id));
    MqttConnectOptions options = new MqttConnectOptions();
    options.setCleanSession(clean);
    options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
    if (user != null) {
      options.setUserName(user);
      options.setPassword(password.toCharArray());
    }
    client.connect(options);
    return client;
  }

  /** An MQTT 5 client whose session is kept 60 s; the user's password is its name. */
  private MqttAsyncClient client5(int port, String id, boolean cleanStart, String user) throws Exception {
    MqttAsyncClient client = new MqttAsyncClient(url(port), id, new org.eclipse.paho.mqttv5.client.persist.MemoryPersistence());
    clients.add(client);
    client.setCallback(new Recorder(id));
    MqttConnectionOptions options = new MqttConnectionOptions();
    options.setCleanStart(cleanStart);
    options.setSessionExpiryInterval(60L);
    if (user != null) {
      options.setUserName(user);
      options.setPassword(user.getBytes());
    }
    connack = client.connect(options);
    connack.waitForCompletion();
    return client;
  }

  static String url(int port) {
    return "tcp://127.0.0.1:" + port;
  }

  static Set<String> set(String... values) {
    return new HashSet<String>(Arrays.asList(values));
  }

  /** Waits for count messages, at most 10 s each. */
  static Set<String> take(int count) throws InterruptedException {
    Set<String> values = new HashSet<String>();
    for (int i = 0; i < count; i++) {
      String value = received.poll(10, TimeUnit.SECONDS);
      if (value == null) fail("Received " + values + ", expected " + count);
      values.add(value);
    }
    return values;
  }

  static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  static String property(String name, String value) {
    return "<property name='" + name + "' value='" + value + "'/>";
  }

  static void write(String name, String content) throws Exception {
    Files.write(new File(dir, name).toPath(), content.getBytes());
  }

  /** Records "clientId topic payload qos [retained]" of MQTT 3 and 5 clients, and lost connections. */
  static class Recorder implements org.eclipse.paho.client.mqttv3.MqttCallback, org.eclipse.paho.mqttv5.client.MqttCallback {
    private String id;

    Recorder(String id) {
      this.id = id;
    }

    private void add(String topic, byte[] payload, int qos, boolean retained) {
      received.add(id + ' ' + topic + ' ' + new String(payload) + ' ' + qos + (retained ? " retained" : ""));
    }

    public void connectionLost(Throwable cause) {
      received.add(id + " lost");
    }

    public void messageArrived(String topic, MqttMessage msg) {
      add(topic, msg.getPayload(), msg.getQos(), msg.isRetained());
    }

    public void messageArrived(String topic, org.eclipse.paho.mqttv5.common.MqttMessage msg) {
      add(topic, msg.getPayload(), msg.getQos(), msg.isRetained());
    }

    public void deliveryComplete(IMqttDeliveryToken token) {}

    public void deliveryComplete(IMqttToken token) {}

    public void disconnected(MqttDisconnectResponse response) {}

    public void mqttErrorOccurred(MqttException exc) {}

    public void connectComplete(boolean reconnect, String serverURI) {}

    public void authPacketArrived(int reasonCode, MqttProperties properties) {}
  }
}
