/*
 * Starts a broker with the MQTT server and shell activators, a Joram TcpProxyService for JMS
 * clients and an MqttAdapter TCP connector. Its check and $SYS periods and its warning threshold
 * are 1, and message ids use the grouped list factory. Tests read the adapter's state through
 * console commands run by execute, through MBeans on the platform MBean server, through a $SYS
 * topic, and through JMS clients on the default MqttTopic. Two tests stop and restart the broker;
 * one reads the stopped server's store with DataStoreViewer.
 */
package com.talvevik.jorammq.mqtt.adapter;

import static com.talvevik.jorammq.mqtt.osgi.TestBroker.property;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talvevik.jorammq.mqtt.JmxHelper;
import com.talvevik.jorammq.mqtt.JoramMQJmxHelper;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttTopic;
import com.talvevik.jorammq.mqtt.adapter.util.DataStoreViewer;
import com.talvevik.jorammq.mqtt.osgi.TestBroker;

import java.lang.management.ManagementFactory;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.objectweb.joram.client.jms.tcp.TcpConnectionFactory;

/**
 * The management of the broker, through the MBeans and the shell's console commands that read them,
 * its statistics, the JMS clients of the MqttTopic, and the offline view of its store.
 */
public class ManagementTest extends MqttClientTestBase {
  private static TestBroker broker;
  private static int port, jmsPort;
  /**
   * The platform MBean server, where the tests find the adapter's connector, connection and
   * manager MBeans.
   */
  private static final MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();

  @BeforeClass
  public static void startServer() throws Exception {
    port = TestBroker.freePort();
    jmsPort = TestBroker.freePort();
    broker = new TestBroker("mqtt-management",
        "com.talvevik.jorammq.mqtt.osgi.MqttServerActivator,com.talvevik.jorammq.mqtt.shell.MqttShellActivator");
    // A warning threshold of 1 makes two waiting messages exceed it, which
    // clientManagerOperationsThroughTheConsole expects in the log.
    broker.configure(property("com.talvevik.jorammq.checkClientContext.period", "1")
        + property("com.talvevik.jorammq.warnMaxToDeliverMessageCount", "1")
        + property("com.talvevik.jorammq.mqtt.sysTopic.period", "1")
        + property("org.objectweb.joram.mom.util.message.id.list.factory.class",
                   "com.talvevik.jorammq.mom.subscription.GroupedMessageIdListFactory"),
        "<service class='org.objectweb.joram.mom.proxies.tcp.TcpProxyService' args='" + jmsPort + "'/>"
        + "<service class='com.talvevik.jorammq.mqtt.adapter.MqttAdapter' args='tcp://127.0.0.1:" + port + "'/>");
    broker.start();
  }

  @AfterClass
  public static void stopServer() throws Exception {
    broker.delete();
  }

  @Test
  public void adapterMBeanThroughTheConsole() throws Exception {
    client(port, "shown", true);
    assertEquals(MetaData.version, execute("joramMQVersion"));
    // The version must be a real value, not just the protocol name.
    assertNotEquals("MQTT", MetaData.version);
    assertEquals("MQTTConnection ClientId=shown from 127.0.0.1 OK", execute("dumpConnections"));
    assertEquals(execute("dumpConnections"), execute("dumpConnection shown"));
    assertTrue(execute("publishReceivedRate").matches("[0-9.]+"));
    // The connector is named "tcp-" + port, as in the connection count command.
    assertEquals("tcp-" + port + ".ConnectionCount : 1", execute("connectionCount tcp-" + port));
    // Closing the connection makes the client report "lost" through the inherited callback.
    assertEquals("Connection closed: shown", execute("closeConnection shown"));
    assertEquals(set("shown lost"), take(1));
  }

  @Test
  public void connectionAndConnectorMBeans() throws Exception {
    client(port, "watched", true);
    ObjectName connector = JmxHelper.createConnectorName("localhost", "tcp-" + port);
    // The await result is asserted, so the test fails if the client never shows up in the count.
    assertTrue(await(() -> MqttAdapter.getAdapter().getConnectionCount() == 1));
    ObjectName connection = JmxHelper.createConnectionName("localhost", "watched");
    // The connection MBean exists only while enabled; after disabling it is unregistered.
    JoramMQJmxHelper.getHelper().enableConnectionMBean("localhost", "watched");
    assertEquals("127.0.0.1", mbeans.getAttribute(connection, "RemoteHostAddress"));
    JoramMQJmxHelper.getHelper().disableConnectionMBean("localhost", "watched");
    assertFalse(mbeans.isRegistered(connection));

    // While the connector is suspended, a new connect does not complete within one second.
    mbeans.invoke(connector, "suspend", null, null);
    MqttAsyncClient late = new MqttAsyncClient(url(port), "late", new MemoryPersistence());
    clients.add(late);
    IMqttToken token = late.connect();
    Thread.sleep(1000L);
    assertFalse(token.isComplete());
    // After resume the pending connect completes, giving 2 connections: watched and late.
    mbeans.invoke(connector, "resume", null, null);
    token.waitForCompletion(10000L);
    assertEquals(2, mbeans.getAttribute(connector, "ConnectionCount"));
  }

