package com.talvevik.jorammq.mqtt.adapter.agent;

import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.EncodableHelper;
import fr.dyade.aaa.common.encoding.Encoder;

import java.io.Serializable;

/**
 * Per-subscriber settings. The option byte uses the same bit layout as MqttSubscribeNot.
 */
class MqttSubscriberContext implements Serializable, Encodable {
  private static final long serialVersionUID = 3436637209051327353L;

  /** Identifier of the subscriber. */
  private String id;

  /** Indicates if the subscriber is cleanSession or persistent. */
  private boolean clean;
  
  /** Bits 0-1: maximum QoS, bit 2: noLocal, bit 3: retainAsPublished, bits 4-5: retainHandling. */
  private byte subscriptionOptions;
  
  /** Indicates if the subscription has been done from cluster side. */
  private boolean replicated;

  private int subscriptionIdentifier;
  
  public MqttSubscriberContext() {}

  public MqttSubscriberContext(String id, 
                               boolean clean,
                               byte subscriptionOptions,
                               boolean replicated,
                               int subscriptionIdentifier) {
    // The clean flag is kept only in memory. It is not encoded, so a decoded context always has
    // clean false.
    this.clean                = clean;
    this.id                   = id;
    this.subscriptionOptions  = subscriptionOptions;
    this.replicated           = replicated;
    this.subscriptionIdentifier = subscriptionIdentifier;
  }

  public boolean isClean() {
    return clean;
  }

  public String getId() {
    return id;
  }
  
  public void setId(String id) {
    this.id = id;
  }
  
  public int getQos() {
    return (subscriptionOptions & 3);
  }
  
  /**
   * The QoS must be between 0 and 3. It is OR-ed in unmasked.
   */
  public void setQos(int qos) {
    // Reset maximum QoS value and set the new one
    subscriptionOptions &= ~3;
    subscriptionOptions |= (byte)qos;
  }
  
  public void setClean(boolean clean) {
    this.clean = clean;
  }
  
  public boolean isReplicated() {
    return this.replicated;
  }
  
  public void setReplicated(boolean replicated) {
    this.replicated = replicated;
  }
  
  public void setSubscriptionIdentifier(int subscriptionIdentifier) {
    // Values of 0 or less are ignored and the current identifier is kept, so a later subscription
    // without an identifier does not erase an earlier one.
    if (subscriptionIdentifier > 0)
      this.subscriptionIdentifier = subscriptionIdentifier;
  }
  
  public int getSubscriptionIdentifier() {
    return this.subscriptionIdentifier;
  }
  
  public void setSubscriptionOptions(byte subscriptionOptions) {
    this.subscriptionOptions = subscriptionOptions;
  }
  
  public byte getSubscriptionOptions() {
    return this.subscriptionOptions;
  }
  
  /**
   * Sets the noLocal flag.
   * @param noLocal true to indiquate that Application Messages MUST NOT be forwarded to a connection with a ClientID equal to the ClientID of the publishing connection.
   */
  public void setNoLocal(boolean noLocal) {
    this.subscriptionOptions &= ~4;
    if (noLocal) this.subscriptionOptions |= 4;
  }
  
  /**
   * Returns the noLocal flag.
   * @return true if Application Messages MUST NOT be forwarded to a connection with a ClientID equal to the ClientID of the publishing connection.
   */
  public boolean getNoLocal() {
    return ((this.subscriptionOptions & 4) >>> 2) != 0;
  }
  
  /**
   * Sets the retainAsPublished flag.
   * @param retainAsPublished true to indiquate that Application Messages keep the retain flag.
   */
  public void setRetainAsPublished(boolean retainAsPublished) {
   this. subscriptionOptions &= ~8;
    if (retainAsPublished) this.subscriptionOptions |= 8;
  }
  
  /**
   * Returns the retainAsPublished flag.
   * @return true if Application Messages keep the retain flag.
   */
  public boolean getRetainAsPublished() {
    return ((this.subscriptionOptions & 8) >>> 3) != 0;
  }
  
  /**
   * Sets the retainHandling option.
   * @param retainHandling the retain handling option.
   */
  public void setRetainHandling(byte retainHandling) {
    // Only bits 4-5 are cleared here, so bits 6-7 stay as they were.
    this.subscriptionOptions &= ~0x30;
    this.subscriptionOptions |= (byte)(retainHandling << 4);
  }
  
  /**
   * Returns the retainHandling option.
   * @return the retain handling option.
   */
  public byte getRetainHandling() {
    return (byte)((this.subscriptionOptions >>> 4) & 3);
  }

  @Override
  public String toString() {
    // Integer.toHexString sign-extends the byte, so options with bit 7 set print as eight hex
    // digits, such as ffffff80.
    return "[id=" + id + ", options=0x" + Integer.toHexString(getSubscriptionOptions()) + ", qos=" + getQos() + ", clean=" + clean
        + ", replicated=" + replicated
        + ", subscriptionIdentifier=" + subscriptionIdentifier + "]";
  }

  @Override
  public int getEncodableClassId() {
    return -1;
  }

  @Override
  public int getEncodedSize() throws Exception {
    // The clean flag is not counted, matching encode(), which does not write it.
    return EncodableHelper.getStringEncodedSize(id) + 
           1 + // subscriptionOptions
           1 + // replicated
           4; // subscriptionIdentifier
  }


  @Override
  public void encode(Encoder encoder) throws Exception {
    encoder.encodeString(id);
    encoder.encodeByte(subscriptionOptions);
    encoder.encodeBoolean(replicated);
    encoder.encodeUnsignedInt(subscriptionIdentifier);
  }

  @Override
  public void decode(Decoder decoder) throws Exception {
    // Reads fields in the order encode() writes them. The clean flag keeps its default of false.
    id                        = decoder.decodeString();
    subscriptionOptions       = decoder.decodeByte();
    replicated                = decoder.decodeBoolean();
    subscriptionIdentifier    = decoder.decodeUnsignedInt();
  }
}
