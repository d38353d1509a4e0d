/*
 * Tracks one shared subscription: its share name, a replication flag, a subscription identifier
 * and the clients sharing it, each with a clean flag. addSharingClientId updates a member or
 * appends it, removeSharingClientId drops one, and isClean reports whether every member is clean.
 * Encoding writes only the members that are not clean. After decode the list therefore holds just
 * those members, all marked not clean. getEncodedSize and encode must apply the same filter so
 * that the computed size matches the bytes written.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.EncodableHelper;
import fr.dyade.aaa.common.encoding.Encoder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MqttSharedSubscriberContext implements Serializable, Encodable {

  private static final long serialVersionUID = 8849226192469997413L;
  
  /** The name of the shared subscription. */
  private String shareName;

  /**
   * Null after the no-argument constructor until decode fills it. addSharingClientId keeps at most
   * one entry per client id.
   */
  private List<SharingClientId> sharingClientIds;
  
  private boolean replicated;
  
  private int subscriptionIdentifier;
  
  public MqttSharedSubscriberContext() {
  }
  
  public MqttSharedSubscriberContext(String shareName, boolean replicated, int subscriptionIdentifier) {
    this.shareName = shareName;
    this.replicated = replicated;
    sharingClientIds = new ArrayList<>();
    this.subscriptionIdentifier = subscriptionIdentifier;
  }

  public boolean isReplicated() {
    return replicated;
  }
 
  /**
   * Also true when the list is empty.
   */
  public boolean isClean() {
    Iterator<SharingClientId> it = sharingClientIds.iterator();
    while(it.hasNext()) {
      SharingClientId id = it.next();
      if (id.clean == false) {
        return false;
      }
    }
    return true;
  }
  
  public String getShareName() {
    return shareName;
  }
  
  /**
   * If the client is already listed, only its clean flag is overwritten and the list order stays
   * the same. Otherwise a new entry goes at the end.
   */
  public void addSharingClientId(String clientId, boolean clean) {
    Iterator<SharingClientId> it = sharingClientIds.iterator();
    while(it.hasNext()) {
      SharingClientId sharingClient = it.next();
      if (sharingClient.clientId.equals(clientId)) {
        sharingClient.clean = clean;
        return;
      }
    }
    sharingClientIds.add(new SharingClientId(clientId, clean));
  }
  
  /**
   * Stops at the first match. An id that is not listed leaves the list unchanged.
   */
  public void removeSharingClientId(String clientId) {
    Iterator<SharingClientId> it = sharingClientIds.iterator();
    while(it.hasNext()) {
      if (it.next().clientId.equals(clientId)) {
        it.remove();
        break;
      }
    }
  }
  
  public int getSharingClientIdSize() {
    return sharingClientIds.size();
  }

  @Override
  public int getEncodableClassId() {
    // Encoded inline by MqttPublishDeliverNot, which creates instances directly in its decode
    // instead of looking them up through a factory.
    return -1;
  }

  /**
   * Values of zero or below are ignored and the previous identifier is kept. The constructor
   * stores its argument without this check.
   */
  public void setSubscriptionIdentifier(int subscriptionIdentifier) {
    if (subscriptionIdentifier > 0) {
      this.subscriptionIdentifier = subscriptionIdentifier;
    }
  }
  
  public int getSubscriptionIdentifier() {
    return subscriptionIdentifier;
  }
  
  @Override
  public int getEncodedSize() throws Exception {
    // Made up of the share name, 1 byte for replicated, a 4-byte count, the clean members' ids
    // excluded, and a 4-byte identifier. For example, with members a (clean) and b (not clean),
    // only b's string size is added.
    int encodedSize = EncodableHelper.getStringEncodedSize(shareName);
    encodedSize += 1;
    encodedSize +=4;
    Iterator<SharingClientId> it = sharingClientIds.iterator();
    while(it.hasNext()) {
      SharingClientId id = it.next();
      if (id.clean == false) {
        encodedSize += EncodableHelper.getStringEncodedSize(id.clientId);
      }
    }
    encodedSize +=4;
    return encodedSize;
  }

  @Override
  public void encode(Encoder encoder) throws Exception {
    encoder.encodeString(shareName);
    encoder.encodeBoolean(replicated);
    // A first pass counts the members that are not clean, so the count written before the strings
    // matches the number of strings that follow.
    int sharingClientIdCount = 0;
    Iterator<SharingClientId> it = sharingClientIds.iterator();
    while(it.hasNext()) {
      SharingClientId id = it.next();
      if (id.clean == false) {
        sharingClientIdCount++;
      }
    }
    encoder.encodeUnsignedInt(sharingClientIdCount);
    
    it = sharingClientIds.iterator();
    while(it.hasNext()) {
      SharingClientId id = it.next();
      if (id.clean == false) {
        encoder.encodeString(id.clientId);
      }
    }
    encoder.encodeUnsignedInt(subscriptionIdentifier);
  }

  @Override
  public void decode(Decoder decoder) throws Exception {
    shareName = decoder.decodeString();
    replicated = decoder.decodeBoolean();
    int size = decoder.decodeUnsignedInt();
    sharingClientIds = new ArrayList<SharingClientId>(size);
    for (int i = 0; i < size; i++) {
      String clientId = decoder.decodeString();
      // Every member that was written was not clean, so each one is restored with clean set to
      // false.
      SharingClientId id = new SharingClientId(clientId, false);
      sharingClientIds.add(id);
    }
    subscriptionIdentifier = decoder.decodeUnsignedInt();
  }
  
  @Override
  public String toString() {
    return "MqttSharedSubscriberContext [shareName=" + shareName + ", sharingClientIds.size="
        + sharingClientIds.size() + ", sharingClientIds=" + sharingClientIds + ", subscriptionIdentifier="
        + subscriptionIdentifier + "]";
  }

  /**
   * A mutable client id and clean flag. addSharingClientId overwrites the flag in place.
   */
  static class SharingClientId {
    String clientId;
    boolean clean;
    
    public SharingClientId(String clientId, boolean clean) {
      this.clientId = clientId;
      this.clean = clean;
    }
    
    @Override
    public String toString() {
      return "SharingClientId [clientId=" + clientId + ", clean=" + clean + "]";
    }
  }
}
