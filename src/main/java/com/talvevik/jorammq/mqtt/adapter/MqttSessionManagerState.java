/*
 * Persists the session manager's counter under a fixed name, through the adapter's TxLog when one
 * is set or else through the agent server transaction. load restores it, save writes and commits
 * at once, and delete removes it. Only sessionCount is encoded; txName comes from the constructor
 * or from load.
 */
package com.talvevik.jorammq.mqtt.adapter;

import com.talvevik.txlog.StringObjectId;
import com.talvevik.txlog.TxLog;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.EncodableFactory;
import fr.dyade.aaa.common.encoding.Encoder;

import java.io.Serializable;

import org.objectweb.util.monolog.api.Logger;

public class MqttSessionManagerState implements Encodable, Serializable {
  private static final long serialVersionUID = 1212835726521350685L;

  public static Logger logger = Debug.getLogger(MqttSessionManagerState.class.getName());

  private StringObjectId txName;
  
  private int sessionCount;

  public static MqttSessionManagerState load(String id) throws Exception {
    StringObjectId txName = new StringObjectId(id);
    // Returns null when nothing is stored. txName is not encoded, so load restores it here.
    MqttSessionManagerState res = (MqttSessionManagerState) AgentServer.getTransaction().load(id);
    if (res != null)
      res.txName = txName;
    return res;
  }

  /**
   * Used by Factory when decoding; txName stays null until load sets it.
   */
  public MqttSessionManagerState() {}

  public MqttSessionManagerState(String id) {
    txName = new StringObjectId(id);
    sessionCount = 0;
  }
  
  /**
   * Returns the value before incrementing, so the first session gets 0.
   */
  int getAndIncrementSessionCount() {
    return sessionCount++;
  }

  /**
   * Each save is committed immediately: with the server transaction, begin and commit(true) follow
   * the write.
   */
  public void save() throws Exception {
    TxLog txLog = MqttAdapter.getTxLog();
    if (txLog == null) {
      AgentServer.getTransaction().save(this, txName.toString());
      AgentServer.getTransaction().begin();
      AgentServer.getTransaction().commit(true);
    } else {
      txLog.save(txName, this);
      txLog.initValueRecords();
      txLog.commit(null);
    }
  }

  public void delete() throws Exception {
    TxLog txLog = MqttAdapter.getTxLog();
    if (txLog == null) {
      AgentServer.getTransaction().delete(txName.toString());
      AgentServer.getTransaction().begin();
      AgentServer.getTransaction().commit(true);
    } else {
      txLog.delete(txName);
      txLog.commit(null);
    }
  }

  @Override
  public int getEncodableClassId() {
    // Identifies this class's encoded form.
    return 0x00040001; // 256K + 1
  }

  @Override
  public int getEncodedSize() throws Exception {
    // Four bytes: the single 32-bit count written by encode.
    return 4;
  }

  @Override
  public void encode(Encoder encoder) throws Exception {
    encoder.encode32(sessionCount);
  }

  @Override
  public void decode(Decoder decoder) throws Exception {
    sessionCount = decoder.decode32();
  }

  @Override
  public String toString() {
    return "MqttSessionManagerState [txName=" + txName + ", sessionCount=" +
                                        sessionCount + "]";
  }

  public static class Factory implements EncodableFactory {
    public Encodable createEncodable() {
      return new MqttSessionManagerState();
    }
  }
}
