package com.talvevik.jorammq.mqtt.util;

import fr.dyade.aaa.agent.AgentServer;

public class UpdateConf extends AdminCommand {
  private String serverConfigFilePath;
  private String serverDataDirPath;

  public UpdateConf(String serverConfigFilePath, String serverDataDirPath) {
    this.serverConfigFilePath = serverConfigFilePath;
    this.serverDataDirPath = serverDataDirPath;
  }

  public void execute() throws Exception {
    if (AgentServer.externalUpdateConfFromFile(serverConfigFilePath, serverDataDirPath) != 0)
      throw new Exception("AgentServer.externalUpdateConfFromFile failed");
  }
}
