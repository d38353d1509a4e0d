package com.talvevik.jorammq.mqtt.osgi;

import com.talvevik.jorammq.mqtt.adapter.MqttAdapter;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.common.Configuration;
import fr.dyade.aaa.common.Debug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Stream;

import org.apache.felix.framework.Felix;
import org.apache.felix.service.command.CommandProcessor;
import org.apache.felix.service.command.CommandSession;
import org.osgi.framework.BundleContext;

/**
 * The broker of a test class, started as the launcher starts it: an agent server (server 0) in a new
 * directory, with the administrator root/root and the services given, then Felix with Gogo and the
 * activators given. The test may write the files the broker reads in the directory before start.
 */
public class TestBroker {
  public final File dir;
  private String activators;
  private Felix felix;
  /** The warnings logged while the broker runs, caught from java.util.logging, behind monolog. */
  private final StringBuffer log = new StringBuffer();
  private final Handler handler = new Handler() {
    public void publish(LogRecord record) {
      log.append(record.getLevel()).append(' ').append(record.getLoggerName()).append(": ").append(record.getMessage()).append('\n');
    }

    public void flush() {}

    public void close() {}
  };

  /** activators: class names, comma separated. */
  public TestBroker(String name, String activators) throws Exception {
    dir = Files.createTempDirectory(name).toFile();
    this.activators = activators;
    // The logging is configured once in a JVM, by the first broker.
    write("a3debug.cfg", "handler.f.type file\nhandler.f.output " + path("server.log")
          + "\nhandler.f.pattern %d %l %t: %m%n\nlogger.root.handler.0 f\nlogger.root.level WARN\n");
    System.setProperty(Debug.DEBUG_DIR_PROPERTY, dir.getPath());
  }

  /** Writes a3servers.xml: properties are &lt;property&gt; elements, services &lt;service&gt; ones. */
  public void configure(String properties, String services) throws Exception {
    write("a3servers.xml", "<config>" + property("Transaction", "com.talvevik.txlog.TxLogTransaction")
          + property("com.talvevik.jorammq.mqtt.dataPath", path("s0")) + properties
          + "<server id='0' name='S0' hostname='localhost'>"
          + "<service class='org.objectweb.joram.mom.proxies.ConnectionManager' args='root root'/>"
          + services + "</server></config>");
  }

  public void start() throws Exception {
    clearSettings();
    System.setProperty(AgentServer.CFG_DIR_PROPERTY, dir.getPath());
    AgentServer.init(new String[] { "0", path("s0") });
    // Added once the logging is configured, which drops the handlers it finds.
    java.util.logging.Logger.getLogger("").removeHandler(handler);
    java.util.logging.Logger.getLogger("").addHandler(handler);
    AgentServer.start();
    Properties config = new Properties();
    config.setProperty(MqttServerLauncher.ACTIVATORS, activators);
    config.setProperty("gosh.args", "--nointeractive");
    felix = new Felix(MqttServerLauncher.getFrameworkConfig(config, path("s0")));
    felix.start();
  }

  public void stop() throws Exception {
    // The connections that the test closed end first (their count stays the same for 300 ms):
    // their sessions are cleaned in the store, which stops with the server.
    int count;
    do {
      count = MqttAdapter.getAdapter().getConnectionCount();
      Thread.sleep(300L);
    } while (count != MqttAdapter.getAdapter().getConnectionCount());
    felix.stop();
    felix.waitForStop(10000L);
    // The adapter stops before the server, so that the connections it closes (those of the bridges
    // among them) end while the store is open: one that ends later waits for the store forever, and
    // takes a thread of the hawtdispatch pool, which the brokers of the JVM share, with it.
    MqttAdapter.stopService();
    long end = System.currentTimeMillis() + 10000L;
    while (MqttAdapter.getAdapter().getConnectionCount() > 0 && System.currentTimeMillis() < end)
      Thread.sleep(50L);
    AgentServer.stop();
  }

  /** Stops the broker and deletes its directory. */
  public void delete() throws Exception {
    stop();
    clearSettings();
    System.clearProperty(AgentServer.CFG_DIR_PROPERTY);
    System.clearProperty(Debug.DEBUG_DIR_PROPERTY);
    java.util.logging.Logger.getLogger("").removeHandler(handler);
    try (Stream<Path> paths = Files.walk(dir.toPath())) {
      paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }
  }

  /** Forgets the a3servers.xml properties of the brokers started before in the JVM, which Joram keeps. */
  private static void clearSettings() throws Exception {
    Field properties = Configuration.class.getDeclaredField("properties");
    properties.setAccessible(true);
    ((Properties) properties.get(null)).clear();
  }

  /** Runs a command in a Gogo session and returns what it printed. */
  public String execute(String command) throws Exception {
    return execute(felix, command);
  }

  /** Runs a command in a Gogo session of the framework and returns what it printed. */
  static String execute(Felix felix, String command) throws Exception {
    BundleContext context = felix.getBundleContext();
    CommandProcessor processor = context.getService(context.getServiceReference(CommandProcessor.class));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream print = new PrintStream(out, true);
    CommandSession session = processor.createSession(System.in, print, print);
    session.execute(command);
    session.close();
    return out.toString();
  }

  /** The warnings logged so far. */
  public String log() {
    return log.toString();
  }

  public String path(String name) {
    return new File(dir, name).getPath();
  }

  public void write(String name, String content) throws Exception {
    Files.write(new File(dir, name).toPath(), content.getBytes());
  }

  public static String property(String name, String value) {
    return "<property name='" + name + "' value='" + value + "'/>";
  }

  public static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
