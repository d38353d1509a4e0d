/*
 * Notification asking to remove a client's MQTT subscription, identified by a topic filter, with
 * an optional share name and a flag for requests that come from the cluster. It can be encoded and
 * decoded: getEncodedSize, encode and decode cover the same fields in the same order, after the
 * parent's fields, and the nested Factory builds the empty instance that decode fills. The topic
 * agent id is only set and read through its accessors and is not written by encode, so a decoded
 * copy has it null.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import com.talvevik.jorammq.mqtt.MqttTopicFilter;

import fr.dyade.aaa.agent.AgentId;
import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.EncodableFactory;
import fr.dyade.aaa.common.encoding.EncodableHelper;
import fr.dyade.aaa.common.encoding.Encoder;

public class MqttUnsubscribeNot extends MqttNot {
  /** define serialVersionUID for interoperability */
  private static final long serialVersionUID = 714102293950502894L;
  
  private MqttTopicFilter topicFilter;
  private String clientId;
  private String shareName;
  private boolean fromCluster;
  private AgentId topicAgentId;

  /**
   * Used by the Factory before decode; topicFilter stays null until decode runs.
   */
  public MqttUnsubscribeNot() {
  }

  /**
   * Leaves shareName null and fromCluster false, and marks the notification non-persistent.
   */
  public MqttUnsubscribeNot(MqttTopicFilter topicFilter,
      String clientId) {
    this.topicFilter = topicFilter;
    this.clientId = clientId;
    this.persistent = false;
  }

  public AgentId getTopicAgentId() {
    return topicAgentId;
  }

  public void setTopicAgentId(AgentId topicAgentId) {
    this.topicAgentId = topicAgentId;
  }

  public String getShareName() {
    return shareName;
  }

  public void setShareName(String shareName) {
    this.shareName = shareName;
  }

  public MqttTopicFilter getTopicFilter() {
    return topicFilter;
  }
 
  public String getClientId() {
    return clientId;
  }

  public boolean isFromCluster() {
    return fromCluster;
  }

  public void setFromCluster(boolean fromCluster) {
    this.fromCluster = fromCluster;
  }

  
  @Override
  public int getEncodableClassId() {
    return 262155;
  }
  
  public static class Factory implements EncodableFactory {
    @Override
    public Encodable createEncodable() {
      return new MqttUnsubscribeNot();
    }
  }
  
  @Override
  public int getEncodedSize() throws Exception {
    int res = super.getEncodedSize();
    // topicFilter is sized and encoded without a null marker, so it must be non-null here and in
    // encode, unlike clientId and shareName.
    res += topicFilter.getEncodedSize();
    res += EncodableHelper.getNullableStringEncodedSize(clientId);
    res += EncodableHelper.getNullableStringEncodedSize(shareName);
    // Counts the fromCluster boolean that encode writes last.
    res += 1;
    return res;
  }
  
  @Override
  public void encode(Encoder encoder) throws Exception {
    super.encode(encoder);
    topicFilter.encode(encoder);
    encoder.encodeNullableString(clientId);
    encoder.encodeNullableString(shareName);
    encoder.encodeBoolean(fromCluster);
  }
  
  @Override
  public void decode(Decoder decoder) throws Exception {
    super.decode(decoder);
    // The instance being decoded usually comes from the no-argument constructor and has no filter,
    // so a fresh one is built before reading into it.
    topicFilter = new MqttTopicFilter();
    topicFilter.decode(decoder);
    this.clientId = decoder.decodeNullableString();
    this.shareName = decoder.decodeNullableString();
    this.fromCluster = decoder.decodeBoolean();
  }

  @Override
  public StringBuffer toString(StringBuffer output) {
    output.append('(');
    super.toString(output);
    output.append(",topicFilter=").append(topicFilter);
    output.append(",clientId=").append(clientId);
    output.append(",shareName=").append(shareName);
    output.append(",fromCluster=").append(fromCluster);
    output.append(')');
    return output;
  }
}
