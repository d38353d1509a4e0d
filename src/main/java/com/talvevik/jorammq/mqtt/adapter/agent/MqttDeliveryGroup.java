/*
 * Keeps an ordered list of MqttDelivery objects that share one group id and one priority, and
 * persists them as a single record under txName. Every mutator sets the modified flag, and save or
 * delete clear it. Persistence goes through MqttAgent's TxLog when one exists, otherwise through
 * the agent server transaction. The created flag picks create on the first save and save after
 * that. Encoding writes the group header followed by each delivery, and decoding rebuilds the list
 * and links each delivery back to this group and its priority.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import com.talvevik.txlog.ObjectId;
import com.talvevik.txlog.TxLog;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.EncodableFactory;
import fr.dyade.aaa.common.encoding.Encoder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public final class MqttDeliveryGroup implements Serializable, Encodable {

  private static final long serialVersionUID = -1689730451027607618L;

  public static Logger logger = Debug.getLogger(MqttDeliveryGroup.class.getName());

  private ObjectId txName;

  long groupId;
  
  List<MqttDelivery> list;
  
  /**
   * True if this group has been modified.
   */
  boolean modified;
  
  /**
   * Id of the previous group, initially the id of this group.
   */
  long previousGroupId;
  
  /**
   * Set only by save, once the record has been created; until then save calls create instead of
   * save.
   */
  boolean created;
  
  /**
   * Priority of the deliveries contained in this group.
   */
  byte priority;
  
  /**
   * Used by Factory before decode; list stays null until decode assigns it, so no other method may
   * be called before that.
   */
  public MqttDeliveryGroup() {
  }

  MqttDeliveryGroup(long groupId, ObjectId txName, byte priority) {
    this.groupId = groupId;
    this.txName = txName;
    this.priority = priority;
    list = new LinkedList<MqttDelivery>();
    // A new group starts as its own previous group until setPreviousGroupId changes it.
    previousGroupId = groupId;
    modified = false;
    created = false;
  }

  ObjectId getTxName() {
    return txName;
  }
  
  void setTxName(ObjectId txName) {
    this.txName = txName;
  }

  boolean isModified() {
    return modified;
  }
  
  boolean isEmpty() {
    return list.isEmpty();
  }
  
  void add(MqttDelivery delivery) {
    list.add(delivery);
    delivery.setGroup(this);
    delivery.setPriority(priority);
    modified = true;
  }
  
  /**
   * Unlike add(MqttDelivery), this links the delivery to the group but leaves the delivery's
   * priority as it was.
   */
  void add(int i, MqttDelivery obj) {
    list.add(i, obj);
    obj.setGroup(this);
    modified = true;
  }
  
  boolean remove(MqttDelivery obj) {
    boolean res = list.remove(obj);
    if (res) modified = true;
    return res;
  }
  
  public void setPreviousGroupId(long previousGroupId) {
    this.previousGroupId = previousGroupId;
    modified = true;
  }
  
  /**
   * Drops every delivery whose status is FINAL and returns how many went; for example, 2 FINAL out
   * of 5 leaves size 3 and returns 2. The modified flag is left unchanged.
   */
  int clearFinal() {
    int removedCount = 0;
    
    Iterator<MqttDelivery> it = list.iterator();
    while (it.hasNext()) {
      MqttDelivery ctx = it.next();
      if (ctx.getStatus() == MqttDelivery.FINAL) {
        it.remove();
        removedCount++;
      }
    }

    return removedCount;
  }
  
  int size() {
    return list.size();
  }
  
  MqttDelivery remove(int i) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MessageIdGroup.remove(" + i + ')');
    
    // An index at or past the end returns null and leaves modified unchanged. A negative index
    // reaches list.remove, which throws IndexOutOfBoundsException.
    if (i < list.size()) {
      modified = true;
      return list.remove(i);
    }
    else
      return null;
  }
  
  /**
   * insert or update this <code>DeliveryGroup</code> in transaction without commit.
   */
  void save() throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttDeliveryGroup.save: " + this);
    
    // The changes are only written into the transaction here; committing is left to the caller.
    TxLog txLog = MqttAgent.getTxLog();
    if (created) {
      if (txLog != null)
        txLog.save(txName, this);
      else
        AgentServer.getTransaction().save(this, txName.getStringValue());
    } else {
      if (txLog != null)
        txLog.create(txName, this);
      else
        AgentServer.getTransaction().create(this, txName.getStringValue());
      created = true;
    }
    modified = false;
  }

  /**
   * remove this <code>DeliveryGroup</code> in transaction without commit.
   */
  void delete() {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttDeliveryGroup.delete: " + this);
    
    TxLog txLog = MqttAgent.getTxLog();
    if (txLog != null)
      txLog.delete(txName);
    else
      AgentServer.getTransaction().delete(txName.getStringValue());
    modified = false;
  }
  
  @Override
  public String toString() {
    return "MqttDeliveryGroup [txName=" + txName + ", groupId=" + groupId + ", list=" + list + ", modified="
        + modified + ", previousGroupId=" + previousGroupId + ", priority=" + priority + "]";
  }

  public static class Factory implements EncodableFactory {
    public Encodable createEncodable() {
      return new MqttDeliveryGroup();
    }
  }

  /** <code>Encodable</code> interface id */
  public int getEncodableClassId() {
    return 262148;
  }
  
  /**
   *  Computes the effective size of the encoded group.
   *  
   * @return The effective size
   */
  public int getEncodedSize() throws Exception {
    // A 21-byte header matches what encode writes first: two 8-byte longs, one priority byte and a
    // 4-byte count.
    int res = 21;
    for (MqttDelivery obj : list) {
      res += obj.getEncodedSize();
    }
    return res;
  }

  public void encode(Encoder encoder) throws Exception {
    
    // The field order must match decode exactly. txName, modified and created are not encoded.
    encoder.encode64(groupId);
    encoder.encode64(previousGroupId);
    encoder.encodeByte(priority);
    encoder.encodeUnsignedInt(list.size());
    for (MqttDelivery obj : list) {
      obj.encode(encoder);
    }
  }

  /**
   * Restores object state from the decoder.
   * 
   * @param decoder  Input decoder.
   */
  public void decode(Decoder decoder) throws Exception {

    groupId = decoder.decode64();
    previousGroupId = decoder.decode64();
    priority = decoder.decodeByte();
    int size = decoder.decodeUnsignedInt();
    // Decoded groups hold an ArrayList, while the constructor uses a LinkedList; only List methods
    // are used, so either works.
    list = new ArrayList<MqttDelivery>(size);
    MqttDelivery obj;
    for (int i = 0; i < size; i++) {
      obj = new MqttDelivery();
      obj.decode(decoder);
      list.add(obj);
      // Each delivery is re-linked to this group and given the group's priority, the same as
      // add(MqttDelivery) does.
      obj.setGroup(this);
      obj.setPriority(priority);
    }
  }
}
