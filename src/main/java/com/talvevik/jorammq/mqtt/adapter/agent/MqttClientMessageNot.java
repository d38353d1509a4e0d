/*
 * Extends the client-messages notification with MQTT publish details: a topic path, a QoS, retain,
 * will-retain and cluster-origin flags, and an optional client id. Encode writes the parent's
 * fields, then qos, the three flags, the inherited persistent flag, the topic path and the
 * nullable client id. Decode reads them in exactly that order, so any change to one must be
 * mirrored in the other. The constructors chain down to the ClientMessages constructors with a
 * context, a request id and one or more messages.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import com.talvevik.jorammq.mqtt.MqttTopicPath;

import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.EncodableFactory;
import fr.dyade.aaa.common.encoding.EncodableHelper;
import fr.dyade.aaa.common.encoding.Encoder;

import java.util.List;

import org.objectweb.joram.mom.notifications.ClientMessages;
import org.objectweb.joram.shared.messages.Message;

public class MqttClientMessageNot extends ClientMessages {

  private static final long serialVersionUID = 294798898139309860L;

  private MqttTopicPath topicPath;
  private int qos;
  public boolean retain;
  public boolean willRetain;
  public boolean fromCluster;
  private String clientId;

  public int getEncodableClassId() {
    return 262147;
  }

  @Override
  public int getEncodedSize() throws Exception {
    int res = super.getEncodedSize();
    res += topicPath.getEncodedSize();
    // Four bytes are counted for qos and one for each of the four booleans (retain, willRetain,
    // fromCluster, persistent). For example, a null clientId adds only whatever the helper counts
    // for a null string.
    res += 4 + 1 + 1 + 1 + 1 + EncodableHelper.getNullableStringEncodedSize(clientId);
    return res;
  }

  public void encode(Encoder encoder) throws Exception {
    super.encode(encoder);
    encoder.encodeUnsignedInt(qos);
    encoder.encodeBoolean(retain);
    encoder.encodeBoolean(willRetain);
    encoder.encodeBoolean(fromCluster);
    // persistent is an inherited field, yet it is written here between the flags and the topic
    // path, and decode restores it at the same position.
    encoder.encodeBoolean(persistent);

    topicPath.encode(encoder);
    encoder.encodeNullableString(clientId);
  }

  public void decode(Decoder decoder) throws Exception {
    super.decode(decoder);
    qos = decoder.decodeUnsignedInt();
    retain = decoder.decodeBoolean();
    willRetain = decoder.decodeBoolean();
    fromCluster = decoder.decodeBoolean();
    persistent = decoder.decodeBoolean();

    // A new path object is decoded into because the no-arg constructor used by Factory leaves
    // topicPath null.
    topicPath = new MqttTopicPath();
    topicPath.decode(decoder);
    clientId = decoder.decodeNullableString();
  }

  public MqttClientMessageNot() {
  }
  
  /**
   * Copies context, request id, messages, async-send and persistence through the next constructor,
   * then qos and retain. willRetain, fromCluster and clientId are not copied and stay false or
   * null.
   */
  public MqttClientMessageNot(MqttClientMessageNot cm) {
    this(cm, cm.getTopicPath());
    qos = cm.qos;
    retain = cm.retain;
  }

  public MqttClientMessageNot(ClientMessages cm, MqttTopicPath topicPath) {
    // The message list is passed on as returned by getMessages.
    this(cm.getClientContext(), cm.getRequestId(), cm.getMessages(), topicPath);
    setAsyncSend(cm.getAsyncSend());
    setPersistent(cm.isPersistent());
  }

  public MqttClientMessageNot(int cc, int rid, List<Message> msgs, MqttTopicPath topicPath) {
    super(cc, rid, msgs);
    this.topicPath = topicPath;
  }

  public MqttClientMessageNot(int cc, int rid, Message msg, MqttTopicPath topicPath) {
    super(cc, rid, msg);
    this.topicPath = topicPath;
  }

  public MqttTopicPath getTopicPath() {
    return topicPath;
  }

  public void setTopicPath(MqttTopicPath topicPath) {
    this.topicPath = topicPath;
  }

  public void setRetain(boolean retain) {
    this.retain = retain;
  }

  public boolean isRetain() {
    return retain;
  }

  public void setWillRetain(boolean willRetain) {
    this.willRetain = willRetain;
  }

  public boolean isWillRetain() {
    return willRetain;
  }

  public int getQos() {
    return qos;
  }

  public void setQos(int qos) {
    this.qos = qos;
  }

  public boolean isFromCluster() {
    return fromCluster;
  }

  public void setFromCluster(boolean fromCluster) {
    this.fromCluster = fromCluster;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getClientId() {
    return clientId;
  }

  @Override
  public StringBuffer toString(StringBuffer output) {
    output.append('(');
    super.toString(output);
    output.append(",topicPath=").append(topicPath);
    output.append(",qos=").append(qos);
    output.append(",retain=").append(retain);
    output.append(",willRetain=").append(willRetain);
    output.append(",fromCluster=").append(fromCluster);
    output.append(",clientId=").append(clientId);
    output.append(')');
    return output;
  }
  
  public static class Factory implements EncodableFactory {

    public Encodable createEncodable() {
      return new MqttClientMessageNot();
    }

  }
}
