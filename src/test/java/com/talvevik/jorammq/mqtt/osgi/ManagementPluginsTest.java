/*
 * Starts one agent server running the MQTT adapter on two TCP listeners, one with access control,
 * and then a Felix framework with the management activators, all in a temporary directory shared
 * by the whole class. start writes every file that the server and the plug-ins read before either
 * of them starts. The tests connect Paho 3.x clients to the plain listener and query the broker
 * through Gogo commands run on the class's framework. stop shuts Felix down before the agent
 * server and then deletes the directory. The broker is started once, so state left by one test,
 * such as a durable session, stays for the others.
 */
package com.talvevik.jorammq.mqtt.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvevik.jorammq.mqtt.accesscontrol.Password;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.common.Debug;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.felix.framework.Felix;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The management plug-ins (health check, monitor, shell) started as the launcher starts
 * them, beside an agent server running the MQTT service, with their Gogo commands run through the
 * command processor.
 */
public class ManagementPluginsTest {
  /**
   * Set once in start; every file of the broker lives under it.
   */
  private static File dir;
  /**
   * port is the plain listener and aclPort the access-controlled one; their connectors are named
   * tcp- followed by the port.
   */
  private static int port, aclPort;
  private static Felix felix;

  @BeforeClass
  public static void start() throws Exception {
    dir = Files.createTempDirectory("mqtt-mgmt").toFile();
    // Sends logging at WARN and above to server.log, written before the debug directory property
    // is set.
    write("a3debug.cfg", "handler.f.type file\nhandler.f.output " + new File(dir, "server.log")
          + "\nlogger.root.handler.0 f\nlogger.root.level WARN\n");
    System.setProperty(Debug.DEBUG_DIR_PROPERTY, dir.getPath());
    // freePort opens a socket on port 0 and closes it, so the port is only known to be free at
    // that moment.
    port = TestBroker.freePort();
    aclPort = TestBroker.freePort();
    File passwd = new File(dir, "passwd.properties");
    Files.write(passwd.toPath(), new byte[0]);
    Password.main(new String[] { passwd.getPath(), "admin", "admin" });
    // The ACL lets admin use any client id (empty prefix) and any topic (filter #).
    write("acl.xml", "<acl><user name='admin'><clientId prefix=''/><topic filter='#'/></user></acl>");
    // The first monitor task reads ConnectionCount of the plain connector; the monitor test later
    // replaces it.
    monitor("<connectors><attribute name='ConnectionCount'/><connector id='tcp-" + port + "'/></connectors>");
    String prefix = "com.talvevik.jorammq.mqtt.";
    // The adapter's arguments open both listeners, and only the second turns access control on.
    write("a3servers.xml", "<config>" + TestBroker.property("Transaction", "com.talvevik.txlog.TxLogTransaction")
        + TestBroker.property(prefix + "dataPath", new File(dir, "s0").getPath())
        + TestBroker.property(prefix + "accesscontrol.password.file", passwd.getPath())
        + TestBroker.property(prefix + "accesscontrol.acl.file", new File(dir, "acl.xml").getPath())
        + TestBroker.property(prefix + "monitor.conf", new File(dir, "monitor.xml").getPath())
        + TestBroker.property(prefix + "monitor.update.period", "200")
        + "<server id='0' name='S0' hostname='localhost'>"
        + "<service class='org.objectweb.joram.mom.proxies.ConnectionManager' args='root root'/>"
        + "<service class='com.talvevik.jorammq.mqtt.adapter.MqttAdapter' args='tcp://127.0.0.1:" + port
        + " tcp://127.0.0.1:" + aclPort + "?accessControl=true'/></server></config>");
    // The configuration directory is set before init, which reads a3servers.xml from it.
    System.setProperty(AgentServer.CFG_DIR_PROPERTY, dir.getPath());
    AgentServer.init(new String[] { "0", new File(dir, "s0").getPath() });
    AgentServer.start();

    // The check logs in with a wrong password: it passes on the plain connector and fails on the
    // one with access control, where its first failure reaches the dump threshold.
    Properties config = new Properties();
    config.setProperty("com.talvevik.jorammq.osgi.activators",
                       "com.talvevik.jorammq.mqtt.osgi.MqttServerActivator,"
                       + "com.talvevik.jorammq.mqtt.accesscontrol.AccessControlActivator,"
                       + "com.talvevik.jorammq.mqtt.check.MqttCheckActivator,"
                       + "com.talvevik.jorammq.mqtt.monitor.MqttMonitorActivator,"
                       + "com.talvevik.jorammq.mqtt.shell.MqttShellActivator");
    // Gogo runs without an interactive console, so commands only arrive through execute.
    config.setProperty("gosh.args", "--nointeractive");
    config.setProperty("com.talvevik.jorammq.check.period", "15");
    config.setProperty("com.talvevik.jorammq.check.timeout", "5");
    config.setProperty("com.talvevik.jorammq.check.dump.threshold", "2");
    config.setProperty("com.talvevik.jorammq.check.dump.file", new File(dir, "dump").getPath());
    config.setProperty("com.talvevik.jorammq.check.user", "admin");
    config.setProperty("com.talvevik.jorammq.check.password", "wrong");
    // The framework configuration is built the way the launcher builds it, from these properties
    // and the server's data directory.
    felix = new Felix(MqttServerLauncher.getFrameworkConfig(config, new File(dir, "s0").getPath()));
    felix.start();
  }

