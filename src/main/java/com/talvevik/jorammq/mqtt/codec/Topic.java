/*
 * Holds one subscription entry as a value set once in the constructor: a filter name, its QoS and
 * three subscription options, each returned unchanged by its accessor and shown by toString.
 */
package com.talvevik.jorammq.mqtt.codec;

import org.fusesource.hawtbuf.UTF8Buffer;

/**
 * A topic filter of a SUBSCRIBE with its subscription options.
 */
public class Topic {
  private final UTF8Buffer name;
  private final QoS qos;
  private final boolean noLocal;
  private final boolean retainAsPublished;
  /**
   * Kept as the raw byte given to the constructor; nothing here checks its range, and no argument
   * is validated, so null is stored as given.
   */
  private final byte retainHandling;

  public Topic(UTF8Buffer name, QoS qos, boolean noLocal, boolean retainAsPublished, byte retainHandling) {
    this.name = name;
    this.qos = qos;
    this.noLocal = noLocal;
    this.retainAsPublished = retainAsPublished;
    this.retainHandling = retainHandling;
  }

  public UTF8Buffer name() {
    return name;
  }

  public QoS qos() {
    return qos;
  }

  public boolean noLocal() {
    return noLocal;
  }

  public boolean retainAsPublished() {
    return retainAsPublished;
  }

  public byte retainHandling() {
    return retainHandling;
  }

  @Override
  public String toString() {
    return "Topic{name=" + name + ", qos=" + qos + ", noLocal=" + noLocal + ", retainAsPublished=" + retainAsPublished
        + ", retainHandling=" + retainHandling + '}';
  }
}
