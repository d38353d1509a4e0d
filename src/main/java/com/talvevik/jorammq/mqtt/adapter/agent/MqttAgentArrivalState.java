/*
 * Holds an agent's persistent counters: a running arrival count that ranks each message, the
 * number of stored messages and the number of durable clients. The stored-message and
 * durable-client mutators set modified, and save writes the object through the AgentServer
 * transaction under its id only when modified, then clears the flag. load reads the object back
 * under the same id and marks it unmodified. Only the three counters are encoded, so id and
 * modified come from load or the constructor, never from encoded data.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.EncodableFactory;
import fr.dyade.aaa.common.encoding.Encoder;

import java.io.IOException;
import java.io.Serializable;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public final class MqttAgentArrivalState implements Encodable, Serializable {

  private static final long serialVersionUID = -7458753431675591067L;

  public static Logger logger = Debug.getLogger(MqttAgentArrivalState.class.getName());

  private String id;

  /**
   * True if the state has changed since it was last saved.
   */
  private boolean modified;
    
  private int durableClientCount;
  
  /**
   * To get the rank of each message.
   */
  private long arrivalCount;
  
  private int storedMessageCount;
  
  public boolean isModified() {
    return modified;
  }
  
  public void setModified(boolean modified) {
    this.modified = modified;
  }

  public int getDurableClientCount() {
    return durableClientCount;
  }

  void setDurableClientCount(int durableClientCount) {
    // A change is recorded, and logged at INFO with a stack trace, only when the value differs:
    // going from 3 to 5 marks the state modified, while 5 to 5 does nothing.
    if (this.durableClientCount != durableClientCount) { 
      logger.log(BasicLevel.INFO, "setDurableClientCount " + this.durableClientCount + " -> " + durableClientCount, new Exception());
      this.durableClientCount = durableClientCount;
      modified = true;
    }
  }
  
  void incrementDurableClientCount() {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "incrementDurableClientCount -> " + durableClientCount, new Exception());
    durableClientCount += 1;
    modified = true;
  }
  
  void decrementDurableClientCount() {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "decrementDurableClientCount -> " + durableClientCount, new Exception());
    // At zero the count stays at zero and the call only logs, so this method never makes the count
    // negative.
    if (durableClientCount == 0) {
      logger.log(BasicLevel.INFO, "Fixes DurableClientCount", new Exception());
      return;
    }
    
    durableClientCount -= 1;
    modified = true;
  }
  
  long getArrivalCount() {
    return arrivalCount;
  }
  
  long getAndIncrementArrivalCount() {
    // Returns the rank before incrementing: a fresh state hands out 0, then 1.
    return arrivalCount++;
  }

  public int getStoredMessageCount() {
    return storedMessageCount;
  }

  void incrementStoredMessageCount() {
    storedMessageCount += 1;
    modified = true;
  }
  
  void decrementStoredMessageCount() {
    storedMessageCount -= 1;
    modified = true;
  }
  
  public MqttAgentArrivalState() {}
  
  public MqttAgentArrivalState(String id) {
    this.id = id;
    this.arrivalCount = 0;
    this.storedMessageCount = 0;
    this.durableClientCount = 0;
    // A new state starts as modified, so its first save persists it.
    this.modified = true;
  }
  
  public static MqttAgentArrivalState load(String id) throws Exception {
    MqttAgentArrivalState res = (MqttAgentArrivalState) AgentServer.getTransaction().load(id);
    // id is set from the key and modified is cleared, since the loaded object matches what is
    // stored.
    res.id = id;
    res.modified = false;
    return res;
  }
  
  public void save() throws IOException {
    if (modified) {
      AgentServer.getTransaction().save(this, id);
      modified = false;
    }
  }

  public void delete() {
    AgentServer.getTransaction().delete(id);
  }

  // Encodable interface
  public int getEncodableClassId() {
    return 262146;
  }

  public int getEncodedSize() throws Exception {
      // 8 bytes for arrivalCount plus 4 for each int counter, matching encode; encode and decode
      // must keep the same field order.
      return 8+4+4;
  }

  public void encode(Encoder encoder) throws Exception {
    encoder.encode64(arrivalCount);
    encoder.encode32(storedMessageCount);
    encoder.encode32(durableClientCount);
  }

  public void decode(Decoder decoder) throws Exception {
    arrivalCount = decoder.decode64();
    storedMessageCount = decoder.decode32();
    durableClientCount = decoder.decode32();
  }
  // End Encodable interface

  public static class Factory implements EncodableFactory {
    /**
     * Returns a blank instance for decode to fill; id is not part of the encoding.
     */
    public Encodable createEncodable() {
      return new MqttAgentArrivalState();
    }
  }

  @Override
  public String toString() {
    return "MqttAgentArrivalState [id=" + id + ", arrivalCount=" + arrivalCount + 
           ", storedMessageCount=" + storedMessageCount + 
           ", durableClientCount=" + durableClientCount + 
           ", modified=" + modified + "]";
  }
}
