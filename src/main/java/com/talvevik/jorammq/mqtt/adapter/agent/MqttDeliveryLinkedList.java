/*
 * Queues MqttDelivery objects in ten doubly linked lists, one for each priority from 0 to 9. Head
 * and tail arrays are indexed by the delivery's priority, and a single size counts entries across
 * all ten lists. offerLast and offerFirst add at the tail or head, and insertFromFirst keeps a
 * list in ascending msgOrder while skipping duplicates. removeFirst takes the head of the highest
 * non-empty priority. Iterators walk priorities either upward or downward, and their remove
 * unlinks the current node while keeping heads, tails and size consistent.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import fr.dyade.aaa.common.Debug;

import java.util.Collection;
import java.util.Iterator;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public final class MqttDeliveryLinkedList {
  
  public static Logger logger = Debug.getLogger(MqttDeliveryLinkedList.class.getName());
  
  /**
   * A delivery's priority is used directly as the index here, so any priority outside 0 to 9,
   * including a negative byte, throws ArrayIndexOutOfBoundsException.
   */
  private ListElement[] firstDeliveries = new ListElement[10];
  private ListElement[] lastDeliveries = new ListElement[10];
  
  /**
   * Counts entries over all priorities; every add and remove path adjusts it, and duplicates
   * skipped by insertFromFirst do not.
   */
  private int size;

  public void offerLast(MqttDelivery delivery) {
    byte priority = delivery.getPriority();

    ListElement previous = lastDeliveries[priority];
    ListElement current = new ListElement(delivery);
    
    // For an empty priority list, the new node becomes both head and tail.
    if (previous == null) {
      firstDeliveries[priority] = current;
    } else {
      current.previous = previous;
      previous.next = current;
    }

    lastDeliveries[priority] = current;
    
    size++;
  }
  
  public void offerFirst(MqttDelivery delivery) {
    byte priority = delivery.getPriority();

    ListElement next = firstDeliveries[priority];
    ListElement current = new ListElement(delivery);
    
    if (next == null) {
      lastDeliveries[priority] = current;
    } else {
      current.next = next;
      next.previous = current;
    }

    firstDeliveries[priority] = current;
    
    size++;
  }

  /**
   * Walks from the head to keep ascending msgOrder. With orders 3, 5, 8, inserting 6 passes 3 and
   * 5, stops at 8 and links 6 between 5 and 8. Inserting 5 finds an equal order and returns
   * without linking or counting.
   */
  public void insertFromFirst(MqttDelivery delivery) {
    byte priority = delivery.getPriority();
    
    ListElement next = firstDeliveries[priority];
    ListElement toInsert = new ListElement(delivery);
    
    if (next == null) {
      firstDeliveries[priority] = toInsert;
      lastDeliveries[priority] = toInsert;
    } else if (delivery.getMsgOrder() < next.value.getMsgOrder()) {
      firstDeliveries[priority] = toInsert;
      toInsert.next = next;
      next.previous = toInsert;
    } else if (next.value.getMsgOrder().equals(delivery.getMsgOrder())) {
      // Delivery already queued at the head, don't insert
      if (logger.isLoggable(BasicLevel.WARN))
        logger.log(BasicLevel.WARN, "Already to deliver: " + delivery);
      return;
    } else {
      // previous trails next, so when the loop stops the new node belongs between them, or after
      // previous if next ran off the end.
      ListElement previous = next;
      next = next.next;
      while ((next != null) && (next.value.getMsgOrder() < delivery.getMsgOrder())) {
        previous = next;
        next = next.next;
      }

      if (next == null) {
        previous.next = toInsert;
        toInsert.previous = previous;
        
        lastDeliveries[priority] = toInsert; 
      } else {
        if (next.value.getMsgOrder().equals(delivery.getMsgOrder())) {
          // Delivery already queued, don't insert
          if (logger.isLoggable(BasicLevel.WARN))
            logger.log(BasicLevel.WARN, "Already to deliver: " + delivery);
          return;
        } else {
          // Insert element between previous and next
          toInsert.next = next;
          toInsert.previous = previous;
          previous.next = toInsert;
          next.previous = toInsert;
        }
      }
    }
    
    size++;
  }
  
  /**
   * Higher priority wins: with lists at priorities 2 and 7, the head of 7 is returned. The
   * priority comes from the delivery itself, so it must still match the list it was queued in.
   */
  public MqttDelivery removeFirst() {
    ListElement first = getFirstElement();
    if (first != null) {
      ListElement next = first.next;
      MqttDelivery res = first.value;
      
      int priority = res.getPriority();
      firstDeliveries[priority] = next;
      
      // Removing the only node empties the list, so the tail must be cleared too; otherwise a
      // later offerLast would link to the removed node.
      if (next == null)
        lastDeliveries[priority] = null;
      else
        next.previous = null;
      
      size--;
      return res;
    } else {
      return null;
    }
  }
  
  public void addAll(Collection<MqttDelivery> deliveryList) {
    for (MqttDelivery delivery : deliveryList) {
      offerLast(delivery);
    }
  }
  
  public int size() {
    return size;
  }
  
  public boolean isEmpty() {
    return size == 0;
  }

  private ListElement getFirstElement() {
    // Scans from 9 down to 0, which is what makes removeFirst prefer higher priorities.
    for (int p = 9; p >= 0; p--) {
      ListElement e = firstDeliveries[p];
      if (e != null) return e;
    }
    
    return null;
  }

  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("MqttDeliveryLinkedList(");
    buf.append("size=");
    buf.append(size);
    buf.append(",");
    // Prints priorities from 0 upward, the reverse of removeFirst order.
    for (ListElement e : firstDeliveries) {
      if (e != null) {
        buf.append(e.toString());
        while (e.next != null) {
          e = e.next;
          buf.append(e.toString());
        }
      }
    }
    buf.append(")");
    return buf.toString();
  }

  /**
   * true visits priorities 9 down to 0, and false visits 0 up to 9; inside each priority the walk
   * goes from head to tail.
   */
  public Iterator<MqttDelivery> iterator(boolean downwardPriority) {
    if (downwardPriority)
      return new DownwardPriorityIterator();
    else 
      return new UpwardPriorityIterator();
  }
  
  /**
   * current is the node last returned, and priority is the index of its list. When current is
   * null, the walk has not started yet or has run past the end.
   */
  abstract class ListIterator implements Iterator<MqttDelivery> {
    byte priority;
    ListElement current;
    
    @Override
    public boolean hasNext() {
      if (current != null) {
        if (current.next != null) {
          return true;
        } else {
          return hasNextPriority();
        }
      } else {
        return hasNextPriority();
      }
    }
    
    @Override
    public MqttDelivery next() {
      if (current != null) {
        if (current.next != null) {
          current = current.next;
          return current.value;
        } else {
          return selectNextPriority();
        }
      } else {
        return selectNextPriority();
      }
    }

    abstract boolean hasNextPriority();

    abstract MqttDelivery selectNextPriority();

    /**
     * Valid only after next has returned an element. current keeps its own next pointer after
     * unlinking, so the following next() still moves on to the correct node.
     */
    @Override
    public void remove() {
      ListElement next = current.next;
      ListElement previous = current.previous;

      if (next != null) next.previous = previous;
      if (previous != null) previous.next = next;
      
      if (firstDeliveries[priority] == current) {
        firstDeliveries[priority] = next;
      } 
      
      if (lastDeliveries[priority] == current) {
        lastDeliveries[priority] = previous;
      }
      
      size--;
    }
    
    @Override
    public String toString() {
      return "ListIterator [priority=" + priority + ", current=" + current + "]";
    }
  }
  
  class UpwardPriorityIterator extends ListIterator {
    UpwardPriorityIterator() {
      // -1 makes the first scan start at priority 0.
      priority = -1;
      current = null;
    }

    @Override
    boolean hasNextPriority() {
      for (int p = priority + 1; p < 10; p++) {
        if (firstDeliveries[p] != null) return true;
      }
      
      return false;
    }

    @Override
    MqttDelivery selectNextPriority() {
      for (int p = priority + 1; p < 10; p++) {
        ListElement element = firstDeliveries[p];
        if (element != null) {
          current = element;
          priority = (byte)p;
          return current.value;
        }
      }
      
      // Reached only when no higher priority has entries; next then returns null instead of
      // throwing NoSuchElementException.
      current = null;
      return null;
    }
  }

  class DownwardPriorityIterator extends ListIterator {
    DownwardPriorityIterator() {
      // 10 makes the first scan start at priority 9.
      priority = 10;
      current = null;
    }

    @Override
    boolean hasNextPriority() {
      for (int p = priority - 1; p >= 0; p--) {
        if (firstDeliveries[p] != null) return true;
      }
      
      return false;
    }

    @Override
    MqttDelivery selectNextPriority() {
      for (int p = priority - 1; p >= 0; p--) {
        ListElement element = firstDeliveries[p];
        if (element != null) {
          current = element;
          priority = (byte)p;
          return current.value;
        }
      }
      
      current = null;
      return null;
    }
  }
  
  /**
   * A list node; the outer class and its iterators read and relink previous and next directly.
   */
  static class ListElement {
    private ListElement previous;
    private ListElement next;
    private MqttDelivery value;
  
    public ListElement(MqttDelivery value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return "ListElement [value=" + value + "]";
    }
  }
}
