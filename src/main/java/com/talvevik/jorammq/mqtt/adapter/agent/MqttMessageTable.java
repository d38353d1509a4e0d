/*
 * Keeps MQTT messages in memory, keyed by their order, and moves the oldest ones to an on-disk
 * swap repository when the sum of their body lengths grows too large. put adds a message and
 * counts its body length. checkConsumedMemory is called separately; while swapping is on, it
 * evicts up to SWAPPED_MSG_COUNT messages per call and removes the swap records collected in
 * toDelete before committing. get falls back to loadFromSwap, which puts a message back into
 * memory and schedules its swap copy for deletion. remove schedules the same deletion for orders
 * not held in memory.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import com.talvevik.jorammq.mqtt.adapter.MqttAdapter;
import com.talvevik.txlog.LevelDBRepository;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.common.encoding.ByteBufferDecoder;
import fr.dyade.aaa.common.encoding.ByteBufferEncoder;
import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.Encoder;
import fr.dyade.aaa.util.Repository;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public final class MqttMessageTable {
  public static Logger logger = Debug.getLogger(MqttMessageTable.class.getName());
  /**
   * Upper bound on the number of messages written to swap in one checkConsumedMemory call.
   */
  public static final int SWAPPED_MSG_COUNT = 10;

  /**
   * Removes every file under dir, recursing into subdirectories; a missing dir is ignored.
   */
  static private void deleteDir(File dir) throws Exception {
    if (!dir.exists()) return;

    File files[] = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory())
          deleteDir(file);
        else
          file.delete();
      }
    }
  }

  private Repository swapRepo;
  private LevelDBRepository leveldbSwap;

  /**
   * Insertion-ordered (accessOrder false), so swapping starts with the earliest inserted message.
   * A message reloaded from swap goes to the end.
   */
  private LinkedHashMap<Long, MqttMessage> index = new LinkedHashMap<>(16, .75f, false);

  /**
   * Sum of the body lengths of the messages in index, kept in step by addMemory and removeMemory.
   */
  private int consumedMemory;
  private int maxThreshold;
  private int minThreshold;

  /**
   * Turns on when consumedMemory passes maxThreshold and off once it drops to minThreshold. This
   * hysteresis lets swapping continue across calls instead of toggling around one limit.
   */
  private volatile boolean swapping;

  /** Set of message orders which must be remove from repository*/
  private HashSet<Long> toDelete = new HashSet<>();

  /**
   * Totals since construction: messages written to swap, swap records deleted, and messages
   * reloaded.
   */
  private int swappedCount;
  private int deletedCount;
  private int loadedCount;

  public MqttMessageTable(String pathName) {
    try {
      File swapDir =  new File(MqttAdapter.getDataPath(), pathName);

      String repositoryImpl =  AgentServer.getProperty(
          "MqttMessageTable.RepositoryImpl",
          "com.talvevik.txlog.LevelDBRepository");

      // The repository class comes from the MqttMessageTable.RepositoryImpl property, defaulting
      // to LevelDBRepository.
      swapRepo = (Repository) Class.forName(repositoryImpl).newInstance();
      if (swapRepo instanceof LevelDBRepository) {
        leveldbSwap = (LevelDBRepository) swapRepo;
        leveldbSwap.init(null, swapDir, false, true);
      } else {
        // Other repository types start from an emptied directory, so swap contents left from a
        // previous run are not reused.
        deleteDir(swapDir);
        swapRepo.init(null, swapDir);
      }
    } catch (Exception exc) {
      logger.log(BasicLevel.ERROR, "Cannot initializes MessageTable: " + exc.getMessage());
      throw new RuntimeException(exc);
    }
    // The default limit is 16777216 bytes, which gives minThreshold 8388608. Swapping starts above
    // 16 MiB and stops at or below 8 MiB.
    maxThreshold =  AgentServer.getInteger("com.talvevik.jorammq.mqtt.adapter.maxMessageTableSize", 1024*1024*16);
    minThreshold =  maxThreshold / 2;
  }

  /** Returns the number of swapped messages waiting to be deleted. */
  public int getToDeleteSize() {
    return toDelete.size();
  }

  public int getConsumedMemory() {
    return consumedMemory;
  }

  public int getSwappedCount() {
    return swappedCount;
  }

  public int getLoadedCount() {
    return loadedCount;
  }

  public int getDeletedCount() {
    return deletedCount;
  }

  private void addMemory(MqttMessage msg) {
    consumedMemory += msg.msg.getBodyLength();
  }

  private void removeMemory(MqttMessage msg) {
    consumedMemory -= msg.msg.getBodyLength();
  }

  public void put(MqttMessage msg) {
    index.put(msg.order, msg);
    addMemory(msg);
  }

  /**
   * Each call either flips the swapping state or returns early. When swapping continues, it moves
   * one batch of messages to swap, deletes pending swap records and commits. Any failure is logged
   * and rethrown as a RuntimeException.
   */
  public void checkConsumedMemory() {
    try {
      if (swapping) {
        if (consumedMemory <= minThreshold) {
          swapping = false;
          MqttAdapter.getAdapter().getSwapping().set(false);
          return;
        }
      } else {
        if (consumedMemory <= maxThreshold) {
          return;
        } 
        swapping = true;
        MqttAdapter.getAdapter().getSwapping().set(true);
      }
      if (swapping) {
        if (logger.isLoggable(BasicLevel.INFO)) 
          logger.log(BasicLevel.INFO, "MqttMessageTable, consumedMemory before swap: " + consumedMemory + " swapped: " + swappedCount);

        int msgCount = 0;
        Iterator<MqttMessage> messages = index.values().iterator();
        // Eviction follows index order and stops after SWAPPED_MSG_COUNT messages. Further batches
        // need further calls, and they continue until consumedMemory falls to minThreshold.
        while (msgCount < SWAPPED_MSG_COUNT && messages.hasNext()) {
          MqttMessage swapped = messages.next();
          if (swapped == null)
            break;

          if (swapped.msg == null) {
            throw new RuntimeException("Missing message: " + swapped);
          }
          messages.remove();
          removeMemory(swapped);
          // The message is saved again, so it must not be deleted from the swap
          toDelete.remove(swapped.order);
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, "Swap msg: " + swapped.order + " index size: " + index.size());
          }
          byte[] bytes = encode(swapped);
          if (leveldbSwap != null)
            leveldbSwap.save(getKey(swapped.order), bytes);
          else
            swapRepo.save(null, "" + swapped.order, bytes);
          msgCount++;
          swappedCount++;
        }
        // Pending deletions run after the saves and go into the same commit. toDelete is then
        // cleared.
        if (toDelete.size() > 0) {
          for (Long msgOrder : toDelete) {
            if (leveldbSwap != null)
              leveldbSwap.delete(getKey(msgOrder));
            else
              swapRepo.delete(null, "" + msgOrder);
            deletedCount++;
          }
          toDelete.clear();
        }
        swapRepo.commit();
        logger.log(BasicLevel.INFO, "MqttMessageTable, consumedMemory after swap: " + consumedMemory + " swapped: " + swappedCount);
      }
    } catch (Exception exc) {
      logger.log(BasicLevel.ERROR, "Error in message swapping: " + exc.getMessage());
      throw new RuntimeException(exc);
    }
  }

  /**
   * A message not held in memory is loaded from swap, which adds it back to index and to
   * consumedMemory. An order found in neither place yields null.
   */
  public MqttMessage get(Long order) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MessageTable.get(" + order + ')');

    MqttMessage msg = index.get(order);
    if (msg == null)
      msg = loadFromSwap(order);
    return msg;
  }

  /** Big-endian encoding of the message order, used as LevelDB key. */
  private byte[] getKey(long l) {
    // Big-endian bytes make LevelDB's byte-wise key order match numeric order for non-negative
    // orders; for example, order 258 becomes 00 00 00 00 00 00 01 02.
    byte[] key = new byte[8];
    key[0] = (byte) (l >>> 56);
    key[1] = (byte) (l >>> 48);
    key[2] = (byte) (l >>> 40);
    key[3] = (byte) (l >>> 32);
    key[4] = (byte) (l >>> 24);
    key[5] = (byte) (l >>> 16);
    key[6] = (byte) (l >>>  8);
    key[7] = (byte) (l >>>  0);
    return key;
  }

  /**
   * An IOException from the repository, or no stored bytes, is treated as not found and returns
   * null. A decoding failure is rethrown as a RuntimeException.
   */
  private MqttMessage loadFromSwap(Long order) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MessageTable.load(" + order + ')');

    byte[] bytes;

    try {
      if (leveldbSwap != null)
        bytes = leveldbSwap.load(getKey(order));
      else
        bytes = swapRepo.load(null, "" + order);
    } catch (IOException exc) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "MqttMessage.load: Cannot find message in swap: " + exc.getMessage());
      }
      return null;
    } 
    if (bytes == null) {
      return null;
    }
    try {
      // Recorded before decoding so the swap copy is removed at the next swap batch, now that the
      // message lives in index again. Reloading does not check the memory thresholds.
      toDelete.add(order);
      ByteBuffer buf = ByteBuffer.wrap(bytes);
      ByteBufferDecoder decoder =
          new ByteBufferDecoder(buf);
      MomMessage momMsg = new MomMessage();
      momMsg.decode(decoder);
      MqttMessage msg = momMsg.getMsg();
      index.put(msg.order, msg);
      addMemory(msg);
      loadedCount++;
      return msg;
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "MqttMessage.load", exc);
      }
      throw new RuntimeException(exc);
    }
  }

  /**
   * Produces the swap record through MomMessage so the ack counters are saved with the message.
   * The buffer is sized exactly from getEncodedSize.
   */
  public static byte[] encode(MqttMessage msg) throws Exception {
    MomMessage momMsg = new MomMessage(msg);
    int length = momMsg.getEncodedSize();
    byte[] bytes = new byte[length];
    ByteBuffer buf = ByteBuffer.wrap(bytes);
    ByteBufferEncoder encoder = new ByteBufferEncoder(buf);
    momMsg.encode(encoder);
    return buf.array();
  }

  /**
   * An order held in memory is dropped and its body length subtracted. An order not in memory is
   * assumed to be in swap, and its record is scheduled for deletion at the next swap batch.
   */
  public void remove(Long order) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MessageTable.remove(" + order + ')');

    try {
      MqttMessage msg = index.remove(order);
      if (msg != null) {
        removeMemory(msg);
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "consumedMemory=" + consumedMemory);
      } else
        toDelete.add(order);
    } catch (Exception exc) {
      throw new RuntimeException(exc);
    }
  }

  public int size() {
    return index.size();
  }

  /**
   * Returns the live index. Changes made through it bypass consumedMemory accounting.
   */
  public HashMap<Long, MqttMessage> getMap() {
    return index;
  }

  /**
   * Swap record layout: acksCounter and durableAckCounter as two 32-bit values, followed by the
   * MqttMessage encoding. It carries the counters that MqttMessage.encode leaves out.
   */
  static class MomMessage implements Encodable {
    private MqttMessage msg;

    public MomMessage() {
    }

    public MomMessage(MqttMessage msg) {
      this.msg = msg;
    }

    public int getEncodableClassId() {
      return -1;
    }

    public MqttMessage getMsg() {
      return msg;
    }

    public int getEncodedSize() throws Exception {
      // The 8 bytes cover the two 32-bit counters.
      return 8 + msg.getEncodedSize();
    }

    public void encode(Encoder encoder) throws Exception {
      encoder.encode32(msg.acksCounter);
      encoder.encode32(msg.durableAckCounter);
      msg.encode(encoder);
    }

    public void decode(Decoder decoder) throws Exception {
      int acksCounter = decoder.decode32();
      int durableAckCounter = decoder.decode32();
      msg = new MqttMessage();
      msg.decode(decoder);
      msg.acksCounter = acksCounter;
      msg.durableAckCounter = durableAckCounter;
    }
  }
}
