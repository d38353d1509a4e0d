/*
 * Starts one Joram agent server in a temporary directory, with a JMS TCP proxy, a JNDI server and
 * the MQTT adapter on free ports, then creates a user and queues and opens one JMS session that
 * every test shares. Each test starts a bridge activator with a proxied bundle context, feeds it
 * files, JMS messages or MQTT publishes, and polls for the effect and for MBean attributes. Each
 * test stops its activator in a finally block, so a failed assertion does not leave a bridge
 * running for the next test.
 */
package com.talvevik.jorammq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.objectweb.joram.client.jms.Queue;
import org.objectweb.joram.client.jms.admin.AdminModule;
import org.objectweb.joram.client.jms.admin.User;
import org.objectweb.joram.client.jms.tcp.TcpConnectionFactory;
import org.objectweb.util.monolog.api.BasicLevel;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.common.Debug;

/**
 * The JMS bridges (FileToMQ, MQtoFile, MQBridge) against a real Joram server with its
 * JNDI server and the MQTT broker, driven through their activators as the launcher starts them.
 */
public class JmsBridgesTest {
  /**
   * Shared by all tests and set once in startServer; nothing resets them between tests, so
   * directories and queues carry over.
   */
  static File dir;
  static int jmsPort, jndiPort, mqttPort;
  static InitialContext jndi;
  static Connection cnx;
  static Session session;

  @BeforeClass
  public static void startServer() throws Exception {
    dir = Files.createTempDirectory("jmsbridges").toFile();
    jmsPort = freePort();
    jndiPort = freePort();
    mqttPort = freePort();
    // The configuration goes into dir, and CFG_DIR_PROPERTY is pointed at dir before init, because
    // init reads a3servers.xml from that directory.
    Files.writeString(new File(dir, "a3servers.xml").toPath(),
        "<config><property name=\"Transaction\" value=\"com.talvevik.txlog.TxLogTransaction\"/>"
        + "<property name=\"com.talvevik.jorammq.mqtt.dataPath\" value=\"" + dir.getPath() + "\"/>"
        + "<server id=\"0\" name=\"S0\" hostname=\"localhost\">"
        + "<service class=\"org.objectweb.joram.mom.proxies.ConnectionManager\" args=\"root root\"/>"
        + "<service class=\"org.objectweb.joram.mom.proxies.tcp.TcpProxyService\" args=\"" + jmsPort + "\"/>"
        + "<service class=\"fr.dyade.aaa.jndi2.server.JndiServer\" args=\"" + jndiPort + "\"/>"
        + "<service class=\"com.talvevik.jorammq.mqtt.adapter.MqttAdapter\" args=\"tcp://127.0.0.1:" + mqttPort + "\"/>"
        + "</server></config>");
    System.setProperty(AgentServer.CFG_DIR_PROPERTY, dir.getPath());
    AgentServer.init(new String[] { "0", new File(dir, "s0").getPath() });
    AgentServer.start();

    Properties env = new Properties();
    env.setProperty(Context.INITIAL_CONTEXT_FACTORY, "fr.dyade.aaa.jndi2.client.NamingContextFactory");
    env.setProperty(Context.PROVIDER_URL, "scn://localhost:" + jndiPort);
    jndi = new InitialContext(env);
    // This admin session is used only to create the user, bind the factory and create the queues;
    // it is closed again before the test connection opens.
    AdminModule.connect("localhost", jmsPort, "root", "root", 60);
    User.create("bridge", "bridge");
    jndi.rebind("cf", TcpConnectionFactory.create("localhost", jmsPort));
    // MQBridge looks its destinations up as <cf>_<stream name>
    for (String name : new String[] { "orders", "files", "cf_sensors" }) {
      Queue queue = Queue.create(name);
      // Free reading and writing let the bridge user use the queues without granting it rights
      // queue by queue.
      queue.setFreeReading();
      queue.setFreeWriting();
      jndi.rebind(name, queue);
    }
    AdminModule.disconnect();
    // The test's own connection uses the same user that context() hands to the bridges;
    // cnx.start() below is needed, or receive would never get a message.
    cnx = ((ConnectionFactory) jndi.lookup("cf")).createConnection("bridge", "bridge");
    session = cnx.createSession(false, Session.AUTO_ACKNOWLEDGE);
    cnx.start();
  }

  @AfterClass
  public static void stopServer() throws Exception {
    cnx.close();
    AgentServer.stop();
  }

