/*
 * Decides whether MQTT clients may connect, subscribe, unsubscribe and publish, using a password
 * table and per-user topic rules read from two files. init must run before any check, since it
 * creates the lock and both tables; it loads the files, starts a periodic timer task and registers
 * the JMX bean. The timer task compares file modification times and, when either file changed,
 * rebuilds the tables and swaps them in under the write lock. Every check holds the read lock for
 * its whole lookup. Topic decisions walk a user's read or write rule tree level by level in check,
 * and refusals are counted for the bean, except for unsubscribe.
 */
package com.talvevik.jorammq.mqtt.accesscontrol;

import com.talvevik.jorammq.mqtt.MqttAccessControl;
import com.talvevik.jorammq.mqtt.MqttConnection;
import com.talvevik.jorammq.mqtt.MqttServer;
import com.talvevik.jorammq.mqtt.MqttTopicFilter;
import com.talvevik.jorammq.mqtt.MqttTopicLevel;
import com.talvevik.jorammq.mqtt.MqttTopicPath;
import com.talvevik.jorammq.mqtt.adapter.MqttAdapter;
import com.talvevik.jorammq.mqtt.codec.CONNECT;
import com.talvevik.jorammq.mqtt.codec.PUBLISH;
import com.talvevik.jorammq.mqtt.codec.SUBSCRIBE;
import com.talvevik.jorammq.mqtt.codec.UNSUBSCRIBE;

