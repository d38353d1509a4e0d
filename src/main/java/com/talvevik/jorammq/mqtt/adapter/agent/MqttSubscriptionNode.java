/*
 * Keeps one level of a persistent tree of MQTT topic filters, holding the clients whose filters
 * end here, those whose filters continue with '#', shared groups by share name, cluster agent ids,
 * a child per literal level and one child for '+'. Each node is stored as its own record under a
 * name built from its parent's name plus its level, and is also exposed as an MBean. loadRoot
 * reads the root record and load then walks down, fetching each child record, rebuilding parent
 * links and names, and deleting nodes left empty. Changes only set the modified flag, and save
 * writes the record later. Encoding writes only child keys, so the tree stays split into per-node
 * records.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import com.talvevik.jorammq.mqtt.MqttTopicLevel;
import com.talvevik.jorammq.mqtt.adapter.MqttAdapter;
import com.talvevik.jorammq.mqtt.adapter.MqttSubscriptionDesc;
import com.talvevik.txlog.ObjectId;
import com.talvevik.txlog.StringObjectId;
import com.talvevik.txlog.TxLog;

import fr.dyade.aaa.agent.AgentId;
import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.EncodableFactory;
import fr.dyade.aaa.common.encoding.Encoder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * parent, txName, jmxName and topicLevel are never encoded, so a decoded node is not usable until
 * addChild, setSingleLevelChild, loadChild, loadRoot or load has filled them in.
 */
public class MqttSubscriptionNode implements Serializable, Encodable, MqttSubscriptionNodeMBean {

  private static final long serialVersionUID = -2002735177729242839L;

  /** Logger */
  public static Logger logger = Debug.getLogger(MqttSubscriptionNode.class.getName());

  /**
   * encode stores child keys only while there are fewer than this many children: 99 children write
   * their keys, 100 write just a false flag, and load then finds them by listing transaction names
   * below this node.
   */
  public static final int CHILDREN_NODE_COUNT_MAX = 100;

  /**
   * Reads through MqttAgent's TxLog when one exists, otherwise through the AgentServer
   * transaction. It sets the names that are not encoded, clears modified because the state was
   * just read, then loads the whole subtree. Returns null when no record exists under txName.
   */
  public static MqttSubscriptionNode loadRoot(ObjectId txName, String jmxName, List<String> clusterTopicUnsubscribe) throws Exception {
    TxLog txLog = MqttAgent.getTxLog();
    MqttSubscriptionNode node;
    if (txLog != null) {
      node = (MqttSubscriptionNode) txLog.load(txName);
    } else {
      node = (MqttSubscriptionNode) AgentServer.getTransaction().load(txName.getStringValue());
    }
    if (node != null) {
      node.txName = txName;
      node.jmxName = jmxName;
      node.modified = false;
      node.load(clusterTopicUnsubscribe, null);
      return node;
    }
    return null;
  }
  
  /**
   * Walks upward, deleting each empty node and saving its parent after unlinking it. It stops at
   * the first non-empty node, and the root (parent null) is never deleted. Example: removing the
   * last subscriber of a/b/c deletes c and saves b; if b is now empty too, it is deleted and a is
   * saved.
   */
  static void deleteSubscriptionNode(MqttSubscriptionNode node) throws Exception {
    MqttSubscriptionNode parent = node.getParent();
    while (parent != null) {
      if (node.isEmpty()) {
        // nothing left in this node: delete it and unlink it from its parent
        node.delete();
        parent.removeChild(node);
        parent.save();
        node = parent;
        parent = node.getParent();
      } else {
        break;
      }
    }
  }

  /** the subscribers whose topic filter ends at this level */
  private HashMap<String, MqttSubscriberContext> subscribers = new HashMap<String, MqttSubscriberContext>();

  /**
   * Keyed by share name; each context collects the client ids sharing it, and the entry is dropped
   * once its last client leaves.
   */
  private HashMap<String, MqttSharedSubscriberContext> sharedSubscribers = new HashMap<String, MqttSharedSubscriberContext>();

  /**
   * After decode the values are null until load fetches each child, and the map itself is null
   * when the keys were not stored.
   */
  private HashMap<MqttTopicLevel, MqttSubscriptionNode> children = new HashMap<MqttTopicLevel, MqttSubscriptionNode>();

  /**
   * Child for a '+' level; its topicLevel is null, and getTopicFilter renders a null level as '+'.
   */
  private MqttSubscriptionNode singleLevelChild;

  /**
   * Clients whose filter is this node's path followed by '#', keyed by client id.
   */
  private HashMap<String, MqttSubscriberContext> multiLevelSubscribers = new HashMap<String, MqttSubscriberContext>();

  private HashMap<String, MqttSharedSubscriberContext> multiLevelSharedSubscribers = new HashMap<String, MqttSharedSubscriberContext>();

  /**
   * Agent id set through setSubscriptionContext; a node holding one is never treated as empty.
   */
  private AgentId subscriptionContext;

  /**
   * Agent ids for the filter ending at this level; multiLevelCluster holds those for the '#' form.
   * They are counted separately from subscribers and are emptied in the whole subtree by
   * clusterLeave.
   */
  private HashSet<AgentId> cluster = new HashSet<AgentId>();
  private HashSet<AgentId> multiLevelCluster = new HashSet<AgentId>();

  /** TX Name of this Subscription node */
  private ObjectId txName;
  /** this Subscription node name. */
  private String jmxName;

  /**
   * Null only for the root, which is also how getTopicFilter and deleteSubscriptionNode detect the
   * top.
   */
  private MqttSubscriptionNode parent;

  /**
   * Null both for the root and for the '+' child.
   */
  private MqttTopicLevel topicLevel;

  /**
   * Starts true so a freshly built node is written on its first save; save skips the write while
   * it is false.
   */
  private boolean modified = true;

  /**
   * Keeps registerJmx and unregisterJmx from acting twice on the same name.
   */
  private boolean mbeanRegistered;

