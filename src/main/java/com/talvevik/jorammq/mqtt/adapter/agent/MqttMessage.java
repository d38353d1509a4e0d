/*
 * Wraps a Joram Message with the MQTT delivery state kept for it: an order number, a retain flag
 * and two acknowledgement counters. Persistence goes through the MqttAgent TxLog when one exists
 * and through the AgentServer transaction otherwise. The message and its durable ack counter are
 * stored as two separate records, named by txName and durableAckCounterTxName. save creates the
 * message record, saveDurableAckCounter creates or overwrites the counter record, load reads both
 * back and delete removes both. Only order, retain and the Joram message are encoded, so the ids
 * and counters have to be restored by load or set by the caller.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import com.talvevik.txlog.ObjectId;
import com.talvevik.txlog.TxLog;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.EncodableFactory;
import fr.dyade.aaa.common.encoding.EncodableInteger;
import fr.dyade.aaa.common.encoding.Encoder;

import java.io.Serializable;

import org.objectweb.joram.shared.messages.Message;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * A <code>MqttMessage</code> instance contains a {@link Message} to be send
 * to the client.
 */
public final class MqttMessage implements Encodable, Serializable {

  /** define serialVersionUID for interoperability */
  private static final long serialVersionUID = -4293693723407422396L;

  /** Logger to use for logs */
  public static Logger logger = Debug.getLogger(MqttMessage.class.getName());

  /** Id form store. */
  transient ObjectId txName;
  /** Id form store. */
  transient ObjectId durableAckCounterTxName;

  /**
   * Natural order given to this message.
   */
  transient long order;

  /** True with a retain message */
  transient boolean retain;

  /** Number of acks received from MQTT clients. */
  transient int acksCounter;
  
  /** Number of durable acks, only saved for persistent messages. */
  transient int durableAckCounter;

  /** encapsulated Joram Message. */
  transient Message msg;

  /**
   * Changed only through setStored and, like the other transient fields, not part of the encoded
   * form.
   */
  transient boolean stored;


  public boolean isStored() {
    return stored;
  }

  public void setStored(boolean stored) {
    this.stored = stored;
  }

  public long getOrder() {
    return order;
  }

  public boolean isRetain() {
    return retain;
  }

  public Message getMsg() {
    return msg;
  }

  public boolean isPersistent() {
    return msg.persistent;
  }

  public String getId() {
    return msg.id;
  }

  public int getPriority() {
    return msg.priority;
  }

  /**
   * A non-positive expiration means the message never expires. Otherwise it stays valid strictly
   * before that time: with expiration 1000, currentTime 999 is valid and 1000 is not.
   */
  public boolean isValid(long currentTime) {
    return (msg.expiration <= 0) || (msg.expiration > currentTime);
  }


  /**
   * Reads the message record first, then the counter record, from the same store that save used.
   */
  public static MqttMessage load(ObjectId txName,
      ObjectId durableAckCounterTxName) throws Exception {
    MqttMessage message;
    TxLog txLog = MqttAgent.getTxLog();
    if (txLog != null)
      message = (MqttMessage) txLog.load(txName);
    else
      message = (MqttMessage) AgentServer.getTransaction()
          .load(txName.getStringValue());

    // A missing message record yields null before the counter record is read.
    if (message == null) {
      return null;
    }
    EncodableInteger durableAckCounter;
    if (txLog != null)
      durableAckCounter = (EncodableInteger) txLog.load(durableAckCounterTxName);
    else
      durableAckCounter = (EncodableInteger) AgentServer.getTransaction()
          .load(durableAckCounterTxName.getStringValue());

    // The ids are not encoded, so they are reattached here. acksCounter restarts at zero because
    // only the durable counter is stored.
    message.txName = txName;
    message.durableAckCounterTxName = durableAckCounterTxName;
    message.durableAckCounter = durableAckCounter.getValue();
    message.acksCounter = 0;
    return message;
  }


  /** Define explicitly a factory for persistence. */
  public static class Factory implements EncodableFactory {
    public Encodable createEncodable() {
      return new MqttMessage();
    }
  }

  /**
   * Required by the factory for decoding.
   */
  public MqttMessage() {
  }

  /**
   * Creates a new <code>MqttMessage</code> instance.
   * 
   * @param msg
   *          Joram message to be send to the client.
   */
  public MqttMessage(Message msg) {
    this.msg = msg;
  }


