/*
 * Keeps an ordered list of message ids split into groups, each group stored as its own transaction
 * object named listId-N, with the next group number stored under listId itself. A hash set mirrors
 * all ids, so size, contains and iteration need no group walk, while positional get, remove and
 * insert walk the groups and subtract each group's size from the position. Changes stay in memory
 * until save writes the counter and each modified group. load rebuilds the groups in numeric
 * order, and each group's own load refills the enclosing set.
 */
package com.talvevik.jorammq.mom.subscription;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.common.encoding.EncodableInteger;
import fr.dyade.aaa.common.encoding.EncodedString;
import fr.dyade.aaa.common.encoding.EncodedStringList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.objectweb.joram.mom.util.MessageIdList;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public class GroupedMessageIdList implements MessageIdList {

  public static Logger logger = Debug.getLogger(GroupedMessageIdList.class.getName());

  /**
   * Groups in position order; the logical list is their concatenation.
   */
  private List<MessageIdGroup> groups;

  private String listId;

  private int msgGroupSize;

  /**
   * Group that receives appends; it is null after construction, load or clear, so the next add
   * opens a new group, and save resets it to the final group.
   */
  private MessageIdGroup last;

  /**
   * Every id held in any group, used for size, membership and iteration; iteration and toArray
   * therefore follow hash-set order, not list order.
   */
  private HashSet<String> index;

  /**
   * Next group number, persisted under listId; modifiedCounter records that it was advanced so
   * that save writes it.
   */
  private EncodableInteger groupCounter;
  private boolean modifiedCounter;

  public static GroupedMessageIdList load(String listId, int groupSize) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "GroupedMessageIdList.load(" + listId + ',' + groupSize + ')');
    }

    EncodableInteger groupCounter = (EncodableInteger) AgentServer.getTransaction().load(listId);
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "groupCounter = " + groupCounter);
    }

    // No stored counter means the list was never saved, so load returns null instead of an empty
    // list.
    if (groupCounter == null)
      return null;
    GroupedMessageIdList res = new GroupedMessageIdList(listId, groupSize);
    res.groupCounter = groupCounter;

    String[] groupTxNames = AgentServer.getTransaction().getList(listId);
    List<String> sorted = new ArrayList<String>();
    // Only names longer than listId are group entries; the entry named exactly listId is the
    // counter.
    for (String groupTxName : groupTxNames) {
      if (groupTxName.length() > listId.length())
        sorted.add(groupTxName);
    }

    // Sorts numerically so that, for example, q-9 comes before q-10, which a plain string sort
    // would reverse.
    Collections.sort(sorted, new FileComparator(listId.length()));
    res.loadGroups(sorted);
    return res;
  }

  // Orders group names by the numeric suffix following the list id
  private static class FileComparator implements Comparator<String> {
    int startIndex;

    FileComparator(int startIndex) {
      this.startIndex = startIndex;
    }

    public int parseId(String s) {
      // Skips the list id and the dash after it, so for list id q the name q-12 yields 12; a
      // non-numeric suffix throws NumberFormatException.
      return Integer.parseInt(s.substring(startIndex + 1));
    }

    public int compare(String s1, String s2) {
      int id1 = parseId(s1);
      int id2 = parseId(s2);
      return (id1 < id2) ? -1 : ((id1 == id2) ? 0 : 1);
    }
  }

  public GroupedMessageIdList(String listId, int msgGroupSize) {
    this.listId = listId;
    this.msgGroupSize = msgGroupSize;
    groupCounter = new EncodableInteger();
    groups = new ArrayList<MessageIdGroup>();
    index = new HashSet<String>();
  }

  public int size() {
    return index.size();
  }

  public String[] toArray(String[] array) {
    return index.toArray(array);
  }

  public boolean contains(String msgId) {
    return index.contains(msgId);
  }

  public void add(String msgId, boolean persistent) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "GroupedMessageIdList[" + listId + "].add(" + msgId + ')');

    // A new group starts only once the current one holds more than msgGroupSize ids, so with a
    // size of 1000 each group fills to 1001 before the next opens; each new group takes a counter
    // value even if it is never saved.
    if ((last == null) || (last.size() > msgGroupSize)) {
      last = new MessageIdGroup(listId + '-' + groupCounter.getAndIncrement());
      groups.add(last);
      modifiedCounter = true;
    }
    last.add(msgId, persistent);
    boolean res = index.add(msgId);

    if (!res) {
      throw new RuntimeException("Message id already added: " + msgId);
    }
  }

  public boolean isEmpty() {
    return index.isEmpty();
  }

  public String remove(int i) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "GroupedMessageIdList[" + listId + "].remove(" + i + ')');
    }

    // A group returns null when the position lies past its end, and its size is then subtracted so
    // the position becomes relative to the next group. With group sizes 3 and 5, position 4 misses
    // the first group, becomes 1, and removes the second entry of the second group. Null comes
    // back when the position is past every group.
    for (int j = 0; j < groups.size(); j++) {
      MessageIdGroup group = groups.get(j);
      String msgId = group.remove(i);
      if (msgId != null) {
        index.remove(msgId);
        return msgId;
      }
      i -= group.size();
    }
    return null;
  }

  /**
   * Uses the same position walk as remove(int) but changes nothing; it gives null when the
   * position is past the last id.
   */
  public String get(int i) {
    for (MessageIdGroup group : groups) {
      String msgId = group.get(i);
      if (msgId == null) {
        i -= group.size();
      } else
        return msgId;
    }
    return null;
  }

  /**
   * Only the first group found holding the id, scanning in order, loses it; the set entry is
   * dropped even if no group held the id.
   */
  public void remove(String msgId) {
    index.remove(msgId);

    for (MessageIdGroup group : groups) {
      if (group.remove(msgId))
        return;
    }
  }

  public void add(int i, String msgId, boolean persistent) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "GroupedMessageIdList[" + listId + "].add(" + i + ',' + msgId + ')');
    }

    // Inserting at the end becomes a plain append, which always marks the group modified whatever
    // persistent says. Inside the list the id goes into the group whose range holds the position,
    // and that group may grow past msgGroupSize because only appends open new groups.
    if (i == index.size()) {
      add(msgId, true);
    } else {

      index.add(msgId);

      for (MessageIdGroup group : groups) {
        if (i < group.size()) {
          group.add(i, msgId);
          return;
        } else
          i -= group.size();
      }
      throw new RuntimeException("Cannot add at index: " + i);
    }
  }

  public Iterator<String> iterator() {
    return index.iterator();
  }

  /**
   * Stored groups are deleted and the counter is not reset, so later groups get names not used before.
   */
  public void clear() {
    for (MessageIdGroup group : groups) {
      group.delete();
    }
    index.clear();
    groups.clear();
    last = null;
  }

  public void save() throws IOException {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "GroupedMessageIdList[" + listId + "].save()");
    }

    // The counter is written whenever any group was created since construction or load.
    if (modifiedCounter)
      AgentServer.getTransaction().save(groupCounter, listId);

    // Unmodified groups are skipped. A modified group is saved unless it has become empty, in
    // which case its stored entry is deleted and it is dropped; the final group is the exception
    // and is kept and saved empty so appends continue in it. The position advances only when the
    // group stays, because a removal shifts the next group into position i.
    for (int i = 0; i < groups.size(); ) {
      MessageIdGroup group = groups.get(i);
      if (group.isModified()) {
        if (group.isEmpty()) {
          if (i == groups.size() - 1) {
            group.save();
            i++;
          } else {
            group.delete();
            groups.remove(i);
          }
        } else {
          group.save();
          i++;
        }
      } else
        i++;
    }

    // After a save, appends continue in the final group, including one reloaded from storage.
    if (groups.size() > 0)
      last = groups.get(groups.size() - 1);
    else
      last = null;
  }

  /**
   * Removes the counter and every stored group but leaves the in-memory groups and index as they
   * are.
   */
  public void delete() {
    AgentServer.getTransaction().delete(listId);
    for (MessageIdGroup group : groups) {
      group.delete();
    }
  }

  /**
   * Expects names already in numeric order; each group's load also adds its ids to the enclosing
   * index, and last stays null.
   */
  void loadGroups(List<String> sorted) throws Exception {
    for (String groupTxName : sorted) {
      MessageIdGroup group = new MessageIdGroup(groupTxName);
      group.load();

      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "loaded group size = " + group.size());
      groups.add(group);
    }
  }

  /**
   * One stored chunk of ids; modified marks changes not yet written, and save or delete clears it.
   */
  class MessageIdGroup {
    private String txName;
    private EncodedStringList list;
    private boolean modified;

    MessageIdGroup(String txName) {
      this.txName = txName;
      list = new EncodedStringList();
    }

    String getTxName() {
      return txName;
    }

    boolean isModified() {
      return modified;
    }

    boolean isEmpty() {
      return list.getList().isEmpty();
    }

    /**
     * An append with persistent false does not mark the group modified, so it is written only if
     * another change marks the group.
     */
    void add(String msgId, boolean persistent) {
      list.getList().add(new EncodedString(msgId));
      if (persistent)
        modified = true;
    }

    void add(int i, String msgId) {
      list.getList().add(i, new EncodedString(msgId));
      modified = true;
    }

    boolean remove(String msgId) {
      boolean res = list.getList().remove(new EncodedString(msgId));
      if (res)
        modified = true;
      return res;
    }

    int size() {
      return list.getList().size();
    }

    /**
     * Returning null past the end, instead of throwing, lets the enclosing list move on to the
     * next group.
     */
    String get(int i) {
      if (i < list.getList().size())
        return list.getList().get(i).getString();
      else
        return null;
    }

    String remove(int i) {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "MessageIdGroup.remove(" + i + ')');
      if (i < list.getList().size()) {
        modified = true;
        return list.getList().remove(i).getString();
      } else
        return null;
    }

    void save() throws IOException {
      AgentServer.getTransaction().save(list, txName);
      modified = false;
    }

    void delete() {
      AgentServer.getTransaction().delete(txName);
      modified = false;
    }

    /**
     * Replaces the in-memory list with the stored one and registers each id in the enclosing
     * list's index.
     */
    void load() throws Exception {
      list = (EncodedStringList)AgentServer.getTransaction().load(txName);
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "loaded group: " + txName);
      
      for (EncodedString s : list.getList()) {
  if (logger.isLoggable(BasicLevel.DEBUG))
    logger.log(BasicLevel.DEBUG, "msg: " + s);
  GroupedMessageIdList.this.index.add(s.getString());
      }
      modified = false;
    }

    public String toString() {
      return list.getList().toString();
    }
  }
}
