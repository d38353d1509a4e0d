/*
 * Runs one broker with the MqttAdapter service for the whole class and checks its MQTT behaviour
 * end to end with Paho 3.1.1 and 5 clients. startServer picks two free ports, writes the broker
 * configuration, builds the password and ACL files and only then starts the broker; stopServer
 * deletes it after the last test. Tests on port use the plain connector, those on aclPort the
 * connector with access control. Recorders put what the clients receive in the shared received
 * queue, which take and poll read, and two tests stop and start the broker midway to check what
 * persistent sessions keep.
 */
package com.talvevik.jorammq.mqtt.adapter;

import static com.talvevik.jorammq.mqtt.osgi.TestBroker.property;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvevik.jorammq.mqtt.accesscontrol.Password;
import com.talvevik.jorammq.mqtt.osgi.TestBroker;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.eclipse.paho.mqttv5.common.packet.UserProperty;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The broker jobs with Paho clients, through an agent server running the MqttAdapter service
 * (a plain connector and one with access control) and the OSGi activators of the program.
 */
public class MqttAdapterTest extends MqttClientTestBase {
  private static TestBroker broker;
  private static int port, aclPort;

  @BeforeClass
  public static void startServer() throws Exception {
    // Both ports are chosen before configure, since the service arguments below embed them.
    port = TestBroker.freePort();
    aclPort = TestBroker.freePort();
    broker = new TestBroker("mqtt-adapter",
        "com.talvevik.jorammq.mqtt.osgi.MqttServerActivator,com.talvevik.jorammq.mqtt.accesscontrol.AccessControlActivator");
    String prefix = "com.talvevik.jorammq.mqtt.";
    // The update period of 200 lets the access control pick up password entries added while the
    // broker runs, which thePasswordToolAddsAUser relies on; the second connector URL carries
    // accessControl=true, so only aclPort checks users.
    broker.configure(property(prefix + "accesscontrol.password.file", broker.path("passwd.properties"))
        + property(prefix + "accesscontrol.acl.file", broker.path("acl.xml"))
        + property(prefix + "accesscontrol.update.period", "200"),
        "<service class='com.talvevik.jorammq.mqtt.adapter.MqttAdapter' args='tcp://127.0.0.1:" + port
        + " tcp://127.0.0.1:" + aclPort + "?accessControl=true'/>");
    File passwd = new File(broker.dir, "passwd.properties");
    // The file is created empty first so that Password.main has a file to add the two users to.
    Files.write(passwd.toPath(), new byte[0]);
    Password.main(new String[] { passwd.getPath(), "admin", "admin" });
    Password.main(new String[] { passwd.getPath(), "user1", "user1" });
    // admin may use any client id and every topic; a user matching user.* must use a client id
    // starting with its name and a dash, may read and write under users/<name>/ and may only read
    // public/#.
    broker.write("acl.xml", "<acl><user name='admin'><clientId prefix=''/><topic filter='#'/></user>"
        + "<generic user='user.*'><clientId prefix='${user}-'/><topic filter='users/${user}/#' mode='rw'/>"
        + "<topic filter='public/#' mode='r'/></generic></acl>");
    broker.start();
  }

  @AfterClass
  public static void stopServer() throws Exception {
    broker.delete();
  }

  @Test
  public void connectsWithMqtt311And5() throws Exception {
    assertTrue(client(port, "c311", true).isConnected());
    // An empty client id makes the broker assign one, which the CONNACK must report.
    client5(port, "", true, null);
    assertNotNull(connack.getResponseProperties().getAssignedClientIdentifier());
  }

