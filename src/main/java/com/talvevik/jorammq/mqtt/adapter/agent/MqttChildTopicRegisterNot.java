/*
 * Carries a topic path plus a flag telling whether to register or unregister it, and encodes
 * itself for the agent encoding framework. Encode writes the parent Notification fields, then the
 * topic path, then the flag. Decode reads them back in that same order, so the two methods must
 * change together. The nested Factory supplies an empty instance for the decoder to fill.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import com.talvevik.jorammq.mqtt.MqttTopicPath;

import fr.dyade.aaa.agent.Notification;
import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.EncodableFactory;
import fr.dyade.aaa.common.encoding.Encoder;

public class MqttChildTopicRegisterNot extends Notification {
  
  private static final long serialVersionUID = 2125748951312883997L;
  
  private MqttTopicPath contextTopicPath;
  private boolean unregister;
  
  /**
   * Used by Factory: the path stays null until decode runs, and getEncodedSize and encode both
   * need it non-null.
   */
  public MqttChildTopicRegisterNot() {
  }
  
  public MqttChildTopicRegisterNot(MqttTopicPath contextTopicPath, boolean unregister) {
    this.contextTopicPath = contextTopicPath;
    this.unregister = unregister;
  }

  public MqttTopicPath getContextTopicPath() {
    return contextTopicPath;
  }

  public boolean isUnregister() {
    return unregister;
  }

  /**
   * Fixed type identifier written with encoded instances so a decoder can choose the matching
   * factory.
   */
  public int getEncodableClassId() {
    return 262151;
  }

  @Override
  public int getEncodedSize() throws Exception {
    int res = super.getEncodedSize();
    res += contextTopicPath.getEncodedSize();
    res++; // unregister
    return res;
  }

  public void encode(Encoder encoder) throws Exception {
    super.encode(encoder);
    contextTopicPath.encode(encoder);
    encoder.encodeBoolean(unregister);
  }

  public void decode(Decoder decoder) throws Exception {
    super.decode(decoder);
    // A fresh path is created because an instance built by the no-arg constructor has none to
    // decode into.
    contextTopicPath = new MqttTopicPath();
    contextTopicPath.decode(decoder);
    unregister = decoder.decodeBoolean();
  }
  
  @Override
  public StringBuffer toString(StringBuffer output) {
    output.append('(');
    super.toString(output);
    output.append(",contextTopicPath=").append(contextTopicPath);
    output.append(",unregister=").append(unregister);
    output.append(')');
    return output;
  }
  
  public static class Factory implements EncodableFactory {

    public Encodable createEncodable() {
      return new MqttChildTopicRegisterNot();
    }

  }
}
