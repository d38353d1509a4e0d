package com.talvevik.jorammq.mqtt.adapter.agent;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.EncodableFactory;
import fr.dyade.aaa.common.encoding.EncodableInteger;
import fr.dyade.aaa.common.encoding.Encoder;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * List of <code>MqttDelivery</code>
 */
@Deprecated
public class MqttDeliveryArrayList implements Encodable, Serializable {
  /**
   * List of deliveries, saved and loaded as a whole through the agent transaction under listId.
   * Only the deliveries are encoded, not listId.
   */
  private static final long serialVersionUID = 4732152728766739374L;

  public static Logger logger = Debug.getLogger(MqttDeliveryArrayList.class.getName());

  // ID of the list.
  private String listId;

  // List of deliveries which are stored in the list.
  List<MqttDelivery> list;

  /**
   * Loads stored list.
   */
  public static MqttDeliveryArrayList load(String listId, int groupSize) throws Exception {
    // groupSize is only logged.
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttDeliveryContextList.load(" + listId + ',' + groupSize + ')');

    MqttDeliveryArrayList res = (MqttDeliveryArrayList) AgentServer.getTransaction().load(listId);
    // listId is not part of the encoded form, so it is restored from the key after loading.
    res.listId = listId;
    return res;
  }

  /**
   * Leaves list null. The Factory uses this before decode, so no other method may be called first.
   */
  public MqttDeliveryArrayList() {}

  /**
   * Constructor.
   */
  public MqttDeliveryArrayList(String listId, EncodableInteger groupCounter, int msgGroupSize) {
    // groupCounter and msgGroupSize are not used; the list starts empty.
    this.listId = listId;
    list = new ArrayList<MqttDelivery>();
  }

  /**
   * Returns the size of the list.
   * 
   * @return the size of the list.
   */
  public int size() {
    return list.size();
  }

  /**
   * Adds an <code>MqttDelivery</code> to the list.
   * 
   * @param obj the added <code>MqttDelivery</code>.
   */
  public void add(MqttDelivery obj) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttDeliveryContextList[" + listId + "].add(" + obj + ')');

    list.add(obj);
  }

  /**
   * Indicates if the list is empty.
   * 
   * @return true if the list is empty.
   */
  public boolean isEmpty() {
    return list.isEmpty();
  }

  /**
   * Removes <code>MqttDelivery</code> from the list.
   * 
   * @param i index in the list.
   * @return removed <code>MqttDelivery</code>.
   */
  public MqttDelivery remove(int i) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttDeliveryContextList[" + listId + "].remove(" + i + ')');

    // Later elements shift down one index; an index outside the list throws
    // IndexOutOfBoundsException.
    return list.remove(i);
  }

  /**
   * Returns an <code>MqttDelivery</code> from the list.
   * 
   * @param i index in the list.
   * @return the <code>MqttDelivery</code> at this index.
   */
  public MqttDelivery get(int i) {
    return list.get(i);
  }

  /**
   * Inserts the elements of the list into a target list.
   * 
   * @param resList target list.
   */
  public void copyInto(List<MqttDelivery> resList) {
    // Appends to resList without clearing it; the same delivery objects end up in both lists.
    resList.addAll(list);
  }

  /**
   * Returns the content of the list in a string.
   * 
   * @return the content of the list in a string.
   */
  public String contentToString() {
    return "" + list.toString();
  }

  /**
   * remove the specified element.
   * 
   * @param obj the element to be removed.
   */
  public void remove(MqttDelivery obj) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttDeliveryContextList[" + listId + "].remove(" + obj + ')');

    // MqttDelivery does not override equals, so this removes by identity, and only the first
    // occurrence.
    list.remove(obj);
  }

  /**
   * Adds an <code>MqttDelivery</code> to the list.
   * 
   * @param i index in the list.
   * @param obj the added <code>MqttDelivery</code>.
   */
  public void add(int i, MqttDelivery obj) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttDeliveryContextList[" + listId + "].add(" + i + ',' + obj + ')');

    list.add(i, obj);
  }

  /**
   * Clears the list.
   */
  public void clear() {
    list.clear();
  }

  /**
   * Saves the list.
   * 
   * @exception IOException exception when invoked
   */
  public void save() throws IOException {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttDeliveryContextList[" + listId + "].save()");

    AgentServer.getTransaction().save(this, listId);
  }

  /**
   * Deletes the list.
   */
  public void delete() {
    AgentServer.getTransaction().delete(listId);
  }

  @Override
  public String toString() {
    return "MqttDeliveryContextList [listId=" + listId + ",size=" + list.size() + "]";
  }

  /********************************************************************************/
  /*                                                                              */
  /* Encodable representation                                                     */
  /*                                                                              */
  /********************************************************************************/

  public int getEncodableClassId() {
    return 262156;
  }

  public int getEncodedSize() throws Exception {
    // 4 bytes for the count, then each delivery's own size.
    int res = 4;
    for (MqttDelivery obj : list) {
      res += obj.getEncodedSize();
    }
    return res;
  }

  public void encode(Encoder encoder) throws Exception {
    encoder.encodeUnsignedInt(list.size());
    for (MqttDelivery obj : list) {
      obj.encode(encoder);
    }
  }

  /**
   * Replaces any current list; deliveries are decoded one after another in the order encode wrote
   * them.
   */
  public void decode(Decoder decoder) throws Exception {
    int size = decoder.decodeUnsignedInt();
    list = new ArrayList<MqttDelivery>(size);
    for (int i=0;i<size;i++) {
      MqttDelivery obj = new MqttDelivery();
      obj.decode(decoder);
      list.add(obj);
    }
  }

  public static class Factory implements EncodableFactory {

    public Encodable createEncodable() {
      return new MqttDeliveryArrayList();
    }

  }
}
