/*
 * Keeps an MQTT queue's deliveries in persistent groups of at most msgGroupSize entries, held in
 * one list ordered by priority from 9 down to 0 and, within a priority, by creation. Each group
 * stores the id of the group before it (the head points to itself), and a GroupIndex saved under
 * listId records the next group id and the tail's id, so load walks the chain backward from the
 * tail and reverses it. Storage goes through MqttAgent's TxLog when one exists, otherwise through
 * the agent server transaction. Callers add deliveries, then save, which writes the index first
 * and then each modified group, dropping emptied ones.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import com.talvevik.txlog.BlobObjectId;
import com.talvevik.txlog.ObjectId;
import com.talvevik.txlog.StringObjectId;
import com.talvevik.txlog.TxLog;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.EncodableFactory;
import fr.dyade.aaa.common.encoding.Encoder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public final class MqttDeliveryPersistentList {

  public static Logger logger = Debug.getLogger(MqttDeliveryPersistentList.class.getName());

  private List<MqttDeliveryGroup> groups;

  private ObjectId listId;

  private String groupPrefix;

  private int msgGroupSize;

  /**
   * Indexed by priority 0 to 9: lastGroups holds the last group of each priority (the one new
   * deliveries go into) or null, and groupCounts the number of groups of that priority, so the
   * list's tail is lastGroups at the lowest non-null index.
   */
  private MqttDeliveryGroup[] lastGroups;
  private int[] groupCounts;

  private GroupIndex groupIndex;

  /**
   * Number of deliveries over all groups; loadGroup adds each loaded group's entries and save
   * subtracts those cleared.
   */
  private int size;

  /**
   * When set, save also deletes emptied groups that are the last of their priority.
   */
  private boolean toGarbage;

  /**
   * Returns null when no index is stored under listId; otherwise rebuilds the groups from the
   * stored tail id.
   */
  public static MqttDeliveryPersistentList load(MqttQueueId id, ObjectId listId, int groupSize) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttDeliveryPersistentList.load(" + id + ',' + listId + ',' + groupSize + ')');
    }
    GroupIndex groupIndex = null;
    TxLog txLog = MqttAgent.getTxLog();
    if (txLog != null) {
      groupIndex = (GroupIndex) txLog.load(listId);
    } else {
      groupIndex = (GroupIndex) AgentServer.getTransaction().load(listId.getStringValue());
    }
    if (groupIndex == null) {
      return null;
    }
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "groupCounter = " + groupIndex.getGroupCounter());
    }
    MqttDeliveryPersistentList res = new MqttDeliveryPersistentList(id, listId, groupSize, groupIndex);
    long lastGroupId = groupIndex.getLastGroupId();
    res.loadAll(lastGroupId);
    return res;
  }

  /**
   * Persistent header of the list: groupCounter is the id the next new group receives and
   * lastGroupId the id of the tail group. Only these two longs are encoded (16 bytes); modified is
   * not encoded and lets save skip writing an unchanged index.
   */
  public static class GroupIndex implements Serializable, Encodable {

    private static final long serialVersionUID = 4608946671491026097L;

    private long groupCounter;

    private long lastGroupId;

    private boolean modified;

    public long getGroupCounter() {
      return groupCounter;
    }

    public long incGroupCounter() {
      modified = true;
      // Post-increment: returns the id to use now, e.g. 5, leaving the counter at 6.
      return groupCounter++;
    }

    public long getLastGroupId() {
      return lastGroupId;
    }

    public void setLastGroupId(long lastGroupId) {
      this.lastGroupId = lastGroupId;
      modified = true;
    }

    public void resetLastGroupId() {
      // Points the tail id at the id the next new group will get.
      this.lastGroupId = this.groupCounter;
      modified = true;
    }

    public boolean isModified() {
      return modified;
    }

    public void setModified(boolean modified) {
      this.modified = modified;
    }

    public GroupIndex() {
    }

    public GroupIndex(long groupCounter, long lastGroupId) {
      this.groupCounter = groupCounter;
      this.lastGroupId = lastGroupId;
      modified = true;
    }

    @Override
    public void decode(Decoder decoder) throws Exception {
      groupCounter = decoder.decode64();
      lastGroupId = decoder.decode64();
    }

    @Override
    public void encode(Encoder encoder) throws Exception {
      encoder.encode64(groupCounter);
      encoder.encode64(lastGroupId);
    }

    public int getEncodableClassId() {
      return 262159;
    }

    @Override
    public int getEncodedSize() throws Exception {
      return 16;
    }

  }

  /**
   * Builds empty GroupIndex instances for the decoder to fill through decode.
   */
  public static class Factory implements EncodableFactory {

    @Override
    public Encodable createEncodable() {
      return new GroupIndex();
    }

  }

  public void setToGarbage(boolean toGarbage) {
    this.toGarbage = toGarbage;
  }

  public MqttDeliveryPersistentList(MqttQueueId id, ObjectId listId, int msgGroupSize) {
    this(id, listId, msgGroupSize, null);
  }

  /**
   * A null index starts a fresh list whose first group will get id 0; the prefix for a non-shared
   * id "abc" comes out as "MQTT_LGP_C_abc_".
   */
  public MqttDeliveryPersistentList(MqttQueueId id, ObjectId listId, int msgGroupSize, GroupIndex groupIndex) {
    this.listId = listId;
    this.msgGroupSize = msgGroupSize;
    if (groupIndex == null) {
      this.groupIndex = new GroupIndex(0L, 0L);
    } else {
      this.groupIndex = groupIndex;
    }
    this.groups = new ArrayList<MqttDeliveryGroup>();
    // Ten slots, one per priority 0 to 9.
    this.lastGroups = new MqttDeliveryGroup[10];
    this.groupCounts = new int[10];
    for (int i = 0; i < groupCounts.length; i++) {
      this.groupCounts[i] = 0;
    }
    this.size = 0;
    StringBuffer buf = new StringBuffer();
    buf.append("MQTT_LGP_");
    if (id.isSharedSub()) {
      buf.append("S_");
    } else {
      buf.append("C_");
    }
    buf.append(id.getId());
    buf.append('_');
    this.groupPrefix = buf.toString();
  }

  public int size() {
    return size;
  }

  /**
   * Scans from priority 0 upward, so it returns the id of the lowest-priority last group, which is
   * the list's tail; throws when every slot is null.
   */
  public long getLastGroupId() {
    for (int p = 0; p < lastGroups.length; p++) {
      MqttDeliveryGroup g = lastGroups[p];
      if (g != null) {
        return g.groupId;
      }
    }
    throw new RuntimeException("Empty list: no last group id");
  }

  public void resetLastGroupId() {
    groupIndex.resetLastGroupId();
  }

  private void incGroupCounter() {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttDeliveryPersistentList.incGroupCounter()");
    }
    groupIndex.incGroupCounter();
  }

  private MqttDeliveryGroup getLast() {
    for (int p = 0; p < lastGroups.length; p++) {
      MqttDeliveryGroup g = lastGroups[p];
      if (g != null) {
        return g;
      }
    }
    return null;
  }

  /**
   * Appends list's groups after this list's tail, linking list's head to that tail, then drops the
   * per-priority bookkeeping and keeps only list's tail in slot 0 so getLast and getLastGroupId
   * still find the new tail. The index is marked unmodified so a later save writes only groups.
   */
  public void addToGarbage(MqttDeliveryPersistentList list) {
    if (list == null || list.isEmpty()) {
      return;
    }
    MqttDeliveryGroup last = getLast();
    if (last != null) {
      list.groups.get(0).setPreviousGroupId(last.groupId);
    }
    groups.addAll(list.groups);
    for (int i = 0; i < lastGroups.length; i ++) {
      lastGroups[i] = null;
    }
    for (int i = 0; i < groupCounts.length; i ++) {
      groupCounts[i] = 0;
    }
    lastGroups[0] = list.getLast();
    groupIndex.setModified(false);
    this.size += list.size;
  }

  private static ObjectId createObjectId(byte[] prefix, int groupId) {
    byte[] bytes = new byte[prefix.length + 4];
    System.arraycopy(prefix, 0, bytes, 0, prefix.length);
    int i = prefix.length;
    bytes[i++] = (byte) (groupId >>> 0);
    bytes[i++] = (byte) (groupId >>> 8);
    bytes[i++] = (byte) (groupId >>> 16);
    bytes[i++] = (byte) (groupId >>> 24);
    return new BlobObjectId(bytes);
  }

  /**
   * Group storage name is the prefix plus the decimal id, e.g. "MQTT_LGP_C_abc_12" for group 12.
   */
  private ObjectId getGroupTxName(long groupId) {
    return new StringObjectId(groupPrefix + groupId);
  }

  public void add(MqttDelivery delivery) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttDeliveryPersistentList[" + listId + "].add(" + delivery + ')');
    }
    // The delivery's priority indexes the ten slots.
    MqttDeliveryGroup lastDeliveryGroup = lastGroups[delivery.getPriority()];
    // A new group is opened when this priority has none or its last group already holds
    // msgGroupSize deliveries.
    if (lastDeliveryGroup == null || lastDeliveryGroup.size() == msgGroupSize) {
      MqttDeliveryGroup exLast = lastDeliveryGroup;
      long groupId = groupIndex.incGroupCounter();
      byte priority = delivery.getPriority();
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "MqttDeliveryPersistentList[" + listId + "].add -> " + groupId);
      }
      lastDeliveryGroup = new MqttDeliveryGroup(groupId, getGroupTxName(groupId), priority);
      lastGroups[priority] = lastDeliveryGroup;
      if (exLast != null) {
        lastDeliveryGroup.previousGroupId = exLast.groupId;
      } else {
        // First group of this priority: its predecessor is the last group of the nearest higher
        // priority, or itself if there is none, which makes it the head.
        MqttDeliveryGroup lastGroupHigherPriority = getHigherPriorityLastGroup(priority);
        if (lastGroupHigherPriority != null) {
          lastDeliveryGroup.previousGroupId = lastGroupHigherPriority.groupId;
        } else {
          lastDeliveryGroup.previousGroupId = lastDeliveryGroup.groupId;
        }
      }
      // Inserted after every group of this priority or higher; e.g. with priorities [9,9,4,0] and
      // a new priority-4 group, the index is 2+1=3, before the priority-0 group, which is then
      // relinked to the new group; with no following group, the new group becomes the tail
      // recorded in the index.
      int insertIndex = getLastGroupIndex(priority);
      addGroup(insertIndex, lastDeliveryGroup);
      int nextIndex = insertIndex + 1;
      if (nextIndex < groups.size()) {
        MqttDeliveryGroup nextGroup = groups.get(nextIndex);
        nextGroup.setPreviousGroupId(lastDeliveryGroup.groupId);
      } else {
        groupIndex.setLastGroupId(lastDeliveryGroup.groupId);
      }
    }
    lastDeliveryGroup.add(delivery);
    size ++;
  }

  private void addGroup(int index, MqttDeliveryGroup group) {
    groups.add(index, group);
    groupCounts[group.priority] ++;
  }
  
  private void addGroup(MqttDeliveryGroup group) {
    groups.add(group);
    groupCounts[group.priority] ++;
  }
  
  /**
   * Keeps lastGroups consistent: if the removed group was its priority's last, the group just
   * before it takes over only when it has the same priority, otherwise the slot is emptied.
   */
  private void removeGroup(int index) {
    MqttDeliveryGroup removedGroup = groups.remove(index);
    byte priority = removedGroup.priority;
    groupCounts[priority] --;
    if (removedGroup == lastGroups[priority]) {
      if (index > 0) {
        MqttDeliveryGroup previousGroup = groups.get(index - 1);
        if (previousGroup.priority == priority) {
          lastGroups[priority] = previousGroup;
        } else {
          lastGroups[priority] = null;
        }
      } else {
        lastGroups[priority] = null;
      }
    }
  }
  
  /**
   * Nearest higher priority with a group, i.e. the group that sits immediately before this
   * priority's block in the list.
   */
  private MqttDeliveryGroup getHigherPriorityLastGroup(byte priority) {
    for (int p = priority + 1; p < lastGroups.length; p++) {
      MqttDeliveryGroup g = lastGroups[p];
      if (g != null) {
        return g;
      }
    }
    return null;
  }

  /**
   * Counts groups with priority from 9 down to the given one, which is the index just past this
   * priority's block.
   */
  private int getLastGroupIndex(byte priority) {
    int res = 0;
    for (int p = 9; p >= priority; p--) {
      res += groupCounts[p];
    }
    return res;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public void copyInto(MqttDeliveryLinkedList list) {
    for (MqttDeliveryGroup group : groups) {
      list.addAll(group.list);
    }
  }

  /**
   * Walks deliveries in list order, highest priority first: acknowledged ones go to toRelease,
   * pending or sent ones to toDeliver; any other status is only logged.
   */
  public void dispatchDeliveries(MqttDeliveryLinkedList toDeliver, List<MqttDelivery> toRelease) {
    for (MqttDeliveryGroup group : groups) {
      for (MqttDelivery delivery : group.list) {
        switch (delivery.getStatus()) {
        case MqttDelivery.ACKED:
          toRelease.add(delivery);
          break;
        case MqttDelivery.TO_DELIVER:
        case MqttDelivery.DELIVERED:
          toDeliver.offerLast(delivery);
          break;
        default:
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, "MqttDeliveryPersistentList.dispatchDeliveries: unexpected status " + delivery.getStatus() + " for message id " + delivery.getMqttMsgId());
          }
        }
      }
    }
  }
  
  /**
   * Clears memory only; the stored index and groups are left untouched.
   */
  public void clear() {
    size = 0;
    groups.clear();
    for (int i = 0; i < lastGroups.length; i ++) {
      lastGroups[i] = null;
    }
    for (int i = 0; i < groupCounts.length; i ++) {
      groupCounts[i] = 0;
    }
  }

  public void save() throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttDeliveryPersistentList[" + listId + "].save()");
    }
    // The index is written before any group.
    if (groupIndex != null && groupIndex.isModified()) {
      TxLog txLog = MqttAgent.getTxLog();
      if (txLog != null) {
        txLog.save(listId, groupIndex);
      } else {
        AgentServer.getTransaction().save(groupIndex, listId.getStringValue());
      }
      groupIndex.setModified(false);
    }
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "groups.size() = " + groups.size());
    }
    int i = 0;
    while (i < groups.size()) {
      MqttDeliveryGroup group = groups.get(i);
      // clearFinal returns how many deliveries it removed from the group.
      if (group.isModified()) {
        size -= group.clearFinal();
        if (group.isEmpty()) {
          // An emptied group is kept and saved when it is the last of its priority, so lastGroups
          // and, for the tail, the stored lastGroupId keep referring to an existing group, unless
          // toGarbage allows removing it too.
          if (toGarbage || lastGroups[group.priority] != group) {
            // Before deletion the following group is relinked to the removed group's predecessor,
            // or to itself when the removed group was the head; marking it modified makes this
            // same pass save it, because removal shifts it to index i, which is why i is not
            // advanced.
            int nextIndex = i + 1;
            if (nextIndex < groups.size()) {
              MqttDeliveryGroup nextGroup = groups.get(nextIndex);
              if (i > 0) {
                MqttDeliveryGroup previousGroup = groups.get(i - 1);
                nextGroup.previousGroupId = previousGroup.groupId;
              } else {
                nextGroup.previousGroupId = nextGroup.groupId;
              }
              nextGroup.modified = true;
            }
            group.delete();
            removeGroup(i);
          } else {
            group.save();
            i ++;
          }
        } else {
          group.save();
          i ++;
        }
      } else {
        i ++;
      }
    }
  }

  /**
   * Removes the stored index first, then every group currently held.
   */
  public void delete() {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttDeliveryPersistentList[" + listId + "].delete()");
    }
    TxLog txLog = MqttAgent.getTxLog();
    if (txLog != null) {
      txLog.delete(listId);
    } else {
      AgentServer.getTransaction().delete(listId.getStringValue());
    }
    for (MqttDeliveryGroup group : groups) {
      group.delete();
    }
  }

  /**
   * Follows previousGroupId links back from the tail until a group points to itself. Priorities
   * must not decrease along the way, since the list runs from 9 down to 0; the first group met at
   * each priority is that priority's last group. A missing tail leaves the list empty, while a
   * missing link throws. The collected groups are reversed at the end into head-to-tail order.
   */
  void loadAll(long lastGroupId) throws Exception {
    MqttDeliveryGroup last = loadGroup(lastGroupId);
    if (last == null) {
      return;
    }
    addGroup(last);
    byte currentPriority = last.priority;
    lastGroups[currentPriority] = last;
    MqttDeliveryGroup currentGroup = last;
    while (currentGroup.previousGroupId != currentGroup.groupId) {
      long currentId = currentGroup.groupId;
      long groupToLoad = currentGroup.previousGroupId;
      currentGroup = loadGroup(groupToLoad);
      if (currentGroup == null) {
        throw new Exception("Previous group not found: " + groupToLoad + " (last=" + lastGroupId + ",current=" + currentId + ')');
      }
      addGroup(currentGroup);
      if (currentGroup.priority > currentPriority) {
        currentPriority = currentGroup.priority;
        lastGroups[currentPriority] = currentGroup;
      } else if (currentGroup.priority < currentPriority) {
        throw new Exception("Priority ordering error: " + currentGroup.priority + " < " + currentPriority);
      } 
    }
    List<MqttDeliveryGroup> sortedGroups = new ArrayList<MqttDeliveryGroup>(groups.size());
    for (int i = groups.size() - 1; i >= 0; i --) {
      sortedGroups.add(groups.get(i));
    }
    groups = sortedGroups;
  }

  /**
   * Returns null when nothing is stored; a loaded group gets its storage name and is flagged as
   * created, and its deliveries count toward size.
   */
  MqttDeliveryGroup loadGroup(long groupId) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "loadGroup: " + groupId);
    }
    MqttDeliveryGroup group = null;
    ObjectId txName = getGroupTxName(groupId);
    TxLog txLog = MqttAgent.getTxLog();
    if (txLog != null) {
      group = (MqttDeliveryGroup) txLog.load(txName);
    } else {
      group = (MqttDeliveryGroup) AgentServer.getTransaction().load(txName.getStringValue());
    }
    if (group == null) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "Group not found: " + groupId);
      }
      return null;
    }
    group.setTxName(txName);
    group.created = true;
    size += group.list.size();
    return group;
  }

  @Override
  public String toString() {
    return "MqttDeliveryPersistentList [listId=" + listId + ",size=" + size + ", groups.size=" + groups.size() + ", info=" + groupIndex + "]";
  }
}
