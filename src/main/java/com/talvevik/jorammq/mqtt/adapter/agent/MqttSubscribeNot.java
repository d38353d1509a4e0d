package com.talvevik.jorammq.mqtt.adapter.agent;

import com.talvevik.jorammq.mqtt.MqttTopicFilter;

import fr.dyade.aaa.agent.AgentId;
import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.EncodableFactory;
import fr.dyade.aaa.common.encoding.EncodableHelper;
import fr.dyade.aaa.common.encoding.Encoder;

/**
 * Class allowing to send an MqttSubscribe notification.
 */
public class MqttSubscribeNot extends MqttNot {
  private static final long serialVersionUID = 4534686931628990360L;

  /**
   * Always encoded, so it must not be null when the notification is serialized.
   */
  private MqttTopicFilter topicFilter;

  private String clientId;
  private String shareName;

  private boolean clean;

  /** Bits 0-1: maximum QoS, bit 2: noLocal, bit 3: retainAsPublished, bits 4-5: retainHandling. */
  private byte subscriptionOptions;
  /**
   * Indicates whether this subscription has been sent from cluster.
   */
  private boolean fromCluster;
  
  private int subscriptionIdentifier;
  
  /** Topic agent id. */
  private AgentId topicAgentId;

  private boolean replicated;

  private boolean isNewSubscription;

  /**
   * Constructs an <code>MqttSubscribeNot</code> instance.
   */
  public MqttSubscribeNot() {
  }

  /**
   * Constructs an <code>MqttSubscribeNot</code> instance.
   *
   * @param topicFilter  The filter of the topics to be subscribed to.
   * @param clientId     The identifier of the MQTT client.
   * @param clean        True for a clean subscription.
   * @param subscriptionIdentifier The subscription identifier.
   */
  public MqttSubscribeNot(MqttTopicFilter topicFilter,
                          String clientId,
                          boolean clean,
                          int subscriptionIdentifier) {
    super();
    // A field inherited from MqttNot. This notification is created non-persistent.
    persistent                = false;
    this.topicFilter          = topicFilter;
    this.clientId             = clientId;
    this.clean                = clean;
    this.subscriptionIdentifier = subscriptionIdentifier;
    
  }

  /**
   * Returns the agent identifier of current topic.
   *
   * @return The agent identifier of current topic.
   */
  public AgentId getTopicAgentId() {
    return topicAgentId;
  }

  /**
   * Sets the agent identifier of current topic.
   *
   * @param topicAgentId Agent identifier of the current topic.
   */
  public void setTopicAgentId(AgentId topicAgentId) {
    this.topicAgentId = topicAgentId;
  }

  /**
   * Returns the identifier of the MQTT client.
   *
   * @return The identifier of the MQTT client.
   */
  public String getClientId() {
    return clientId;
  }

  public boolean isClean() {
    return clean;
  }

  /**
   * Returns the filter of the topics to be subscribed to.
   *
   * @return the filter of the topics to be subscribed to.
   */
  public MqttTopicFilter getTopicFilter() {
    return topicFilter;
  }

  /**
   * Returns the maximum QoS level.
   *
   * @return the maximum QoS level.
   * @see #setQos(int)
   */
  public int getQos() {
    return (subscriptionOptions & 3);
  }

  /**
   * Sets the maximum QoS level.
   *
   * @param qos The maximum QoS level.
   * @see #getQos()
   */
  public void setQos(int qos) {
    // Reset maximum QoS value and set the new one
    subscriptionOptions &= ~3;
    // The QoS is OR-ed in unmasked, so it must be between 0 and 3. Larger values would set the
    // noLocal and higher bits.
    subscriptionOptions |= (byte)qos;
  }

  /**
   * For MQ cluster internal use.
   *
   * @return whether this subscription has been sent from cluster.
   */
  public boolean isFromCluster() {
    return fromCluster;
  }

  /**
   * For MQ cluster internal use.
   *
   * @param fromCluster whether this subscription has been sent from cluster.
   * @see #isFromCluster()
   */
  public void setFromCluster(boolean fromCluster) {
    this.fromCluster = fromCluster;
  }

  /**
   * Returns the name of shared subscription.
   *
   * @return The name of shared subscription.
   */
  public String getShareName() {
    return shareName;
  }

  /**
   * Sets the name of shared subscription.
   *
   * @param shareName The name of shared subscription to set.
   */
  public void setShareName(String shareName) {
    this.shareName = shareName;
  }

  /**
   * Indicates whether this subscription is replicated or not.
   *
   * @return <code>true</code> when this subscription is replicated.
   */
  public boolean isReplicated() {
    return replicated;
  }

  /**
   * Sets the replicated flag.
   *
   * @param replicated        <code>true</code> to set this subscription replicated.
   */
  public void setReplicated(boolean replicated) {
    this.replicated = replicated;
  }

  public int getSubscriptionIdentifier() {
    return subscriptionIdentifier;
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
    // True exactly when bit 2 is set. The shift does not change the result.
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
    // Masking with 0x0f clears bits 4 to 7 while keeping QoS, noLocal and retainAsPublished. With
    // options 0x35 and retainHandling 2, the result is 0x05 | 0x20 = 0x25.
    this.subscriptionOptions &= 0x0f;
    this.subscriptionOptions |= (byte)(retainHandling << 4);
  }
  
