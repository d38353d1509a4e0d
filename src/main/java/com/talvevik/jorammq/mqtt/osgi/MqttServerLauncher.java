package com.talvevik.jorammq.mqtt.osgi;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.common.Debug;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.framework.Felix;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.osgi.framework.BundleActivator;

/**
 * Starts the broker: the Joram agent server with its services (conf/a3servers.xml), then an
 * embedded Felix framework whose system bundle runs the Gogo shell and the project activators
 * named in the OSGi configuration file. The Gogo console reads its commands on standard input;
 * stopping bundle 0 ("stop 0") stops the framework, then the agent server.
 * <p>
 * Usage: <code>MqttServerLauncher [serverId [storageDir]]</code>, by default server 0 stored in
 * <code>./s&lt;serverId&gt;</code>. System properties:
 * <ul>
 * <li><code>fr.dyade.aaa.agent.A3CONF_DIR</code>: where a3servers.xml is looked for (default ./conf);</li>
 * <li><code>fr.dyade.aaa.DEBUG_DIR</code>: where the logging configuration a3debug.cfg is looked for (default ./conf);</li>
 * <li><code>felix.config.file</code>: the OSGi configuration file (default ./conf/config.properties).</li>
 * </ul>
 */
public class MqttServerLauncher {

  /** Created once main has set where the logging configuration is read from. */
  public static Logger logger;

  /** Property of the OSGi configuration file listing the project activators, in start order. */
  public static final String ACTIVATORS = "com.talvevik.jorammq.osgi.activators";

  public static final String CONFIG_FILE = "felix.config.file";

  public static final String DFLT_CONFIG_FILE = "./conf/config.properties";

  private static final String[] GOGO_ACTIVATORS = {
      "org.apache.felix.gogo.runtime.activator.Activator",
      "org.apache.felix.gogo.command.Activator",
      "org.apache.felix.gogo.shell.Activator"
  };

  public static void main(String[] args) throws Exception {
    String sid = (args.length > 0) ? args[0] : "0";
    String path = (args.length > 1) ? args[1] : "./s" + sid;
    if (System.getProperty(AgentServer.CFG_DIR_PROPERTY) == null)
      System.setProperty(AgentServer.CFG_DIR_PROPERTY, "./conf");
    // the broker's own files (swap) go beside the server's store
    if (System.getProperty("com.talvevik.jorammq.mqtt.dataPath") == null)
      System.setProperty("com.talvevik.jorammq.mqtt.dataPath", path);
    if (System.getProperty(Debug.DEBUG_DIR_PROPERTY) == null)
      System.setProperty(Debug.DEBUG_DIR_PROPERTY, "./conf");
    logger = Debug.getLogger(MqttServerLauncher.class.getName());

    Properties config = new Properties();
    try (InputStream in = new FileInputStream(System.getProperty(CONFIG_FILE, DFLT_CONFIG_FILE))) {
      config.load(in);
    }

    AgentServer.init(new String[] { sid, path });
    String errors = AgentServer.start();
    if (errors != null && errors.length() > 0)
      logger.log(BasicLevel.WARN, "AgentServer#" + sid + " started with errors: " + errors);
    System.out.println("AgentServer#" + sid + " started");

    Felix felix = new Felix(getFrameworkConfig(config, path));
    try {
      felix.start();
      System.out.println("JoramMQ started");
      felix.waitForStop(0L);
    } finally {
      // Stopping twice is harmless: the shutdown hook of MqttServerActivator may have stopped it.
      AgentServer.stop();
    }
    System.exit(0);
  }

  /**
   * Builds the framework configuration: the properties of the configuration file, the cache
   * directory under the server storage, and the activators of the system bundle.
   */
  static Map<String, Object> getFrameworkConfig(Properties config, String path) throws Exception {
    Map<String, Object> map = new HashMap<String, Object>();
    for (String name : config.stringPropertyNames())
      map.put(name, config.getProperty(name));
    if (! map.containsKey("org.osgi.framework.storage"))
      map.put("org.osgi.framework.storage", path + "/felix-cache");
    if (! map.containsKey("org.osgi.framework.storage.clean"))
      map.put("org.osgi.framework.storage.clean", "onFirstInit");

    List<BundleActivator> activators = new ArrayList<BundleActivator>();
    for (String name : GOGO_ACTIVATORS)
      activators.add((BundleActivator) Class.forName(name).getDeclaredConstructor().newInstance());
    String list = config.getProperty(ACTIVATORS, "");
    for (String name : list.split("[,\\s]+")) {
      if (! name.isEmpty())
        activators.add((BundleActivator) Class.forName(name).getDeclaredConstructor().newInstance());
    }
    map.put("felix.systembundle.activators", activators);
    return map;
  }
}
