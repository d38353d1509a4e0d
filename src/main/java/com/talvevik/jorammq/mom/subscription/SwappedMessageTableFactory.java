/*
 * Creates a swapping message table whose swap directory is named after tableId and is wiped on
 * each creation.
 */
package com.talvevik.jorammq.mom.subscription;

import org.objectweb.joram.mom.util.MessageTable;
import org.objectweb.joram.mom.util.MessageTableFactory;

public class SwappedMessageTableFactory extends MessageTableFactory {

  public MessageTable createMessageTable(String tableId) {
    return new SwappedMessageTable(tableId);
  }
}