  /**
   * Counts replicated entries in subscribers plus sharedSubscribers, with a shared group counted
   * once per share name. Decode rebuilds it from the stored entries, and load uses zero to list
   * the filter in clusterTopicUnsubscribe.
   */
  private int replicatedSubscriberCount;

  private int replicatedMultiLevelSubscriberCount;

  public int getReplicatedSubscriberCount() {
    return replicatedSubscriberCount;
  }

  public int getReplicatedMultiLevelSubscriberCount() {
    return replicatedMultiLevelSubscriberCount;
  }

  /**
   * Checks all nine holders; only a node with none of them set counts as empty, which is what
   * deleteSubscriptionNode, cleanEmptyNodes and load rely on to delete it.
   */
  public boolean isEmpty() {
    if (subscribers.size() > 0) {
      return false;
    }
    if (sharedSubscribers.size() > 0) {
      return false;
    }
    if (children.size() > 0) {
      return false;
    }
    if (singleLevelChild != null) {
      return false;
    }
    if (multiLevelSubscribers.size() > 0) {
      return false;
    }
    if (multiLevelSharedSubscribers.size() > 0) {
      return false;
    }
    if (subscriptionContext != null) {
      return false;
    }
    if (cluster.size() > 0) {
      return false;
    }
    if (multiLevelCluster.size() > 0) {
      return false;
    }
    return true;
  }

  /**
   * Clears both cluster sets depth-first across the subtree and marks each node modified. Nothing
   * is written here, so the change reaches storage only when save runs on each node.
   */
  void clusterLeave() {
    if (singleLevelChild != null) {
      singleLevelChild.clusterLeave();
    }
    Set<Map.Entry<MqttTopicLevel, MqttSubscriptionNode>> entries = children.entrySet();
    for (Map.Entry<MqttTopicLevel, MqttSubscriptionNode> entry : entries) {
      entry.getValue().clusterLeave();
    }
    cluster.clear();
    multiLevelCluster.clear();
    modified = true;
  }

  /**
   * Removes aid from both sets of every node in the subtree; only nodes that actually held it are
   * marked modified.
   */
  public void deepRemoveClusterId(AgentId aid) {
    removeClusterId(aid);
    removeMultiLevelClusterId(aid);
    if (singleLevelChild != null) {
      singleLevelChild.deepRemoveClusterId(aid);
    }
    Set<Map.Entry<MqttTopicLevel, MqttSubscriptionNode>> entries = children.entrySet();
    for (Map.Entry<MqttTopicLevel, MqttSubscriptionNode> entry : entries) {
      entry.getValue().deepRemoveClusterId(aid);
    }
  }

  /**
   * Writes nested parentheses, recursing into the '+' child and then into each keyed child, for
   * example (txName=R,...,children=(key=a,value=(...))). Shared subscribers are not part of the
   * dump.
   */
  public void dumpContent(StringBuffer content) {
    content.append('(');
    content.append("txName=");
    content.append(txName);
    content.append(",subscribers=");
    content.append(subscribers);
    content.append(",multiLevelSubscribers=");
    content.append(multiLevelSubscribers);
    content.append(",subscriptionContext=");
    content.append(subscriptionContext);
    content.append(",cluster=");
    content.append(cluster);
    content.append(",multiLevelCluster=");
    content.append(multiLevelCluster);
    if (singleLevelChild != null) {
      content.append(",singleLevelChild=");
      singleLevelChild.dumpContent(content);
    }
    content.append(",children=(");
    Set<Map.Entry<MqttTopicLevel, MqttSubscriptionNode>> entries = children.entrySet();
    for (Map.Entry<MqttTopicLevel, MqttSubscriptionNode> entry : entries) {
      content.append("key=");
      content.append(entry.getKey());
      content.append(",value=");
      entry.getValue().dumpContent(content);
    }
    content.append(")");
    content.append(')');
  }

  /**
   * The child's record name is this node's name, a slash, then the level; for a node named R and
   * level a this gives R/a.
   */
  public ObjectId getChildTxName(MqttTopicLevel topicName) {
    StringBuffer buf = new StringBuffer();
    buf.append(txName.getStringValue());
    buf.append('/');
    buf.append(topicName.toString());
    return new StringObjectId(buf.toString());
  }

  /**
   * No slash is inserted right after a trailing '=', so the first level joins the key directly
   * (…=a) and deeper levels are separated by slashes (…=a/b). The level text goes through
   * MqttAdapter.toJmxValue first.
   */
  public String getChildJmxName(String topicName) {
    StringBuffer buf = new StringBuffer();
    buf.append(jmxName);
    if (jmxName.charAt(jmxName.length() - 1) != '=') {
      buf.append('/');
    }
    buf.append(MqttAdapter.toJmxValue(topicName));
    return buf.toString();
  }

  /**
   * For a node named R this gives R/+, the record name used for its '+' child.
   */
  public ObjectId getSingleLevelChildTxName() {
    StringBuffer buf = new StringBuffer();
    buf.append(txName.getStringValue());
    buf.append("/+");
    return new StringObjectId(buf.toString());
  }

  public AgentId getSubscriptionContext() {
    return subscriptionContext;
  }

  /**
   * Expects subscriptionContext to be set; calling toString on null throws NullPointerException.
   */
  public String getRemoteTopicRef() {
    return subscriptionContext.toString();
  }
  
  /**
   * Sums the non-shared exact and '#' subscribers of the whole subtree; shared groups are not
   * counted.
   */
  public int getSubscriptionCount() {
    int subscriberCount = 0;
    Iterator<Map.Entry<MqttTopicLevel, MqttSubscriptionNode>> entries = children.entrySet().iterator();
    while (entries.hasNext()) {
      subscriberCount += entries.next().getValue().getSubscriptionCount();
    }
    if (singleLevelChild != null) {
      subscriberCount += singleLevelChild.getSubscriptionCount();
    }
    subscriberCount += subscribers.size();
    subscriberCount += multiLevelSubscribers.size();
    return subscriberCount;
  }
  
