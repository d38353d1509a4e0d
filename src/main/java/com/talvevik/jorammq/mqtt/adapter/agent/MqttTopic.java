package com.talvevik.jorammq.mqtt.adapter.agent;

import com.talvevik.jorammq.mqtt.MqttTopicFilter;
import com.talvevik.jorammq.mqtt.MqttTopicLevel;
import com.talvevik.jorammq.mqtt.MqttTopicPath;
import com.talvevik.jorammq.mqtt.adapter.FlowChecker;
import com.talvevik.jorammq.mqtt.adapter.MqttAdapter;
import com.talvevik.jorammq.mqtt.adapter.MqttSubscriptionDesc;
import com.talvevik.jorammq.mqtt.adapter.MqttTopicRepository;
import com.talvevik.jorammq.mqtt.adapter.TopicDesc;
import com.talvevik.jorammq.mqtt.codec.QoS;
import com.talvevik.txlog.ObjectId;
import com.talvevik.txlog.StringObjectId;
import com.talvevik.txlog.TxLog;

import fr.dyade.aaa.agent.AgentId;
import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.agent.DeleteNot;
import fr.dyade.aaa.agent.Notification;
import fr.dyade.aaa.agent.conf.A3CMLDomain;
import fr.dyade.aaa.agent.conf.A3CMLServer;
import fr.dyade.aaa.agent.conf.UnknownDomainException;
import fr.dyade.aaa.common.Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.objectweb.joram.mom.dest.AdminTopic;
import org.objectweb.joram.mom.dest.Topic;
import org.objectweb.joram.mom.notifications.ClientMessages;
import org.objectweb.joram.mom.notifications.ClusterJoinNot;
import org.objectweb.joram.mom.notifications.FwdAdminRequestNot;
import org.objectweb.joram.shared.DestinationConstants;
import org.objectweb.joram.shared.admin.AdminRequest;
import org.objectweb.joram.shared.admin.ClusterAdd;
import org.objectweb.joram.shared.admin.ClusterLeave;
import org.objectweb.joram.shared.admin.SetFather;
import org.objectweb.joram.shared.excepts.AccessException;
import org.objectweb.joram.shared.messages.Message;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public class MqttTopic extends Topic {
  private static final long serialVersionUID = -1184102693932551632L;

  public static Logger logger = Debug.getLogger(MqttTopic.class.getName());

  public transient String logname;

  /**
   * Built on first use and not serialized, so it is rebuilt after a restart.
   */
  public final String getLogName() {
    if (logname == null) {
      logname = "MqttTopic[" + getId() + ", " + topicName + "]";
    }
    return logname;
  }

  public static Logger tracker = Debug.getLogger("com.talvevik.tracker.MqttTopic");

  private transient FlowChecker checker = null;

  /** Name of topic property for MQTT topic. */
  public static final String MQTT_TOPIC_NAME = "MqttTopicName";

  /** Name of topic property to add new server to a cluster */
  public static final String ADD_SERVER_TO_CLUSTER = "AddServerToCluster";

  /** Name of topic property to remove a server from a cluster */
  public static final String REMOVE_SERVER_FROM_CLUSTER = "RemoveServerFromCluster";

  /** Name of default MQTT topic */
  public static final String DEFAULT_MQTT_TOPIC_NAME = "MqttTopic";
  /** Name of MQTT cluster domain **/
  public static final String DEFAULT_CLUSTER_DOMAIN_NAME = "MqttClusterDomain";
  /** Name of default MQTT topic for $ topics */
  public static final String DEFAULT_MQTT_$_TOPIC_NAME = "$MqttTopic";
  /**
   * Name of message property to specify the MQTT topic of a message.
   */
  @Deprecated
  public static final String MQTT_TOPIC_JMS_PROPERTY = "mqtt.topic";

  /**
   * Returns the default topic id.
   * @param serverId    The server identifier containing the default topic.
   * @param is$         True to get the MqttDefault$Topic, otherwise MqttDefaultTopic.
   * @return the default topic id.
   */
  public static AgentId getDefault(short serverId, boolean is$) {
    // Server id is used both as the agent's server and its origin.
    return new AgentId(serverId, serverId, getDefaultStamp(is$));
  }

  public static final int getDefaultStamp(boolean is$) {
    if (is$) {
      return AgentId.MqttDefault$TopicStamp;
    } else {
      return AgentId.MqttDefaultTopicStamp;
    }
  }
  
  public static final String getDefaultName(boolean is$) {
    if (is$) {
      return DEFAULT_MQTT_$_TOPIC_NAME;
    } else {
      return DEFAULT_MQTT_TOPIC_NAME;
    }
  }

  private static AtomicInteger globalSubscriptionCount = new AtomicInteger();

  public static int getGlobalSubscriptionCount() {
    return globalSubscriptionCount.get();
  }

  // The transient attributes below are re-initialized in agentInitialize()
  private String topicName;

  private transient MqttTopicPath contextTopicPath;

  private transient MqttSubscriptionNode root;

  /** The sole agent responsible for the MQTT client connections. */
  private AgentId mqttAgentId;


  private transient MqttPublicationNode retainMessages;

  private transient MqttTopicController mbean;

  /**
   * This attribute represents all topics that must contain the same subscriptions than this topic,
   * in order to forward published messages
   */
  private transient HashSet<AgentId> cluster;


  /**
   * Fixed as in the named constructor. mqttAgentId is filled in later by setProperties through
   * init().
   */
  public MqttTopic() {
    fixed = true;
  }

  /**
   * Constructs a <code>MqttTopic</code> instance.
   *
   * @param topicName  The MQTT topic name handled by this topic
   * @param is$        True to build the default topic for $ topics
   */
  public MqttTopic(String topicName, boolean is$) {
    // The default name and a well-known stamp make this a fixed agent. getDefault can then build
    // its id from a server id alone, e.g. server 2 gives AgentId(2, 2, stamp).
    super(getDefaultName(is$), true, getDefaultStamp(is$));

    this.topicName = topicName;
    init();
  }

  private String getMqttMBeanName() {
    StringBuffer buf = new StringBuffer();
    MqttAdapter.appendServerPrefix(buf);
    buf.append(',');
    buf.append("manager").append('=').append("SubscriptionManager");
    buf.append(',');
    buf.append("subscriptionContext").append('=').append(getName());
    return buf.toString();
  }

  private void initCluster() throws Exception {
    // Only the default non-$ topic can be clustered. Its cluster is the default topic of every
    // server in the cluster domain, this server included. Without that domain, cluster stays null.
    if (getId().getStamp() == AgentId.MqttDefaultTopicStamp) {
      A3CMLDomain clusterDomain;
      try {
        clusterDomain = AgentServer.getConfig().getDomain(DEFAULT_CLUSTER_DOMAIN_NAME);
      } catch (UnknownDomainException ude) {
        // Topic is not in cluster.
        return;
      }

      // Topic is clustered.
      cluster = new HashSet<AgentId>(clusterDomain.servers.size());
      for (A3CMLServer server : clusterDomain.servers) {
        AgentId topicId = getDefault(server.sid, false);
        cluster.add(topicId);
      }
    }
  }

  public void agentInitialize(boolean firstTime) throws Exception {
    try {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, getLogName() + ".agentInitialize(" + firstTime + ')');

      super.agentInitialize(firstTime);

      if (topicName == null) {
        contextTopicPath = MqttTopicPath.createEmptyTopicPath();
        if (getDefaultStamp(false) == getId().getStamp()) {
          MqttAdapter.mqttTopicDeployed = true;
        } else if (getDefaultStamp(true) == getId().getStamp()) {
          MqttAdapter.mqtt$TopicDeployed = true;
        }
      } else {
        contextTopicPath = MqttTopicPath.parse(topicName);
      }

      String mbeanName = getMqttMBeanName();
      mbean = new MqttTopicController();
      MqttAgent.registerMBean(mbean, mbeanName);

      StringBuffer buf = new StringBuffer();
      buf.append("MQTT_SUN_");
      buf.append(getId().toString());
      ObjectId rootTxName = new StringObjectId(buf.toString());
      String rootJmxName = mbeanName + ",topic=" + MqttAdapter.toJmxValue(topicName);

      initCluster();
      List<String> clusterTopicUnsubscribe;
      // A list is passed only when clustered, so that loading the tree can collect filters that
      // the other members must drop.
      if (cluster != null && cluster.size() > 0) {
        clusterTopicUnsubscribe = new ArrayList<String>();
      } else {
        clusterTopicUnsubscribe = null;
      }

      if (logger.isLoggable(BasicLevel.INFO))
        logger.log(BasicLevel.INFO, getName() + ": loading subscriptions...");

      root = MqttSubscriptionNode.loadRoot(rootTxName, rootJmxName, clusterTopicUnsubscribe);

      if (logger.isLoggable(BasicLevel.INFO))
        logger.log(BasicLevel.INFO, getName() + ": subscriptions loaded.");

      if (clusterTopicUnsubscribe != null) {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "clusterTopicUnsubscribe: " + clusterTopicUnsubscribe);
        // Notify other cluster sites
        for (String topicFilter : clusterTopicUnsubscribe) {
          // The stored filter is relative to this topic. Example: topicName "a/b" and "c/#" give
          // "a/b/c/#". An empty result happens only on a root topic with an empty filter, and is
          // skipped.
          topicFilter = appendToRootTopic(topicFilter);
          if (topicFilter.length() == 0) {
            continue;
          }
          MqttUnsubscribeNot clusterUnsubscribe = new MqttUnsubscribeNot(
              MqttTopicFilter.parse(topicFilter), null);
          clusterUnsubscribe.setPersistent(true);
          clusterUnsubscribe.setFromCluster(true);

          for (AgentId id : cluster) {
            if (! id.equals(getId())) {
              if (logger.isLoggable(BasicLevel.DEBUG))
                logger.log(BasicLevel.DEBUG, "Unsubscribe cluster: " + clusterUnsubscribe);
              sendTo(id, clusterUnsubscribe);
            }
          }
        }
      }

      // No saved tree was found, so an empty root is created and saved at once under the same
      // names.
      if (root == null) {
        root = new MqttSubscriptionNode();
        root.setTxName(rootTxName);
        root.setJmxName(rootJmxName);
        root.save();
      }

      AdminTopic.DestinationDesc destDesc = new AdminTopic.DestinationDesc(
          getId(),
          getName(),
          DestinationConstants.TOPIC_TYPE);
      TopicDesc topicDesc = new TopicDesc(destDesc,
          getId().toString(),
          contextTopicPath);
      MqttTopicRepository.getSingleton().putTopic(topicDesc);

      MqttTopicLevel rootName;
      // The retained tree's root is named after the last context level, or an empty level for a
      // topic at the MQTT root.
      if (contextTopicPath.getPath().size() > 0) {
        rootName = contextTopicPath.getPath().get(contextTopicPath.getPath().size() - 1);
      } else {
        rootName = new MqttTopicLevel(new char[0], 0, 0);
      }
      // A brand new topic starts with an empty retained tree. On restart, an old single-record
      // tree, if present, is split into one record per message. Otherwise the per-message records
      // are loaded.
      if (firstTime) {
        retainMessages = new MqttPublicationNode(rootName);
      } else {
        // Migration code of retained messages from the old single publication tree.
        loadOldRetainMessages(rootName);
        if (retainMessages != null) {
          logger.log(BasicLevel.WARN, "MqttTopic[" + getAgentId() + "]: Migration of retained messages..");
          // Each message is saved under a new uid before the old tree record is deleted. If saving
          // stops midway, the old record is still there to be migrated again.
          saveAllRetainMessages(retainMessages);
          deleteOldRetainMessages();
        } else {
          loadAllRetainMessages(rootName);
        }
      }

      // The counter is static and shared by every MqttTopic in the server, so each topic adds its
      // own loaded count.
      globalSubscriptionCount.addAndGet(mbean.getSubscriptionCount());
    } catch (Throwable exc) {
      logger.log(BasicLevel.ERROR, "Topic.initalize()", exc);
      throw exc;
    } finally {
      logger.log(BasicLevel.DEBUG, getLogName() + ".agentInitialize end");
    }
  }

  private String appendToRootTopic(String topicFilter) {
    if (topicName != null) {
      if (topicFilter.length() > 0) {
        StringBuffer buf = new StringBuffer(topicName.length() + 1 + topicFilter.length());
        buf.append(topicName);
        buf.append('/');
        buf.append(topicFilter);
        return buf.toString();
      } else {
        return topicName;
      }
    }
    return topicFilter;
  }

  private void doReact(DeleteNot not) throws Exception {
    // Passing null unregisters this topic from its current father, so the father stops forwarding
    // '#' traffic here.
    if (fatherId != null) {
      registerChildTopic(null);
    }
    AdminTopic.DestinationDesc destDesc = new AdminTopic.DestinationDesc(
        getId(),
        getName(),
        DestinationConstants.TOPIC_TYPE);
    TopicDesc topicDesc = new TopicDesc(destDesc,
        getId().toString(),
        contextTopicPath);
    MqttTopicRepository.getSingleton().removeTopic(topicDesc);
    // Each cleanup failure is only logged, so deleting the topic goes ahead even if stored state
    // cannot be removed.
    try {
      root.deepDelete();
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.WARN)) {
        logger.log(BasicLevel.WARN, "doReact(DeleteNot), deepDelete: " + exc.getMessage());
      }
    }
    try {
      deleteAllRetainMessages();
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.WARN)) {
        logger.log(BasicLevel.WARN, "doReact(DeleteNot), delete retains messages: " + exc.getMessage());
      }
    }
  }

  public void agentFinalize(boolean lastTime) {
    super.agentFinalize(lastTime);
    MqttAgent.unregisterMBean(getMqttMBeanName());
    globalSubscriptionCount.addAndGet(-mbean.getSubscriptionCount());
  }

  protected void agentSave() throws IOException {
    super.agentSave();
  }

  public String toString() {
    return super.toString() + " topic=" + contextTopicPath;
  }

  private void init() {
    // Check the MQTT agent.
    if (mqttAgentId == null) {
      mqttAgentId = MqttAgent.getDefault(AgentServer.getServerId());
    }
  }

  public void react(AgentId from, Notification not) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, getLogName() + "MqttTopic.react(" + from + ',' + not + ')');

    // Study the notification type
    if (not.getClass() == MqttSubscribeNot.class) {
      doReact(from, (MqttSubscribeNot) not);
    } else if (not.getClass() == MqttUnsubscribeNot.class) {
      doReact(from, (MqttUnsubscribeNot) not);
    } else if (not.getClass() == FwdAdminRequestNot.class) {
      doReact(from, (FwdAdminRequestNot) not);
    } else if (not.getClass() == MqttChildTopicRegisterNot.class) {
      doReact(from, (MqttChildTopicRegisterNot) not);
    } else if (not.getClass() == DeleteNot.class) {
      // The base class handles deletion first, and only then is the MQTT state torn down.
      super.react(from, not);
      doReact((DeleteNot) not);
    } else if (not.getClass() == ClusterJoinNot.class) {
      super.react(from, not);
      doReact(from, (ClusterJoinNot) not);
    } else if (not.getClass() == GetSubscriptionNot.class) {
      doReact((GetSubscriptionNot) not);
    } else if (not.getClass() == CleanUnwantedSubscriptionsNot.class) {
      doReact(from, (CleanUnwantedSubscriptionsNot) not);
    } else {
      super.react(from, not);
    }
  }

  private void doReact(AgentId from, MqttSubscribeNot not) throws Exception {
    mqttSubscribeRequest(from, not);
  }

  private void doReact(AgentId from, MqttUnsubscribeNot not) throws Exception {
    mqttUnsubscribeRequest(from, not);
  }

  /**
   * Overloads the super class method for handling the topic specific properties.
   *
   * @param properties The properties to set.
   */
  public void setProperties(Properties properties, boolean firstTime) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttTopic.setProperties(" + properties + ')');

    super.setProperties(properties, firstTime);

    if (properties != null) {
      topicName = (String) properties.get(MQTT_TOPIC_NAME);
      if (topicName != null) {
        contextTopicPath = MqttTopicPath.parse(topicName);
      }

      String addedSid = (String) properties.get(ADD_SERVER_TO_CLUSTER);
      if (addedSid != null) {
        // The value must be a decimal short, or NumberFormatException is thrown. The new member is
        // the default MQTT topic of that server.
        short sid = Short.parseShort(addedSid);
        AgentId addedMqttTopicId = new AgentId(sid, sid, AgentId.MqttDefaultTopicStamp);

        if (cluster == null) {
          // The cluster domain is read lazily, but adding a member without any cluster domain is
          // an error.
          initCluster();
        }
        if (cluster == null) {
          throw new Exception("There is no cluster");
        } else {
          cluster.add(addedMqttTopicId);
          // The new member receives every current filter, so it can forward matching messages
          // here.
          replicateSubscriptionTree(addedMqttTopicId);
        }
      }

      String removedSid = (String) properties.get(REMOVE_SERVER_FROM_CLUSTER);
      if (removedSid != null) {
        short sid = Short.parseShort(removedSid);
        AgentId removedMqttTopicId = new AgentId(sid, sid, AgentId.MqttDefaultTopicStamp);

        // Removing a member when there is no cluster is silently ignored. Its id is also purged
        // from every node of the tree.
        if (cluster != null) {
          cluster.remove(removedMqttTopicId);
          root.deepRemoveClusterId(removedMqttTopicId);
        }
      }
    }

    // Runs last so that the MQTT agent id is set whichever constructor built the instance.
    init();
  }

  private void mqttSubscribeRequest(AgentId from, MqttSubscribeNot not) throws AccessException {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttTopic.mqttSubscribeRequest(" + not + ')');
    }

    String clientId = not.getClientId();
    MqttTopicFilter topicFilter = not.getTopicFilter();

    // Once the limit is reached the request is logged and dropped without an exception, so the
    // sender gets no error.
    if (MqttAdapter.getAdapter().isReachedLimitSubscriptions()) {
      String rejectText = "The limit of the subscriptions is reached, reject the new subscription for " + clientId;
      if (not.getShareName() != null) {
        rejectText = rejectText + ", " + not.getShareName();
      }
      logger.log(BasicLevel.ERROR, rejectText);
      return;
    }

    if (!topicFilter.startsWith(contextTopicPath)) {
      throw new AccessException("MQTT subscription not valid: " + topicFilter + " does not start with " + contextTopicPath);
    }

    try {
      subscribe(clientId, not.getShareName(), topicFilter, false, not.isFromCluster(), from, not);
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.WARN)) {
        logger.log(BasicLevel.WARN, "", exc);
      }
      throw new AccessException("MQTT topic path not correct: " + topicFilter);
    }

    setSave();
  }

  private void mqttUnsubscribeRequest(AgentId from, MqttUnsubscribeNot not) throws AccessException {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, this + ".mqttUnsubscribeRequest(" + not + ')');
    }

    String clientId = not.getClientId();
    MqttTopicFilter topicFilter = not.getTopicFilter();
    try {
      subscribe(clientId, not.getShareName(), topicFilter, true, not.isFromCluster(), from, null);
    } catch (Exception e) {
      if (logger.isLoggable(BasicLevel.WARN)) {
        logger.log(BasicLevel.WARN, this + ".mqttUnsubscribeRequest", e);
      }
      throw new AccessException("MQTT topic path not correct: " + topicFilter);
    }

    setSave();
  }

  private void subscribe(String clientId, String shareName, MqttTopicFilter topicFilter,
      boolean unsubscribe, boolean fromCluster, AgentId from, MqttSubscribeNot not) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, this + ".subscribe(" + clientId + ',' + shareName + ',' + topicFilter + ',' + unsubscribe + ')');
    }

    // Create or modify nodes if necessary
    MqttSubscriptionNode parent = root;
    MqttSubscriptionNode node = parent;
    // Start at current context for nodes
    for (int i = contextTopicPath.getPath().size(); i < topicFilter.getPath().size(); i++) {
      MqttTopicLevel filter = topicFilter.getPath().get(i);
      if (filter == null) {
        // Current node is handling single level wildcard
        node = parent.getSingleLevelChild();
        if (node == null) {
          node = new MqttSubscriptionNode();
          parent.setSingleLevelChild(node);
          node.save();
          parent.save();
        }
      } else {
        // Get the existing node or create it if necessary
        node = parent.getChild(filter);
        if (node == null) {
          node = new MqttSubscriptionNode();
          parent.addChild(filter, node);
          node.save();
          parent.save();
        }
      }
      parent = node;
    }

    // Let s create or update the last node
    boolean notifyCluster = false;
    // A trailing '#' is carried by the isMultiLevel flag rather than as a path entry. Its
    // subscribers are therefore stored in the multi-level sets of the last node reached.
    if (topicFilter.isMultiLevel()) {
      // Handle multi-level wildcard.
      if (unsubscribe) {
        boolean removed = false;
        // Requests from the cluster record the sending topic's id, not a client. Messages later
        // reaching this node are forwarded to that topic.
        if (fromCluster) {
          removed = node.removeMultiLevelClusterId(from);
        } else {
          // Other cluster members are told only when the count of replicated subscribers on this
          // node goes from positive to zero. They hold one cluster entry per filter, not one per
          // client.
          int replicatedCount = node.getReplicatedMultiLevelSubscriberCount();
          if (shareName == null) {
            removed = node.removeMultiLevelSubscriberId(clientId);
          } else {
            removed = node.removeMultiLevelSharedSubscriberId(shareName, clientId);
          }
          // If the last replicated subscriber is removed, then notify cluster
          if (replicatedCount > 0 && node.getReplicatedMultiLevelSubscriberCount() == 0) {
            notifyCluster = true;
          }
        }
        // The global counter moves only when the node's set actually changed, so a duplicate
        // subscribe or an unknown unsubscribe leaves it unchanged.
        if (removed) {
          globalSubscriptionCount.decrementAndGet();
        }
      } else {
        boolean added = false;
        if (fromCluster) {
          added = node.addMultiLevelClusterId(from);
        } else {
          // A subscribe is propagated to the cluster only on the first replicated subscriber,
          // mirroring the unsubscribe rule.
          int replicatedCount = node.getReplicatedMultiLevelSubscriberCount();
          if (shareName == null) {
            added = node.addMultiLevelSubscriberId(clientId, not.isClean(), not.getSubscriptionOptions(),
                    not.isReplicated(), not.getSubscriptionIdentifier(), not.getNoLocal());
          } else {
            added = node.addMultiLevelSharedSubscriberId(shareName, clientId, not.isClean(), not.isReplicated(), not.getSubscriptionIdentifier());
          }
          // If a new subscriber is added and there was none before, then notify cluster
          if (replicatedCount == 0 && node.getReplicatedMultiLevelSubscriberCount() > 0) {
            // This is the first to subscribe on that filter
            notifyCluster = true;
          }
          
          // Publish retained messages even if the subscriber already exists.
          publishRetainMessage(clientId, shareName, topicFilter, not);
        }
        if (added) {
          globalSubscriptionCount.incrementAndGet();
        }
      }
    } else {
      if (unsubscribe) {
        boolean removed = false;
        if (fromCluster) {
          removed = node.removeClusterId(from);
        } else {
          int replicatedCount = node.getReplicatedSubscriberCount();
          if (shareName == null) {
            removed = node.removeSubscriberId(clientId);
          } else {
            removed = node.removeSharedSubscriberId(shareName, clientId);
          }
          if (replicatedCount > 0 && node.getReplicatedSubscriberCount() == 0) {
            notifyCluster = true;
          }
        }
        if (removed) {
          globalSubscriptionCount.decrementAndGet();
        }
      } else {
        // Add subscription
        boolean added = false;
        if (fromCluster) {
          added = node.addClusterId(from);
        } else {
          int replicatedCount = node.getReplicatedSubscriberCount();
          if (shareName == null) {
            added = node.addSubscriberId(clientId, not.isClean(), not.getSubscriptionOptions(),
                    not.isReplicated(), not.getSubscriptionIdentifier());
          } else {
            added = node.addSharedSubscriberId(shareName, clientId, not.isClean(), not.isReplicated(), not.getSubscriptionIdentifier());
          }
          if (replicatedCount == 0 && node.getReplicatedSubscriberCount() > 0) {
            // This is the first to subscribe on that filter
            notifyCluster = true;
          }
          // Publish retained messages even if the subscriber already exists.
          publishRetainMessage(clientId, shareName, topicFilter, not);
        }
        if (added) {
          globalSubscriptionCount.incrementAndGet();
        }
      }
    }
    
    // If all the subscribers have been removed for that node, it can be removed
    if (parent != null && node.isEmpty()) {
      MqttSubscriptionNode.deleteSubscriptionNode(node);
    } else {
      node.save();
    }

    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "node=" + node);
    }

    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "notifyCluster=" + notifyCluster + ", cluster=" + cluster);
    }

    // Notify cluster sites
    if (notifyCluster && cluster != null && cluster.size() > 1) {
      Notification clusterNot;
      if (unsubscribe) {
        MqttUnsubscribeNot clusterUnsubscribe = new MqttUnsubscribeNot(topicFilter, null);
        clusterUnsubscribe.setPersistent(true);
        clusterUnsubscribe.setFromCluster(true);
        clusterNot = clusterUnsubscribe;
      } else {
        MqttSubscribeNot clusterSubscribe = new MqttSubscribeNot(topicFilter, null, not.isClean(), not.getSubscriptionIdentifier());
        clusterSubscribe.setPersistent(true);
        clusterSubscribe.setFromCluster(true);
        clusterNot = clusterSubscribe;
      }
      for (AgentId id : cluster) {
        if (! id.equals(getId())) {
          sendTo(id, clusterNot);
        }
      }
    }
  }

  private void publishRetainMessage(MqttPublicationNode parentPubNode, MqttTopicFilter topicFilter,
                                    int index, Map<String, MqttRetainMessage> retainedMessageToSend) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttTopic.publishRetainMessage(" + parentPubNode + ',' + topicFilter + ',' + index + ')');
    }

    // A null filter level ('+') descends into every child. A named level follows only the matching
    // child.
    if (index < topicFilter.getPath().size()) {
      MqttTopicLevel filter = topicFilter.getPath().get(index);
      if (filter == null) {
        // Any children subscription nodes those retained message must be sent.
        Iterator<MqttPublicationNode> children = parentPubNode.getChildren();
        while (children.hasNext()) {
          MqttPublicationNode pubNode = children.next();
          publishRetainMessage(pubNode, topicFilter, index+1, retainedMessageToSend);
        }
      } else {
        
        MqttPublicationNode pubNode = parentPubNode.getChild(filter);

        if (pubNode != null) {
          publishRetainMessage(pubNode, topicFilter, index+1, retainedMessageToSend);
        }
      }
    } else {
      // Any children subscription nodes those retained message must be sent.
      if (topicFilter.isMultiLevel()) {
        Iterator<MqttPublicationNode> children = parentPubNode.getChildren();
        while (children.hasNext()) {
          MqttPublicationNode pubNode = children.next();
          publishRetainMessage(pubNode, topicFilter, index+1, retainedMessageToSend);
        }
      }

      MqttRetainMessage retainMessage = parentPubNode.getRetainMessage();

      if (retainMessage != null) {
        // Keyed by message id, so a message reached through several branches is sent once.
        retainedMessageToSend.put(retainMessage.getMessage().id, retainMessage);
      } else {
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "No retained messages here: " + parentPubNode);
        }
      }
    }
  }

  private void publishRetainMessage(String clientId, String shareName, MqttTopicFilter topicFilter, MqttSubscribeNot not) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttTopic.publishRetainMessage(" + clientId + ',' + shareName + ',' + topicFilter + ',' + not + ')');
    }

    // The subscription is done on the root node, so just forward the retained message. 
    // Continue with children until the end of the tree.
    // Notice: this publishRetainMessage() method is recursive and initialized
    // with the root node of retained messages tree.
    Map<String, MqttRetainMessage> retainedMessageToSend = new HashMap<String, MqttRetainMessage>();
    publishRetainMessage(retainMessages, topicFilter, contextTopicPath.getPath().size(), retainedMessageToSend);

    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttTopic.publishRetainMessage(): tosend=" + retainedMessageToSend.size());
    }
    // Retain handling 2 never sends retained messages. Handling 1 sends them only to a new
    // subscription, and 0 always sends them. The tree is still walked before these checks.
    if(not.getRetainHandling() == 2) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "The subscription retain handling is 2, so we don't send the retain message.");
      }
      return;
    }
    if(not.getRetainHandling() == 1 && ! not.isNewSubscription()) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "The subscription retain handling is 1 and the subscription currently exist, so we don't send the retain message.");
      }
      return;
    }

    if (retainedMessageToSend.size() > 0) {

      ArrayList<MqttSubscriberContext> subscribers;
      ArrayList<MqttSharedSubscriberContext> sharedSubscribers;
      // For a shared subscription both lists stay empty, so the return below means shared
      // subscriptions never receive retained messages.
      if (shareName == null) {
        subscribers = new ArrayList<MqttSubscriberContext>(1);
        subscribers.add(new MqttSubscriberContext(clientId, false, not.getSubscriptionOptions(), false, not.getSubscriptionIdentifier()));
        sharedSubscribers = new ArrayList<MqttSharedSubscriberContext>(0);
      } else {
        subscribers = new ArrayList<MqttSubscriberContext>(0);
        sharedSubscribers = new ArrayList<MqttSharedSubscriberContext>(1);
      }

      if (subscribers.size() == 0 && sharedSubscribers.size() == 0) {
        return;
      }

      Set<Map.Entry<String, MqttRetainMessage>> entries = retainedMessageToSend.entrySet();
      // Each retained message goes out in its own notification, because each carries its own topic
      // path and QoS.
      for (Map.Entry<String, MqttRetainMessage> entry : entries) {
        MqttRetainMessage retainMessage = entry.getValue();
        ArrayList<Message> messages = new ArrayList<Message>();
        messages.add(retainMessage.getMessage());
        MqttPublishDeliverNot publishDeliverNot = new MqttPublishDeliverNot(
            retainMessage.getTopicPath(),
            subscribers,
            sharedSubscribers,
            messages);
        publishDeliverNot.setRetain(true);
        publishDeliverNot.setQos(retainMessage.getQos());
        if (MqttAdapter.getNolocalForRetainMessage()) {
          // No client id is set for retained messages.
        }

        publishDeliverNot.setPersistent(not.isPersistent());

        not.passCallback(publishDeliverNot);

        // Sends the not to the sole mqtt agent.
        sendTo(mqttAgentId, publishDeliverNot);

        nbMsgsDeliverSinceCreation += messages.size();
      }
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "MqttTopic.publishRetainMessage(): retained messages sent.");
      }
    }
  }

  /**
   * The connectors send from outside any agent, so the engine gives this server's local id as
   * sender; Joram takes the message's proxy id as writer only for the null id.
   */
  protected void clientMessages(AgentId from, ClientMessages not) throws AccessException {
    if (from.equals(AgentId.localId(AgentServer.getServerId())))
      from = AgentId.nullId;
    super.clientMessages(from, not);
  }

  /** The other default topics of the cluster forward the messages published on their server. */
  protected boolean isWriter(AgentId client) {
    return super.isWriter(client) || (cluster != null && cluster.contains(client));
  }

  protected void forwardMessages(AgentId from, ClientMessages messages, boolean fromCluster) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttTopic.forwardMessages(" + from + ',' + messages + ',' + fromCluster + ')');
    }

    // Progate messages up in topic tree
    if (fatherId != null && !fatherId.equals(from)) {
      forward(fatherId, createTopicForward(fatherId, messages, false));
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "Messages forwarded to father " + fatherId.toString());
    }

    // Do not propagate messages to cluster because all cluster members act the same: the node that has
    // received the messages must propagate to all cluster.
  }

  private void checkTopicPath(MqttClientMessageNot not) {
    // A notification without a path is treated as published on this topic's own context.
    if (not.getTopicPath() == null) {
      // Cannot determine the topic path so just put the context
      not.setTopicPath(contextTopicPath);
    }
  }

  protected void processMessages(AgentId from, ClientMessages not) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttTopic.processMessages(" + not + ')');
    }
    
    // Store MQTT messages properties at JMS level
    if (not instanceof MqttClientMessageNot && subscribers.size() > 0) {
      // Message received from MQTT, add properties needed in JMS for rebuild MQTT messages.
      MqttClientMessageNot mqttNot = (MqttClientMessageNot) not;
      checkTopicPath(mqttNot);

      boolean retain = mqttNot.isRetain();
      int qos = mqttNot.getQos();
      String topic = mqttNot.getTopicPath().getTopicName();
      List<Message> jmsMessages = not.getMessages();
      for (Message msg : jmsMessages) {
        msg.setProperty("JMS_JORAM_MQTT_TOPIC", topic);
        msg.setProperty("JMS_JORAM_MQTT_QOS", qos);
        msg.setProperty("JMS_JORAM_MQTT_RETAIN", retain);
      }
    }
    
    super.processMessages(from, not);

    if (not instanceof MqttClientMessageNot) {
      // Message received from MQTT.
      processMqttMessages(from, (MqttClientMessageNot) not);
    } else {
      // Message received from JMS then convert.
      List<Message> jmsMessages = not.getMessages();
      
      // Check if the destination topic is correct and compatible with MQTT context.
      Object topicPathProperty = jmsMessages.get(0).getProperty("JMS_JORAM_MQTT_TOPIC");
      if (topicPathProperty == null) {
        // Use of deprecated property 'mqtt.topic', ensure compatibility, this property is not anymore set.
        topicPathProperty = jmsMessages.get(0).getProperty(MQTT_TOPIC_JMS_PROPERTY);
        if (topicPathProperty != null) {
          logger.log(BasicLevel.WARN, "Uses deprecated property " + MQTT_TOPIC_JMS_PROPERTY + ", replaces by JMS_JORAM_MQTT_TOPIC");
        }
      }
      MqttTopicPath topicPath;
      // A missing, non-string or unparsable topic property falls back to this topic's context
      // path.
      if (topicPathProperty == null || ! (topicPathProperty instanceof String)) {
        topicPath = contextTopicPath;
      } else {
        // Parse the MQTT path from the message property
        try {
            topicPath = MqttTopicPath.parse((String) topicPathProperty);
        } catch (Exception exc) {
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.WARN, "Incorrect MQTT path passed in JMS message: " + topicPathProperty, exc);
          } else {
            logger.log(BasicLevel.WARN, "Incorrect MQTT path passed in JMS message: " + topicPathProperty + " -> " + exc.getMessage());
          }
          topicPath = contextTopicPath;
        }
      }

      // JMS messages whose topic lies outside this topic's context are dropped without error.
      if (! topicPath.startsWith(contextTopicPath)) {
        return;
      }
      
      // Now check QoS
      int qos = 0;
      if (jmsMessages.get(0).persistent) {
        qos = 1;
      }
      Object qosProperty = jmsMessages.get(0).getProperty("JMS_JORAM_MQTT_QOS");
      if (qosProperty != null) {
        try {
          if (qosProperty instanceof Number) {
            qos = ((Number) qosProperty).intValue();
          } else if (qosProperty instanceof String) {
            qos = Integer.parseInt((String) qosProperty);
          } else {
            throw new Exception("Bad type " + qosProperty.getClass().getName());
          }
        } catch (Exception exc) {
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.WARN, "Incorrect MQTT QoS passed in JMS message: " + qosProperty, exc);
          } else {
            logger.log(BasicLevel.WARN, "Incorrect MQTT QoS passed in JMS message: " + qosProperty + " -> " + exc.getMessage());
          }
        }
      }
      
      // Now check retain
      boolean retain = false;
      Object retainProperty = jmsMessages.get(0).getProperty("JMS_JORAM_MQTT_RETAIN");
      if (retainProperty != null) {
        try {
          if (retainProperty instanceof Boolean) {
            retain = (Boolean) retainProperty;
          } else if (retainProperty instanceof String) {
            retain = Boolean.parseBoolean((String) retainProperty);
          } else {
            throw new Exception("Bad type " + retainProperty.getClass().getName());
          }
        } catch (Exception exc) {
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.WARN, "Incorrect MQTT retain passed in JMS message: " + retainProperty, exc);
          } else {
            logger.log(BasicLevel.WARN, "Incorrect MQTT retain passed in JMS message: " + retainProperty + " -> " + exc.getMessage());
          }
        }
      }
      
      MqttClientMessageNot mqttNot = new MqttClientMessageNot(not, topicPath);
      mqttNot.setQos(qos);
      mqttNot.setRetain(retain);
      processMqttMessages(from, mqttNot);
    }
  }

  private void processMqttMessages(AgentId from, MqttClientMessageNot not) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttTopic.processMqttMessages(" + not + ')');
    }

    checkTopicPath(not);
    MqttTopicPath topicPath = not.getTopicPath();
    // A publication above this topic's context cannot match any subscription here.
    if (topicPath.getPath().size() < contextTopicPath.getPath().size()) {
      // Published path is shorter than the context of this topic.
      return;
    }

    List<Message> jmsMessages = not.getMessages();

    // Copy messages so that we can find them in retained messages
    List<Message> messages = new ArrayList<Message>(jmsMessages.size());
    for (Message jmsMsg : jmsMessages) {
      Message msg = new Message();
      msg.body = jmsMsg.body;
      msg.id = jmsMsg.id;
      msg.toId = jmsMsg.toId;
      msg.persistent = jmsMsg.persistent;
      msg.toName = not.getTopicPath().getTopicName();
      msg.type = jmsMsg.type;
      msg.deliveryCount = jmsMsg.deliveryCount;
      msg.priority = jmsMsg.priority;
      msg.correlationId = jmsMsg.correlationId;
      msg.replyToName = jmsMsg.replyToName;
      msg.replyToType = jmsMsg.replyToType;
      msg.expiration = jmsMsg.expiration;
      msg.properties = jmsMsg.properties;
      if (tracker.isLoggable(BasicLevel.INFO)) {
        if (checker == null) {
          checker = new FlowChecker("MqttTopic.processMqttMessages()", tracker);
        }
        // The tracker uses the QoS as an index into QoS.values(), so it must be a valid QoS
        // ordinal.
        checker.check(msg.body, 0, msg.getBodyLength(), QoS.values()[not.getQos()], (short) 0);
      }
      messages.add(msg);
    }

    if (not.isRetain()) {
      // Not interested in old retained messages
      Message msg = messages.get(messages.size() - 1);
      handleRetainMessage(topicPath, msg, not.getQos());
    }

    // To avoid sending multiple times MqttPublishNot, we add to the set the
    // connection id corresponding to each subscriber which have received
    // correct messages.
    HashMap<String,MqttSubscriberContext> subscribersToNotify = new HashMap<String,MqttSubscriberContext>();
    HashMap<String,MqttSubscriberContext> subscribersRtrueToNotify = null;
    Map<String, List<Integer>> subscriptionIdentifiers = new HashMap<String, List<Integer>>();
    Map<String, List<Integer>> subscriptionRtrueIdentifiers = null;
    if (not.isRetain()) {
      subscribersRtrueToNotify = new HashMap<String,MqttSubscriberContext>();
      subscriptionRtrueIdentifiers = new HashMap<String, List<Integer>>();
    }
    HashMap<String,MqttSharedSubscriberContext> sharedSubscribersToNotify = new HashMap<String,MqttSharedSubscriberContext>();
    // Explore subscription tree
    processMqttMessages(topicPath, contextTopicPath.getPath().size(), root, messages, subscribersToNotify, subscribersRtrueToNotify, 
        sharedSubscribersToNotify, from, not, subscriptionIdentifiers, subscriptionRtrueIdentifiers);

    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttTopic.processMqttMessages: subscriberToNotify=" + subscribersToNotify +
          ", subscribersRtrueToNotify=" + subscribersRtrueToNotify + ", sharedSubscribersToNotify=" + sharedSubscribersToNotify);
    }
    
    if (subscribersRtrueToNotify != null && ! subscribersRtrueToNotify.isEmpty()) {
      buildAndSendPublishDeliverNot(true, subscribersRtrueToNotify, null, subscriptionRtrueIdentifiers, topicPath, messages, not);
    }
    
    if (subscribersToNotify.size() > 0 || sharedSubscribersToNotify.size() > 0) {
      buildAndSendPublishDeliverNot(false, subscribersToNotify, sharedSubscribersToNotify, subscriptionIdentifiers, topicPath, messages, not);

    }
    nbMsgsDeliverSinceCreation += messages.size();
  }
  
  private void buildAndSendPublishDeliverNot(boolean retain, HashMap<String,MqttSubscriberContext> subscribersToNotify,
      HashMap<String,MqttSharedSubscriberContext> sharedSubscribersToNotify, Map<String, List<Integer>> subscriptionIdentifiers,
      MqttTopicPath topicPath, List<Message> messages, MqttClientMessageNot not) {

    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttTopic.buildAndSendPublishDeliverNot(" + retain +
                 ", " + subscribersToNotify + ", " + sharedSubscribersToNotify + ", " + topicPath + ", " + messages + ", " + not + ')');
    
    if ((subscribersToNotify != null && ! subscribersToNotify.isEmpty()) || (sharedSubscribersToNotify != null && ! sharedSubscribersToNotify.isEmpty())) {
      
      // The process was done so just deliver messages.
      ArrayList<MqttSubscriberContext> subscribersContexts = null;
      // The retain-as-published batch passes no shared map, so shared subscribers are only served
      // in the non-retained batch.
      if (subscribersToNotify == null) {
        subscribersContexts = new ArrayList<MqttSubscriberContext>(0);
      } else {
        subscribersContexts = new ArrayList<MqttSubscriberContext>(subscribersToNotify.values());
      }
      
      ArrayList<MqttSharedSubscriberContext> sharedSubscribersContexts = null;
      if (sharedSubscribersToNotify == null) {
        sharedSubscribersContexts = new ArrayList<MqttSharedSubscriberContext>(0);
      } else {
        sharedSubscribersContexts = new ArrayList<MqttSharedSubscriberContext>(sharedSubscribersToNotify.values());
      }
      
      MqttPublishDeliverNot publishDeliverNot = new MqttPublishDeliverNot(
          topicPath,
          subscribersContexts,
          sharedSubscribersContexts,
          messages);
      publishDeliverNot.setPersistent(not.isPersistent());
      publishDeliverNot.setQos(not.getQos());
      publishDeliverNot.setRetain(retain);
      publishDeliverNot.setClientId(not.getClientId());
      // With QoS 0 no acknowledgement is expected, so the delivery is flagged early.
      if (not.getQos() == 0) {
        // To be able to close immediately
        publishDeliverNot.setEarly(true);
      }

      if (subscriptionIdentifiers != null && subscriptionIdentifiers.size() > 0) {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "MqttTopic.processMqttMessages: MqttTopic.buildAndSendPublishDeliverNot: subscriptionIdentifiers = " + subscriptionIdentifiers);
        
        publishDeliverNot.setSubscriptionIdentifiers(subscriptionIdentifiers);
      }

      // Pass the callback from the client not.
      not.passCallback(publishDeliverNot);

      // Sends the not to the sole mqtt agent.
      sendTo(mqttAgentId, publishDeliverNot);
    }
  }

  private void processMqttMessages(MqttTopicPath topicPath, int index, MqttSubscriptionNode node,
      List<Message> messages, HashMap<String,MqttSubscriberContext> subscriberIdsToNotify,
      HashMap<String,MqttSubscriberContext> subscriberRtrueIdsToNotify,
      HashMap<String,MqttSharedSubscriberContext> sharedSubscriberIdsToNotify,
      AgentId from, MqttClientMessageNot not, Map<String, List<Integer>> subscriptionIdentifiers, Map<String, List<Integer>> subscriptionRtrueIdentifiers) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttTopic.processMqttMessages(" + topicPath + ',' + index + ',' + node + ',' + subscriberIdsToNotify + ')');
    }

    // Below the end of the published path, both the single-level '+' child and the exact-name
    // child are explored. One publication can therefore reach several branches, and the maps
    // passed down merge their subscribers.
    if (index < topicPath.getPath().size()) {
      MqttSubscriptionNode child = node.getSingleLevelChild();
      if (child != null) {
        // Process children somewhat similarly if there is a filter node
        processMqttMessages(topicPath, index + 1, child, messages, subscriberIdsToNotify, subscriberRtrueIdsToNotify,
                            sharedSubscriberIdsToNotify, from, not, subscriptionIdentifiers, subscriptionRtrueIdentifiers);
      }
      child = node.getChild(topicPath.getPath().get(index));
      if (child != null) {
        processMqttMessages(topicPath, index + 1, child, messages, subscriberIdsToNotify, subscriberRtrueIdsToNotify,
                            sharedSubscriberIdsToNotify, from, not, subscriptionIdentifiers, subscriptionRtrueIdentifiers);
      }
    } else {
      // Check the children that is MQTT context
      // Messages are not forwarded to higher levels if they are injected at lower level.
      // So we do not have threat of getting twice or more the same messages.

      // 1) Add all single level subscribers to the subscribers that must receive this message
      addSubscribers(subscriberIdsToNotify, subscriberRtrueIdsToNotify, node.getSubscribers(), not.isFromCluster(), subscriptionIdentifiers, subscriptionRtrueIdentifiers);
      
      // 2) Add all single level shared subscribers to the subscribers that must receive this message
      addSharedSubscribers(sharedSubscriberIdsToNotify, node.getSharedSubscribers(), not.isFromCluster(), subscriptionIdentifiers);
      
      // 3) Forward to cluster if the message is not coming from the cluster
      if (! not.isFromCluster() && node.getClusterSize() > 0) {
        Iterator<AgentId> it = node.getClusterIterator();
        while (it.hasNext()) {
          // Cluster members get the messages flagged as from cluster. They then deliver only to
          // replicated subscribers and never forward again, which stops messages from bouncing
          // around the cluster.
          forward(it.next(), messages, not, true);
        }
      }
    }

    // Case of multi-level wildcard
    // Forward to context
    AgentId subscriptionContextId = node.getSubscriptionContext();
    if (subscriptionContextId != null && ! subscriptionContextId.equals(from)) {
      forward(subscriptionContextId, messages, not, false);
    }
    // 1) Add all multi level subscribers to the subscribers that must receive this message
    addSubscribers(subscriberIdsToNotify, subscriberRtrueIdsToNotify, node.getMultiLevelSubscribers(), not.isFromCluster(), subscriptionIdentifiers, subscriptionRtrueIdentifiers);
    // 2) Add all multi level shared subscribers to the subscribers that must receive this message
    addSharedSubscribers(sharedSubscriberIdsToNotify, node.getMultiLevelSharedSubscribers(), not.isFromCluster(), subscriptionIdentifiers);
    // 3) Forward to cluster if the message is not coming from the cluster
    if (! not.isFromCluster() && node.getMultiLevelClusterSize() > 0) {
      Iterator<AgentId> it = node.getMultiLevelClusterIterator();
      while (it.hasNext()) {
        forward(it.next(), messages, not, true);
      }
    }
  }

  /**
   * Add selected subscribers from subscribers
   * @param toNotify    The map to which the subscribers must be added
   * @param toAdd       The subscribers
   * @param fromCluster If true, then only select replicated subscribers
   */
  private void addSubscribers(HashMap<String,MqttSubscriberContext> toNotify, HashMap<String,MqttSubscriberContext> toNotifyRtrue,
      Collection<MqttSubscriberContext> toAdd, boolean fromCluster, Map<String, List<Integer>> subscriptionIdentifiers, Map<String, List<Integer>> subscriptionRtrueIdentifiers) {
    // Merges matches so each client gets one delivery per batch, keeping the context with the
    // highest QoS while collecting every matching subscription identifier. Example: a client
    // holding a/+ (QoS 1, id 3) and a/# (QoS 2, id 7) receives a/b once, at QoS 2, with
    // identifiers [3, 7].
    for (MqttSubscriberContext ctx : toAdd) {
      if (fromCluster && ! ctx.isReplicated()) {
        // Message received from cluster but this site is not managing the connection
        continue;
      }
      // Ensure that messages are delivered once for each subscriber and with the max QoS
      
      // Choose the good map to add the subscriber to notify (retain as published or not)
      HashMap<String,MqttSubscriberContext> toNotifyList = toNotify;
      Map<String, List<Integer>> subIdList = subscriptionIdentifiers;
      // Retain-as-published subscribers go to the second map only when the incoming publication is
      // retained, because only then does the retain flag differ. When the publication is not
      // retained, everyone goes into the plain map.
      if (toNotifyRtrue != null && ctx.getRetainAsPublished()) {
        toNotifyList = toNotifyRtrue;
        subIdList = subscriptionRtrueIdentifiers;
      }
      
      MqttSubscriberContext oldCtx = toNotifyList.get(ctx.getId());
      if (oldCtx == null || oldCtx.getQos() < ctx.getQos()) {
        toNotifyList.put(ctx.getId(), ctx);
      }
      // Add the subscription identifier.
      if (ctx.getSubscriptionIdentifier() > 0) {
        List<Integer> identifiers = subIdList.get(ctx.getId());
        if (identifiers == null) {
          identifiers = new ArrayList<Integer>();
          subIdList.put(ctx.getId(), identifiers);
        }
        identifiers.add(ctx.getSubscriptionIdentifier());
      }
    }
  }

  /**
   * Add selected subscribers from subscribers
   * @param toNotify    The map to which the subscribers must be added
   * @param toAdd       The subscribers
   * @param fromCluster If true, then only select replicated subscribers
   */
  private void addSharedSubscribers(HashMap<String,MqttSharedSubscriberContext> toNotify,
      Collection<MqttSharedSubscriberContext> toAdd, boolean fromCluster, Map<String, List<Integer>> subscriptionIdentifiers) {
    for (MqttSharedSubscriberContext ctx : toAdd) {
      if (fromCluster && ! ctx.isReplicated()) {
        // Message received from cluster but this site is not managing the connection
        continue;
      }
      // Ensure that messages are delivered once for each share name
      toNotify.put(ctx.getShareName(), ctx);
      // Add the subscription identifier.
      if (ctx.getSubscriptionIdentifier() > 0) {
        List<Integer> identifiers = subscriptionIdentifiers.get(ctx.getShareName());
        if (identifiers == null) {
          identifiers = new ArrayList<Integer>();
          subscriptionIdentifiers.put(ctx.getShareName(), identifiers);
        }
        identifiers.add(ctx.getSubscriptionIdentifier());
      }
    }
  }

  private void forward(AgentId to, List<Message> messages, MqttClientMessageNot not, boolean fromCluster) {
    // Each target gets its own copy, carrying the callback of the original notification.
    MqttClientMessageNot forwardNot = new MqttClientMessageNot(not);
    forwardNot.setFromCluster(fromCluster);
    not.passCallback(forwardNot);
    // Persistence follows the first message of the batch, which must therefore be non-empty.
    if (messages.get(0).persistent) {
      forwardNot.setPersistent(true);
    }
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "Forward: " + to + ',' + forwardNot);
    sendTo(to, forwardNot);
  }

  /**
   * Handles an administration request forwarded to this topic, then passes
   * it to the super class.
   *
   * @param from  Identifier of the requesting client.
   * @param not   Notification encapsulating the request.
   */
  private void doReact(AgentId from, FwdAdminRequestNot not) {
    AdminRequest adminRequest = not.getRequest();
    if (adminRequest instanceof SetFather) {
      SetFather setFather = (SetFather) adminRequest;
      // MQTT-specific handling runs before the base class processes the same request.
      registerChildTopic(AgentId.fromString(setFather.getFather()));
    } else if (adminRequest instanceof ClusterLeave) {
      root.clusterLeave();
    } else if (adminRequest instanceof ClusterAdd) {
      AgentId newId = AgentId.fromString((((ClusterAdd) adminRequest).getAddedDest()));
      replicateSubscriptionTree(newId);
    }
    super.handleAdminRequestNot(from, not);
  }

  /**
   * Handles a {@link ClusterJoinNot} sent by a topic to join the current topic instance
   * to participate in clustered subscriptions (i.e. to replicate subscriptions).
   * 
   * @param from  the {@link AgentId} from which the notification was sent.
   * @param not   the {@link ClusterJoinNot} notification.
   */
  private void doReact(AgentId from, ClusterJoinNot not) {
    replicateSubscriptionTree(from);
  }
  
  /**
   * Replicate the subscription tree managed by this topic
   * 
   * @param newId AgentId of topic agent which will receive subscriptions 
   */
  private void replicateSubscriptionTree(AgentId newId) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttTopic.replicateSubscriptionTree(" + newId + ')');

    List<String> topicFilters = new ArrayList<String>();
    root.replicateSubscriptions(topicFilters);
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "topicFilters=" + topicFilters);
    for (String topicFilter : topicFilters) {
      topicFilter = appendToRootTopic(topicFilter);
      MqttSubscribeNot clusterSubscribe;
      try {
          int subscriptionIdentifier = 0;
          // Replicated subscriptions carry no client and no subscription identifier, and are never
          // clean.
          clusterSubscribe = new MqttSubscribeNot(MqttTopicFilter.parse(topicFilter), null, false, subscriptionIdentifier);
      } catch (Exception exc) {
        // Should never occur because we check MQTT subscription when receiving it
        if (logger.isLoggable(BasicLevel.WARN)) {
          logger.log(BasicLevel.WARN, "Unexpected error", exc);
        }
        // A filter in the tree failed to parse again, so the reaction is aborted instead of
        // replicating a partial tree.
        throw new RuntimeException(exc);
      }
      clusterSubscribe.setPersistent(true);
      clusterSubscribe.setFromCluster(true);
      if (logger.isLoggable(BasicLevel.WARN)) {
        logger.log(BasicLevel.WARN, "clusterSubscribe=" + clusterSubscribe);
      }
      sendTo(newId, clusterSubscribe);
    }
  }

  private void registerChildTopic(AgentId parentAgentId) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttTopic.registerChildTopic(" + parentAgentId + "): fatherId=" + fatherId);

    // Switching to another father first unregisters from the old one, so two fathers never both
    // forward to this topic.
    if (fatherId != null && ! fatherId.equals(parentAgentId)) {
      logger.log(BasicLevel.DEBUG, "MqttTopic unset father, sent to " + fatherId);
      sendTo(fatherId, new MqttChildTopicRegisterNot(contextTopicPath, true));
    }

    // Now update the father id.
    if (parentAgentId != null) {
      // No check for loop, must be done by caller
      if (parentAgentId.equals(fatherId)) {
        logger.log(BasicLevel.INFO, "Parent id already set with same value: " + fatherId);
        return;
      }

      logger.log(BasicLevel.INFO, "Parent id set to " + parentAgentId + ", previously: " + fatherId);
      fatherId = parentAgentId;
      sendTo(fatherId, new MqttChildTopicRegisterNot(contextTopicPath, false));
    } else {
      if (logger.isLoggable(BasicLevel.WARN)) {
        logger.log(BasicLevel.WARN, "Cannot assign null parent id to: " + topicName + " topicRef=" + getId());
      }
    }
  }

  /**
   * Invoked when a child topic register or unregister to a parent topic.
   * This is needed for multi-level wildcard.
   */
  private void doReact(AgentId from, MqttChildTopicRegisterNot not) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttTopic.doReact(" + from + ',' + not + ')');

    MqttSubscriptionNode parent = root;
    MqttSubscriptionNode node = parent;
    MqttTopicPath topicPath = not.getContextTopicPath();
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "contextTopicPath=" + contextTopicPath);
    }
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "topicPath=" + topicPath);
    }

    // Start at root for nodes, go down the tree
    for (int i = contextTopicPath.getPath().size(); i < topicPath.getPath().size(); i++) {
      MqttTopicLevel filter = topicPath.getPath().get(i);
      // Get the existing node or create it if necessary
      node = parent.getChild(filter);
      if (node == null) {
        node = new MqttSubscriptionNode();
        parent.addChild(filter, node);
        node.save();
        parent.save();
      }
      parent = node;
    }
    // Marks the node at the child's path, so '#' traffic reaching it is forwarded to that child,
    // or stops being forwarded on unregister.
    if (not.isUnregister()) {
      node.setSubscriptionContext(null);
    } else {
      node.setSubscriptionContext(from);
    }
    node.save();
  }

  private void doReact(GetSubscriptionNot not) {
    try {
      List<MqttSubscriptionDesc> subs = new Vector<MqttSubscriptionDesc>();
      root.getSubscriptions(not.getClientId(), subs, new StringBuilder());
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "doReact(GetSubscriptionNot): " + not.getClientId() + "\n" + subs);
      }
      not.Return(new Object [] { subs });
    } catch (Exception e) {
      not.Throw(e);
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.WARN, "doReact(GetSubscriptionNot)", e);
      } else {
        logger.log(BasicLevel.WARN, "doReact(GetSubscriptionNot): " + e.getMessage());
      }
    }
  }

  private void doReact(AgentId from, CleanUnwantedSubscriptionsNot not) {
    List<MqttSubscriptionDesc> currents = new Vector<MqttSubscriptionDesc>();
    root.getSubscriptions(not.getClientId(), currents, new StringBuilder());

    // In case the clientId does not match any subscriptions, nothing to do
    for (MqttSubscriptionDesc sub : currents) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "doReact(CleanUnwantedSubscriptionsNot) " + sub.getTopic());
      }
      boolean found = false;
      // Filters are compared as exact strings. Each unwanted one is removed as a plain, non-shared
      // and non-cluster unsubscribe.
      for (String wanted : not.getWanteds()) {
        if (wanted.equals(sub.getTopic())) {
          found = true;
          break;
        }
      }
      // A failing unsubscribe is logged and the remaining filters are still processed.
      if (! found) {
        try {
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, "doReact(CleanUnwantedSubscriptionsNot) unsubscribe " + sub.getTopic());
          }
          subscribe(not.getClientId(), null, MqttTopicFilter.parse(sub.getTopic()), true, false, from, null);
        } catch (Exception exc) {
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.WARN, "doReact(CleanUnwantedSubscriptionsNot) unsubscribe", exc);
          } else {
            logger.log(BasicLevel.WARN, "doReact(CleanUnwantedSubscriptionsNot) unsubscribe: " + exc.getMessage());
          }
        }
      }
    }
  }

  /**
   * MBean interface of the MQTT topic.
   */
  public static interface MqttTopicControllerMBean {
    /**
     * Getter to get the reference of the topic.
     * @return the topic identifier followed by '/' and the MQTT topic name if any.
     */
    String getTopicReference();

    int getSubscriptionCount();

    String getSubscriptions(String clientId);

    int getClusterSubscriptionCount();

    String getParentTopic();

    String getTopicCluster();

    String dumpSubscriptions();

    String dumpRetainedMessages();

    /**
     * Method to register JMX the child node of the root level.
     */
    void displayRootLevel();
  }

  /**
   * MBean implementation of the MQTT topic controller.
   */
  class MqttTopicController implements MqttTopicControllerMBean {
    @Override
    public String getTopicReference() {
      StringBuffer buf = new StringBuffer();
      buf.append(getId().toString());
      buf.append('/');
      if (topicName != null) {
        buf.append(topicName);
      }
      return buf.toString();
    }

    @Override
    public int getSubscriptionCount() {
      return root.getSubscriptionCount();
    }

    public List<MqttSubscriptionDesc> getSubscriptionsList(String clientId) {
      List<MqttSubscriptionDesc> subs = new Vector<MqttSubscriptionDesc>();
      // Errors are printed and whatever was collected is returned.
      try {
        root.getSubscriptions(clientId, subs, new StringBuilder());
      } catch (Throwable t) {
        t.printStackTrace();
      }
      return subs;
    }

    @Override
    public String getSubscriptions(String clientId) {
      List<MqttSubscriptionDesc> subs = getSubscriptionsList(clientId);
      StringBuilder strbuf = new StringBuilder();
      for (MqttSubscriptionDesc sub : subs) {
        strbuf.append(sub.getTopic()).append(" (").append(sub.getQos()).append(", ").append(sub.isClean()).append(")\n");
      }
      return strbuf.toString();
    }

    @Override
    public int getClusterSubscriptionCount() {
      return root.getClusterSubscriptionCount();
    }

    @Override
    public String getParentTopic() {
      if (fatherId != null) {
        return fatherId.toString();
      } else {
        return null;
      }
    }

    @Override
    public String getTopicCluster() {
     if (cluster != null) {
       return cluster.toString();
     } else {
       return null;
     }
    }

    @Override
    public void displayRootLevel() {
      if (root != null) {
        root.registerJmx();
      }
    }

    @Override
    public String dumpSubscriptions() {
      StringBuffer buf = new StringBuffer();
      root.dumpContent(buf);
      return buf.toString();
    }

    @Override
    public String dumpRetainedMessages() {
      StringBuffer buf = new StringBuffer();
      retainMessages.dumpContent(buf);
      return buf.toString();
    }
  }

  // Methods and variables for Messages Retained persistence
  // --------------------------------------------------

  public String RMTxBaseName = null;

  public final String RMTxBaseName() {
    if (RMTxBaseName == null) {
      // The prefix uses only the agent stamp. Example: stamp 7 gives "RM7@".
      RMTxBaseName = "RM" + getId().getStamp() + "@";
    }
    return RMTxBaseName;
  }

  private long rmuid = 0L;

  private final long newRMUID() {
    // Pre-increment makes the first uid 1. checkRMUID raises the counter to the largest uid
    // loaded, so new records never reuse the name of an existing one.
    return ++rmuid;
  }

  private final void checkRMUID(long uid) {
    if (uid > rmuid) {
      rmuid = uid;
    }
  }

  public final String getRMTxName(long uid) {
    return RMTxBaseName() + uid;
  }

  public final void saveAllRetainMessages(MqttPublicationNode node) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttTopic.saveAllRetainMessages(" + node + ')');

    MqttRetainMessage rm = node.getRetainMessage();
    if (rm != null) {
      rm.setUid(newRMUID());
      saveRetainMessage(rm);
    }
    for(MqttPublicationNode child : node.getChildNodes()) {
      // recursive
      saveAllRetainMessages(child);
    }
  }

  public final void loadAllRetainMessages(MqttTopicLevel rootName) {
    if (logger.isLoggable(BasicLevel.INFO))
      logger.log(BasicLevel.INFO, "MqttTopic.loadAllRetainMessages(" + getAgentId() + ", " + rootName + ") loading..");

    TxLog txLog = MqttAgent.getTxLog();
    String[] listRM = null;
    if (txLog != null) {
      listRM = txLog.getList(RMTxBaseName());
    } else {
      listRM = AgentServer.getTransaction().getList(RMTxBaseName());
    }
    retainMessages = new MqttPublicationNode(rootName);
    // Records that fail to load are logged and skipped. Paths are created as needed, because
    // removed is false here.
    for (String name : listRM) {
      MqttRetainMessage rm = null;
      try {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "MqttTopic.loadAllRetainMessages: loads " + name);

        rm = loadRetainMessage(name);
        rm.setUid(getUIDFromName(name));
        // Keeping the counter at the largest loaded uid must happen before any new retained
        // message is stored.
        checkRMUID(rm.getUid());
      } catch (Exception exc) {
        logger.log(BasicLevel.ERROR, "MqttTopic.loadAllRetainMessages: error loading " + name, exc);
        continue;
      }
      MqttPublicationNode pubNode = getPubNode(rm.getTopicPath(), false);
      pubNode.setRetainMessage(rm);
    }

    if (logger.isLoggable(BasicLevel.INFO))
      logger.log(BasicLevel.INFO, "MqttTopic.loadAllRetainMessages(" + getAgentId() + ", " + rootName + ") loaded.");
  }

  public final void deleteAllRetainMessages() {
    if (logger.isLoggable(BasicLevel.INFO))
      logger.log(BasicLevel.INFO, "MqttTopic.deleteAllRetainMessages(" + getAgentId() + ") deleting..");

    TxLog txLog = MqttAgent.getTxLog();
    String[] listRM = null;
    if (txLog != null) {
      listRM = txLog.getList(RMTxBaseName());
    } else {
      listRM = AgentServer.getTransaction().getList(RMTxBaseName());
    }
    // The in-memory tree is dropped first, then each stored record is deleted. A failing delete is
    // logged and the others are still attempted.
    retainMessages = null;
    for (String name : listRM) {
      try {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "MqttTopic.deleteAllRetainMessages: deletes " + name);

        if (txLog != null) {
          txLog.delete(new StringObjectId(name));
        } else {
          AgentServer.getTransaction().delete(name);
        }
      } catch (Exception exc) {
        logger.log(BasicLevel.ERROR, "MqttTopic.deleteAllRetainMessages: error deleting " + name, exc);
      }
    }

    if (logger.isLoggable(BasicLevel.INFO))
      logger.log(BasicLevel.INFO, "MqttTopic.deleteAllRetainMessages(" + getAgentId() + ") deleted.");
  }

  public final void handleRetainMessage(MqttTopicPath topicPath, Message msg, int qos) {
    // A retained publication with no body, or a zero-length body, clears the retained message for
    // that path instead of storing one. Lookup then avoids creating tree nodes for the path.
    boolean removed = (msg.body == null) || (msg.getBodyLength() == 0);
    MqttPublicationNode pubNode = getPubNode(topicPath, removed);
    if (removed) {
      // Remove
      if (pubNode != null) {
        MqttRetainMessage retain = pubNode.getRetainMessage();
        if (retain != null) {
          if (MqttAdapter.sysTopicActive()) {
            MqttAdapter.getMessagesRetainedCount().decrementAndGet();
          }
          pubNode.setRetainMessage(null);
          deleteRetainMessage(retain.getUid());
        }
        pubNode.checkEmpty();
      }
    } else {
      // Save (just reuse existing object if possible)
      MqttRetainMessage retain = pubNode.getRetainMessage();
      // The system-topic counter counts retained slots, not updates. It only grows when a path
      // gets its first retained message, and only shrinks when one is cleared.
      if (MqttAdapter.sysTopicActive() && retain == null) {
        MqttAdapter.getMessagesRetainedCount().incrementAndGet();
      }
      // Updating the existing object keeps its uid, so the save overwrites the same record and
      // does not add a new one.
      if (retain != null) { 
        retain.update(msg, topicPath, qos);
      } else {
        retain = new MqttRetainMessage(msg, newRMUID(), topicPath, qos);
        pubNode.setRetainMessage(retain);
      }
      saveRetainMessage(retain);
    }
  }

  /**
   * Returns the node of the publication tree for the specified path, may be null if requested
   * @param topicPath  The path from which to get or create the tree node
   * @param removed    If true, do not create nodes if some are missing
   */
  public final MqttPublicationNode getPubNode(MqttTopicPath topicPath, boolean removed) {
    // Search publication node corresponding to topic
    MqttPublicationNode pubNode = retainMessages;
    List<MqttTopicLevel> pubTopicPath = topicPath.getPath();
    // Skip parts of handled by MQTT adapter
    for (int i = contextTopicPath.getPath().size(); i < pubTopicPath.size(); i++) {
      MqttTopicLevel topicName = pubTopicPath.get(i);
      MqttPublicationNode parentPubNode = pubNode;
      pubNode = parentPubNode.getChild(topicName);
      // Create matching nodes for storing message if necessary
      if (pubNode == null) {
        if (removed) {
          return null;
        }
        pubNode = new MqttPublicationNode(topicName);
        parentPubNode.addChild(pubNode);
      }
    }

    return pubNode;
  }

  private final long getUIDFromName(String name) {
    // Record names are the base name plus a decimal uid. Example: stamp 7 and uid 12 give
    // "RM7@12", and stripping the 4-character "RM7@" yields 12. A non-numeric suffix throws
    // NumberFormatException.
    return Long.parseLong(name.substring(RMTxBaseName().length()));
  }

  public final MqttRetainMessage loadRetainMessage(String name) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttTopic.loadRetainMessage(" + getAgentId() + ", " + name + ')');

    TxLog txLog = MqttAgent.getTxLog();
    MqttRetainMessage rm = null;
    if (txLog != null) {
      rm = (MqttRetainMessage) txLog.load(new StringObjectId(name));
    } else {
      rm = (MqttRetainMessage) AgentServer.getTransaction().load(name);
    }
    rm.setUid(getUIDFromName(name));
    return rm;
  }

  /**
   * Deletes the retain message with the given uid.
   * 
   * @param uid   The uid of the retained message to delete.
   */
  public final void deleteRetainMessage(long uid) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttTopic.deleteRetainMessage(" + getAgentId() + ", " + uid + ')');

    TxLog txLog = MqttAgent.getTxLog();
    if (txLog != null) {
      txLog.delete(new StringObjectId(getRMTxName(uid)));
    } else {
      AgentServer.getTransaction().delete(getRMTxName(uid));
    }
  }

  /**
   * Persistently saves this retained message, using RMTxBaseName() for
   * building the transaction name.
   */
  public final void saveRetainMessage(MqttRetainMessage rm) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttTopic.saveRetainMessage(" + getAgentId() + ", " + rm.getUid() + ')');
    try {
      TxLog txLog = MqttAgent.getTxLog();
      if (txLog != null) {
        txLog.save(new StringObjectId(getRMTxName(rm.getUid())), rm);
      } else {
        AgentServer.getTransaction().save(rm, getRMTxName(rm.getUid()));
      }
    } catch (Exception exc) {
      logger.log(BasicLevel.ERROR,
                 "MqttPublicationNode named [" + getRMSTxName() + "] could not be saved",
                 exc);
    }
  }

  /**
   * Returns the transaction name of the old retained messages tree.
   *
   * @return Transaction name of the old retained messages tree.
   */
  public static String RMSTxName = null;
  public final String getRMSTxName() {
    return "RMS-" + getAgentId();
  }

  // Methods and variables used for migration of Retain Messages from the old publication tree
  // ---------------------------------------------------------------------------------------

  public void loadOldRetainMessages(MqttTopicLevel rootName) {
    logger.log(BasicLevel.DEBUG, "MqttTopic.loadOldRetainMessages(" + getAgentId() + ", " + rootName + ')');

    // Migration code, load old publication tree
    MqttPublicationNode node = null;
    try {
      TxLog txLog = MqttAgent.getTxLog();
      if (txLog != null) {
        node = (MqttPublicationNode) txLog.load(new StringObjectId(getRMSTxName()));
      } else {
        node = (MqttPublicationNode) AgentServer.getTransaction().load(getRMSTxName());
      }
    } catch (Exception e) {
      if (logger.isLoggable(BasicLevel.WARN))
        logger.log(BasicLevel.WARN, "MqttTopic.loadOldRetainMessages", e);
    }
    // The loaded root takes the current root name, since the old record's name may differ.
    if (node != null) {
      node.setTopicName(rootName);
    }
    retainMessages = node;
  }

  public void deleteOldRetainMessages() {
    logger.log(BasicLevel.DEBUG, "MqttTopic[" + getAgentId() + "]: Remove old retain after migration");
    TxLog txLog = MqttAgent.getTxLog();
    if (txLog != null) {
      txLog.delete(new StringObjectId(getRMSTxName()));
    } else {
      AgentServer.getTransaction().delete(getRMSTxName());
    }
  }
}
