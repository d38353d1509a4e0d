/*
 * Holds a retained message for a topic path together with its QoS, and can be saved through Java
 * serialization or the encoding framework. encode writes the topic path, the message, a qos byte
 * and the willRetain boolean, and decode reads them back in that order. The uid is transient and
 * is not encoded, so it is lost in both forms and must be restored with setUid. It can also be
 * supplied through the four-argument constructor. update swaps the message, the path and the qos
 * in place, leaving uid and willRetain as they were.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import com.talvevik.jorammq.mqtt.MqttTopicPath;

import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.EncodableFactory;
import fr.dyade.aaa.common.encoding.Encoder;

import java.io.Serializable;

import org.objectweb.joram.shared.messages.Message;

public class MqttRetainMessage implements Serializable, Encodable {
  
  private static final long serialVersionUID = 1L;

  private Message message;
  
  private MqttTopicPath topicPath;
  
  /** Mqtt quality of services. */  
  private int qos;
  
  /**
   * No method here assigns it apart from decode, so an instance built by a constructor encodes it
   * as false.
   */
  private boolean willRetain;
  
  /**
   * Skipped by Java serialization because it is transient, and never written by encode.
   */
  private transient long uid;
  
  public Message getMessage() {
    return message;
  }
  
  public MqttTopicPath getTopicPath() {
    return topicPath;
  }
  
  public int getQos() {
    return qos;
  }

  public MqttRetainMessage() {
  }
  
  public long getUid() {
    return uid;
  }
  
  public void setUid(long uid) {
    this.uid = uid;
  }
  
  public MqttRetainMessage(Message message, MqttTopicPath topicPath, int qos) {
    this.message = message;
    this.topicPath = topicPath;
    this.qos = qos;
  }
  
  public void update(Message message, MqttTopicPath topicPath, int qos) {
    this.message = message;
    this.topicPath = topicPath;
    this.qos = qos;
  }
  
  public MqttRetainMessage(Message message, long uid, MqttTopicPath topicPath, int qos) {
    this.message = message;
    this.topicPath = topicPath;
    this.qos = qos;
    this.uid = uid;
  }

  @Override
  public String toString() {
    return "MqttRetainMessage [message=" + message + ", topicPath=" + topicPath + ", qos=" + qos + ", willRetain="
        + willRetain + "]";
  }

  @Override
  public int getEncodableClassId() {
    return 262161;
  }

  @Override
  public int getEncodedSize() throws Exception {
    int encodedSize = topicPath.getEncodedSize();
    encodedSize += message.getEncodedSize();
    // One byte for the qos written by encodeByte and one for the willRetain boolean.
    encodedSize ++;
    encodedSize ++;
    return encodedSize;
  }

  @Override
  public void encode(Encoder encoder) throws Exception {
    topicPath.encode(encoder);
    message.encode(encoder);
    encoder.encodeByte((byte) qos);
    encoder.encodeBoolean(willRetain);
  }

  @Override
  public void decode(Decoder decoder) throws Exception {
    topicPath = new MqttTopicPath();
    topicPath.decode(decoder);
    message = new Message();
    message.decode(decoder);
    // The qos was written as a single byte, so only values that fit in a byte survive the round
    // trip.
    qos = decoder.decodeByte();
    willRetain = decoder.decodeBoolean();
  }

  public static class Factory implements EncodableFactory {
    @Override
    public Encodable createEncodable() {
      return new MqttRetainMessage();
    }
  }
}
