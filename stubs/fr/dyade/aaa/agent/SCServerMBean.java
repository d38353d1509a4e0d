/*
 * Stand-in for Joram's SCServerMBean, the management interface of the agent server, with the three
 * operations of the host program that Joram 5.10 lacks and the shell calls (backup, dumpServerState,
 * setLoggerLevel). It replaces the jar's interface: the built classes come first on the class path.
 */
package fr.dyade.aaa.agent;

public interface SCServerMBean {
  short getServerId();

  String getName();

  void start();

  void stop();

  int getStatus();

  String getStatusInfo();

  String[] getServers();

  void dumpAttributes(String names, String path);

  /** Writes a copy of the server's store in the directory and returns the file's path. */
  String backup(String path) throws Exception;

  /** Appends the server status and the stacks of its threads to the file. */
  void dumpServerState(String path) throws Exception;

  /** Sets the level (DEBUG, INFO, WARN, ERROR, FATAL or INHERIT) of the named logger. */
  void setLoggerLevel(String name, String level);
}
