/*
 * Carries a batch of messages published on one MQTT topic path to the subscribers and shared
 * subscribers that should get them. It also holds the QoS, the retain and early flags, the
 * publishing client id and lists of subscription identifiers keyed by string. The constructor
 * fills the path, the subscriber collections and the messages, and setters fill the rest.
 * getEncodedSize, encode and decode walk the same fields in the same order: parent fields, topic
 * path, counted subscribers, counted shared subscribers, counted messages, qos byte, retain
 * boolean, nullable client id, then a counted map. The early flag is not encoded, so a decoded
 * instance has it false.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import com.talvevik.batchengine.EarlyDeliveryNotification;
import com.talvevik.jorammq.mqtt.MqttTopicPath;

import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.EncodableFactory;
import fr.dyade.aaa.common.encoding.EncodableHelper;
import fr.dyade.aaa.common.encoding.Encoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.joram.shared.messages.Message;

public class MqttPublishDeliverNot extends MqttNot
                                   implements EarlyDeliveryNotification,
                                              Encodable {

  private static final long serialVersionUID = -4710095225136657279L;

  /** MQTT topic path. */
  private MqttTopicPath topicPath;
  
  /**
   * The constructor stores the caller's list as given, and decode replaces it with a new
   * ArrayList.
   */
  private Collection<MqttSubscriberContext> subscribers;
  
  private Collection<MqttSharedSubscriberContext> sharedSubscribers;
  
  /** MQTT messages. */
  private List<Message> messages;
  
  /** Mqtt quality of services. */
  private int qos;

  private boolean retain;
  
  /**
   * Held only in memory: encode and decode skip it, while toString prints it.
   */
  private boolean early;
  
  private String clientId;

  /** Subscription identifiers. */
  private Map<String, List<Integer>> subscriptionIdentifiers;

  public MqttPublishDeliverNot() {}
  
  public MqttPublishDeliverNot(MqttTopicPath topicPath, List<MqttSubscriberContext> subscriberIds, List<MqttSharedSubscriberContext> sharedSubscriberIds, List<Message> messages) {
    this.topicPath = topicPath;
    this.subscribers = subscriberIds;
    this.sharedSubscribers = sharedSubscriberIds;
    this.messages = messages;
  }
  
  public MqttTopicPath getTopicPath() {
    return this.topicPath;
  }
  
  public Collection<MqttSubscriberContext> getSubscriberIds() {
    return this.subscribers;
  }

  public Collection<MqttSharedSubscriberContext> getSharedSubscriberIds() {
    return this.sharedSubscribers;
  }

  /**
   * Returns the same collection as getSharedSubscriberIds.
   */
  public Collection<MqttSharedSubscriberContext> getSharedSubscribers() {
    return this.sharedSubscribers;
  }

  public List<Message> getMessages() {
    return this.messages;
  }
  
  public int getQos()
  {
    return qos;
  }

  public void setQos(int qos) {
    this.qos = qos;
  }
  
  public boolean isRetain() {
    return retain;
  }

  public void setRetain(boolean retain) {
    this.retain = retain;
  }

  public boolean isEarly() {
    return early;
  }

  public void setEarly(boolean early) {
    this.early = early;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getClientId() {
    return clientId;
  }

  public void setSubscriptionIdentifiers(Map<String, List<Integer>> subscriptionIdentifiers) {
    this.subscriptionIdentifiers = subscriptionIdentifiers;
  }

  public Map<String, List<Integer>> getSubscriptionIdentifiers() {
    return subscriptionIdentifiers;
  }

  @Override
  public int getEncodableClassId() {
    // Identifies this type to the encoding framework, which uses Factory to build an empty
    // instance before calling decode.
    return 262157;
  }
  
  @Override
  public int getEncodedSize() throws Exception {
    // Must add up to exactly the bytes encode writes. Each count written with encodeUnsignedInt is
    // reckoned here as 4 bytes.
    int res = super.getEncodedSize();
    res += topicPath.getEncodedSize();
    res +=4;
    for(MqttSubscriberContext scr:subscribers) {
      res += scr.getEncodedSize();
    }
    res +=4;
    for(MqttSharedSubscriberContext sscr:sharedSubscribers) {
      res += sscr.getEncodedSize();
    }
    res +=4;
    for (Message msg:messages) {
      res +=msg.getEncodedSize();
    }
    // One byte for the qos written by encodeByte and one for the retain boolean.
    res += 2;
    res += EncodableHelper.getNullableStringEncodedSize(clientId);
    // The map count is written even when the map is null, so these 4 bytes are always counted.
    res += 4;
    if (subscriptionIdentifiers != null) {
      for (Map.Entry<String, List<Integer>> element : subscriptionIdentifiers.entrySet()) {
        res += EncodableHelper.getStringEncodedSize(element.getKey());
        res += 4;
        if (element.getValue() != null) {
          // Each identifier takes 4 bytes. For example, a key mapped to [1, 2] adds the key's
          // string size plus 4 for the count plus 8.
          res += (4 * element.getValue().size());
        }
      }
    }
    return res;
  }
  
  @Override
  public void encode(Encoder encoder) throws Exception {
    super.encode(encoder);
    topicPath.encode(encoder);
    encoder.encodeUnsignedInt(subscribers.size());
    for (MqttSubscriberContext subscriber: subscribers) {
      subscriber.encode(encoder);
    }
    encoder.encodeUnsignedInt(sharedSubscribers.size());
    for (MqttSharedSubscriberContext sharedSubscriber: sharedSubscribers) {
      sharedSubscriber.encode(encoder);
    }
    encoder.encodeUnsignedInt(messages.size());
    for (Message msg: messages) {
      msg.encode(encoder);
    }
    encoder.encodeByte((byte)qos);
    encoder.encodeBoolean(retain);
    encoder.encodeNullableString(clientId);
    // A null map is written as a count of 0. decode then leaves the field unset, so a null map and
    // an empty map both come back as null.
    if (subscriptionIdentifiers != null) {
      encoder.encodeUnsignedInt(subscriptionIdentifiers.size());
      for (Map.Entry<String, List<Integer>> element : subscriptionIdentifiers.entrySet()) {
        encoder.encodeString(element.getKey());
        List<Integer> values = element.getValue();
        encoder.encodeUnsignedInt(values.size());
        for (Integer i : values) {
          encoder.encodeUnsignedInt(i);
        }
      }
    } else {
      encoder.encodeUnsignedInt(0);
    }
  }

  @Override
  public void decode(Decoder decoder) throws Exception {
    super.decode(decoder);
    topicPath = new MqttTopicPath();
    topicPath.decode(decoder);
    int size = decoder.decodeUnsignedInt();
    subscribers = new ArrayList<MqttSubscriberContext>(size);
    for (int i = 0; i < size; i++) {
      MqttSubscriberContext subscriber = new MqttSubscriberContext();
      subscriber.decode(decoder);
      subscribers.add(subscriber);
    }
    size = decoder.decodeUnsignedInt();
    sharedSubscribers = new ArrayList<MqttSharedSubscriberContext>(size);
    for (int i = 0; i < size; i++) {
      MqttSharedSubscriberContext sharedSubscriber = new MqttSharedSubscriberContext();
      sharedSubscriber.decode(decoder);
      sharedSubscribers.add(sharedSubscriber);
    }
    size = decoder.decodeUnsignedInt();
    messages = new ArrayList<Message>(size);
    for (int i = 0; i < size; i++) {
      Message msg = new Message();
      msg.decode(decoder);
      messages.add(msg);
    }
    // Read back from the single byte written by encode.
    qos = decoder.decodeByte();
    retain = decoder.decodeBoolean();
    clientId = decoder.decodeNullableString();
    size = decoder.decodeUnsignedInt();
    // On a zero count the field keeps its prior value, which is null on a fresh instance from
    // Factory.
    if (size > 0) {
      subscriptionIdentifiers = new HashMap<String, List<Integer>>(size);
      for (int i = 0; i < size; i++) {
        String key = decoder.decodeString();
        int len = decoder.decodeUnsignedInt();
        List<Integer> list = new ArrayList<Integer>(len);
        for (int j = 0; j < len; j++) {
          list.add(decoder.decodeUnsignedInt());
        }
        subscriptionIdentifiers.put(key, list);
      }
    }
  }

  /**
   * Supplies the empty instance that decode then fills.
   */
  public static class Factory implements EncodableFactory {
    public Encodable createEncodable() {
      return new MqttPublishDeliverNot();
    }
  }

  @Override
  public StringBuffer toString(StringBuffer output) {
    output.append('(');
    super.toString(output);
    output.append(",topicPath=").append(topicPath);
    output.append(",subscribers=").append(subscribers);
    output.append(",sharedSubscribers=").append(sharedSubscribers);
    output.append(",qos=").append(qos);
    output.append(",retain=").append(retain);
    output.append(",early=").append(early);
    output.append(",clientId=").append(clientId);
    output.append(",subscriptionIdentifiers=").append(subscriptionIdentifiers);
    output.append(')');
    return output;
  }
}