  @AfterClass
  public static void stop() throws Exception {
    // Felix stops first, so the plug-ins go down while the server is still up; it gets 10 s to
    // stop.
    felix.stop();
    felix.waitForStop(10000L);
    AgentServer.stop();
    System.clearProperty(AgentServer.CFG_DIR_PROPERTY);
    System.clearProperty(Debug.DEBUG_DIR_PROPERTY);
    // Reverse order lists children before their directory, so each directory is empty by the time
    // it is deleted.
    try (Stream<Path> paths = Files.walk(dir.toPath())) {
      paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }
  }

  @Test
  public void monitorPublishesAttributesAndReloadsItsFile() throws Exception {
    // A local queue, so only this test's subscription feeds it.
    BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    MqttClient client = client("mon", true);
    client.setCallback(new MqttCallback() {
      public void messageArrived(String topic, MqttMessage msg) {
        received.add(topic + "=" + new String(msg.getPayload()));
      }
      public void connectionLost(Throwable exc) {}
      public void deliveryComplete(IMqttDeliveryToken token) {}
    });
    // QoS 1 subscription to every monitor topic; the connector attribute arrives on
    // $SYS/monitor/connector/tcp-<port>/ConnectionCount.
    client.subscribe("$SYS/monitor/#", 1);
    String count = "$SYS/monitor/connector/tcp-" + port + "/ConnectionCount=";
    // [1-9] requires a count of at least one, and this client is itself connected to port.
    assertTrue(await(received, Pattern.quote(count) + "[1-9]"));

    monitor("<java type='Threading'><rate name='TotalStartedThreadCount'/></java>");
    // Dated a minute ahead so the rewritten file counts as newer than the one already loaded, even
    // if both writes fall in the same timestamp tick.
    new File(dir, "monitor.xml").setLastModified(System.currentTimeMillis() + 60000L);
    // matches needs the whole line, so this waits for a ConnectionCount message whose payload is
    // empty.
    assertTrue(await(received, Pattern.quote(count)));
    // A rate is a decimal that may use an exponent, hence digits, dot and E.
    assertTrue(await(received, Pattern.quote("$SYS/monitor/java/Threading/TotalStartedThreadCountRate=") + "[0-9.E]+"));
    client.disconnect();
    client.close();
  }

