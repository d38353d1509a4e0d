package com.talvevik.jorammq.mqtt.adapter.util;

import com.talvevik.jorammq.mqtt.adapter.MqttAdapter;

import fr.dyade.aaa.util.Transaction;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DataStoreViewer {
  
  public static final String MQTT_PREFIX = "MQTT_";
  
  private String serverPath;
  
  private Transaction transaction;

  public DataStoreViewer(String serverPath) {
    this.serverPath = serverPath;
  }
  
  public void init() throws Exception {
    MqttAdapter.initEncodableFactories();
    
    File dir = new File(serverPath);
    // If the path is missing or is not a directory, init fails before anything is opened.
    if(dir.exists() && dir.isDirectory()) {
      File tfc = new File(dir, "TFC");
      if(!tfc.exists())
        throw new Exception("TFC file does not exist");
      
      // The TFC file holds the class name of the transaction manager to use
      DataInputStream dis = null;
      try {
        dis = new DataInputStream(new FileInputStream(tfc));
        String tname = dis.readUTF();
        transaction = (Transaction) Class.forName(tname).newInstance();
      } catch(Exception exc) {
        throw new Exception("Failed to instantiate transaction manager", exc);
      } finally {
        if(dis != null) dis.close();
      }
      
      try {
        transaction.init(serverPath);
      } catch(IOException exc) {
        throw new Exception("Failed to start transaction manager", exc);
      }
    } else {
      throw new Exception("Server path does not exist or is not a directory: " + serverPath);
    }
  }
  
  public void printMqttData() throws Exception {
    print(MQTT_PREFIX);
  }
  
  public Object[] retrieveMqttMessageGroups(String clientId) throws Exception {
    // The trailing underscore stops a client id from also matching longer ids that start with it,
    // such as "a" matching "ab".
    return retrieve(MQTT_PREFIX + "LGP_C_" + clientId + "_");
  }

  public Object[] retrieveMqttClientContexts(String clientId) throws Exception {
    // A client has one context, stored under its exact name: a prefix search would also match
    // the contexts of longer ids that start with clientId.
    Object context = transaction.load(MQTT_PREFIX + "CST_C_" + clientId);
    return (context == null) ? new Object[0] : new Object[] {context};
  }
  
  private Object[] retrieve(String prefix) throws Exception {
    String[] objectNames = transaction.getList(prefix);   
    // The array keeps getList order; an empty list gives an empty array.
    Object[] objects = new Object[objectNames.length];
    for(int i=0; i < objectNames.length; i++) {
      objects[i] = transaction.load(objectNames[i]);      
    }
    return objects;
  }
     
  private void print(String prefix) throws Exception {
    String[] mqttData = transaction.getList(prefix);   
    for(String s:  mqttData) {
      System.out.println(s);
      System.out.println(transaction.load(s));
    }
  }
  
  public void close() {
    if(transaction != null) transaction.stop();
  }

}