  /**
   * Returns the retainHandling option.
   * @return the retain handling option.
   */
  public byte getRetainHandling() {
    // Only bits 4-5 are returned, so bits 6-7 never show in the result.
    return (byte)((this.subscriptionOptions >>> 4) & 3);
  }
  
  public void setSubscriptionOptions(byte subscriptionOptions) {
    // Replaces all option bits at once, including QoS and retain handling.
    this.subscriptionOptions = subscriptionOptions;
  }

  public byte getSubscriptionOptions() {
    return this.subscriptionOptions;
  }
  
  /**
   * For shared subscription internal use.
   * Shared subscription is in charge to add replicated subscriber to its members.
   * This flag indicates if this request is a new request, in this case as replicated
   * subscriber is already stored in MqttClientContext it has not to be done again.
   * @param isNew      Set to true when this is a new subscription.
   */
  public void setIsNewSubscription(boolean isNew) {
    this.isNewSubscription = isNew;
  }

  /**
   * For shared subscription internal use.
   *
   * @return An indication of a new subscription.
   */
  public boolean isNewSubscription() {
    return this.isNewSubscription;
  }

  /**
   * Returns the class identifier of this <code>MqttSubscribeNot</code> class.
   *
   * @return The class identifier.
   */
  public int getEncodableClassId() {
    return 262154;
  }

  /**
   * Evaluates the encoded size.
   *
   * @return The encoded size.
   */
  @Override
  public int getEncodedSize() throws Exception {
    // 3 bytes for clean, the options byte and fromCluster, plus 4 for the subscription identifier,
    // on top of the superclass, topic filter and two nullable strings. This must match encode().
    int res = super.getEncodedSize();

    res += topicFilter.getEncodedSize();
    res += EncodableHelper.getNullableStringEncodedSize(clientId);
    res += EncodableHelper.getNullableStringEncodedSize(shareName);

    // clean                                        (boolean) 1o
    // subscriptionOptions                          (byte)    1o
    // fromCluster                                  (boolean) 1o
    res += 3;
    res += 4; // subscriptionIdentifier (int)
    return res;
  }

  /**
   * Encodes the data.
   *
   * @param encoder The I/O stream to write to.
   */
  @Override
  public void encode(Encoder encoder) throws Exception {
    // The field order here must be the same as in decode().
    super.encode(encoder);

    topicFilter.encode(encoder);

    encoder.encodeNullableString(clientId);
    encoder.encodeNullableString(shareName);

    encoder.encodeBoolean(clean);
    encoder.encodeByte(subscriptionOptions);
    encoder.encodeBoolean(fromCluster);
    encoder.encodeUnsignedInt(subscriptionIdentifier);
  }

  /**
   * Decodes the data.
   *
   * @param decoder The I/O stream to read from.
   */
  @Override
  public void decode(Decoder decoder) throws Exception {
    // topicAgentId, replicated and isNewSubscription are not encoded. After decoding they are null
    // and false.
    super.decode(decoder);

    topicFilter = new MqttTopicFilter();
    topicFilter.decode(decoder);

    clientId = decoder.decodeNullableString();
    shareName = decoder.decodeNullableString();

    clean = decoder.decodeBoolean();
    subscriptionOptions = decoder.decodeByte();
    fromCluster = decoder.decodeBoolean();
    subscriptionIdentifier = decoder.decodeUnsignedInt();
  }

  /**
   * Returns a <code>StringBuffer</code> with some properties.
   *
   * @param output  The <code>StringBuffer</code> to fill.
   * @return the <code>StringBuffer</code> passed as parameter.
   */
  @Override
  public StringBuffer toString(StringBuffer output) {
    output.append('(');
    super.toString(output);
    output.append(",topicFilter=").append(topicFilter);
    output.append(",clientId=").append(clientId);
    output.append(",shareName=").append(shareName);
    // Printed as a signed byte, so a value with bit 7 set shows as a negative number.
    output.append(",subscriptionOptions=").append(subscriptionOptions);
    output.append("(qos=").append(getQos());
    output.append(",noLocal=").append(getNoLocal());
    output.append(",retainAsPublished=").append(getRetainAsPublished());
    output.append(",retainHandling=").append(getRetainHandling()).append(')');
    output.append(",clean=").append(clean);
    output.append(",subscriptionIdentifier=").append(subscriptionIdentifier);
    output.append(",isNewSubscription=").append(isNewSubscription);
    output.append(')');
    return output;
  }

  /**
   * Factory class used to create <code>MqttSubscribeNot</code> instances,
   * upon receiving them.
   */
  public static class Factory implements EncodableFactory {
    /**
     * Creates a void <code>MqttSubscribeNot</code> instance.
     *
     * @return The created <code>MqttSubscribeNot</code> instance.
     */
    public Encodable createEncodable() {
      return new MqttSubscribeNot();
    }
  }
}
