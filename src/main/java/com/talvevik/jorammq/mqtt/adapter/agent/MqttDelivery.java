/*
 * Records one message delivery to an MQTT client: its order, QoS, retain and dup flags, MQTT
 * message id, shared subscription id, subscription identifiers and priority. It also holds a
 * status among four values from TO_DELIVER to FINAL. Status changes flag the owning group, when
 * one is set, as modified. Encode packs qos, status, retain, shared and dup into a single byte.
 * priority, callbackNot, group and messageBodyLength are not encoded, so a decoded instance has
 * them at their defaults.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import fr.dyade.aaa.agent.CallbackNotification;
import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.EncodableFactory;
import fr.dyade.aaa.common.encoding.Encoder;

import java.util.ArrayList;
import java.util.List;

public final class MqttDelivery implements Encodable {
  
  /**
   * Status values 0 to 3 must fit the two bits reserved for status in the packed flag byte.
   */
  public static final int TO_DELIVER = 0;
  public static final int DELIVERED = 1;
  public static final int ACKED = 2;
  public static final int FINAL = 3;
  
  /** Order of the delivered message */
  private Long msgOrder;
  
  private int qos;
  
  private boolean retain;
  
  /** MQTT dup value */
  private boolean dup;
  
  /** MQTT message ID */
  private short mqttMsgId;
  
  private CallbackNotification callbackNot;
  
  private int status;
  
  /** MQTT shared subscribed filter */
  private Byte sharedSubscriptionId;
  
  private List<Integer> subscriptionIdentifiers;
  
  private byte priority;
  
  private MqttDeliveryGroup group;

  /** Length in bytes of the message (MQTT PUBLISH packet) */
  private int messageBodyLength;

  /**
   * Used by Factory before decode fills the fields.
   */
  public MqttDelivery() {
  }

  public MqttDelivery(Long msgOrder, int qos, boolean retain, boolean dup, short mqttMsgId, Byte sharedSubscriptionId, byte priority) {
    this.msgOrder = msgOrder;
    this.qos = qos;
    this.retain = retain;
    this.dup = dup;
    this.mqttMsgId = mqttMsgId;
    this.sharedSubscriptionId = sharedSubscriptionId;
    this.priority = priority;
    // Every delivery built with this constructor starts in TO_DELIVER.
    this.status = TO_DELIVER;
  }
  
  public void setSubscriptionIdentifiers(List<Integer> subscriptionIdentifiers) {
    this.subscriptionIdentifiers = subscriptionIdentifiers;
  }
  
  public List<Integer> getSubscriptionIdentifiers() {
    return subscriptionIdentifiers;
  }

  public int getStatus() {
    return status;
  }

  /**
   * Besides storing the value, flags the group set through setGroup as modified; with no group,
   * only this object changes.
   */
  public void setStatus(int status) {
    this.status = status;
    if (group != null)
      group.modified = true;
  }

  public CallbackNotification getCallbackNot() {
    return callbackNot;
  }
  
  public void setCallbackNot(CallbackNotification callbackNot) {
    this.callbackNot = callbackNot;
  }
  
  public Long getMsgOrder() {
    return msgOrder;
  }
  
  public int getQos() {
    return qos;
  }
  
  public boolean isRetain() {
    return retain;
  }

  public boolean isDup() {
    return dup;
  }

  public void setDup(boolean dup) {
    this.dup = dup;
  }

  public short getMqttMsgId() {
    return mqttMsgId;
  }
  
  public int getMessageBodyLength() {
    return messageBodyLength;
  }
  
  public void setMessageBodyLength(int messageBodyLength) {
    this.messageBodyLength = messageBodyLength;
  }

  public Byte getSharedSubscriptionId() {
    return sharedSubscriptionId;
  }
  
  public void setSharedSubscriptionId(Byte sharedSubscriptionId) {
    this.sharedSubscriptionId = sharedSubscriptionId;
  }
  
  public byte getPriority() {
    return priority;
  }
  
  public void setPriority(byte priority) {
    this.priority = priority;
  }
  
  public void setGroup(MqttDeliveryGroup group) {
    this.group = group;
  }
  
  public int getEncodableClassId() {
    return -1;
  }
  
  public int getEncodedSize() throws Exception {
    // The fixed 11 bytes cover the order, message id and packed flag byte. One more byte is added
    // for a shared id and four for the identifier count, plus four per identifier. For example,
    // shared with two identifiers gives 11+1+4+8 = 24.
    int encodedSize = 8+1+1+1;
    if (sharedSubscriptionId != null)
      encodedSize++;
    encodedSize += 4;
    encodedSize += (subscriptionIdentifiers != null)?4*subscriptionIdentifiers.size():0;
    return encodedSize;
  }

  public void encode(Encoder encoder) throws Exception {
    encoder.encode64(msgOrder);
    encoder.encodeUnsignedShort(mqttMsgId);
    boolean shared = sharedSubscriptionId != null;
    // Bit 0 is dup, bits 1-2 status, bits 3-4 qos, bit 5 shared, bit 6 retain. For qos 1,
    // DELIVERED, retain and dup: 8|2|64|1 = 75. qos must stay within 0..3, since qos 4 would set
    // bit 5 and decode as shared.
    byte bitArray = (byte)((qos << 3) | (status << 1));
    if (retain) {
      bitArray |= (1 << 6);
    }
    if (shared) {
      bitArray |= (1 << 5);
    }
    if (dup) {
      bitArray |= (1 << 0);
    }
    encoder.encodeByte(bitArray);
    if (shared) {
      encoder.encodeByte(sharedSubscriptionId);
    }
    if (subscriptionIdentifiers != null) {
      encoder.encodeUnsignedInt(subscriptionIdentifiers.size());
      for (Integer i : subscriptionIdentifiers) { 
        encoder.encodeUnsignedInt(i);
      }
    } else
      encoder.encodeUnsignedInt(0);
  }
  
  public void decode(Decoder decoder) throws Exception {
    msgOrder = decoder.decode64();
    mqttMsgId = decoder.decodeUnsignedShort();
    byte bitArray = decoder.decodeByte();
    // Each two-bit field is shifted down and masked with 3, mirroring the shifts in encode.
    qos = (bitArray >>> 3) & 3;
    status = (bitArray >>> 1) & 3;
    dup = (bitArray & 1) == 1;
    boolean shared = (bitArray & (1 << 5)) == (1 << 5);
    retain = (bitArray & (1 << 6)) == (1 << 6);
    if (shared) {
      sharedSubscriptionId = decoder.decodeByte();
    }
    int size = decoder.decodeUnsignedInt();
    // A zero count leaves subscriptionIdentifiers null, so an empty list round-trips as null.
    if (size > 0) {
      subscriptionIdentifiers = new ArrayList<Integer>(size);
      for (int i=0;i<size;i++) {
        subscriptionIdentifiers.add(decoder.decodeUnsignedInt());
      }
    }
  }

  @Override
  public String toString() {
    return "MqttDeliveryContext [msgOrder=" + msgOrder + ", qos=" + qos
        + ", retain=" + retain + ", dup=" + dup + ", mqttMsgId=" + mqttMsgId + ", status=" + status + ", priority=" + priority
        + ", sharedSubscriptionId=" + sharedSubscriptionId + ", subscriptionIdentifier=" + subscriptionIdentifiers + "]";
  }

  public static class Factory implements EncodableFactory {

    public Encodable createEncodable() {
      return new MqttDelivery();
    }

  }
}