  /**
   * Reuses one path builder: each branch appends its part, recurses, then cuts back to the saved
   * length so siblings start from the same prefix. Root is recognised by a null level and an empty
   * path, which rules out the '+' child whose path already holds '+'. Example: client c with '#'
   * at a/b yields a/b/#, and at the root just #. Shared subscriptions are not reported.
   */
  public void getSubscriptions(String clientId, List<MqttSubscriptionDesc> subs, StringBuilder path) {
    int length = path.length();

    boolean root = (topicLevel == null) && (length == 0);
    for (MqttSubscriberContext subscriber : subscribers.values()) {
      if (subscriber.getId().contentEquals(clientId)) {
        subs.add(new MqttSubscriptionDesc(path.toString(), subscriber.getQos(), subscriber.isClean()));
      }
    }
    for (MqttSubscriberContext subscriber : multiLevelSubscribers.values()) {
      if (subscriber.getId().contentEquals(clientId)) {
        if (!root) {
          path.append('/');
        }
        path.append('#');
        subs.add(new MqttSubscriptionDesc(path.toString(), subscriber.getQos(), subscriber.isClean()));
        path.setLength(length);
      }
    }
    if (singleLevelChild != null) {
      if (!root) {
        path.append('/');
      }
      path.append('+');
      singleLevelChild.getSubscriptions(clientId, subs, path);
      path.setLength(length);
    }
    for (MqttSubscriptionNode node : children.values()) {
      if (!root) {
        path.append('/');
      }
      path.append(node.topicLevel.toString());
      node.getSubscriptions(clientId, subs, path);
      path.setLength(length);
    }
  }
  
  /**
   * Sums the sizes of both cluster sets over the subtree.
   */
  public int getClusterSubscriptionCount() {
    int subscriberCount = 0;
    Iterator<Map.Entry<MqttTopicLevel, MqttSubscriptionNode>> entries = children.entrySet().iterator();
    while (entries.hasNext()) {
      subscriberCount += entries.next().getValue().getClusterSubscriptionCount();
    }
    if (singleLevelChild != null) {
      subscriberCount += singleLevelChild.getClusterSubscriptionCount();
    }
    subscriberCount += cluster.size();
    subscriberCount += multiLevelCluster.size();
    return subscriberCount;
  }

