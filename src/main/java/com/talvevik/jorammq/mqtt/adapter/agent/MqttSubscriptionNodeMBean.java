package com.talvevik.jorammq.mqtt.adapter.agent;

/**
 * Management interface of a subscription node.
 */
public interface MqttSubscriptionNodeMBean {
  /**
   * Returns the multi-level subscription list of this topic
   * (subscribers and cluster servers).
   *
   * @return a list of subscriber or cluster agent from their toString().
   */
  public String getMultiLevelSubscriberList();

  /**
   * Returns the subscription list of this topic
   * (subscribers and cluster servers).
   *
   * @return a list of subscriber or cluster agent from their toString().
   */
  public String getSubscriberList();

  /**
   * Returns the multi-level shared subscription list of this topic.
   *
   * @return a list of shared subscribers from their toString().
   */
  public String getMultiLevelSharedSubscriberList();

  /**
   * Returns the shared subscription list of this topic.
   *
   * @return a list of shared subscribers from their toString().
   */
  public String getSharedSubscriberList();

  /**
   * Returns the reference to remote topic associated to this topic.
   *
   * @return the reference to remote topic associated to this topic.
   */
  public String getRemoteTopicRef();

  /**
   * Declared without a return value, so unlike the list getters it gives the JMX caller nothing
   * back. Any output it produces goes somewhere other than the return value.
   */
  void displaySubLevels();
  /**
   * Unregisters the MBean.
   */
  void unregisterMBean();

  /**
   * Returns the cluster size.
   *
   * @return the cluster size.
   */
  public int getClusterSize();

  /**
   * Returns the multilevel cluster size.
   *
   * @return the multilevel cluster size.
   */
  public int getMultiLevelClusterSize();

  /**
   * Returns the number of replicated subscriptions.
   *
   * @return the number of replicated subscriptions.
   */
  public int getReplicatedSubscriberCount();

  /**
   * Returns the number of replicated multi-level subscriptions.
   *
   * @return the number of replicated multi-level subscriptions.
   */
  public int getReplicatedMultiLevelSubscriberCount();
}
