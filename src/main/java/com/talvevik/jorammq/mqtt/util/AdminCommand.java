/*
 * Turns a command line into one administration command and runs it. The options are declared and
 * parsed with Apache Commons CLI, and the server paths and id come from JVM system properties. The
 * first recognised command option, tested in a fixed order, picks an AdminCommand subclass whose
 * constructor gets those values. main then calls its execute method. A parse error or a missing
 * command option prints the usage text, and a failure inside execute prints the exception message
 * and ends the JVM with status -1.
 */
package com.talvevik.jorammq.mqtt.util;

import fr.dyade.aaa.common.Debug;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.objectweb.util.monolog.api.Logger;

public abstract class AdminCommand {

  public static Logger logger = Debug.getLogger(AdminCommand.class.getName());

  /**
   * Names of the JVM system properties (given as -D settings) that main reads to find the server
   * configuration file, the data directory, the Felix configuration file and the admin server id.
   */
  public static final String SERVER_CONFIG_FILE = "server.config.file";

  public static final String SERVER_DATA_DIR = "server.data.dir";

  public static final String FELIX_CONFIG_FILE = "felix.config.file";

  public static final String SERVER_ID = "server.id";

  public static final String OPTION_UPDATE = "update";

  public static final String OPTION_SYNC = "sync";

  public static final String OPTION_STOP = "stop";

  public static final String OPTION_EXEC = "exec";

  public static final String OPTION_NEW_TOPIC = "newtopic";

  public static final String OPTION_DELETE_TOPIC = "deltopic";

  public static final String OPTION_NEW_SERVER = "newserver";

  public static final String OPTION_DELETE_SERVER = "delserver";

  public static final String OPTION_HOSTNAME = "hostname";

  public static final String OPTION_PORT = "port";

  public static final String OPTION_CLUSTER = "cluster";

  public static final String OPTION_UNCLUSTER = "uncluster";

  /**
   * Used as the cluster port by -newserver and -cluster when -port is not given.
   */
  public static final int DEFAULT_CLUSTER_PORT = 17700;

  /**
   * Network class name handed to CreateCluster for the new cluster domain.
   */
  public static final String DEFAULT_NETWORK = "com.talvevik.batchnetwork.hawtdispatch.HawtDispatchBatchNetwork";

