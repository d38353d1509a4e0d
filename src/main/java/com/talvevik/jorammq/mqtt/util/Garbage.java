/*
 * Admin command holding the server data directory path given at construction.
 */
package com.talvevik.jorammq.mqtt.util;

public class Garbage extends AdminCommand {
  private String serverDataDirPath;

  public Garbage(String serverDataDirPath) {
    this.serverDataDirPath = serverDataDirPath;
  }

  public void execute() throws Exception {
  }
}
