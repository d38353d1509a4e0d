/*
 * Runs the admin command as separate JVMs against a broker process launched in a temporary
 * directory, and checks each job by its printed output and exit code. startServer copies and edits
 * the configuration so the broker's engine, JNDI, MQTT and SSH ports differ from the defaults,
 * then launches server 0 and waits until its SSH port accepts connections. The tests share the
 * static dir, server0 and rc, and each admin run sets rc for the assertion that follows it.
 * Because the methods run in name order, later tests build on earlier ones: g_cluster adds server
 * 1 to the configuration, and z_stopThenUpdate stops server 0, changes its JNDI port and restarts
 * it, leaving that process for stopServer.
 */
package com.talvevik.jorammq.mqtt.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.objectweb.joram.client.jms.admin.AdminModule;

/**
 * The admin command's jobs, each run as its own program against a broker started as bin/jorammq
 * starts it, in a directory and on ports of its own. The methods run in name order: the last one
 * stops the server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdminCommandTest {

  /**
   * These are the test values that edit puts in place of the defaults in a3servers.xml: 1883
   * becomes 18883 and 16400 becomes 18400.
   */
  static final String SSH_PORT = "18322";
  static final String JNDI_PORT = "18400";
  static final String MQTT_PORT = "18883";

  /**
   * State shared by every test: dir is the broker's working directory, server0 its current
   * process, and rc the exit code of the latest admin run.
   */
  static File dir;
  static Process server0;
  static int rc;

  @BeforeClass
  public static void startServer() throws Exception {
    // Only a3debug.cfg is copied unchanged, while a3servers.xml and config.properties are
    // rewritten into dir/conf below. Every process runs with dir as its working directory, so the
    // relative conf paths given in java() resolve there.
    dir = Files.createTempDirectory("admin").toFile();
    new File(dir, "bin").mkdir();
    new File(dir, "conf").mkdir();
    Files.copy(Paths.get("conf/a3debug.cfg"), Paths.get(dir + "/conf/a3debug.cfg"));
    // The arguments are pairs of default and test value. The trailing space in the MQTT pair keeps
    // the match to that one entry, and the test URL adds replicateSubscriptions=true.
    edit("a3servers.xml", "16010", "18010", "16011", "18011", "16400", JNDI_PORT,
        "0.0.0.0:1883 ", "0.0.0.0:" + MQTT_PORT + "?replicateSubscriptions=true ", ":1884", ":18884");
    Properties props = new Properties();
    try (FileInputStream in = new FileInputStream("conf/config.properties")) {
      props.load(in);
    }
    // start waits on this port, and the admin command reaches the console through it.
    props.setProperty(ServerStop.SSH_PORT_PROP, SSH_PORT);
    props.setProperty("gosh.args", "--nointeractive");
    // the plug-ins that reach the default JMS and MQTT ports are left out
    props.setProperty("com.talvevik.jorammq.osgi.activators", "com.talvevik.jorammq.mqtt.osgi.MqttServerActivator,"
        + "com.talvevik.jorammq.mqtt.shell.MqttShellActivator,com.talvevik.jorammq.ssh.SshConsoleActivator");
    try (FileOutputStream out = new FileOutputStream(dir + "/conf/config.properties")) {
      props.store(out, null);
    }
    // start returns only once the SSH port answers, so each test begins with the console up.
    server0 = start(0, SSH_PORT);
  }

  @AfterClass
  public static void stopServer() throws Exception {
    // z_stopThenUpdate replaces server0 with a restarted process, so this may be that process;
    // waitFor reaps it before the directory is deleted.
    if (server0.isAlive())
      server0.destroy();
    server0.waitFor();
    // Reverse order visits files before the directories that hold them, so each directory is empty
    // by the time it is deleted.
    Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
  }

  /** Replaces each given string of the configuration file conf/name by the one after it. */
  static void edit(String name, String... replace) throws Exception {
    // The conf file from the working copy is the base, but once dir/conf holds its own copy that
    // copy is read instead, so edits accumulate. For example, c_sync's marker is added on top of
    // the port changes from startServer.
    String text = new String(Files.readAllBytes(Paths.get("conf/" + name)), StandardCharsets.UTF_8);
    if (new File(dir, "conf/" + name).exists())
      text = new String(Files.readAllBytes(Paths.get(dir + "/conf/" + name)), StandardCharsets.UTF_8);
    // replace holds (old, new) pairs; an odd trailing element makes replace[i + 1] go out of
    // bounds.
    for (int i = 0; i < replace.length; i += 2)
      text = text.replace(replace[i], replace[i + 1]);
    Files.write(Paths.get(dir + "/conf/" + name), text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Builds a JVM command with this test's class path and conf-relative system properties; the
   * caller appends the main class and its arguments.
   */
  static List<String> java(String... props) {
    List<String> cmd = new ArrayList<String>(Arrays.asList(
        System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "-Dfr.dyade.aaa.agent.A3CONF_DIR=conf", "-Dfr.dyade.aaa.DEBUG_DIR=conf",
        "-Dfelix.config.file=conf/config.properties"));
    cmd.addAll(Arrays.asList(props));
    return cmd;
  }

  /** Starts the server sid as bin/jorammq does, and waits until a port of it answers. */
  static Process start(int sid, String port) throws Exception {
    List<String> cmd = java();
    // The launcher receives the server id and the name of its storage directory, s<sid>.
    cmd.addAll(Arrays.asList("com.talvevik.jorammq.mqtt.osgi.MqttServerLauncher", "" + sid, "s" + sid));
    // Output goes to s<sid>.out in dir, so nothing has to read it while the server runs.
    Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
        .redirectOutput(new File(dir, "s" + sid + ".out")).start();
    waitPort(port);
    return p;
  }

  static void waitPort(String port) throws Exception {
    // There are up to 300 attempts 100 ms apart, about 30 seconds, before the test fails.
    for (int i = 0; i < 300; i++) {
      try (Socket s = new Socket("localhost", Integer.parseInt(port))) {
        return;
      } catch (Exception exc) {
        Thread.sleep(100);
      }
    }
    fail("nothing on port " + port);
  }

  /** Runs the admin command with the given JVM properties then options; sets rc. */
  static String admin(String[] props, String... options) throws Exception {
    List<String> cmd = java(props);
    cmd.add(AdminCommand.class.getName());
    cmd.addAll(Arrays.asList(options));
    Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    // Reading the output to its end before waitFor keeps the child from stalling on a full pipe;
    // the read ends when the child closes its output.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    rc = p.waitFor();
    return out;
  }

  /**
   * These tell the admin command which server it administers, and where that server's
   * configuration and storage directory are, relative to dir.
   */
  static final String[] ADMIN_PROPS = {
      "-Dserver.id=0", "-Dserver.config.file=conf/a3servers.xml", "-Dserver.data.dir=s0" };

  static String admin(String... options) throws Exception {
    return admin(ADMIN_PROPS, options);
  }

  @Test
  public void a_exec() throws Exception {
    // -exec hands a console line to the server over SSH, and the echoed text comes back in the
    // output.
    assertTrue(admin("-exec", "echo console answers").contains("console answers"));
    assertEquals(0, rc);
    // The console commands need no server id.
    assertTrue(admin(new String[0], "-exec", "echo no server id").contains("no server id"));
  }

  @Test
  public void b_refusals() throws Exception {
    // A wrong SSH password must be refused with a nonzero exit code.
    String out = admin(new String[] { "-Dserver.id=0", "-D" + ServerStop.SSH_PASSWORD_PROP + "=wrong" }, "-exec", "lb");
    assertTrue(out, out.contains("Can't authenticate"));
    assertNotEquals(0, rc);
    // Without the server properties, -sync is expected to print a NullPointerException and exit
    // nonzero.
    out = admin(new String[0], "-sync");
    assertTrue(out, out.contains("NullPointerException"));
    assertNotEquals(0, rc);
  }

  @Test
  public void c_sync() throws Exception {
    // The marker shows whether -sync rewrote the file: it must be gone afterwards, and the JNDI
    // port set in startServer must appear in an args attribute.
    edit("a3servers.xml", "<config>", "<config><!-- before sync -->");
    assertTrue(admin("-sync").contains("XML configuration updated."));
    String xml = new String(Files.readAllBytes(Paths.get(dir + "/conf/a3servers.xml")), StandardCharsets.UTF_8);
    assertFalse(xml.contains("before sync"));
    assertTrue(xml, xml.contains("args=\"" + JNDI_PORT + "\""));
  }

  /** Subscribes on the given broker, then publishes on the other until the message comes. */
  static void assertShared(String subPort, String pubPort, String topic) throws Exception {
    // Client ids include the port, so the two clients differ when both connect to the same broker.
    MqttClient sub = new MqttClient("tcp://localhost:" + subPort, "sub" + subPort, new MemoryPersistence());
    MqttClient pub = new MqttClient("tcp://localhost:" + pubPort, "pub" + pubPort, new MemoryPersistence());
    LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
    sub.connect();
    // The filter topic/# matches topic/x, and the callback queues only the topic name.
    sub.subscribe(topic + "/#", (t, m) -> received.add(t));
    pub.connect();
    String got = null;
    // Publishing repeats up to 50 times with 200 ms waits, about 10 seconds, because the
    // subscription may take time to reach the other server. If nothing arrives, got stays null and
    // the assertion fails.
    for (int i = 0; i < 50 && got == null; i++) {
      pub.publish(topic + "/x", new MqttMessage("hello".getBytes()));
      got = received.poll(200, TimeUnit.MILLISECONDS);
    }
    sub.disconnect();
    pub.disconnect();
    assertEquals(topic + "/x", got);
  }

  @Test
  public void d_topics() throws Exception {
    // Covers creating a topic, using it, deleting it, and deleting it a second time; names must
    // have one level, so a/b is refused.
    assertTrue(admin("-newtopic", "news").contains("Created topic: news"));
    assertShared(MQTT_PORT, MQTT_PORT, "news");
    assertTrue(admin("-deltopic", "news").contains("Deleted topic: news"));
    assertTrue(admin("-deltopic", "news").contains("Topic not found: news"));
    assertTrue(admin("-newtopic", "a/b").contains("1-level topic path required"));
  }

  /** A durable session of the given client id, left without connection. */
  static void durableSession(String clientId) throws Exception {
    MqttClient client = new MqttClient("tcp://localhost:" + MQTT_PORT, clientId, new MemoryPersistence());
    MqttConnectOptions options = new MqttConnectOptions();
    // With a clean session off, the subscription keeps a durable session for this client id after
    // disconnect, which e_sessions then lists and removes.
    options.setCleanSession(false);
    client.connect(options);
    client.subscribe("durable");
    client.disconnect();
  }

  @Test
  @SuppressWarnings("deprecation")
  public void e_sessions() throws Exception {
    durableSession("d1");
    durableSession("d2");
    // The session utilities run in this JVM over an admin connection to server 0, which is closed
    // in finally.
    AdminHelper.connectJoramAdmin(dir + "/conf/a3servers.xml", (short) 0);
    try {
      assertEquals("[d1, d2]", DumpDurableClientIds.dumpDurableClientIds((short) 0));
      CleanSession.cleanSession((short) 0, "d1");
      assertEquals("[d2]", DumpDurableClientIds.dumpDurableClientIds((short) 0));
      CleanOlderSession.cleanOlderSession((short) 0, -1, null);
      assertEquals("[]", DumpDurableClientIds.dumpDurableClientIds((short) 0));
    } finally {
      AdminModule.disconnect();
    }
  }

  @Test
  public void f_backup() throws Exception {
    // BackupServer runs in this JVM, and the test expects exactly one non-empty backup-*.zip in
    // dir afterwards.
    new BackupServer(dir + "/conf/config.properties").execute();
    File[] zips = dir.listFiles((parent, name) -> name.startsWith("backup-") && name.endsWith(".zip"));
    assertEquals(1, zips.length);
    assertTrue(zips[0].length() > 0);
  }

  @Test
  public void g_cluster() throws Exception {
    assertTrue(admin("-cluster", "-port", "18700").contains("Cluster created"));
    assertTrue(admin("-newserver", "-hostname", "localhost", "-port", "18701").contains("New server '1'"));
    // server 1 gets ports of its own, and no console
    String xml = new String(Files.readAllBytes(Paths.get(dir + "/conf/a3servers.xml")), StandardCharsets.UTF_8);
    int start = xml.indexOf("<server hostname=\"localhost\" id=\"1\"");
    int end = xml.indexOf("</server>", start);
    // Only server 1's section is renumbered: 180xx becomes 181xx, 18400 becomes 18500, and 188xx
    // becomes 189xx. Its MQTT port 18883 thus becomes 18983, the port waitPort waits on.
    String s1 = xml.substring(start, end).replace("180", "181").replace("18400", "18500").replace("188", "189");
    Files.write(Paths.get(dir + "/conf/a3servers.xml"), (xml.substring(0, start) + s1 + xml.substring(end)).getBytes(StandardCharsets.UTF_8));
    // Server 1's configuration file holds only gosh.args, without the activator list and SSH port
    // given to server 0.
    Files.write(Paths.get(dir + "/conf/config1.properties"), "gosh.args=--nointeractive\n".getBytes());
    // This -Dfelix.config.file comes later on the command line than the one java() adds, so it
    // takes effect.
    List<String> cmd = java("-Dfelix.config.file=conf/config1.properties");
    cmd.addAll(Arrays.asList("com.talvevik.jorammq.mqtt.osgi.MqttServerLauncher", "1", "s1"));
    Process server1 = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
        .redirectOutput(new File(dir, "s1.out")).start();
    try {
      waitPort("18983");
      // Messages must cross the cluster in both directions.
      assertShared("18983", MQTT_PORT, "c");
      assertShared(MQTT_PORT, "18983", "d");
      // Removing server 1 must drop it from a3servers.xml; its process is still destroyed in
      // finally.
      assertTrue(admin("-delserver", "1").contains("Server '1' removed"));
      assertFalse(new String(Files.readAllBytes(Paths.get(dir + "/conf/a3servers.xml"))).contains("id=\"1\""));
    } finally {
      server1.destroy();
      server1.waitFor();
    }
  }

  @Test
  public void z_stopThenUpdate() throws Exception {
    // -stop reaches the server through the console, and the server must exit within 30 seconds.
    admin("-stop");
    assertTrue(server0.waitFor(30, TimeUnit.SECONDS));
    // -update runs while server 0 is down and its JNDI port has been changed; the restarted server
    // must then answer on 18401.
    edit("a3servers.xml", JNDI_PORT, "18401");
    admin("-update");
    assertEquals(0, rc);
    server0 = start(0, SSH_PORT);
    waitPort("18401");
  }
}