  @Test
  public void statisticsOnTheMBeanAndOnSys() throws Exception {
    MqttClient client = client(port, "stats", true);
    client.subscribe("$SYS/broker/publish/messages/received", 0);
    // The counter is shared by every publisher, so the check after three publishes uses >= before
    // + 3.
    long before = (Long) mbeans.getAttribute(JmxHelper.createConnectorManagerName("localhost"), "PublishReceivedCount");
    for (int i = 0; i < 3; i++) client.publish("st/1", "s".getBytes(), 1, false);
    assertTrue((Long) mbeans.getAttribute(JmxHelper.createConnectorManagerName("localhost"), "PublishReceivedCount") >= before + 3);
    long end = System.currentTimeMillis() + 10000L;
    String count = "";
    // Polls until a $SYS message reports at least 3 received publishes (one digit 3 to 9, or two
    // or more digits) or 10 seconds pass; each $SYS period publishes a fresh value.
    while (! count.matches("stats \\$SYS/broker/publish/messages/received ([3-9]|\\d\\d+) 0.*") && System.currentTimeMillis() < end)
      count = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    assertTrue(count, count.matches("stats \\$SYS/broker/publish/messages/received ([3-9]|\\d\\d+) 0.*"));
  }

  @Test
  public void clientManagerOperationsThroughTheConsole() throws Exception {
    // cleanSession false keeps both sessions after closeClients, so each holds the two messages
    // published next.
    client(port, "dur-a", false).subscribe("d/#", 1);
    client(port, "dur-b", false).subscribe("d/#", 1);
    closeClients();
    MqttClient pub = client(port, "pub", true);
    pub.publish("d/1", "1".getBytes(), 1, false);
    pub.publish("d/2", "2".getBytes(), 1, false);
    // The order of the two ids is not fixed, hence the pattern.
    assertTrue(execute("dumpDurableClientIds").matches("\\[dur-., dur-.\\]"));
    assertTrue(execute("dumpClient dur-a").contains("Waiting: 2"));
    // With threshold 1, dur-a's 2 waiting messages are reported.
    assertTrue(execute("checkToDeliverMessageCount 1").contains("dur-a: MaxToDeliver=2"));
    // An age of 0 lists dur-b among the disconnected clients.
    assertTrue(execute("checkDisconnectionTime 0").contains("dur-b: LastConnection="));
    assertEquals("d/# (1, false)", execute("getSubscriptions dur-a"));
    assertTrue(execute("cleanExpiredMessages").contains("\"dur-a\" expired=0"));
    // The periodic check, running every period of 1, logs the same count as a warning.
    assertTrue(await(() -> broker.log().contains("Client dur-a, MaxToDeliver=2")));
    assertTrue(execute("deleteSessions dur-a").contains("\"dur-a\" OK"));
    // The pattern and age 0 remove dur-b after dur-a was deleted, until no durable id is left.
    assertTrue(execute("deleteOldSessions \"dur-.*\" 0").contains("dur-b:"));
    assertTrue(await(() -> execute("dumpDurableClientIds").equals("[]")));
  }

