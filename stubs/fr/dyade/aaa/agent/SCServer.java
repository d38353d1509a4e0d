/*
 * Stand-in for Joram's SCServer, the MBean of the agent server (AgentServer:server=AgentServer#<id>),
 * with the three operations of the host program that Joram 5.10 lacks (see SCServerMBean). It
 * replaces the jar's class: the built classes come first on the class path.
 */
package fr.dyade.aaa.agent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.objectweb.util.monolog.api.BasicLevel;

import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.common.monitoring.DumpAttributes;
import fr.dyade.aaa.util.Transaction;

public class SCServer implements SCServerMBean {
  public short getServerId() {
    return AgentServer.getServerId();
  }

  public String getName() {
    return AgentServer.getName();
  }

  public void start() {
    try {
      AgentServer.start();
    } catch (Exception exc) {
      throw new RuntimeException(exc.getMessage(), exc);
    }
  }

  public void stop() {
    AgentServer.stop(false);
  }

  public int getStatus() {
    return AgentServer.getStatus();
  }

  public String getStatusInfo() {
    return AgentServer.getStatusInfo();
  }

  public String[] getServers() {
    List<String> servers = new ArrayList<String>();
    for (Enumeration<ServerDesc> e = AgentServer.elementsServerDesc(); e.hasMoreElements();) {
      ServerDesc desc = e.nextElement();
      servers.add(desc.sid + " " + desc.name + " " + desc.getHostname() + ':' + desc.getPort());
    }
    return servers.toArray(new String[servers.size()]);
  }

  public void dumpAttributes(String names, String path) {
    DumpAttributes.dumpAttributes(names, path);
  }

  /**
   * Each record of the store becomes an entry of a zip file named after the server and the time.
   */
  public String backup(String path) throws Exception {
    File file = new File(path, "backup-" + getName() + '-' + System.currentTimeMillis() + ".zip");
    Transaction transaction = AgentServer.getTransaction();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      for (String name : transaction.getList("")) {
        byte[] record = transaction.loadByteArray(name);
        if (record == null) continue;
        zip.putNextEntry(new ZipEntry(name));
        zip.write(record);
        zip.closeEntry();
      }
    }
    return file.getPath();
  }

  public void dumpServerState(String path) throws Exception {
    try (PrintWriter out = new PrintWriter(new FileWriter(path, true))) {
      out.println(getName() + ": " + getStatusInfo());
      for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
        out.println(entry.getKey());
        for (StackTraceElement element : entry.getValue())
          out.println("\tat " + element);
      }
    }
  }

  public void setLoggerLevel(String name, String level) {
    int value;
    switch (level.toUpperCase()) {
    case "DEBUG": value = BasicLevel.DEBUG; break;
    case "INFO": value = BasicLevel.INFO; break;
    case "WARN": value = BasicLevel.WARN; break;
    case "ERROR": value = BasicLevel.ERROR; break;
    case "FATAL": value = BasicLevel.FATAL; break;
    case "INHERIT": value = BasicLevel.INHERIT; break;
    default: throw new IllegalArgumentException("Unknown level: " + level);
    }
    Debug.setLoggerLevel(name, value);
  }
}
