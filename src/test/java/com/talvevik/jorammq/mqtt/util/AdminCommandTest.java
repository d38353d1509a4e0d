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
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The admin command's jobs, each run as its own program against a broker started as bin/jorammq
 * starts it, in a directory and on ports of its own. The methods run in name order: the last one
 * stops the server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdminCommandTest {

  static final String SSH_PORT = "18322";
  static final String JNDI_PORT = "18400";

  static File dir;
  static Process server0;
  static int rc;

  @BeforeClass
  public static void startServer() throws Exception {
    dir = Files.createTempDirectory("admin").toFile();
    new File(dir, "bin").mkdir();
    new File(dir, "conf").mkdir();
    Files.copy(Paths.get("conf/a3debug.cfg"), Paths.get(dir + "/conf/a3debug.cfg"));
    edit("a3servers.xml", "16010", "18010", "16011", "18011", "16400", JNDI_PORT);
    Properties props = new Properties();
    try (FileInputStream in = new FileInputStream("conf/config.properties")) {
      props.load(in);
    }
    props.setProperty(ServerStop.SSH_PORT_PROP, SSH_PORT);
    props.setProperty("gosh.args", "--nointeractive");
    try (FileOutputStream out = new FileOutputStream(dir + "/conf/config.properties")) {
      props.store(out, null);
    }
    server0 = start(0, SSH_PORT);
  }

  @AfterClass
  public static void stopServer() throws Exception {
    if (server0.isAlive())
      server0.destroy();
    server0.waitFor();
    Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
  }

  /** Replaces each given string of the configuration file conf/name by the one after it. */
  static void edit(String name, String... replace) throws Exception {
    String text = new String(Files.readAllBytes(Paths.get("conf/" + name)), StandardCharsets.UTF_8);
    if (new File(dir, "conf/" + name).exists())
      text = new String(Files.readAllBytes(Paths.get(dir + "/conf/" + name)), StandardCharsets.UTF_8);
    for (int i = 0; i < replace.length; i += 2)
      text = text.replace(replace[i], replace[i + 1]);
    Files.write(Paths.get(dir + "/conf/" + name), text.getBytes(StandardCharsets.UTF_8));
  }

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
    cmd.addAll(Arrays.asList("com.talvevik.jorammq.mqtt.osgi.MqttServerLauncher", "" + sid, "s" + sid));
    Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
        .redirectOutput(new File(dir, "s" + sid + ".out")).start();
    waitPort(port);
    return p;
  }

  static void waitPort(String port) throws Exception {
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
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    rc = p.waitFor();
    return out;
  }

  static final String[] ADMIN_PROPS = {
      "-Dserver.id=0", "-Dserver.config.file=conf/a3servers.xml", "-Dserver.data.dir=s0" };

  static String admin(String... options) throws Exception {
    return admin(ADMIN_PROPS, options);
  }

  @Test
  public void a_exec() throws Exception {
    assertTrue(admin("-exec", "echo console answers").contains("console answers"));
    assertEquals(0, rc);
  }

  @Test
  public void b_refusals() throws Exception {
    String out = admin(new String[] { "-Dserver.id=0", "-D" + ServerStop.SSH_PASSWORD_PROP + "=wrong" }, "-exec", "lb");
    assertTrue(out, out.contains("Can't authenticate"));
    assertNotEquals(0, rc);
    out = admin(new String[0], "-sync");
    assertTrue(out, out.contains("NullPointerException"));
    assertNotEquals(0, rc);
  }

  @Test
  public void c_sync() throws Exception {
    edit("a3servers.xml", "<config>", "<config><!-- before sync -->");
    assertTrue(admin("-sync").contains("XML configuration updated."));
    String xml = new String(Files.readAllBytes(Paths.get(dir + "/conf/a3servers.xml")), StandardCharsets.UTF_8);
    assertFalse(xml.contains("before sync"));
    assertTrue(xml, xml.contains("args=\"" + JNDI_PORT + "\""));
  }

  @Test
  public void f_backup() throws Exception {
    new BackupServer(dir + "/conf/config.properties").execute();
  }

  @Test
  public void z_stopThenUpdate() throws Exception {
    admin("-stop");
    assertTrue(server0.waitFor(30, TimeUnit.SECONDS));
    edit("a3servers.xml", JNDI_PORT, "18401");
    admin("-update");
    assertEquals(0, rc);
    server0 = start(0, SSH_PORT);
    waitPort("18401");
  }
}