  @Test
  public void jmsAndMqttClientsShareTheMqttTopic() throws Exception {
    Connection cnx = TcpConnectionFactory.create("127.0.0.1", jmsPort).createConnection("root", "root");
    try {
      // The default MqttTopic's agent id, as a string, names the JMS topic shared with MQTT
      // clients.
      Topic topic = org.objectweb.joram.client.jms.Topic.createTopic(MqttTopic.getDefault((short) 0, false).toString(), "MqttTopic");
      Session session = cnx.createSession(false, Session.AUTO_ACKNOWLEDGE);
      MessageConsumer consumer = session.createConsumer(topic);
      cnx.start();
      MqttClient client = client(port, "mqtt-jms", true);
      client.subscribe("mj/#", 1);
      client.publish("jm/1", "to-jms".getBytes(), 1, false);
      Message msg = consumer.receive(10000L);
      // An MQTT publish to jm/1 at QoS 1 reaches the JMS consumer with its topic, QoS and retain
      // as properties.
      assertEquals("jm/1 1 false", msg.getStringProperty("JMS_JORAM_MQTT_TOPIC") + " "
                   + msg.getObjectProperty("JMS_JORAM_MQTT_QOS") + " " + msg.getObjectProperty("JMS_JORAM_MQTT_RETAIN"));
      assertNotNull(msg.getJMSDestination());

      BytesMessage bytes = session.createBytesMessage();
      bytes.writeBytes("from-jms".getBytes());
      bytes.setStringProperty("JMS_JORAM_MQTT_TOPIC", "mj/1");
      bytes.setIntProperty("JMS_JORAM_MQTT_QOS", 1);
      session.createProducer(topic).send(bytes);
      // A JMS BytesMessage carrying the topic and QoS properties reaches the MQTT subscriber of
      // mj/#.
      assertEquals(set("mqtt-jms mj/1 from-jms 1"), take(1));
      // With no QoS property, a persistent message goes at QoS 1; a message that is not a
      // BytesMessage goes with an empty payload.
      bytes.clearProperties();
      // clearProperties keeps the body, so mj/2 still carries "from-jms".
      bytes.setStringProperty("JMS_JORAM_MQTT_TOPIC", "mj/2");
      session.createProducer(topic).send(bytes);
      Message text = session.createTextMessage("text");
      text.setStringProperty("JMS_JORAM_MQTT_TOPIC", "mj/3");
      session.createProducer(topic).send(text);
      // The text message arrives with an empty payload, hence the two spaces in "mj/3  1".
      assertEquals(set("mqtt-jms mj/2 from-jms 1", "mqtt-jms mj/3  1"), take(2));
    } finally {
      cnx.close();
    }
  }

  @Test
  public void durableJmsSubscriptionKeepsItsMessagesInOrderAcrossRestarts() throws Exception {
    Topic topic = org.objectweb.joram.client.jms.Topic.createTopic(MqttTopic.getDefault((short) 0, false).toString(), "MqttTopic");
    // The message ids of the subscription are stored in groups of 1001 at most: the first 1001
    // fill a group, and the one sent after a restart opens a new group, which must neither take
    // the name of the first nor load before it.
    int[] sent = { 0, 1001, 1002 };
    // Phase 1 sends messages 0 to 1000 and phase 2 sends 1001, each followed by a restart. Phase 3
    // receives all 1002 and checks their order.
    for (int phase = 1; phase <= 3; phase++) {
      Connection cnx = TcpConnectionFactory.create("127.0.0.1", jmsPort).createConnection("root", "root");
      cnx.setClientID("durable-jms");
      try {
        Session session = cnx.createSession(true, Session.SESSION_TRANSACTED);
        // The durable subscription is created in each phase, so it exists before phase 1 sends. It
        // is closed before sending so messages accumulate.
        MessageConsumer consumer = session.createDurableSubscriber(topic, "kept");
        if (phase < 3) {
          consumer.close();
          MessageProducer producer = session.createProducer(topic);
          for (int i = sent[phase - 1]; i < sent[phase]; i++) {
            Message msg = session.createTextMessage(Integer.toString(i));
            msg.setStringProperty("JMS_JORAM_MQTT_TOPIC", "kept");
            producer.send(msg);
          }
          // The transacted session sends nothing until commit.
          session.commit();
        } else {
          cnx.start();
          for (int i = 0; i < sent[2]; i++)
            assertEquals(Integer.toString(i), ((TextMessage) consumer.receive(10000L)).getText());
          session.commit();
          consumer.close();
          // Removing the subscription leaves no stored messages for later tests.
          session.unsubscribe("kept");
        }
      } finally {
        cnx.close();
      }
      if (phase < 3) {
        // The restart makes the broker reload the subscription's message id groups from its store.
        broker.stop();
        broker.start();
      }
    }
  }

  @Test
  public void dataStoreViewerListsTheSessionsOfAStoppedServer() throws Exception {
    // Two durable sessions are left offline before the broker stops, so its store is closed before
    // DataStoreViewer opens the s0 directory.
    client(port, "stored", false).subscribe("v/#", 1);
    client(port, "stored-too", false);
    closeClients();
    broker.stop();
    DataStoreViewer viewer = new DataStoreViewer(broker.path("s0"));
    viewer.init();
    try {
      // Exactly one context is returned for the name "stored".
      assertEquals(1, viewer.retrieveMqttClientContexts("stored").length);
    } finally {
      // The viewer is closed before the broker restarts on the same store.
      viewer.close();
      broker.start();
    }
    // The session is deleted so later tests do not see it.
    assertTrue(execute("deleteSessions stored").contains("\"stored\" OK"));
  }

  /** A jorammq:mqtt: console command, and what it printed, trimmed. */
  private static String execute(String command) {
    // Checked exceptions of the console are rethrown unchecked so tests and await lambdas can call
    // this directly.
    try {
      return broker.execute("jorammq:mqtt:" + command).trim();
    } catch (Exception exc) {
      throw new RuntimeException(exc);
    }
  }
}
