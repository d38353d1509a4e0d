package com.talvevik.jorammq.mqtt.adapter.agent;

/**
 * Management interface of MqttSharedSubscription. Under the JMX standard MBean naming rule, its
 * getters become read-only attributes and the remaining methods become operations.
 */
public interface MqttSharedSubscriptionMBean {
  /**
   * Returns the name of the shared subscription.
   *
   * @return the name of the shared subscription.
   */
  public String getName();

  /**
   * Returns <code>true</code> if the shared subscription is cleaned when subscribing.
   *
   * @return <code>true</code> if the shared subscription is cleaned when subscribing.
   */
  public boolean isClean();

  /**
   * Returns the number of clients accessing this shared subscription.
   *
   * @return         the number of clients accessing this shared subscription.
   */
  public int getClientCount();

  /**
   * Returns a list of clients accessing this shared subscription and their identifiers.
   *
   * @return         a list of clients accessing this shared subscription and their identifiers.
   */
  public String listClients();

  /**
   * Returns the number of messages in waiting queue.
   *
   * @return the number of messages in waiting queue.
   */
  public int getToDeliverMessageCount();

  /**
   * Returns the QoS of the subscription.
   *
   * @return the QoS of the subscription.
   */
  public int getSubscriptionQos();

  /**
   * Displays the content of this shared subscription.
   * @return the content of this shared subscription.
   */
  public String dump(boolean details);

  /**
   * Purges all messages from the queue.
   */
  void purge();
}