  public void setSubscriptionContext(AgentId subscriptionContext) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttSubscriptionNode.setSubscriptionContext("
          + subscriptionContext + ',' + ')');
    }
    this.subscriptionContext = subscriptionContext;
    modified = true;
  }

  public MqttSubscriptionNode getSingleLevelChild() {
    return singleLevelChild;
  }

  /**
   * Derives the child's record name (R/+) and JMX name from this node and sets its level to null,
   * which marks it as the '+' node. A previous '+' child is only replaced in memory, not deleted
   * from storage.
   */
  public void setSingleLevelChild(MqttSubscriptionNode singleLevelChild) {
    singleLevelChild.txName = getSingleLevelChildTxName();
    singleLevelChild.jmxName = getChildJmxName("+");
    singleLevelChild.topicLevel = null;
    singleLevelChild.parent = this;
    this.singleLevelChild = singleLevelChild;
    modified = true;
  }

  public MqttSubscriptionNode getParent() {
    return parent;
  }

  public ObjectId getTxName() {
    return txName;
  }

  /**
   * Used for the root; other nodes get their names from their parent.
   */
  public void setTxName(ObjectId txName) {
    this.txName = txName;
  }

  public void setJmxName(String jmxName) {
    this.jmxName = jmxName;
  }

  /**
   * Returns true only when the client is new at this level. For a known client, options, clean
   * flag and identifier are replaced while the stored replicated flag and the counter stay as they
   * were. modified is set in both cases.
   */
  public boolean addMultiLevelSubscriberId(String clientId, boolean clean, byte subscriptionOptions, boolean replicated, int subscriptionIdentifier, boolean noLocal) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttSubscriptionNode.addMultiLevelSubscriberId(" + clientId + ',' + clean + ',' + subscriptionOptions + ')');
    }
    boolean ret = false;
    MqttSubscriberContext ctx = multiLevelSubscribers.get(clientId);
    if (ctx == null) {
      if (replicated) {
        replicatedMultiLevelSubscriberCount++;
      }
      ctx = new MqttSubscriberContext(clientId, clean, subscriptionOptions, replicated, subscriptionIdentifier);
      multiLevelSubscribers.put(clientId, ctx);
      ret = true;
    } else {
      ctx.setSubscriptionOptions(subscriptionOptions);
      ctx.setClean(clean);
      ctx.setSubscriptionIdentifier(subscriptionIdentifier);
    }
    modified = true;
    return ret;
  }

  /**
   * One context per share name; returns true only when the share name is new, and the client joins
   * the group either way. The replicated counter rises once per share name, decided by the flag
   * given when the group is created.
   */
  public boolean addMultiLevelSharedSubscriberId(String shareName, String clientId, boolean clean, boolean replicated, int subscriptionIdentifier) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttSubscriptionNode.addMultiLevelSharedSubscriberId(" + shareName + ',' + clientId + ',' + clean + ')');
    }
    boolean ret = false;
    MqttSharedSubscriberContext ctx = multiLevelSharedSubscribers.get(shareName);
    if (ctx == null) {
      if (replicated) {
        replicatedMultiLevelSubscriberCount++;
      }
      ctx = new MqttSharedSubscriberContext(shareName, replicated, subscriptionIdentifier);
      multiLevelSharedSubscribers.put(shareName, ctx);
      ret = true;
    } else {
    	ctx.setSubscriptionIdentifier(subscriptionIdentifier);
    }
    ctx.addSharingClientId(clientId, clean);
    modified = true;
    return ret;
  }

  /**
   * Returns false when the client had no '#' subscription here; the replicated counter falls only
   * for a replicated entry.
   */
  public boolean removeMultiLevelSubscriberId(String clientId) {
    MqttSubscriberContext ctx = multiLevelSubscribers.remove(clientId);
    if (ctx == null) {
      return false;
    }
    if (ctx.isReplicated()) {
      replicatedMultiLevelSubscriberCount--;
    }
    modified = true;
    return true;
  }

  /**
   * Same rules as addMultiLevelSubscriberId, for filters that end exactly at this level.
   */
  public boolean addSubscriberId(String clientId, boolean clean, byte subscriptionOptions, boolean replicated, int subscriptionIdentifier) {
    boolean ret = false;
    MqttSubscriberContext ctx = subscribers.get(clientId);
    if (ctx == null) {
      if (replicated) {
        replicatedSubscriberCount++;
      }
      ctx = new MqttSubscriberContext(clientId, clean, subscriptionOptions, replicated, subscriptionIdentifier);
      subscribers.put(clientId, ctx);
      ret = true;
    } else {
      ctx.setSubscriptionOptions(subscriptionOptions);
      ctx.setClean(clean);
      ctx.setSubscriptionIdentifier(subscriptionIdentifier);
    }
    modified = true;
    return ret;
  }

  /**
   * Same rules as addMultiLevelSharedSubscriberId, for shared filters ending at this level.
   */
  public boolean addSharedSubscriberId(String shareName, String clientId, boolean clean, boolean replicated, int subscriptionIdentifier) {
    boolean ret = false;
    MqttSharedSubscriberContext ctx = sharedSubscribers.get(shareName);
    if (ctx == null) {
      if (replicated) {
        replicatedSubscriberCount++;
      }
      ctx = new MqttSharedSubscriberContext(shareName, replicated, subscriptionIdentifier);
      sharedSubscribers.put(shareName, ctx);
      ret = true;
    } else {
      ctx.setSubscriptionIdentifier(subscriptionIdentifier);
    }
    ctx.addSharingClientId(clientId, clean);
    modified = true;
    return ret;
  }

  /**
   * Returns true whenever the share name exists, even if the client was not in the group; the
   * group and its replicated count are dropped once it has no clients left. modified is set even
   * when nothing was found.
   */
  public boolean removeSharedSubscriberId(String shareName, String clientId) {
    MqttSharedSubscriberContext ctx = sharedSubscribers.get(shareName);
    boolean ret = false;
    if (ctx != null) {
      ctx.removeSharingClientId(clientId);
      if (ctx.getSharingClientIdSize() == 0) {
        sharedSubscribers.remove(shareName);
        if (ctx.isReplicated()) {
          replicatedSubscriberCount--;
        }
      }
      ret = true;
    }
    modified = true;
    return ret;
  }

  /**
   * Same rules as removeSharedSubscriberId, applied to the '#' groups.
   */
  public boolean removeMultiLevelSharedSubscriberId(String shareName, String clientId) {
    boolean ret = false;
    MqttSharedSubscriberContext ctx = multiLevelSharedSubscribers.get(shareName);
    if (ctx != null) {
      ctx.removeSharingClientId(clientId);
      if (ctx.getSharingClientIdSize() == 0) {
        multiLevelSharedSubscribers.remove(shareName);
        if (ctx.isReplicated()) {
          replicatedMultiLevelSubscriberCount--;
        }
      }
      ret = true;
    }
    modified = true;
    return ret;
  }

  /**
   * Returns true only when aid was not yet present.
   */
  public boolean addClusterId(AgentId aid) {
    if (cluster.contains(aid)) {
      return false;
    }
    cluster.add(aid);
    modified = true;
    return true;
  }

  /**
   * Unlike addClusterId, returns true when aid was already present and false when it was just
   * added.
   */
  public boolean addMultiLevelClusterId(AgentId aid) {
    if (multiLevelCluster.contains(aid)) {
      return true;
    }
    multiLevelCluster.add(aid);
    modified = true;
    return false;
  }

  /**
   * Returns false for an unknown id; otherwise drops the entry and keeps the replicated counter in
   * step.
   */
  public boolean removeSubscriberId(String subscriberId) {
    MqttSubscriberContext ctx = subscribers.remove(subscriberId);
    if (ctx == null) {
      return false;
    }
    if (ctx.isReplicated()) {
      replicatedSubscriberCount--;
    }
    modified = true;
    return true;
  }

  public boolean removeClusterId(AgentId id) {
    if (!cluster.remove(id)) {
      return false;
    }
    modified = true;
    return true;
  }

  public boolean removeMultiLevelClusterId(AgentId id) {
    if (!multiLevelCluster.remove(id)) {
      return false;
    }
    modified = true;
    return true;
  }

  /**
   * Null for an unknown level, and also for a known one while load has not yet fetched it after
   * decode.
   */
  public MqttSubscriptionNode getChild(MqttTopicLevel topicName) {
    return children.get(topicName);
  }

  /**
   * Gives the child names derived from this node and links it here; an existing child under the
   * same level is replaced in the map.
   */
  public void addChild(MqttTopicLevel topicName, MqttSubscriptionNode child) {

    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttSubscriptionNode.addChild(" + topicName + ',' + child + ')');
    }

    child.txName = getChildTxName(topicName);
    child.jmxName = getChildJmxName(topicName.toString());
    child.parent = this;
    child.topicLevel = topicName;
    children.put(topicName, child);
    modified = true;
  }

  /**
   * The '+' child is matched by identity, any other child by its level key. The record is not
   * deleted here; deleteSubscriptionNode calls delete before this.
   */
  public void removeChild(MqttSubscriptionNode child) {
    if (singleLevelChild == child) {
      singleLevelChild = null;
    } else {
      children.remove(child.topicLevel);
    }
    modified = true;
  }

  /**
   * Returns the map's live values view, so later additions and removals show through.
   */
  public Collection<MqttSubscriberContext> getSubscribers() {
    return subscribers.values();
  }

  public Collection<MqttSharedSubscriberContext> getSharedSubscribers() {
    return sharedSubscribers.values();
  }

  public int getSubscriberSize() {
    return subscribers.size();
  }

  public int getSharedSubscriberSize() {
    return sharedSubscribers.size();
  }

  public Collection<MqttSubscriberContext> getMultiLevelSubscribers() {
    return multiLevelSubscribers.values();
  }

  public Collection<MqttSharedSubscriberContext> getMultiLevelSharedSubscribers() {
    return multiLevelSharedSubscribers.values();
  }

  public int getMultiLevelSubscriberSize() {
    return multiLevelSubscribers.size();
  }

  public int getMultiLevelSharedSubscriberSize() {
    return multiLevelSharedSubscribers.size();
  }

  public int getClusterSize() {
    return cluster.size();
  }
  
  /**
   * Iterates the live set, so the set must not be changed by other calls while iterating.
   */
  public Iterator<AgentId> getClusterIterator() {
    return cluster.iterator();
  }

  public int getMultiLevelClusterSize() {
    return multiLevelCluster.size();
  }
  
  public Iterator<AgentId> getMultiLevelClusterIterator() {
    return multiLevelCluster.iterator();
  }

  /**
   * Text forms of the holders, read through the MBean.
   */
  public String getMultiLevelSubscriberList() {
    return multiLevelSubscribers.values().toString();
  }
  
  public String getSubscriberList() {
    return subscribers.values().toString();
  }
  
  public String getMultiLevelSharedSubscriberList() {
    return multiLevelSharedSubscribers.values().toString();
  }
  
  public String getSharedSubscriberList() {
    return sharedSubscribers.values().toString();
  }

  /**
   * Leaves out children and cluster sets, so its length does not grow with the subtree.
   */
  @Override
  public String toString() {
    return "MqttSubscriptionNode [txName=" + txName + ", subscribers=" + subscribers + ", multiLevelSubscribers=" + multiLevelSubscribers
        + ", sharedSubscribers=" + sharedSubscribers + ", multiLevelSharedSubscribers=" + multiLevelSharedSubscribers + ", subscriptionContext="
        + subscriptionContext + ", modified=" + modified + "]";
  }

  /**
   * Writes only this node's record and only when modified; children are saved by their own save
   * calls. The same storage choice as loadRoot applies: TxLog when present, else the AgentServer
   * transaction.
   */
  public void save() throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttSubscriptionNode.save() " + this);
    }
    if (modified) {
      TxLog txLog = MqttAgent.getTxLog();
      if (txLog != null) {
        txLog.save(txName, this);
      } else {
        AgentServer.getTransaction().save(this, txName.getStringValue());
      }
      modified = false;
    }
  }

  /**
   * Deletes the '+' child and keyed children first, then this node; the in-memory maps are left as
   * they are.
   */
  public void deepDelete() throws Exception {
    if (singleLevelChild != null) {
      singleLevelChild.deepDelete();
    }
    Set<Map.Entry<MqttTopicLevel, MqttSubscriptionNode>> entries = children.entrySet();
    for (Map.Entry<MqttTopicLevel, MqttSubscriptionNode> entry : entries) {
      entry.getValue().deepDelete();
    }
    delete();
  }

  /**
   * Clears modified after removing the record so a later save does not write the deleted node back
   * unless it changes again.
   */
  public void delete() throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttSubscriptionNode.delete() " + this);
    }
    unregisterJmx();
    TxLog txLog = MqttAgent.getTxLog();
    if (txLog != null) {
      txLog.delete(txName);
    } else {
      AgentServer.getTransaction().delete(txName.getStringValue());
    }
    modified = false;
  }

  /**
   * Registers under jmxName, which must already be set by the parent or loadRoot.
   */
  public void registerJmx() {
    if (!mbeanRegistered) {
      MqttAgent.registerMBean(this, jmxName);
      mbeanRegistered = true;
    }
  }

  public void unregisterJmx() {
    if (mbeanRegistered) {
      MqttAgent.unregisterMBean(jmxName);
      mbeanRegistered = false;
    }
  }

  /**
   * Adds, for each node of the subtree in pre-order, its exact filter when it has subscribers or
   * shared groups, then its '#' filter when it has '#' entries. Example: a node a/+ holding both
   * kinds adds a/+ and then a/+/#.
   */
  void replicateSubscriptions(List<String> topicFilters) {
    if (subscribers.size() > 0 || sharedSubscribers.size() > 0) {
      topicFilters.add(getTopicFilter(false));
    }
    if (multiLevelSubscribers.size() > 0 || multiLevelSharedSubscribers.size() > 0) {
      topicFilters.add(getTopicFilter(true));
    }
    if (singleLevelChild != null) {
      singleLevelChild.replicateSubscriptions(topicFilters);
    }
    Set<Map.Entry<MqttTopicLevel, MqttSubscriptionNode>> entries = children.entrySet();
    for (Map.Entry<MqttTopicLevel, MqttSubscriptionNode> entry : entries) {
      entry.getValue().replicateSubscriptions(topicFilters);
    }
  }

  /**
   * Recursively loads the sub-tree of this node, then removes the empty nodes.
   * When the children were not stored with this node, they are found from the
   * list of transaction names starting with this node's name.
   *
   * @param clusterTopicUnsubscribe
   *          if not null, receives the topic filters of this sub-tree without
   *          replicated subscribers.
   * @param subTxNames
   *          transaction names below this node, or null to list them.
   */
  private void load(List<String> clusterTopicUnsubscribe, String[] subTxNames) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttSubscriptionNode.load() " + this);
    }
    // Children were not stored with this node.
    if (children == null) {
      // subTxNames is fetched once at the first node lacking stored children and passed down, so
      // deeper levels reuse the same list instead of listing again.
      children = new HashMap<MqttTopicLevel, MqttSubscriptionNode>();
      if (subTxNames == null) {
        subTxNames = AgentServer.getTransaction().getList(txName.getStringValue() + '/');
      }
      // Search the direct children among the listed names
      for (int i = 0; i < subTxNames.length; i++) {
        String subTxName = subTxNames[i];
        if (subTxName != null) {
          // Keep only names without any further level
          int txNameLength = txName.getStringValue().length();
          // Keeps only names with no further slash after this node's prefix. Example with txName
          // R: for R/a the search from index 2 finds nothing, so a is a direct child; for R/a/b it
          // finds index 3, so that name is left for the load of R/a.
          int slashIndex = subTxName.indexOf('/', txNameLength + 1);
          if (slashIndex < 0) {
            // The topic level is what follows this node's name
            String topicNameStr = subTxName.substring(txNameLength + 1);
            MqttTopicLevel topicName = new MqttTopicLevel(topicNameStr.toCharArray(), 0, topicNameStr.length());
            MqttSubscriptionNode node = loadChild(topicName);
            if (node != null) {
              children.put(topicName, node);
            }

            // This name is handled, skip it in the deeper levels
            subTxNames[i] = null;
          }
        }
      }
    }

    // Fills the null values left by decode in place and then loads each child's own subtree, so
    // the whole tree is read before any cleanup runs.
    Iterator<Map.Entry<MqttTopicLevel, MqttSubscriptionNode>> iterator = children.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<MqttTopicLevel, MqttSubscriptionNode> entry = iterator.next();
      MqttTopicLevel topicName = entry.getKey();
      MqttSubscriptionNode node = entry.getValue();
      // Only the key was decoded, the node itself is not loaded yet.
      if (node == null) {
        node = loadChild(topicName);
        if (node != null) {
          entry.setValue(node);
        }
      }
      if (node != null) {
        node.load(clusterTopicUnsubscribe, subTxNames);
      }
    }

    // Decode only created an empty object to mark that a '+' child exists; the real node is read
    // from its own record here and linked back to this one.
    if (singleLevelChild != null) {
      // Calculate the name of the child.
      ObjectId childTxName = getSingleLevelChildTxName();
      // Calculate its JMX name.
      String childJmxName = getChildJmxName("+");
      TxLog txLog = MqttAgent.getTxLog();
      if (txLog != null) {
        singleLevelChild = (MqttSubscriptionNode) txLog.load(childTxName);
      } else {
        singleLevelChild = (MqttSubscriptionNode) AgentServer.getTransaction().load(childTxName.toString());
      }
      singleLevelChild.txName = childTxName;
      singleLevelChild.jmxName = childJmxName;
      singleLevelChild.parent = this;
      singleLevelChild.load(clusterTopicUnsubscribe, subTxNames);
    }

    // Adds filters in post-order, children before their parent. Example: a node a/b with no
    // replicated subscribers of either kind adds a/b/# and then a/b.
    if (clusterTopicUnsubscribe != null) {
      if (replicatedMultiLevelSubscriberCount == 0) {
        clusterTopicUnsubscribe.add(getTopicFilter(true));
      }
      if (replicatedSubscriberCount == 0) {
        clusterTopicUnsubscribe.add(getTopicFilter(false));
      }
    }

    // Runs after the whole subtree is loaded, so emptiness is judged on fully read nodes.
    cleanEmptyNodes();

    // cleanEmptyNodes does not visit the '+' child, so it is pruned here and this node saved again
    // if it changed.
    if (singleLevelChild != null) {
      singleLevelChild.cleanEmptyNodes();
      if (singleLevelChild.isEmpty()) {
        // Delete this node from database
        singleLevelChild.delete();
        singleLevelChild = null;
        modified = true;
      }
      save();
    }
  }

  /**
   * Returns null and logs a warning when no record exists; otherwise the node gets its names,
   * level and parent, with modified cleared since it matches storage.
   */
  private MqttSubscriptionNode loadChild(MqttTopicLevel topicName) throws Exception {
    // Calculate the name of the child.
    ObjectId childTxName = getChildTxName(topicName);
    // Calculate its JMX name.
    String childJmxName = getChildJmxName(topicName.toString());
    TxLog txLog = MqttAgent.getTxLog();
    MqttSubscriptionNode node;
    if (txLog != null) {
      node = (MqttSubscriptionNode) txLog.load(childTxName);
    } else {
      node = (MqttSubscriptionNode) AgentServer.getTransaction().load(childTxName.getStringValue());
    }
    if (node != null) {
      node.txName = childTxName;
      node.jmxName = childJmxName;
      node.topicLevel = topicName;
      node.parent = this;
      node.modified = false;
    } else {
      if (logger.isLoggable(BasicLevel.WARN)) {
        logger.log(BasicLevel.WARN, "Node not found: " + childTxName);
      }
    }
    return node;
  }

  /**
   * Prunes bottom-up: each child cleans its own children before it is tested, so a chain emptied
   * from its leaf is removed in one pass. The entry is removed through the iterator to keep the
   * loop valid, and this node is then saved if anything was removed.
   */
  private void cleanEmptyNodes() throws Exception {
    Iterator<Map.Entry<MqttTopicLevel, MqttSubscriptionNode>> iterator = children.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<MqttTopicLevel, MqttSubscriptionNode> entry = iterator.next();
      MqttSubscriptionNode node = entry.getValue();

      node.cleanEmptyNodes();

      if (node.isEmpty()) {
        // Delete this node from database
        node.delete();
        iterator.remove();
        modified = true;
      }
    }
    save();
  }

  /**
   * Collects levels from this node up to, but not including, the root, then joins them with
   * slashes. Example: root→a→'+'→b gives a/+/b, or a/+/b/# for multiLevel. At the root the result
   * is # for multiLevel and an empty string otherwise.
   */
  private String getTopicFilter(boolean multiLevel) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttSubscriptionNode[" + topicLevel + "].getTopicFilter(" + multiLevel + ')');
    }
    StringBuffer buf = new StringBuffer();
    ArrayList<MqttTopicLevel> levels = new ArrayList<MqttTopicLevel>();
    MqttSubscriptionNode current = this;
    while (current.parent != null) {
      levels.add(0, current.topicLevel);
      current = current.parent;
    }
    if (levels.size() > 0) {
      for (int i = 0; i < levels.size(); i++) {
        MqttTopicLevel topicLevel = levels.get(i);
        if (topicLevel == null) {
          buf.append('+');
        } else {
          buf.append(topicLevel.getValue(), topicLevel.getOffset(), topicLevel.getLength());
        }
        if (i < levels.size() - 1) {
          buf.append('/');
        }
      }
    }
    if (multiLevel) {
      if (buf.length() > 0) {
        buf.append('/');
      }
      buf.append('#');
    }
    return buf.toString();
  }

  /**
   * Constant id this type reports to the encoding framework.
   */
  public int getEncodableClassId() {
    return 262150;
  }

  /**
   * Must add up exactly what encode writes: one byte per boolean, four per count, plus each stored
   * entry. Example: an empty node with no children gives 1+4+1+4+4+4+4+1+4+4 = 31. Clean
   * subscribers are skipped here just as in encode.
   */
  public int getEncodedSize() throws Exception {
    int encodedSize = 1;
    // At 100 or more children only the flag byte is counted.
    if (children.size() < CHILDREN_NODE_COUNT_MAX) {
      encodedSize = encodedSize + 4;
      Iterator<MqttTopicLevel> keys = children.keySet().iterator();
      while (keys.hasNext()) {
        encodedSize += keys.next().getEncodedSize();
      }
    }

    encodedSize = encodedSize + 1;

    encodedSize = encodedSize + 4;
    Iterator<MqttSubscriberContext> it = subscribers.values().iterator();
    while (it.hasNext()) {
      MqttSubscriberContext sc = it.next();
      if (!sc.isClean()) {
        encodedSize = encodedSize + sc.getEncodedSize();
      }
    }
    encodedSize = encodedSize + 4;
    Iterator<MqttSharedSubscriberContext> itShared = sharedSubscribers.values().iterator();
    while (itShared.hasNext()) {
      MqttSharedSubscriberContext sc = itShared.next();
      if (!sc.isClean()) {
        encodedSize = encodedSize + sc.getEncodedSize();
      }
    }

    encodedSize = encodedSize + 4;
    it = multiLevelSubscribers.values().iterator();
    while (it.hasNext()) {
      MqttSubscriberContext sc = it.next();
      if (!sc.isClean()) {
        encodedSize = encodedSize + sc.getEncodedSize();
      }
    }
    encodedSize = encodedSize + 4;
    itShared = multiLevelSharedSubscribers.values().iterator();
    while (itShared.hasNext()) {
      MqttSharedSubscriberContext sc = itShared.next();
      if (!sc.isClean()) {
        encodedSize = encodedSize + sc.getEncodedSize();
      }
    }
    encodedSize = encodedSize + 1;
    if (subscriptionContext != null) encodedSize = encodedSize + subscriptionContext.getEncodedSize();

    encodedSize = encodedSize + 4;
    Iterator<AgentId> it2 = cluster.iterator();
    while (it2.hasNext()) {
      AgentId aid = it2.next();
      encodedSize = encodedSize + aid.getEncodedSize();
    }
    encodedSize = encodedSize + 4;
    it2 = multiLevelCluster.iterator();
    while (it2.hasNext()) {
      AgentId aid = it2.next();
      encodedSize = encodedSize + aid.getEncodedSize();
    }

    return encodedSize;
  }

  /**
   * Writes only child keys, never the children themselves, since each child is its own record.
   * Clean subscribers are left out, and the counts written are those of non-clean entries, so
   * every count matches the entries that follow it.
   */
  public void encode(Encoder encoder) throws Exception {
    if (children.size() < CHILDREN_NODE_COUNT_MAX) {
      encoder.encodeBoolean(true);
      encoder.encode32(children.size());
      Iterator<MqttTopicLevel> keys = children.keySet().iterator();
      while (keys.hasNext()) {
        keys.next().encode(encoder);
      }
    } else {
      // too many children: they are found from the transaction names on load
      encoder.encodeBoolean(false);
    }

    // Only presence is stored; load reads the '+' child from its own record.
    if (singleLevelChild != null) {
      encoder.encodeBoolean(true);
    } else {
      encoder.encodeBoolean(false);
    }

    // Counted in a first pass because the count must come before the entries in the stream.
    int persistentSubscriberCount = 0;
    Iterator<MqttSubscriberContext> it = subscribers.values().iterator();
    while (it.hasNext()) {
      MqttSubscriberContext sc = it.next();
      if (!sc.isClean()) {
        persistentSubscriberCount++;
      }
    }
    encoder.encode32(persistentSubscriberCount);

    it = subscribers.values().iterator();
    while (it.hasNext()) {
      MqttSubscriberContext sc = it.next();
      if (!sc.isClean()) {
        sc.encode(encoder);
      }
    }

    int persistentSharedSubscriberCount = 0;
    Iterator<MqttSharedSubscriberContext> itShared = sharedSubscribers.values().iterator();
    while (itShared.hasNext()) {
      MqttSharedSubscriberContext sc = itShared.next();
      if (!sc.isClean()) {
        persistentSharedSubscriberCount++;
      }
    }
    encoder.encode32(persistentSharedSubscriberCount);

    itShared = sharedSubscribers.values().iterator();
    while (itShared.hasNext()) {
      MqttSharedSubscriberContext sc = itShared.next();
      if (!sc.isClean()) {
        sc.encode(encoder);
      }
    }

    int persistentMultiLevelSubscriberCount = 0;
    it = multiLevelSubscribers.values().iterator();
    while (it.hasNext()) {
      MqttSubscriberContext sc = it.next();
      if (!sc.isClean()) {
        persistentMultiLevelSubscriberCount++;
      }
    }
    encoder.encode32(persistentMultiLevelSubscriberCount);

    it = multiLevelSubscribers.values().iterator();
    while (it.hasNext()) {
      MqttSubscriberContext sc = it.next();
      if (!sc.isClean()) {
        sc.encode(encoder);
      }
    }

    int persistentMultiLevelSharedSubscriberCount = 0;
    itShared = multiLevelSharedSubscribers.values().iterator();
    while (itShared.hasNext()) {
      MqttSharedSubscriberContext sc = itShared.next();
      if (!sc.isClean()) {
        persistentMultiLevelSharedSubscriberCount++;
      }
    }
    encoder.encode32(persistentMultiLevelSharedSubscriberCount);

    itShared = multiLevelSharedSubscribers.values().iterator();
    while (itShared.hasNext()) {
      MqttSharedSubscriberContext sc = itShared.next();
      if (!sc.isClean()) {
        sc.encode(encoder);
      }
    }

    // A boolean flag tells decode whether an agent id follows.
    if (subscriptionContext != null) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "encode subscriptionContext=" + subscriptionContext);
      }
      encoder.encodeBoolean(true);
      subscriptionContext.encode(encoder);
    } else {
      encoder.encodeBoolean(false);
    }
    encoder.encode32(cluster.size());
    Iterator<AgentId> it2 = cluster.iterator();
    while (it2.hasNext()) {
      AgentId aid = it2.next();
      aid.encode(encoder);
    }
    encoder.encode32(multiLevelCluster.size());
    it2 = multiLevelCluster.iterator();
    while (it2.hasNext()) {
      AgentId aid = it2.next();
      aid.encode(encoder);
    }
  }

  /**
   * Reads fields in exactly encode's order. The replicated counters are only increased here, so
   * they are correct only on a fresh instance such as one made by Factory. Parent links, names and
   * child nodes are left for load.
   */
  public void decode(Decoder decoder) throws Exception {
    boolean childrenAreStored = decoder.decodeBoolean();
    if (childrenAreStored) {
      int size = decoder.decode32();
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "decode size=" + size);
      }
      children = new HashMap<MqttTopicLevel, MqttSubscriptionNode>();

      for (int i = 0; i < size; i++) {
        MqttTopicLevel tl = new MqttTopicLevel();
        tl.decode(decoder);
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "decode topicName=" + tl);
        }
        // the child node is loaded later
        children.put(tl, null);
      }
    } else {
      // Null tells load to find the children by listing transaction names.
      children = null;
    }
    boolean isNotNull = decoder.decodeBoolean();
    // An empty node that only records that a '+' child exists; load replaces it with the stored
    // one.
    if (isNotNull) singleLevelChild = new MqttSubscriptionNode();

    int size = decoder.decode32();
    subscribers = new HashMap<String, MqttSubscriberContext>();
    for (int i = 0; i < size; i++) {
      MqttSubscriberContext msc = new MqttSubscriberContext();
      msc.decode(decoder);
      subscribers.put(msc.getId(), msc);
      if (msc.isReplicated()) {
        replicatedSubscriberCount++;
      }
    }

    size = decoder.decode32();
    sharedSubscribers = new HashMap<String, MqttSharedSubscriberContext>();
    for (int i = 0; i < size; i++) {
      MqttSharedSubscriberContext msc = new MqttSharedSubscriberContext();
      msc.decode(decoder);
      sharedSubscribers.put(msc.getShareName(), msc);
      if (msc.isReplicated()) {
        replicatedSubscriberCount++;
      }
    }

    size = decoder.decode32();
    multiLevelSubscribers = new HashMap<String, MqttSubscriberContext>();
    for (int i = 0; i < size; i++) {
      MqttSubscriberContext msc = new MqttSubscriberContext();
      msc.decode(decoder);
      multiLevelSubscribers.put(msc.getId(), msc);
      if (msc.isReplicated()) {
        replicatedMultiLevelSubscriberCount++;
      }
    }

    size = decoder.decode32();
    multiLevelSharedSubscribers = new HashMap<String, MqttSharedSubscriberContext>();
    for (int i = 0; i < size; i++) {
      MqttSharedSubscriberContext msc = new MqttSharedSubscriberContext();
      msc.decode(decoder);
      multiLevelSharedSubscribers.put(msc.getShareName(), msc);
      if (msc.isReplicated()) {
        replicatedMultiLevelSubscriberCount++;
      }
    }

    isNotNull = decoder.decodeBoolean();
    if (isNotNull) {
      subscriptionContext = new AgentId((short) 0, (short) 0, 0);
      subscriptionContext.decode(decoder);
    }

    size = decoder.decode32();
    cluster = new HashSet<AgentId>();
    for (int i = 0; i < size; i++) {
      AgentId aid = new AgentId((short) 0, (short) 0, 0);
      aid.decode(decoder);
      cluster.add(aid);
    }

    size = decoder.decode32();
    multiLevelCluster = new HashSet<AgentId>();
    for (int i = 0; i < size; i++) {
      AgentId aid = new AgentId((short) 0, (short) 0, 0);
      aid.decode(decoder);
      multiLevelCluster.add(aid);
    }
  }

  /**
   * Supplies empty nodes that decode then fills.
   */
  public static class Factory implements EncodableFactory {
    public Encodable createEncodable() {
      return new MqttSubscriptionNode();
    }
  }

  /**
   * MBean operation that simply unregisters this node.
   */
  public void unregisterMBean() {
    unregisterJmx();
  }

  /**
   * Registers only the direct children and the '+' child; deeper levels are registered when this
   * is called on those nodes.
   */
  public void displaySubLevels() {
    Iterator<MqttSubscriptionNode> values = children.values().iterator();
    while (values.hasNext()) {
      MqttSubscriptionNode node = values.next();
      node.registerJmx();
    }
    if (singleLevelChild != null) {
      singleLevelChild.registerJmx();
    }
  }

}