  @Test
  public void checkProbesTheConnectorsAndDumpsAfterFailures() throws Exception {
    // The first probe runs one period (15 s) after the start; the dump is complete once the stack
    // traces are written.
    long end = System.currentTimeMillis() + 40000L;
    String dump = "";
    while (! dump.contains("===== Thread's stack traces") && System.currentTimeMillis() < end) {
      Thread.sleep(500L);
      for (String name : dir.list((d, n) -> n.startsWith("dump.")))
        dump = new String(Files.readAllBytes(new File(dir, name).toPath()));
    }
    // The dump names the access-controlled connector and the 2 failed attempts the threshold asks
    // for.
    assertTrue(dump.contains("Fail to connect to tcp-" + aclPort + " after 2 attempts."));
    // The scoped name and the bare getStatusInfo reach the same command; the plain connector
    // reports RUNNING while the access-controlled one reports UNREACHABLE with its failure count.
    assertEquals("RUNNING", execute("jorammq:mqtt:getStatusInfo tcp-" + port).trim());
    assertEquals("UNREACHABLE(2)", execute("getStatusInfo tcp-" + aclPort).trim());
  }

  @Test
  public void shellCommandsReadTheBroker() throws Exception {
    // With clean false, the session and its t/# subscription are kept after the disconnect.
    MqttClient durable = client("durable", false);
    durable.subscribe("t/#", 1);
    durable.disconnect();
    durable.close();
    MqttClient pub = client("pub", true);
    pub.publish("t/1", "a".getBytes(), 1, false);
    // Both topics match t/#, so the offline durable session holds 2 messages to deliver.
    pub.publish("t/2", "b".getBytes(), 1, false);

    assertEquals("2", execute("toDeliverCount durable").trim());
    assertEquals("t/# (1, false)", execute("getSubscriptions durable").trim());
    // At least pub is connected on port at this point.
    assertTrue(execute("connectionCount tcp-" + port).trim().matches("tcp-" + port + "\\.ConnectionCount : [1-9]"));
    assertTrue(execute("queryNames").contains("com.talvevik.jorammq:host=localhost,manager=ClientManager"));
    assertEquals(System.getProperty("java.vm.name"), execute("getRuntimeAttribute VmName").trim());
    // backup is given a new temporary directory and prints a file path, which must name a
    // non-empty file.
    File backup = new File(execute("backup " + Files.createTempDirectory("backup")).trim());
    assertTrue(backup.getName(), backup.length() > 0);
    pub.disconnect();
    pub.close();
  }

  @Test
  public void shellCommandOnAnUnknownClientId() throws Exception {
    // For an unknown client id both commands print an error or KO line rather than throwing.
    assertTrue(execute("isConnected nobody").startsWith("Error: "));
    assertTrue(execute("deleteSessions nobody").contains("\"nobody\" not found KO"));
  }

  private static String execute(String command) throws Exception {
    return TestBroker.execute(felix, command);
  }

  /** Waits for a message "topic=payload" that matches the regex. */
  private static boolean await(BlockingQueue<String> received, String regex) throws Exception {
    long end = System.currentTimeMillis() + 10000L;
    // Each poll waits only for the time left until the shared 10 s deadline and stops waiting once
    // it has passed; lines that don't match are consumed, so a later await only sees messages
    // after this one.
    for (String msg; (msg = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;)
      if (msg.matches(regex)) return true;
    return false;
  }

  private static MqttClient client(String id, boolean clean) throws Exception {
    // Connects to the plain listener with default options and no credentials; no callback is set
    // here, so a test that needs messages sets its own.
    MqttClient client = new MqttClient("tcp://127.0.0.1:" + port, id, new MemoryPersistence());
    MqttConnectOptions options = new MqttConnectOptions();
    options.setCleanSession(clean);
    client.connect(options);
    return client;
  }

  private static void monitor(String content) throws Exception {
    // Wraps content in a single enabled task with period 1.
    write("monitor.xml", "<monitor enabled='true'><task period='1'>" + content + "</task></monitor>");
  }

  private static void write(String name, String content) throws Exception {
    // Overwrites any file of that name, encoding content with the platform charset.
    Files.write(new File(dir, name).toPath(), content.getBytes());
  }
}
