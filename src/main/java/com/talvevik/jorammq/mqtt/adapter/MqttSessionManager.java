/*
 * Serializes MQTT client attach, detach and session-state removal through one serial dispatch
 * queue, so the maps of live sessions, resets in progress, pending attaches and session states are
 * changed only from tasks run on that queue. An attach for a client id that already has a live
 * session first rejects that session and then builds a new one. While that reset is under way,
 * further attaches for the same id are queued; when it completes, the earliest queued attach is
 * served and the later ones are stopped. attachNewSession decides whether saved state is reused
 * from memory or disk, and whether the session is present and durable. It numbers each session
 * from a persisted counter. A static per-client record of recent takeovers lets checkConnection
 * refuse clients that keep reconnecting.
 */
package com.talvevik.jorammq.mqtt.adapter;

import fr.dyade.aaa.agent.AgentId;
import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.util.AbstractTransaction;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.fusesource.hawtdispatch.Dispatch;
import org.fusesource.hawtdispatch.DispatchQueue;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public class MqttSessionManager  {
  public static Logger logger = Debug.getLogger(MqttSessionManager.class.getName());

  public static final String TMP_CLIENT_ID_PREFIX = "tmp:";

  /**
   * Live session per client id; each attach replaces the entry and detach removes it.
   */
  private HashMap<String, AbstractMqttSession> sessions;
  /**
   * Client ids whose reset is in progress: added by doAttach, removed when the new session's
   * connect callback runs; while an id is present, its attaches are queued instead of served.
   */
  private HashSet<String> resetSessions;
  /**
   * Attaches that arrived during a reset, in arrival order; drained by checkPendingAttach.
   */
  private HashMap<String,LinkedList<PendingAttach>> pendingAttachTable;
  /**
   * In-memory session states, kept for durable sessions and for states reported as present.
   */
  private HashMap<String, MqttSessionState> sessionStates;
  private DispatchQueue queue;
  private MqttAdapter adapter;
  private MqttSessionFactory sessionFactory;

  /**
   * Persisted record named MQTT_SMG holding the counter that numbers each created session.
   */
  private MqttSessionManagerState sessionManagerState;

  /**
   * Number of attaches waiting in pendingAttachTable lists: incremented per queued attach, reduced
   * by a whole list's size when that list is drained.
   */
  private int pendingSessionCount;



  private int tmpClientIdCounter;
  /**
   * Next suffix for generated client ids, seeded from the clock.
   */
  private AtomicLong assignedClientIdCounter;

  /**
   * Validates the id prefix first, so a prefix that is too long makes construction fail with
   * IllegalArgumentException before the queue or the stored state is touched.
   */
  public MqttSessionManager(MqttAdapter adapter) throws Exception {
    this.adapter = adapter;
    sessionFactory = MqttSessionFactory.newInstance();

    sessions = new HashMap<String, AbstractMqttSession>();
    resetSessions = new HashSet<String>();
    pendingAttachTable = new HashMap<String,LinkedList<PendingAttach>>();
    sessionStates = new HashMap<String, MqttSessionState>();

    initializeClientIdGenerator();

    queue = Dispatch.createQueue("session manager");

    // A null result means nothing is stored yet, so the counter starts at 0.
    sessionManagerState = MqttSessionManagerState.load("MQTT_SMG");
    if (sessionManagerState == null) {
      sessionManagerState = new MqttSessionManagerState("MQTT_SMG");
    }
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "sessionManagerState=" + this.sessionManagerState);
    }
  }

  public int getPendingAttachTableSize() {
    return pendingAttachTable.size();
  }
  
  public int getPendingSessionCount() {
    return pendingSessionCount;
  }

  public MqttAdapter getAdapter() {
    return adapter;
  }

  /**
   * The attach runs later on the queue, so this returns before it happens; attaches for one client
   * are processed in call order.
   */
  public void attach(final String clientId, final AgentId proxyId, final MqttConnectionHandler handler) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttSessionManager.attach(" + clientId + ',' + proxyId + ',' + handler + ')');
    }
    queue.execute(new Runnable() {
        public void run() {
          doAttach(clientId, proxyId, handler);
        }
      });
  }

  /**
   * Removes only the live-session entry; the state in sessionStates is kept, so a later attach can
   * reuse it.
   */
  public void detach(final String clientId) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttSessionManager.detach(" + clientId + ')');
    }
    queue.execute(new Runnable() {
        public void run() {
          sessions.remove(clientId);
        }
      });
  }

  /**
   * The callback is run by handleConnect or, if that fails, by attachNewSession's catch block. It
   * posts back to the queue before clearing the reset mark and serving queued attaches, so the
   * maps stay confined to queue tasks.
   */
  private void resetSession(final String clientId, final AgentId proxyId, final MqttConnectionHandler handler) {
    attachNewSession(clientId, proxyId, handler, new Runnable () {
        public void run() {
          queue.execute(new Runnable() {
              public void run() {
                resetSessions.remove(clientId);
                checkPendingAttach(clientId);
              }
            });
        }
      });
  }

  /**
   * Drops the in-memory state, then deletes its stored copy and unsubscribes it; if memory holds
   * no state for the id, nothing is done.
   */
  public void removeSessionState(final String clientId) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "MqttSessionManager.removeSessionState(" + clientId + ')');
    }
    queue.execute(new Runnable() {
        public void run() {
          MqttSessionState sessionState = sessionStates.remove(clientId);
          if (sessionState != null) {
            sessionState.delete(null);
            sessionState.doUnsubscribe(clientId);
          }
        }
      });
  }
  
  /**
   * Per-client takeover history: a ring of the last threshold timestamps and addresses. index
   * counts events since the record was created, and index % threshold is the slot of the newest
   * event. The static table is shared by every manager instance.
   */
  private static class Disconnection {
    /**
     * Server properties; the defaults are 10 events and 15000 ms for both refusal and log
     * throttling.
     */
    static final int threshold = AgentServer.getInteger("com.talvevik.jorammq.mqtt.disconnection.threshold", 10);
    static final long timeout = AgentServer.getLong("com.talvevik.jorammq.mqtt.disconnection.timeout", 15000);
    static final int logIndexthreshold = AgentServer.getInteger("com.talvevik.jorammq.mqtt.disconnection.log.threshold", 10);
    static final long logTimestampThreshold = AgentServer.getLong("com.talvevik.jorammq.mqtt.disconnection.log.timeout", 15000);
    /**
     * When true, checkConnection accepts every client.
     */
    static final boolean strictMqtt = AgentServer.getBoolean("com.talvevik.jorammq.mqtt.disconnection.strict.mqtt");
    static Hashtable<String, Disconnection> disconnected = new Hashtable<String, Disconnection>();
    
    long timestamp[];
    SocketAddress from[];
    
    int index;
    long logIndex;
    long logTimestamp;
    
    public Disconnection(long timestamp, SocketAddress from) {
      this.timestamp = new long[threshold];
      this.from = new SocketAddress[threshold];
      index = 0;
      this.timestamp[index] = timestamp;
      this.from[index] = from;
      this.logTimestamp = timestamp;
    }

    /**
     * Distinct host addresses seen in this record, with "-" for a null or non-inet address; used
     * only in summary log messages.
     */
    Set<String> hosts = new HashSet<String>();
    /**
     * Advances index, then writes the slot. With threshold 10, index 10 writes slot 0 and
     * overwrites the first event.
     */
    private void addConnection(long timestamp, SocketAddress connectFrom) {
      index += 1;
      this.timestamp[index % threshold] = timestamp;
      this.from[index % threshold] = connectFrom;
      String host = "-";
      if ((connectFrom != null) && (connectFrom instanceof InetSocketAddress)) {
        host = ((InetSocketAddress) connectFrom).getAddress().getHostAddress();
      }
      hosts.add(host);
    }    

    private String getHosts() {
      StringBuilder strbuf = new StringBuilder();
      strbuf.append('[');
      for (String host : hosts) {
        strbuf.append(host).append(',');
      }
      strbuf.append(']');
      return strbuf.toString();
    }

    /**
     * Called when a new connection takes over a live session. A fresh record is started when none
     * exists or the newest event is older than timeout; otherwise the event is appended. Each
     * event is logged until index reaches threshold. After that, a summary is logged only when
     * more than logIndexthreshold events or logTimestampThreshold ms have passed since the last
     * message.
     */
    static void addDisconnection(String clientId, SocketAddress existingFrom, SocketAddress incommingfrom) {
      long timestamp = System.currentTimeMillis();
      Disconnection current = disconnected.get(clientId);
      if (current == null) {
        disconnected.put(clientId, new Disconnection(timestamp, incommingfrom));
        logger.log(BasicLevel.WARN, "MQTT client " + clientId + "(" + existingFrom + ") disconnected from " + incommingfrom);
      } else if ((timestamp - current.timestamp[current.index % threshold]) > timeout) {
        disconnected.put(clientId, new Disconnection(timestamp, incommingfrom));
        logger.log(BasicLevel.WARN, "MQTT client " + clientId + "(" + existingFrom + ") disconnected from " + incommingfrom);
      } else {
        current.addConnection(timestamp, incommingfrom);
        if (current.index < threshold) {
          logger.log(BasicLevel.WARN, "MQTT client " + clientId + "(" + existingFrom + ") disconnected from " + incommingfrom);
          current.logTimestamp = timestamp;
          current.logIndex = current.index;
        } else if (((current.index - current.logIndex) > logIndexthreshold) || 
            ((timestamp - current.logTimestamp) > logTimestampThreshold)) {
          logger.log(BasicLevel.WARN, "MQTT client " + clientId + ", " + (current.index - current.logIndex) + " disconnection since last message, from: " + current.getHosts());
          current.logTimestamp = timestamp;
          current.logIndex = current.index;
        }
      }
    }

    /**
     * Returns false to refuse the connection. It accepts when there is no record, when the newest
     * event is older than timeout, or while index+1 < threshold. Example with threshold 10: after
     * 10 events index is 9, 10 is not < 10, so the client is refused. A refused attempt is
     * recorded too, refreshing the newest timestamp, so a client retrying within timeout stays
     * refused.
     */
    static boolean checkConnection(String clientId, SocketAddress from) {
      if (strictMqtt) return true;

      Disconnection current = disconnected.get(clientId);
      if (current == null) {
        return true;
      } else {
        long timestamp = System.currentTimeMillis();
        if ((timestamp - current.timestamp[current.index % threshold]) > timeout) {
          return true;
        }
        if ((current.index + 1) < threshold) {
          return true;
        }
        current.addConnection(timestamp, from);
        // index only grows within a record, so this warning appears at most once per record.
        if (current.index == threshold) {
          logger.log(BasicLevel.WARN, "MQTT client " + clientId + " switched to a protected state to avoid repeated disconnections.");
        }
        if (((current.index - current.logIndex) > logIndexthreshold) || 
            ((timestamp - current.logTimestamp) > logTimestampThreshold)) {
          logger.log(BasicLevel.WARN, "MQTT client " + clientId + ", " + (current.index - current.logIndex) + " disconnection attempts since last message, from: " + current.getHosts());
          current.logTimestamp = timestamp;
          current.logIndex = current.index;
        }
        return false;
      }
    }
  }
  
  /**
   * Not queued: reads the static table directly from the caller's thread.
   */
  boolean checkConnection(String clientId, SocketAddress from) {
    return Disconnection.checkConnection(clientId, from);
  }

  /**
   * A null id gets a generated id and is attached with no callback, so no reset mark is set. A
   * known id not under reset is marked and built, after first rejecting any live session. An id
   * already under reset has its attach queued.
   */
  private void doAttach(final String clientId, final AgentId proxyId, final MqttConnectionHandler handler) {
    if (clientId == null) {
      // generate unique clientId
      String tmpClientId = generateUniqueClientId();
      handler.setClientId(tmpClientId);
      attachNewSession(tmpClientId, proxyId, handler, null);
    } else {
      if (!resetSessions.contains(clientId)) {
        resetSessions.add(clientId);
        AbstractMqttSession session = sessions.get(clientId);
        if (session != null) {
          // Records the takeover before rejecting, which is what feeds checkConnection.
          Disconnection.addDisconnection(clientId, session.getRemoteAddress(), handler.getRemoteAddress());
          session.reject(new Runnable() {
            public void run() {
              // The new session is built only after the old one's rejection completes, and back on
              // the queue.
              queue.execute(new Runnable() {
                public void run() {
                  resetSession(clientId, proxyId, handler);
                }
              });
            }
          });
        } else {
          resetSession(clientId, proxyId, handler);
        }
      } else {
        LinkedList<PendingAttach> pendingAttachList = pendingAttachTable.get(clientId);
        if (pendingAttachList == null) {
          pendingAttachList = new LinkedList<PendingAttach>();
          pendingAttachTable.put(clientId, pendingAttachList);
        }
        pendingAttachList.add(new PendingAttach(clientId, proxyId, handler));
        pendingSessionCount++;
      }
    }
  }
  
  /**
   * Runs after a reset completes. removeLast stops attaches from newest to oldest while more than
   * one is left. Example: [A,B,C] stops C, then B, and re-attaches A.
   */
  private void checkPendingAttach(String clientId) {
    LinkedList<PendingAttach> pendingAttachList = pendingAttachTable.remove(clientId);

    if (pendingAttachList != null) {
      pendingSessionCount -= pendingAttachList.size();
      while (pendingAttachList.size() > 1) {
        PendingAttach attach = pendingAttachList.removeLast();
        MqttAdapter.logcnx.log(BasicLevel.INFO,
                               "Close concurrent connection for " + clientId +
                               " from (" + attach.handler.getRemoteAddress() + ')');
        attach.handler.stop();
      }

      PendingAttach attach = pendingAttachList.removeLast();
      // resetSessions no longer holds the id, so this starts a new reset for the surviving attach.
      doAttach(attach.clientId, attach.proxyId, attach.handler);
    }
  }
  
  class PendingAttach {
    String clientId;

    AgentId proxyId;

    MqttConnectionHandler handler;

    public PendingAttach(String clientId, AgentId proxyId, MqttConnectionHandler handler) {
      this.clientId = clientId;
      this.proxyId = proxyId;
      this.handler = handler;
    }
  }

  /**
   * State is taken from memory first. Disk is read when memory has none and either the id was
   * assigned by the server, to detect a leftover, or cleanStart is false. Session present is
   * reported only without clean start and when the state has not expired relative to
   * the server start (the transaction start time).
   */
  private void attachNewSession(final String clientId, final AgentId proxyId, final MqttConnectionHandler handler, final Runnable callback) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG,
                 "MqttSessionManager.attachNewSession(" + clientId + ',' + proxyId + ',' + handler.getTransport() + ')');
    }
    MqttSessionState sessionState = null;
    boolean stateInMemory = false;
    boolean stateOnDisk   = false;

    sessionState = sessionStates.get(clientId);
    if (sessionState != null) {
      logger.log(BasicLevel.DEBUG, "SessionState retrieved: " + sessionState);
      stateInMemory = true;
    }

    boolean checkForAssignedClientIdOnDisk = true;
    // Keeps the no-clean-start branch from loading the same id from disk a second time.
    boolean checkedOnDisk = false;
    if (handler.isAssignedClientIdentifier() && (sessionState == null)) {
      // Assigned clientId clause:
      //   if a session state exists, it concerns a previous session
      //   using the same clientId
      //   A warning is logged after processing the session Present flag
      checkedOnDisk = true;
      try {
        sessionState = MqttSessionState.load(clientId);
      } catch (Exception exc) {
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.ERROR, "Cannot load session for " + clientId, exc);
        } else {
          logger.log(BasicLevel.ERROR, "Cannot load session for " + clientId + ": " + exc.getMessage());
        }
      }
        
      if (sessionState != null) stateOnDisk = true;
    }
    
    boolean sessionPresentFlag = false;
    // Session present is only possible without clean start and with state that has not expired
    // relative to the transaction start time.
    if (!handler.getConnect().cleanStart()) {
      if ((sessionState == null) && !checkedOnDisk) {
        // The state does not exist in memory but might exist on disk:
        // try to load it

        try {
          sessionState = MqttSessionState.load(clientId.toString());
        } catch (Exception exc) {
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.ERROR, "Cannot load session for " + clientId, exc);
          } else {
            logger.log(BasicLevel.ERROR, "Cannot load session for " + clientId + ": " + exc.getMessage());
          }
        }

        if (sessionState != null) stateOnDisk = true;
      }

      if (sessionState != null) {
        if (!sessionState.isSessionExpiry(((AbstractTransaction) AgentServer.getTransaction()).getStartTime())) {
          sessionPresentFlag = true;
        }
      }
    }

    if (sessionPresentFlag && handler.isAssignedClientIdentifier()) {
      logger.log(BasicLevel.WARN, "A session exists for the new allocated client identifier " + clientId);
    }
    
    // A state loaded from disk joins memory only when present; a state found but not present is
    // removed from memory.
    if (sessionPresentFlag) {
      // Keep a state loaded from disk in memory
      if (stateOnDisk) sessionStates.put(clientId, sessionState);
    } else {
      if (sessionState != null) {
        sessionStates.remove(clientId);
      }
    }

    int sessionExpiryInterval = handler.getConnect().sessionExpiryInterval();
    // Sessions are not durable for an expiry interval of 0 or -2
    boolean isDurable = (sessionExpiryInterval != 0) && (sessionExpiryInterval != -2);
    // A new state enters memory only when durable. A non-durable connect reusing an existing state
    // removes it from memory and deletes its stored copy.
    if (sessionState == null) {
      sessionState = new MqttSessionState(clientId.toString());
      if (isDurable) {
        sessionStates.put(clientId, sessionState);
      }
    } else if (!isDurable) {
      sessionStates.remove(clientId);
      sessionState.delete(null);
    }

    sessionState.setDurable(isDurable);
    // The counter advances in memory here and is persisted by save below.
    AbstractMqttSession session = sessionFactory.createSession(clientId, proxyId, sessionState,
                                                               this, sessionManagerState.getAndIncrementSessionCount());
    sessions.put(clientId, session);

    // If save throws, handleConnect is skipped. Either failure is logged, the callback still runs,
    // and the session stays registered.
    try {
      sessionManagerState.save();
      session.handleConnect(handler, callback, sessionPresentFlag);
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.ERROR)) {
        logger.log(BasicLevel.ERROR, "", exc);
      }
      if (callback != null) {
        callback.run();
      }
    }
  }

  /**
   * The prefix plus up to 16 hex digits must fit in 23 characters; for example, a 7-character
   * prefix is accepted and an 8-character one is rejected.
   */
  private void initializeClientIdGenerator() throws Exception {
    int maxSize = MqttAdapter.assignedClientIdPrefix.length();
    maxSize += 16; // Java long encoded in hexadecimal characters
    if (maxSize > 23) {
      String error = "Value of the com.talvevik.jorammq.mqtt.assignedClientIdPrefix property is too long";
      if (logger.isLoggable(BasicLevel.ERROR)) {
        logger.log(BasicLevel.ERROR, error);
      }
      throw new IllegalArgumentException(error);
    }

    // To avoid collision, the generated clientIds use a counter starting at the current time
    assignedClientIdCounter = new AtomicLong(System.currentTimeMillis());
  }

  /**
   * Prefix plus the lowercase, unpadded hex of the counter. AtomicLong gives distinct values even
   * when called off the queue; ids stay distinct across restarts only if the clock has moved past
   * the previous run's last value.
   */
  public String generateUniqueClientId() {
    StringBuffer generatedClientId = new StringBuffer(MqttAdapter.assignedClientIdPrefix);
    long clientIdIdx = assignedClientIdCounter.getAndIncrement();
    generatedClientId.append(Long.toHexString(clientIdIdx));

    return generatedClientId.toString();
  }
}