  /**
   * Creates the message record under txName, so txName must be set beforehand. It does not write
   * the durable ack counter; saveDurableAckCounter does that.
   */
  public void save() {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "Message.save() " + txName);
    }
    try {
      TxLog txLog = MqttAgent.getTxLog();
      if (txLog != null)
        txLog.create(txName, this);
      else
        AgentServer.getTransaction().create(this, txName.getStringValue());
    } catch (Exception exc) {
      // Failures are logged, not thrown. The stack trace is included only when DEBUG logging is
      // enabled; otherwise only the exception text is logged.
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.ERROR, "Message named [" +
                                     txName +
                                     "] cannot not be saved",
                   exc);
      } else {
        logger.log(BasicLevel.ERROR, "Message named [" +
                                     txName +
                                     "] cannot not be saved: " +
                                     exc.getMessage());
      }
    }
  }


  /**
   * Non-persistent messages keep no counter record. The current durableAckCounter is wrapped in an
   * EncodableInteger; create selects a first creation versus an overwrite of the existing record.
   * Errors are logged, not thrown.
   */
  public void saveDurableAckCounter(boolean create) {
    if (! isPersistent()) {
      return;
    }
    EncodableInteger encodableInteger = new EncodableInteger();
    encodableInteger.setValue(durableAckCounter);
    try {
      TxLog txLog = MqttAgent.getTxLog();
      if (create) {
        if (txLog != null)
          txLog.create(durableAckCounterTxName, encodableInteger);
        else
          AgentServer.getTransaction().create(encodableInteger,
                                              durableAckCounterTxName.getStringValue());
      } else {
        if (txLog != null)
          txLog.save(durableAckCounterTxName, encodableInteger);
        else
          AgentServer.getTransaction().save(encodableInteger,
                                            durableAckCounterTxName.getStringValue());
      }
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.ERROR, "DurableAckCounter named [" +
                                     durableAckCounterTxName +
                                     "] cannot be saved",
                   exc);
      } else {
        logger.log(BasicLevel.ERROR, "DurableAckCounter named [" +
                                     durableAckCounterTxName +
                                     "] cannot be saved: " +
                                     exc.getMessage());
      }
    }
  }

  /**
   * Only persistent messages have records to remove. Both ids must be known, and both records are
   * deleted together.
   */
  public void delete() {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttMessage.delete() " + txName);
    }
    if (! isPersistent()) {
      return;
    }

    if ((txName != null) && (durableAckCounterTxName != null)) {
      TxLog txLog = MqttAgent.getTxLog();
      if (txLog != null) {
        txLog.delete(txName);
        txLog.delete(durableAckCounterTxName);
      } else {
        AgentServer.getTransaction().delete(txName.getStringValue());
        AgentServer.getTransaction().delete(durableAckCounterTxName.getStringValue());
      }
    } else {
      // With either id missing, nothing is deleted and the message order and both ids are logged
      // instead.
      logger.log(BasicLevel.ERROR,
                 "Cannot delete Message#" + order + " -> " +
                 txName + ", " + durableAckCounterTxName);
    }
  }

  public int getEncodableClassId() {
    return 262152;
  }

  /**
   * 8 bytes for order and 1 for retain, plus the Joram message. For example, a message encoding to
   * 100 bytes gives 109. The sum must track encode.
   */
  public int getEncodedSize() throws Exception {
    int encodedSize = 0;
    encodedSize += 8;
    encodedSize += 1;
    encodedSize += msg.getEncodedSize();
    return encodedSize;
  }

  public void encode(Encoder encoder) throws Exception {
    encoder.encodeUnsignedLong(order);
    encoder.encodeBoolean(retain);
    msg.encode(encoder);
  }

  /**
   * Reads fields in the same order encode writes them. A fresh Message is created, and ids and
   * counters stay at their defaults.
   */
  public void decode(Decoder decoder) throws Exception {
    order = decoder.decodeUnsignedLong();
    retain = decoder.decodeBoolean();
    msg = new Message();
    msg.decode(decoder);
  }

  @Override
  public String toString() {
    return "MqttMessage [order=" + order + ", retain=" + retain +
        ", acksCounter=" + acksCounter + ", durableAckCounter=" +
        durableAckCounter + ", priority=" + msg.priority + "]";
  }
}