  @Test
  public void refusesAnUnknownProtocolVersion() throws Exception {
    try (Socket socket = new Socket("127.0.0.1", port)) {
      // Writes a hand-built CONNECT packet whose protocol version the broker does not support.
      socket.getOutputStream().write(new byte[] { 0x10, 13, 0, 4, 'M', 'Q', 'T', 'T', 6, 2, 0, 60, 0, 1, 'x' });
      socket.setSoTimeout(5000);
      InputStream in = socket.getInputStream();
      // The test passes when the broker ends the connection, by end of stream or by a reset; a
      // broker that keeps the socket open makes read throw SocketTimeoutException after 5 seconds,
      // which is not a SocketException and fails the test.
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
    // a/b/d matches neither filter, so exactly six messages are expected, one per QoS on each
    // topic.
    pub.publish("a/b/d", "no".getBytes(), 1, false);
    assertEquals(set("sub a/b/c a0 0", "sub a/b/c a1 1", "sub a/b/c a2 2",
                     "sub x/y/z x0 0", "sub x/y/z x1 1", "sub x/y/z x2 2"), take(6));
    sub.unsubscribe("a/+/c");
    pub.publish("a/b/c", "after".getBytes(), 1, false);
    pub.publish("x/1", "still".getBytes(), 1, false);
    assertEquals(set("sub x/1 still 1"), take(1));
    // Nothing more may come, which shows that a/b/c was no longer delivered after the unsubscribe.
    assertNull(received.poll(500, TimeUnit.MILLISECONDS));
  }

  @Test
  public void keepsDeliversAndClearsRetainedMessages() throws Exception {
    MqttClient pub = client(port, "pub-r", true);
    pub.publish("r/t", "kept".getBytes(), 1, true);
    client(port, "ret1", true).subscribe("r/#", 1);
    // The retained message reaches a subscriber that arrives after it was published, flagged as
    // retained.
    assertEquals(set("ret1 r/t kept 1 retained"), take(1));
    pub.publish("r/t", new byte[0], 1, true);
    // An empty retained payload clears the topic; the live subscriber still gets it, with an empty
    // payload and without the retained flag.
    assertEquals(set("ret1 r/t  1"), take(1));
    client(port, "ret2", true).subscribe("r/#", 1);
    // ret2 subscribes after the clear, so no retained message may reach it.
    assertNull(received.poll(500, TimeUnit.MILLISECONDS));
  }

  @Test
  public void publishesTheWillOfAClientThatDrops() throws Exception {
    client(port, "watcher", true).subscribe("will/#", 1);
    org.eclipse.paho.client.mqttv3.MqttAsyncClient willer =
        new org.eclipse.paho.client.mqttv3.MqttAsyncClient(url(port), "willer", new MemoryPersistence());
    // Added to clients so the shared cleanup closes it.
    clients.add(willer);
    MqttConnectOptions options = new MqttConnectOptions();
    options.setWill("will/willer", "gone".getBytes(), 1, false);
    willer.connect(options).waitForCompletion();
    // Drops the connection without sending DISCONNECT, so the broker treats it as lost and
    // publishes the will.
    willer.disconnectForcibly(0L, 100L, false);
    assertEquals(set("watcher will/willer gone 1"), take(1));
  }

  @Test
  public void keepsQos1MessagesOfPersistentSessionsAcrossARestart() throws Exception {
    client(port, "durable", false).subscribe("d/#", 1);
    client5(port, "expiring", true, null).subscribe("e/#", 1).waitForCompletion();
    // Both subscribers are gone before the publications, so the two messages can only reach them
    // through the sessions the broker keeps, even across the restart.
    closeClients();
    MqttClient pub = client(port, "pub-d", true);
    pub.publish("d/1", "away".getBytes(), 1, false);
    pub.publish("e/1", "away".getBytes(), 1, false);
    closeClients();
    broker.stop();
    broker.start();
    client(port, "durable", false);
    client5(port, "expiring", false, null);
    assertEquals(set("durable d/1 away 1", "expiring e/1 away 1"), take(2));
  }

  @Test
  public void keepsMqtt5CorrelationDataAndUserPropertiesLiveAndInAPersistentSession() throws Exception {
    MqttConnectionOptions options = new MqttConnectionOptions();
    options.setSessionExpiryInterval(60L);
    // The session expiry interval of 60 seconds keeps away5's session after it disconnects.
    client5(url(port), "away5", options, new PropertiesRecorder("away5")).subscribe("p5/#", 1).waitForCompletion();
    closeClients();
    client5(url(port), "live5", new MqttConnectionOptions(), new PropertiesRecorder("live5")).subscribe("p5/#", 1).waitForCompletion();
    org.eclipse.paho.mqttv5.common.MqttMessage msg = new org.eclipse.paho.mqttv5.common.MqttMessage("m".getBytes());
    msg.setQos(1);
    msg.setProperties(new MqttProperties());
    msg.getProperties().setCorrelationData("c1".getBytes());
    msg.getProperties().setUserProperties(Arrays.asList(new UserProperty("k", "v")));
    client5(port, "pub5", true, null).publish("p5/x", msg).waitForCompletion();
    // The live subscriber gets the correlation data and the user property of the publication.
    assertEquals(set("live5 p5/x m c1 k=v"), take(1));
    closeClients();
    broker.stop();
    broker.start();
    // Clean start off makes the reconnect resume the session kept across the restart, so the
    // queued message must still carry both MQTT 5 properties.
    options.setCleanStart(false);
    client5(url(port), "away5", options, new PropertiesRecorder("away5"));
    assertEquals(set("away5 p5/x m c1 k=v"), take(1));
  }

  /** Records "clientId topic payload correlationData key=value..." of MQTT 5 messages. */
  static class PropertiesRecorder extends Recorder {
    PropertiesRecorder(String id) {
      super(id);
    }

    public void messageArrived(String topic, org.eclipse.paho.mqttv5.common.MqttMessage msg) {
      // Example: payload "m", correlation data "c1" and one property k=v on topic p5/x for live5
      // give "live5 p5/x m c1 k=v".
      StringBuilder value = new StringBuilder(id + ' ' + topic + ' ' + new String(msg.getPayload()) + ' '
                                              + new String(msg.getProperties().getCorrelationData()));
      for (UserProperty property : msg.getProperties().getUserProperties())
        value.append(' ').append(property.getKey()).append('=').append(property.getValue());
      received.add(value.toString());
    }
  }

  @Test
  public void aSecondConnectionTakesOverTheClientId() throws Exception {
    client(port, "same", true);
    MqttClient second = client(port, "same", true);
    // Taking over the id drops the first connection, whose recorder reports it as "same lost".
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
    // The client id is cut off, so which member got a message is not checked, only that all ten
    // arrived.
    for (String msg : take(10)) messages.add(msg.substring(msg.indexOf(' ') + 1));
    assertEquals(expected, messages);
    // No eleventh message: each publication went to one member only.
    assertNull(received.poll(500, TimeUnit.MILLISECONDS));
  }

  @Test
  public void refusesWrongPasswordsAndWhatTheAclDoesNotGrant() throws Exception {
    try {
      client(aclPort, "admin-1", true, "admin", "bad");
      fail("connected with a wrong password");
    } catch (MqttSecurityException exc) {
      // A wrong password refuses the connection as not authorized.
      assertEquals(MqttSecurityException.REASON_CODE_NOT_AUTHORIZED, exc.getReasonCode());
    }
    client(aclPort, "admin-2", true, "admin", "admin").subscribe(new String[] { "users/#", "public/#" });
    MqttClient user = client(aclPort, "user1-a", true, "user1", "user1");
    // users/user1/# is granted at QoS 1, while private/x is outside user1's rules and gets 128,
    // the SUBACK failure code.
    assertArrayEquals(new int[] { 1, 128 },
                      user.subscribeWithResponse(new String[] { "users/user1/#", "private/x" }, new int[] { 1, 1 }).getGrantedQos());
    IMqttToken token = client5(aclPort, "user1-b", true, "user1").publish("public/a", "no".getBytes(), 1, false);
    token.waitForCompletion(5000L);
    // public/# is read-only for users, so the MQTT 5 PUBACK carries 0x87, Not authorized.
    assertArrayEquals(new int[] { 0x87 }, token.getReasonCodes());
    user.publish("users/user1/a", "ok".getBytes(), 1, false);
    // admin-2 subscribed users/#, so it gets user1's publication alongside user1's own
    // subscription.
    assertEquals(set("admin-2 users/user1/a ok 1", "user1-a users/user1/a ok 1"), take(2));
    assertNull(received.poll(500, TimeUnit.MILLISECONDS));
  }

  @Test
  public void thePasswordToolAddsAUser() throws Exception {
    // A user name may hold a '$', which the generic rules put in the user's filters as it is; user8
    // is written as older files hold it, by the unsalted SHA-512 digest of its password.
    File passwd = new File(broker.path("passwd.properties"));
    for (String name : new String[] { "user9", "user$9", "user8" }) {
      if (name.equals("user8"))
        Files.write(passwd.toPath(), ("user8=" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-512")
            .digest("pw9".getBytes())) + "\n").getBytes(), StandardOpenOption.APPEND);
      else
        Password.main(new String[] { passwd.getPath(), name, "pw9" });
      // The access control rereads the file only every 200 ms, so the login is retried every 200
      // ms for up to 10 seconds before the last refusal is thrown.
      long end = System.currentTimeMillis() + 10000L;
      while (true) {
        try {
          client(aclPort, name + "-a", true, name, "pw9");
          break;
        } catch (MqttSecurityException exc) {
          if (System.currentTimeMillis() > end) throw exc;
          Thread.sleep(200L);
        }
      }
    }
    // Each password is stored with a salt of its own.
    Properties stored = new Properties();
    try (InputStream in = new FileInputStream(passwd)) {
      stored.load(in);
    }
    // Both users have the password pw9, so equal stored values would mean the salt was not per
    // user.
    assertNotEquals(stored.getProperty("user9"), stored.getProperty("user$9"));
  }
}
