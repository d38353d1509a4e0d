/*
 * Holds messages in memory by id and in arrival order, and moves messages to a repository on disk
 * once the total body length of in-memory messages passes a threshold. put only records a message;
 * swapping happens when checkConsumedMemory is called, which writes the newest messages out until
 * the total falls to half the threshold, then deletes stale swap entries and commits. get falls
 * back to the repository and brings the message back into memory, marking its swap copy for
 * deletion in the next swap pass, and remove of a swapped message is deferred the same way. The
 * swap directory is emptied when the table is created, so swapped messages do not outlive it.
 */
package com.talvevik.jorammq.mom.subscription;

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
import java.util.LinkedList;

import org.objectweb.joram.mom.messages.Message;
import org.objectweb.joram.mom.util.DMQManager;
import org.objectweb.joram.mom.util.MessageTable;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public class SwappedMessageTable implements MessageTable {
  public static Logger logger = Debug.getLogger(SwappedMessageTable.class.getName());
  /**
   * In-memory messages by id; messages holds the same ones in arrival order, with reloaded
   * messages appended at the tail.
   */
  private HashMap<String, Message> index;
  private LinkedList<Message> messages;

  private Repository swapRepo;

  /**
   * Sum of body lengths of in-memory messages, not their full object size.
   */
  private int consumedMemory;

  private int maxThreshold;
  private int minThreshold;

  /**
   * Ids whose swap entries are no longer wanted, deleted in the next swap pass before commit; an
   * id is taken out again if its message is swapped back out.
   */
  private HashSet<String> toDelete;

  /**
   * Removes files at any depth but leaves the directories themselves in place.
   */
  private static void deleteDir(File dir) throws Exception {
    if (!dir.exists())
      return;
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory())
          deleteDir(file);
        else
          file.delete();
      }
    }
  }

  public SwappedMessageTable(String pathName) {
    index = new HashMap<String, Message>();
    messages = new LinkedList<Message>();
    toDelete = new HashSet<String>();

    try {
      // Swap data lives under joram-swap-s plus the server id, then pathName, relative to the
      // working directory, and any files left there are removed first.
      File swapDir = new File("joram-swap-s" + AgentServer.getServerId(), pathName);
      deleteDir(swapDir);

      // The repository class comes from the Transaction.RepositoryImpl property, and any failure
      // to create or initialise it aborts construction with a RuntimeException.
      String repositoryImpl = AgentServer.getProperty("Transaction.RepositoryImpl", "fr.dyade.aaa.util.FileRepository");
      swapRepo = (Repository) Class.forName(repositoryImpl).newInstance();
      swapRepo.init(null, swapDir);
    } catch (Exception exc) {
      logger.log(BasicLevel.ERROR, "", exc);
      throw new RuntimeException(exc);
    }
    // With the default of 500000, the table swaps once in-memory bodies exceed 500000 and stops at
    // 250000 or below.
    maxThreshold = AgentServer.getInteger("com.talvevik.swap.threshold", 500000);
    minThreshold = maxThreshold / 2;

  }

  public int getConsumedMemory() {
    return consumedMemory;
  }

  private void addMemory(Message msg) {
    consumedMemory += msg.getHeaderMessage().getBodyLength();
  }

  private void removeMemory(Message msg) {
    consumedMemory -= msg.getHeaderMessage().getBodyLength();
  }

  /**
   * No swap check happens here, so memory can exceed the threshold until checkConsumedMemory runs.
   */
  public void put(Message msg) {
    String msgId = msg.getId();
    index.put(msgId, msg);
    messages.offer(msg);

    addMemory(msg);
  }

  public void checkConsumedMemory() {
    try {
      if (consumedMemory > maxThreshold) {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "consumedMemory before swap: " + consumedMemory);
        // Evicts from the tail, newest first, until the total reaches minThreshold; with a maximum
        // of 500000, a total of 600000 is cut to 250000 or below and older messages stay in
        // memory. An empty list ends the loop.
        while (consumedMemory > minThreshold) {
          // Swap the most recently queued message
          Message swapped = messages.pollLast();

          if (swapped == null)
            break;

          if (swapped.getHeaderMessage() == null) {
            throw new RuntimeException("Missing message: " + swapped);
          }
          index.remove(swapped.getHeaderMessage().id);
          removeMemory(swapped);
          String msgId = swapped.getHeaderMessage().id;
          // Taking the id out of toDelete stops the save just below from being deleted later in
          // this same pass.
          toDelete.remove(msgId);

          byte[] bytes = encode(swapped);

          if (logger.isLoggable(BasicLevel.DEBUG))
            logger.log(BasicLevel.DEBUG, "Swap msg: " + swapped.getHeaderMessage().id + " index size: " + index.size());

          swapRepo.save(null, swapped.getHeaderMessage().id, bytes);
        }

        // Deletes run after the saves and before a single commit for the whole pass.
        if (toDelete.size() > 0) {
          for (String msgId : toDelete) {
            swapRepo.delete(null, msgId);
          }
          toDelete.clear();

        }

        swapRepo.commit();

        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "consumedMemory after swap: " + consumedMemory);
      }
    } catch (Exception exc) {
      throw new RuntimeException(exc);
    }
  }

  public byte[] toBytes(long rangeId) {
    byte[] buf = new byte[8];

    // Writes rangeId big-endian, most significant byte first; 258 gives six zero bytes, then 1 and
    // 2.
    buf[0] = (byte) (rangeId >>> 56);
    buf[1] = (byte) (rangeId >>> 48);
    buf[2] = (byte) (rangeId >>> 40);
    buf[3] = (byte) (rangeId >>> 32);
    buf[4] = (byte) (rangeId >>> 24);
    buf[5] = (byte) (rangeId >>> 16);
    buf[6] = (byte) (rangeId >>> 8);
    buf[7] = (byte) (rangeId >>> 0);

    return buf;
  }

  public Message get(String msgId) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MessageTable.get(" + msgId + ')');
    }

    Message msg = index.get(msgId);
    // Null when the id is neither in memory nor in the swap repository.
    if (msg == null) {
      // Load the message from the swap repository
      msg = load(msgId);
    }

    return msg;
  }

  private Message load(String msgId) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MessageTable.load(" + msgId + ')');

    byte[] bytes = null;
    try {
      // A read failure is logged only at debug level and is treated the same as a missing entry.
      bytes = swapRepo.load(null, msgId);
    } catch (IOException exc) {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "", exc);

    }

    try {
      if (bytes == null)
        return null;

      // The swap copy stays on disk until the next swap pass deletes it. Reloaded messages rejoin
      // the tail of the arrival order and count toward memory again, so they are the first
      // candidates to be swapped out next time.
      toDelete.add(msgId);

      ByteBuffer buf = ByteBuffer.wrap(bytes);
      ByteBufferDecoder decoder = new ByteBufferDecoder(buf);

      MomMessage momMsg = new MomMessage();
      momMsg.decode(decoder);

      Message msg = momMsg.getMsg();
      index.put(msg.getHeaderMessage().id, msg);
      messages.addLast(msg);
      addMemory(msg);

      return msg;
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "", exc);
      throw new RuntimeException(exc);
    }
  }

  public static byte[] encode(Message msg) throws Exception {

    // The buffer is sized exactly from getEncodedSize, so the returned array is the full encoding
    // with no trailing space.
    MomMessage momMsg = new MomMessage(msg);

    int length = momMsg.getEncodedSize();
    byte[] bytes = new byte[length];

    ByteBuffer buf = ByteBuffer.wrap(bytes);
    ByteBufferEncoder encoder = new ByteBufferEncoder(buf);
    momMsg.encode(encoder);
    return buf.array();
  }

  public int clean(long currentTime, DMQManager dmqManager) {
    int res = 0;
    Message message = null;
    // Only in-memory messages are checked; swapped messages are not examined for expiry here.
    Iterator<Message> values = messages.iterator();
    while (values.hasNext()) {
      message = values.next();
      if (message != null) {
        if (!message.isValid(currentTime)) {
          values.remove();

          index.remove(message.getHeaderMessage().id);
          removeMemory(message);

          // Message may be persistent
          if (message.durableAcksCounter > 0) {
            message.delete();
          }
          res++;

          dmqManager.addDeadMessage(message.getFullMessage(), (short) 0);

          if (logger.isLoggable(BasicLevel.DEBUG))
            logger.log(BasicLevel.DEBUG, "UserAgent expired message " + message.getId());
        }
      }
    }
    return res;
  }

  public void remove(String msgId) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MessageTable.remove(" + msgId + ')');

    try {
      Message msg = index.remove(msgId);
      // A message found in memory is dropped from the map, the order list and the total at once.
      // Otherwise its id is queued so that any swap entry is deleted in the next swap pass.
      if (msg != null) {
        removeMemory(msg);
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "consumedMemory=" + consumedMemory);

        messages.remove(msg);
      } else {
        toDelete.add(msgId);
      }
    } catch (Exception exc) {
      throw new RuntimeException(exc);
    }
  }

  /**
   * Counts in-memory messages only.
   */
  public int size() {
    return index.size();
  }

  /**
   * Returns the live internal map of in-memory messages, not a copy.
   */
  public HashMap<String, Message> getMap() {
    return index;
  }

  /**
   * Wraps a message with its two ack counters, which are written before the message and copied
   * back onto the decoded message.
   */
  static class MomMessage implements Encodable {
    private int acksCounter;
    private int durableAcksCounter;
    private Message msg;

    public MomMessage() {
    }

    public MomMessage(Message msg) {
      acksCounter = msg.acksCounter;
      durableAcksCounter = msg.durableAcksCounter;
      this.msg = msg;
    }

    public int getEncodableClassId() {
      return -1;
    }

    public Message getMsg() {
      return msg;
    }

    // Two 32-bit counters precede the encoded message
    public int getEncodedSize() throws Exception {
      return 8 + msg.getEncodedSize();
    }

    public void encode(Encoder encoder) throws Exception {
      encoder.encode32(acksCounter);
      encoder.encode32(durableAcksCounter);
      msg.encode(encoder);
    }

    /**
     * Reads in the same order that encode writes: the two counters, then the message.
     */
    public void decode(Decoder decoder) throws Exception {
      acksCounter = decoder.decode32();
      durableAcksCounter = decoder.decode32();
      msg = new Message();
      msg.decode(decoder);

      msg.acksCounter = acksCounter;
      msg.durableAcksCounter = durableAcksCounter;
    }
  }
}