  public static void main(String[] args) throws Exception {
    // Create the Options
    Options options = new Options();

    options.addOption(OPTION_UPDATE, false, "update the configuration of the server");

    options.addOption(OPTION_STOP, false, "stop the server");

    // OptionBuilder keeps its settings in static state until create() builds the option and clears
    // them, so these three calls must come right before their create() and must not be interleaved
    // with another option's calls.
    OptionBuilder.withArgName("name");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("create the topic with the specified name");
    options.addOption(OptionBuilder.create(OPTION_NEW_TOPIC));

    OptionBuilder.withArgName("name");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("delete the topic with the specified name");
    options.addOption(OptionBuilder.create(OPTION_DELETE_TOPIC));

    OptionBuilder.withArgName("hostname");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("specifies a hostname or an IP address");
    options.addOption(OptionBuilder.create(OPTION_HOSTNAME));

    OptionBuilder.withArgName("port");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("specifies a port");
    options.addOption(OptionBuilder.create(OPTION_PORT));

    options.addOption(OPTION_CLUSTER, false, "create a cluster");

    options.addOption(OPTION_NEW_SERVER, false, "create and add a new server in the cluster");

    OptionBuilder.withArgName("id");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("remove the specified server from the cluster");
    options.addOption(OptionBuilder.create(OPTION_DELETE_SERVER));

    options.addOption(OPTION_SYNC, false, "synchronize the XML configuration");

    // The boolean true makes -exec take one argument, which main passes to ServerExec.
    options.addOption(OPTION_EXEC, true, "exec the specified command");

    // create the parser
    CommandLineParser parser = new BasicParser();
    CommandLine cmdLine;

    // Any parse error, such as an unknown option or a -newtopic without a name, shows the usage
    // and returns normally, with no error status.
    try {
      // parse the command line arguments
      cmdLine = parser.parse(options, args);

    } catch (Exception exc) {
      help(options);
      return;
    }

    // getting server properties
    String serverConfigFilePath = System.getProperty(SERVER_CONFIG_FILE);
    String serverDataDirPath = System.getProperty(SERVER_DATA_DIR);
    String felixConfigFilePath = System.getProperty(FELIX_CONFIG_FILE);

    // Integer.getInteger gives null when server.id is unset or not a decimal integer, so the
    // branches below that call shortValue() need it set.
    Integer adminServerId = Integer.getInteger(SERVER_ID);

    AdminCommand cmd;

    // Only the first matching option in this chain is used, so "-update -stop" builds UpdateConf
    // and ignores -stop.
    if (cmdLine.hasOption(OPTION_UPDATE)) {
      cmd = new UpdateConf(serverConfigFilePath, serverDataDirPath);
    } else if (cmdLine.hasOption(OPTION_STOP)) {
      cmd = new ServerStop(felixConfigFilePath);
    } else if (cmdLine.hasOption(OPTION_EXEC)) {
      String option = cmdLine.getOptionValue(OPTION_EXEC);
      cmd = new ServerExec(felixConfigFilePath, option);
    } else if (cmdLine.hasOption(OPTION_NEW_TOPIC)) {
      String topicName = cmdLine.getOptionValue(OPTION_NEW_TOPIC);
      cmd = new CreateTopic(serverConfigFilePath, adminServerId.shortValue(), topicName);
    } else if (cmdLine.hasOption(OPTION_DELETE_TOPIC)) {
      String topicName = cmdLine.getOptionValue(OPTION_DELETE_TOPIC);
      cmd = new DeleteTopic(serverConfigFilePath, adminServerId.shortValue(), topicName);
    } else if (cmdLine.hasOption(OPTION_NEW_SERVER)) {
      int clusterPort;
      if (cmdLine.hasOption(OPTION_PORT)) {
        // A non-numeric port makes parseInt throw here, before any command is built, and the
        // exception leaves main.
        clusterPort = Integer.parseInt(cmdLine.getOptionValue(OPTION_PORT));
      } else {
        clusterPort = DEFAULT_CLUSTER_PORT;
      }

      // The hostname is required, and without it the command stops after printing which option is
      // missing.
      if (!cmdLine.hasOption(OPTION_HOSTNAME)) {
        System.err.println("Missing option: -" + OPTION_HOSTNAME);
        return;
      }
      String hostName = cmdLine.getOptionValue(OPTION_HOSTNAME);

      cmd = new CreateServer(serverConfigFilePath, adminServerId.shortValue(), hostName, clusterPort);
    } else if (cmdLine.hasOption(OPTION_DELETE_SERVER)) {
      // The cast keeps only the low 16 bits, so an id of 70000 becomes 4464 (70000 - 65536).
      short sid = (short) Integer.parseInt(cmdLine.getOptionValue(OPTION_DELETE_SERVER));
      cmd = new DeleteServer(serverConfigFilePath, adminServerId.shortValue(), sid);
    } else if (cmdLine.hasOption(OPTION_CLUSTER)) {
      int clusterPort;
      if (cmdLine.hasOption(OPTION_PORT)) {
        clusterPort = Integer.parseInt(cmdLine.getOptionValue(OPTION_PORT));
      } else {
        clusterPort = DEFAULT_CLUSTER_PORT;
      }
      cmd = new CreateCluster(serverConfigFilePath, adminServerId.shortValue(), DEFAULT_NETWORK, clusterPort);
    } else if (cmdLine.hasOption(OPTION_SYNC)) {
      cmd = new UpdateXmlConf(serverConfigFilePath, adminServerId.shortValue());
    } else {
      help(options);
      return;
    }

    // Only failures inside execute reach the -1 exit status; the earlier early returns end main
    // with a normal exit.
    try {
      cmd.execute();
    } catch (Exception exc) {
      System.err.println(exc.getMessage());
      System.exit(-1);
    }
  }

  private static void help(Options options) {
    // This prints out some help
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp("jorammq-admin", options);
  }

  public abstract void execute() throws Exception;

}