  /**
   * Binding port 0 lets the system pick a free port; the socket is closed on return and only its
   * number is kept.
   */
  static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** A bundle context whose properties are the given settings, prefixed. */
  static BundleContext context(String prefix, String... settings) {
    Map<String, String> props = new HashMap<String, String>();
    // Settings are name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException; for
    // example, ("p.", "delay", "100") gives p.delay=100.
    for (int i = 0; i < settings.length; i += 2)
      props.put(prefix + settings[i], settings[i + 1]);
    // The JNDI URL and credentials are put after the settings, so they override the same keys
    // given there.
    props.put(prefix + "jndi.url", "scn://localhost:" + jndiPort);
    props.put(prefix + "jms.user", "bridge");
    props.put(prefix + "jms.password", "bridge");
    // Only getProperty is answered, from the map; every other BundleContext method returns null.
    return (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
        new Class<?>[] { BundleContext.class },
        (proxy, method, args) -> "getProperty".equals(method.getName()) ? props.get(args[0]) : null);
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls up to 200 times, 50 ms apart (about 10 s); the final check makes a timeout fail the
    // test.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
      Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  static Object attribute(String name, String attribute) throws Exception {
    // For example, "manager=FileToMQ,stream=out" reads
    // com.talvevik.jorammq:host=localhost,manager=FileToMQ,stream=out.
    return ManagementFactory.getPlatformMBeanServer()
        .getAttribute(new ObjectName("com.talvevik.jorammq:host=localhost," + name), attribute);
  }

  @Test
  public void fileToMQSendsEachFileToTheDestinationOfItsDirectoryOrMovesItToError() throws Exception {
    File orders = new File(dir, "in/orders");
    // orders has a queue of that name bound in JNDI; nowhere has none, so its file is expected to
    // end in error/.
    File nowhere = new File(dir, "in/nowhere");
    BundleActivator activator = new com.talvevik.jorammq.filetomq.BridgeActivator();
    activator.start(context("com.talvevik.jorammq.filetomq.",
        "directory.list", orders.getPath() + File.pathSeparator + nowhere.getPath(),
        "delay", "100", "archive", "true"));
    try {
      File order = new File(orders, "o1.txt");
      File lost = new File(nowhere, "n1.txt");
      // Files.write needs the parent to exist, so these writes rely on the started activator
      // having created both directories.
      Files.write(order.toPath(), "order 1".getBytes());
      Files.write(lost.toPath(), "no destination".getBytes());

      Message msg = session.createConsumer((Destination) jndi.lookup("orders")).receive(10000);
      assertNotNull(msg);
      assertArrayEquals("order 1".getBytes(), ((BytesMessage) msg).getBody(byte[].class));
      // The property carries the file's absolute path.
      assertEquals(order.getAbsolutePath(), msg.getStringProperty("pathname"));
      // With archive=true, a forwarded file is expected to move to saved/ under its directory.
      await(() -> new File(orders, "saved/o1.txt").exists() && !order.exists());
      await(() -> new File(nowhere, "error/n1.txt").exists() && !lost.exists());
      assertEquals("CONNECTED", attribute("manager=FileToMQ,stream=out", "Status"));
      // Only the order file counts; the file without a destination is not forwarded.
      assertEquals(1L, attribute("manager=FileToMQ,stream=out", "Forwarded"));
    } finally {
      activator.stop(null);
    }
  }

  @Test
  public void mqToFileWritesEachMessageUnderItsPrefixAndRefusesAPathOutsideIt() throws Exception {
    File prefix = new File(dir, "out");
    BundleActivator activator = new com.talvevik.jorammq.mqtofile.BridgeActivator();
    // The refused message is redelivered until the bridge stops: keep its log quiet meanwhile.
    Debug.setLoggerLevel("com.talvevik.jorammq.mqtofile.BridgeStream", BasicLevel.FATAL);
    activator.start(context("com.talvevik.jorammq.mqtofile.", "queue.list", "files",
        "prefix", prefix.getPath()));
    try {
      MessageProducer producer = session.createProducer((Destination) jndi.lookup("files"));
      TextMessage outside = session.createTextMessage("outside");
      // This path resolves to dir/escaped.txt, outside the prefix; the test checks that this file
      // is never written.
      outside.setStringProperty("pathname", "../escaped.txt");
      producer.send(outside);
      TextMessage inside = session.createTextMessage("inside");
      inside.setStringProperty("pathname", "a/b/c.txt");
      producer.send(inside);

      File file = new File(prefix, "a/b/c.txt");
      await(file::exists);
      assertEquals("inside", Files.readString(file.toPath()));
      assertFalse(new File(dir, "escaped.txt").exists());
      assertEquals("CONNECTED", attribute("manager=MQtoFile,stream=in", "Status"));
      // Only the inside message is counted as stored.
      assertEquals(1L, attribute("manager=MQtoFile,stream=in", "Stored"));
    } finally {
      activator.stop(null);
      // Runs after the bridge has stopped, so the refused message's redeliveries stay quiet until
      // then.
      Debug.setLoggerLevel("com.talvevik.jorammq.mqtofile.BridgeStream", BasicLevel.WARN);
    }
  }

  /**
   * Publishes count messages on the broker under bridge/sensors/ and checks that the MQBridge
   * stream "sensors" forwards them to the JNDI destination cf_sensors.
   */
  void bridgesMQTTToJMS(String subscriber, int count, String... settings) throws Exception {
    // Selects the subscriber implementation; it is cleared in the finally block so the next run
    // can pick its own.
    System.setProperty("com.talvevik.jorammq.mqtt.mqbridge.MQTTSubscriberClassname", subscriber);
    // Appends five fixed pairs (10 strings) after the caller's settings; for example, two settings
    // give an array of 12.
    String[] all = java.util.Arrays.copyOf(settings, settings.length + 10);
    System.arraycopy(new String[] { "mqtt.uri", "tcp://127.0.0.1:" + mqttPort, "topic.prefix", "bridge",
        "topic.filter", "sensors", "clientid.prefix", subscriber + "-", "reconnect.period", "200" },
        0, all, settings.length, 10);
    BundleActivator activator = new com.talvevik.jorammq.mqtt.mqbridge.MQBridgeActivator();
    activator.start(context("com.talvevik.jorammq.mqtt.mqbridge.", all));
    // The client id carries the subscriber name, so the two test runs use different ids.
    MqttClient publisher = new MqttClient("tcp://127.0.0.1:" + mqttPort, "pub-" + subscriber, new MemoryPersistence());
    try {
      // Publishing before both sides are connected could send messages before the stream
      // subscribes.
      await(() -> {
        try {
          return Boolean.TRUE.equals(attribute("manager=MQBridge,stream=sensors", "MQTTConnected"))
              && Boolean.TRUE.equals(attribute("manager=MQBridge,stream=sensors", "JMSConnected"));
        } catch (Exception exc) {
          // The MBean may not be registered yet; an exception counts as not ready.
          return false;
        }
      });
      publisher.connect();
      for (int i = 0; i < count; i++)
        publisher.publish("bridge/sensors/room" + i, ("t" + i).getBytes(), 1, false);
      javax.jms.MessageConsumer consumer = session.createConsumer((Destination) jndi.lookup("cf_sensors"));
      // Messages are expected in publish order, each with its MQTT topic in the mqtt_topic
      // property.
      for (int i = 0; i < count; i++) {
        TextMessage msg = (TextMessage) consumer.receive(10000);
        assertNotNull(msg);
        assertEquals("t" + i, msg.getText());
        assertEquals("bridge/sensors/room" + i, msg.getStringProperty("mqtt_topic"));
      }
      consumer.close();
      // counted once the transaction is committed, maybe just after the consumer got the message
      await(() -> {
        try {
          // The attribute is compared as a Long; an Integer of the same value would not be equal.
          return Long.valueOf(count).equals(attribute("manager=MQBridge,stream=sensors", "Forwarded"));
        } catch (Exception exc) {
          return false;
        }
      });
    } finally {
      // The publisher is closed before the activator stops, whatever the outcome of the
      // assertions.
      publisher.disconnect();
      publisher.close();
      activator.stop(null);
      System.clearProperty("com.talvevik.jorammq.mqtt.mqbridge.MQTTSubscriberClassname");
    }
  }

  @Test
  public void mqBridgeForwardsMQTTMessagesWithTheHiveMQSubscriber() throws Exception {
    // With jms.text set to true, the bridge sends TextMessage, which the cast in the receive loop
    // requires.
    bridgesMQTTToJMS("HiveMQTTBridgeSubscriber", 2, "jms.text", "true");
  }

  @Test
  public void mqBridgeForwardsMQTTMessagesWithThePahoSubscriberInTransactions() throws Exception {
    // Same flow with the Paho subscriber and five messages; the transaction settings are passed to
    // the stream unchanged.
    bridgesMQTTToJMS("PahoMQTTBridgeSubscriber", 5, "jms.text", "true", "jms.transacted", "2",
        "jms.transacted.timeout", "100");
  }
}
