package com.talvevik.jorammq.mqtt.util;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.agent.conf.A3CML;
import fr.dyade.aaa.agent.conf.A3CMLConfig;
import fr.dyade.aaa.util.Transaction;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;

public class UpdateConf extends AdminCommand {
  private String serverConfigFilePath;
  private String serverDataDirPath;

  public UpdateConf(String serverConfigFilePath, String serverDataDirPath) {
    this.serverConfigFilePath = serverConfigFilePath;
    this.serverDataDirPath = serverDataDirPath;
  }

  /**
   * The stopped server boots from the configuration serialized in its store: the edited file is
   * parsed and saved there, in the store named by the TFC file of the data directory.
   */
  public void execute() throws Exception {
    A3CMLConfig config;
    try (FileReader reader = new FileReader(serverConfigFilePath)) {
      config = A3CML.getConfig(reader);
    }
    Transaction transaction;
    try (DataInputStream dis = new DataInputStream(new FileInputStream(new File(serverDataDirPath, "TFC")))) {
      transaction = (Transaction) Class.forName(dis.readUTF()).getDeclaredConstructor().newInstance();
    }
    try {
      transaction.init(serverDataDirPath);
      transaction.begin();
      transaction.save(config, AgentServer.DEFAULT_SER_CFG_FILE);
      transaction.commit(true);
    } finally {
      transaction.stop();
    }
  }
}