import fr.dyade.aaa.common.Debug;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.TimerTask;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public class DefaultMqttAccessControl implements MqttAccessControl, DefaultMqttAccessControlMBean {

  /** Logger */
  public static Logger logger = Debug.getLogger(DefaultMqttAccessControl.class.getName());

  /**
   * Server property naming the password file; init reads it through mqttServer.getProperty with
   * the default below.
   */
  final static String PASSWORD_FILE_PATH_PROPERTY = "com.talvevik.jorammq.mqtt.accesscontrol.password.file"; 
  /** see {@link DefaultMqttAccessControlMBean#getPasswordFilePath()} */
  final static String DFLT_PASSWORD_FILE_PATH = "./conf/passwd.properties";
  private String passwordFilePath;
  @Override
  public String getPasswordFilePath() {
    return passwordFilePath;
  }
  private File passwordFile;
  /**
   * Modification time last accepted for the password file; checkUpdate reloads only when
   * lastModified is later than this.
   */
  private long passwordFileDate;

  final static String ACL_FILE_PATH_PROPERTY = "com.talvevik.jorammq.mqtt.accesscontrol.acl.file";
  /** see {@link DefaultMqttAccessControlMBean#getAclFilePath()} */
  final static String DFLT_ACL_FILE_PATH = "./conf/acl.xml";
  private String aclFilePath;
  @Override
  public String getAclFilePath() {
    return aclFilePath;
  }
  private File aclFile;
  /**
   * Starts at init time, so an ACL file untouched since before startup is not reparsed;
   * File.lastModified gives 0 for a missing file, which never triggers a reload.
   */
  private long aclFileDate;

  /** see {@link DefaultMqttAccessControlMBean#getUpdatePeriod()} */
  final static String UPDATE_PERIOD_PROPERTY = "com.talvevik.jorammq.mqtt.accesscontrol.update.period";
  /** see {@link DefaultMqttAccessControlMBean#getUpdatePeriod()} */
  final static int DFLT_UPDATE_PERIOD = 30000;
  
  /**
   * Milliseconds between update checks, passed to Timer.schedule as both the first delay and the
   * period.
   */
  private int updatePeriod = DFLT_UPDATE_PERIOD;
  @Override
  public int getUpdatePeriod() {
    return updatePeriod;
  }
  @Override
  public void setUpdatePeriod(int updatePeriod) {
    // A TimerTask cannot be scheduled twice, so after init a fresh task is scheduled with the new
    // period before the old one is cancelled, leaving no gap. Before init the value is only
    // stored, and init then overwrites it from the server property.
    if (initialized) {
      UpdateTask task = new UpdateTask();
      mqttServer.getTimer().schedule(task, updatePeriod, updatePeriod);
      updateTask.cancel();
      updateTask = task;
    }
    this.updatePeriod = updatePeriod;
  }
  
  private Properties passwords;
  /**
   * Maps a user name to that user's client id and topic rules, as filled by MqttAclParser;
   * checkUpdate replaces the whole map rather than editing it.
   */
  private HashMap<String,MqttUser> mqttUsers;
  private UpdateTask updateTask;
  /**
   * Guards the passwords and mqttUsers references: checks take the read lock, and checkUpdate
   * takes the write lock only to swap them.
   */
  private ReadWriteLock updateLock;
  private MqttServer mqttServer;
  
  DefaultMqttAccessControl(MqttServer mqttServer) {
    this.mqttServer = mqttServer;
    
    // Optional comma-separated prefixes; entries are trimmed, so "test-, probe" yields "test-" and
    // "probe".
    String list = mqttServer.getProperty(LOG_FORBIDDEN_CLIENT_ID_PREFIX, null);
    if (list != null) {
      skipLogConnectClientIdlist = list.split(LIST_SEPARATOR);
      for (int i=0; i<skipLogConnectClientIdlist.length; i++) skipLogConnectClientIdlist[i] = skipLogConnectClientIdlist[i].trim();
    }
    
    list = mqttServer.getProperty(LOG_FORBIDDEN_USER_PREFIX, null);
    if (list != null) {
      skipLogConnectUserlist = list.split(LIST_SEPARATOR);
      for (int i=0; i<skipLogConnectUserlist.length; i++) skipLogConnectUserlist[i] = skipLogConnectUserlist[i].trim();
    }

    // Created here but only scheduled by init; close cancels it.
    updateTask = new UpdateTask();
  }
  
  /**
   * Appends ",manager=AccessControl" to the adapter's server prefix; registerMBean and
   * unregisterMBean both build the name here, so the two names always match.
   */
  public static String getMBeanName() {
    StringBuffer buf = new StringBuffer();
    MqttAdapter.appendServerPrefix(buf);
    buf.append(',').append("manager").append('=').append("AccessControl");
    return buf.toString();
  }

  public void registerMBean() {
    MqttAdapter.getAdapter().registerMBean(this, getMBeanName());
  }

  public void unregisterMBean() {
    MqttAdapter.getAdapter().unregisterMBean(getMBeanName());
  }
  
  public void init() throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))  logger.log(BasicLevel.DEBUG, "DefaultMqttAccessControl.init()");
    
    // Both stamps start at the current time, so the timer reloads only files modified after this
    // point.
    passwordFileDate = System.currentTimeMillis();
    aclFileDate = passwordFileDate;
    
    updateLock = new ReentrantReadWriteLock();

    passwordFilePath = mqttServer.getProperty(PASSWORD_FILE_PATH_PROPERTY, DFLT_PASSWORD_FILE_PATH);
    passwordFile = new File(passwordFilePath);
    // Passwords must be loaded before the ACL parse, which takes them as an argument.
    passwords = Password.loadPasswords(passwordFile);

    mqttUsers = new HashMap<String,MqttUser>();
    // The parser fills mqttUsers directly; an exception from either load leaves init, so
    // initialized stays false and no timer is scheduled.
    MqttAclParser parser = new MqttAclParser(mqttUsers);
    aclFilePath = mqttServer.getProperty(ACL_FILE_PATH_PROPERTY, DFLT_ACL_FILE_PATH);
    aclFile = new File(aclFilePath);
    parser.parse(aclFilePath, passwords);

    updatePeriod = mqttServer.getInteger(UPDATE_PERIOD_PROPERTY, DFLT_UPDATE_PERIOD);
    // Delay and period are both updatePeriod, so the first reload check runs one period after
    // init.
    mqttServer.getTimer().schedule(updateTask, updatePeriod, updatePeriod);

    registerMBean();
    
    // Set last, so isInitialized reports true only after both files were parsed, the timer was
    // started and the bean was registered.
    initialized = true;
  }

  private boolean initialized = false;
  /** see {@link DefaultMqttAccessControlMBean#isInitialized()} */
  @Override
  public boolean isInitialized() {
    return initialized;
  }

  /**
   * Builds new tables outside the lock and swaps the references under the write lock, so a check
   * never sees a half-built table. The ACL is reparsed when either file changed, as its generic
   * rules apply to the users of the password file.
   */
  private void checkUpdate() throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "DefaultMqttAccessControl.checkUpdate()");
    
    Properties updatedPasswords = null;
    // The password file is reloaded only when its modification time has moved past the last
    // accepted stamp.
    if (passwordFile.lastModified() > passwordFileDate) {
      updatedPasswords = Password.loadPasswords(passwordFile);
    }

    HashMap<String,MqttUser> updatedMqttUsers = null;
    // The ACL is also reparsed when only the passwords changed, using the new password table when
    // there is one.
    if ((aclFile.lastModified() > aclFileDate) || (updatedPasswords != null)) {
      updatedMqttUsers = new HashMap<String,MqttUser>();
      MqttAclParser parser = new MqttAclParser(updatedMqttUsers);
      if (updatedPasswords == null) {
        parser.parse(aclFilePath, passwords);
      } else {
        parser.parse(aclFilePath, updatedPasswords);
      }
      // Stamps advance only after a successful parse; if loading or parsing throws, they stay put
      // and the next run retries both files.
      aclFileDate = aclFile.lastModified();
      if (updatedPasswords != null) passwordFileDate = passwordFile.lastModified();
     }

    // Nothing is locked when neither file changed.
    if ((updatedPasswords != null) || (updatedMqttUsers != null)) {
      updateLock.writeLock().lock();
      try {
        if (updatedPasswords != null) {
          passwords = updatedPasswords;
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, "Updated passwords: " + passwords.stringPropertyNames());
          }
        }
        if (updatedMqttUsers != null) {
          mqttUsers = updatedMqttUsers;
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, "Updated mqttUsers: " + mqttUsers);
          }
        }
      } finally {
        updateLock.writeLock().unlock();
      }
    }
  }

  /**
   * Count of refused connections, exposed through the bean.
   */
  private int failedConnect = 0;
  /** see {@link DefaultMqttAccessControlMBean#getFailedConnect()} */
  @Override
  public int getFailedConnect() {
    return failedConnect;
  }
  
  private static final String LIST_SEPARATOR = ",";
  private static final String LOG_FORBIDDEN_CLIENT_ID_PREFIX = "com.talvevik.jorammq.mqtt.accesscontrol.skipLogConnectClientIdlist";
  private static final String LOG_FORBIDDEN_USER_PREFIX = "com.talvevik.jorammq.mqtt.accesscontrol.skipLogConnectUserlist";

  String[] skipLogConnectClientIdlist = null;
  String[] skipLogConnectUserlist = null;

  /**
   * Returns false when the client id or the user name starts with any non-empty configured prefix,
   * and such connections are then not logged on success. Example: with the client id prefix
   * "probe", client "probe-7" is not logged, while "app-1" is, unless its user matches a user
   * prefix. Empty entries, as from "a,,b", are skipped because every string starts with the empty
   * string.
   */
  private boolean isLoggableConnection(CONNECT connect) {
    if (skipLogConnectClientIdlist != null && connect.clientId() != null) {
      String clientId = connect.clientId().toString();
      for (String skipClientId : skipLogConnectClientIdlist) {
        if((!skipClientId.isEmpty()) && clientId.startsWith(skipClientId)) {
         return false;
        }
      }
    }
     
    if (skipLogConnectUserlist != null && connect.userName() != null) {
      String user = connect.userName().toString();
      for (String skipUser : skipLogConnectUserlist) {
        if((!skipUser.isEmpty()) && user.startsWith(skipUser)) {
         return false;
        }
      }
    }
    return true;
  }

  /**
   * Checks run in a fixed order and stop at the first refusal, each logged with its reason and
   * counted: user name present, password present, user in the password table, password matching,
   * user having an access rule, then client id. The tables are read under the read lock, so a
   * concurrent reload cannot swap them midway.
   */
  public boolean checkConnect(CONNECT connect, X509Certificate[] clientCertificateChain, MqttConnection context) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "DefaultMqttAccessControl.checkConnect(" + connect + ')');
      if ((clientCertificateChain != null) && (clientCertificateChain.length > 0)) {
        logger.log(BasicLevel.DEBUG, clientCertificateChain[0].toString());
      }
      logger.log(BasicLevel.DEBUG, "" + context.getRemoteHostAddress());
    }
  
    // Checks user, password and client Id
    if (connect.userName() == null) {
      logger.log(BasicLevel.INFO, "DefaultMqttAccessControl.checkConnect(" + connect.clientId() + "): cannot authenticate null user from " + context.getRemoteHostAddress());
      failedConnect++;
      return false;
    }

    String userName = connect.userName().toString();
    if (connect.password() == null) {
      logger.log(BasicLevel.INFO, "DefaultMqttAccessControl.checkConnect(" + connect.clientId() + "): authentication failed (1) for user " + connect.userName() + " from " + context.getRemoteHostAddress());
      failedConnect++;
      return false;
    }

    String password = connect.password().toString();

    // Looks user informations
    updateLock.readLock().lock();
    try {
      // Check password
      String expectedPassword = passwords.getProperty(userName);
      if (expectedPassword == null) {
        logger.log(BasicLevel.INFO, "DefaultMqttAccessControl.checkConnect(" + connect.clientId() + "): authentication failed (2) for user " + connect.userName() + " from " + context.getRemoteHostAddress());
        failedConnect++;
        return false;
      }

      // The stored value holds the salt and digest of the password (Password.matches).
      if (! Password.matches(password, expectedPassword)) {
        logger.log(BasicLevel.INFO, "DefaultMqttAccessControl.checkConnect(" + connect.clientId() + "): authentication failed (3) for user " + connect.userName() + " from " + context.getRemoteHostAddress());
        failedConnect++;
        return false;
      }

      // The success message is written once the password matches, before the access rule is looked
      // up, so it can precede a refusal.
      if (logger.isLoggable(BasicLevel.INFO)) {
        if (isLoggableConnection(connect)) {
          logger.log(BasicLevel.INFO, "DefaultMqttAccessControl.checkConnect(" + connect.clientId() + "): authentication successful for user " + connect.userName() + " from " + context.getRemoteHostAddress());
        }
      }

      MqttUser uc = mqttUsers.get(userName);
      if (uc == null) {
        logger.log(BasicLevel.INFO, "DefaultMqttAccessControl.checkConnect(" + connect.clientId() + "): no access rule defined for user " + connect.userName() + " from " + context.getRemoteHostAddress());
        failedConnect++;
        return false;
      }

      // Here, connection is authenticated, let's check clientId
      if (connect.clientId() == null) {
        if (uc.getClientIdPrefixListSize() > 0) {
          logger.log(BasicLevel.INFO, "DefaultMqttAccessControl.checkConnect(" + connect.clientId() + "): unauthorized dynamic client identifier for user " + connect.userName() + " from " + context.getRemoteHostAddress());
          failedConnect++;
          return false;
        } else {
          return true;
        }
      } else {
        if (uc.checkClientId(connect.clientId().toString()))
          return true;

        logger.log(BasicLevel.INFO, "DefaultMqttAccessControl.checkConnect(" + connect.clientId() + "): unauthorized client identifier for user " + connect.userName() + " from " + context.getRemoteHostAddress());
        failedConnect++;
        return false;
      }
    } finally {
      updateLock.readLock().unlock();
    }
  }

  private int failedSubscribe = 0;
  /** see {@link DefaultMqttAccessControlMBean#getFailedSubscribe()} */
  @Override
  public int getFailedSubscribe() {
    return failedSubscribe;
  }
  
  /**
   * Every filter must pass; the first refused filter refuses the whole request and is counted
   * once.
   */
  public boolean checkSubscribe(MqttTopicFilter[] subscriptionTopicFilters, SUBSCRIBE subscribe, CONNECT connect, X509Certificate[] clientCertificateChain) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "DefaultMqttAccessControl.checkSubscribe(" + subscribe + ',' + connect + ')');
    
    updateLock.readLock().lock();
    try {
      // Precondition: the connection carries a user name, which checkConnect demands.
      MqttUser uc = mqttUsers.get(connect.userName().toString());
      if (uc == null) {
        logger.log(BasicLevel.INFO, "DefaultMqttAccessControl.checkSubscribe(): no ACL for client identifier \"" + connect.clientId() + "\" (" + connect.userName() + ")");
        failedSubscribe++;
        return false;
      }

      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "DefaultMqttAccessControl.checkSubscribe(): Read ACL=" + uc.getRead());

      for (MqttTopicFilter tf : subscriptionTopicFilters) {
        if (! check(uc.getRead(), tf.getPath(), tf.isMultiLevel(), 0)) {
          logger.log(BasicLevel.INFO, "DefaultMqttAccessControl.checkSubscribe(): Read ACL for client identifier \"" + connect.clientId() + "\" (" + connect.userName() + ") not set for " + tf.getTopicName());
          failedSubscribe++;
          return false;
        }
      }
      return true;
    } finally {
      updateLock.readLock().unlock();
    }
  }

  /**
   * Single-filter form of the check above, against the same read rules.
   */
  public boolean checkSubscribe(MqttTopicFilter subscriptionTopicFilter,  SUBSCRIBE subscribe, CONNECT connect, X509Certificate[] clientCertificateChain) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "DefaultMqttAccessControl.checkSubscribe(" + subscriptionTopicFilter + ',' + subscribe + ',' + connect + ')');
    
    updateLock.readLock().lock();
    try {
      MqttUser uc = mqttUsers.get(connect.userName().toString());
      if (uc == null) {
        logger.log(BasicLevel.INFO, "DefaultMqttAccessControl.checkSubscribe(): no ACL for client identifier \"" + connect.clientId() + "\" (" + connect.userName() + ")");
        failedSubscribe++;
        return false;
      }

      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "DefaultMqttAccessControl.checkSubscribe(): Read ACL=" + uc.getRead());

      if (check(uc.getRead(), subscriptionTopicFilter.getPath(), subscriptionTopicFilter.isMultiLevel(), 0)) {
        return true;
      } else {
        logger.log(BasicLevel.INFO, "DefaultMqttAccessControl.checkSubscribe(): Read ACL for client identifier \"" + connect.clientId() + "\" (" + connect.userName() + ") not set for " + subscriptionTopicFilter.getTopicName());
        failedSubscribe++;
        return false;
      }
    } finally {
      updateLock.readLock().unlock();
    }
  }
  
  /**
   * Unsubscribing needs the same read rights as subscribing; refusals here are logged but not
   * counted.
   */
  public boolean checkUnsubscribe(MqttTopicFilter topicFilter, UNSUBSCRIBE unsubscribe, CONNECT connect, X509Certificate[] clientCertificateChain) throws Exception {
  if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "DefaultMqttAccessControl.checkUnsubscribe(" + topicFilter + ',' + unsubscribe + ',' + connect + ')');
    
    updateLock.readLock().lock();
    try {
      MqttUser uc = mqttUsers.get(connect.userName().toString());
      if (uc == null) {
        logger.log(BasicLevel.INFO, "DefaultMqttAccessControl.checkUnsubscribe(): no ACL for client identifier \"" + connect.clientId() + "\" (" + connect.userName() + ")");
        return false;
      }

      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "DefaultMqttAccessControl.checkUnsubscribe(): Read ACL=" + uc.getRead());

      if (check(uc.getRead(), topicFilter.getPath(), topicFilter.isMultiLevel(), 0)) {
        return true;
      } else {
        logger.log(BasicLevel.INFO, "DefaultMqttAccessControl.checkUnsubscribe(): Read ACL for client identifier \"" + connect.clientId() + "\" (" + connect.userName() + ") not set for " + topicFilter.getTopicName());
        return false;
      }
    } finally {
      updateLock.readLock().unlock();
    }
  }
  
  private int failedPublish = 0;
  /** see {@link DefaultMqttAccessControlMBean#getFailedPublish()} */
  @Override
  public int getFailedPublish() {
    return failedPublish;
  }
  
  public boolean checkPublish(MqttTopicPath publicationTopicPath, PUBLISH publish, CONNECT connect, X509Certificate[] clientCertificateChain) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "DefaultMqttAccessControl.checkPublish(" + publish + ',' + connect + ')');
    
    updateLock.readLock().lock();
    try {
      MqttUser uc = mqttUsers.get(connect.userName().toString());
      if (uc == null) {
        logger.log(BasicLevel.INFO, "DefaultMqttAccessControl.checkPublish(): no ACL for client identifier \"" + connect.clientId() + "\" (" + connect.userName() + ")");
        failedPublish++;
        return false;
      }

      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "DefaultMqttAccessControl.checkPublish Write ACL=" + uc.getWrite());

      // Publication paths are matched against the write rules with isMultiLevel false, so the walk
      // succeeds when it reaches a multi-level node or ends on a node that marks that exact level.
      if (check(uc.getWrite(), publicationTopicPath.getPath(), false, 0)) {
        return true;
      } else {
        logger.log(BasicLevel.INFO, "DefaultMqttAccessControl.checkPublish(): Write ACL for client identifier \"" + connect.clientId() + "\" (" + connect.userName() + ") not set for " + publicationTopicPath.getTopicName());
        failedPublish++;
        return false;
      }
    } finally {
      updateLock.readLock().unlock();
    }
  }
  
  /**
   * Walks the rule tree along the path, one level per index, and returns true as soon as one
   * branch matches. A multi-level node accepts whatever remains; otherwise the single-level branch
   * is tried before the named child, with backtracking. Example: rules holding a/+/c and path
   * a/x/c: level a follows the child, x goes through the single-level node, c follows the child,
   * and at index 3 that node marks its own level, so the result is true.
   */
  private boolean check(TopicNode node, List<MqttTopicLevel> path, boolean isMultiLevel, int index) {
    if (node == null) return false;
    
    if (node.isMultiLevel()) {
      // topic with /# is always allowed.
      return true;
    }

    if (index < path.size()) {
      TopicNode singleLevel = node.getSingleLevel();
      MqttTopicLevel current = path.get(index);
      // A null level can only be matched through the single-level node, never through a named
      // child.
      if (current == null) {
        if (singleLevel != null) {
          return check(node.getSingleLevel(), path, isMultiLevel, index+1);
        } else {
          return false;
        }
      }

      if (singleLevel != null)
        if (check(singleLevel, path, isMultiLevel, index+1))
          return true;

      TopicNode child = node.getChild(current);
      if (child != null) {
        return check(child, path, isMultiLevel, index+1);
      }
      return false;
    } else {
      // Here (index == path.size), topic has to be checked
      if (isMultiLevel) {
        // ACL checks for topic with /#, should include /#
        return false;
      }

      // With no wildcard, the path matches only if this node marks a rule that ends at this level;
      // an intermediate node alone does not.
      return node.isThisLevel();
    }
  }

  /**
   * Unregisters the bean and stops the timer task; the tables stay as they are.
   */
  public void close() throws Exception {
    unregisterMBean();
    updateTask.cancel();
  }
  
  /**
   * Runs checkUpdate on the server timer and logs any exception as a warning, because an exception
   * escaping a TimerTask would end the timer thread; later periods retry.
   */
  class UpdateTask extends TimerTask {
    @Override
    public void run() {
      try {
        checkUpdate();
      } catch (Exception e) {
        if (logger.isLoggable(BasicLevel.WARN)) {
          logger.log(BasicLevel.WARN, "Error raised while updating access control data", e);
        }
      }
    }
  }
}
