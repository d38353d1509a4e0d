/*
 * Creates and reloads grouped message id lists, always with a group size of 1000 because no other
 * value can be set.
 */
package com.talvevik.jorammq.mom.subscription;

import org.objectweb.joram.mom.util.MessageIdList;
import org.objectweb.joram.mom.util.MessageIdListFactory;

public class GroupedMessageIdListFactory extends MessageIdListFactory {

  public static final int DEFAULT_GROUP_SIZE = 1000;

  private int groupSize;

  public GroupedMessageIdListFactory() {
    groupSize = DEFAULT_GROUP_SIZE;
  }

  public MessageIdList createMessageIdList(String listId) {
    return new GroupedMessageIdList(listId, groupSize);
  }

  /**
   * Returns null when nothing was saved under listId.
   */
  public MessageIdList loadMessageIdList(String listId) throws Exception {
    return GroupedMessageIdList.load(listId, groupSize);
  }
}
