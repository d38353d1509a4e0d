package com.talvevik.jorammq.mqtt.adapter;

import com.talvevik.jorammq.mqtt.MqttClientListener;
import com.talvevik.jorammq.mqtt.MqttTopicFilter;
import com.talvevik.jorammq.mqtt.Request;
import com.talvevik.jorammq.mqtt.codec.CONNACK;
import com.talvevik.jorammq.mqtt.codec.CONNECT;
import com.talvevik.jorammq.mqtt.codec.CodecHelper;
import com.talvevik.jorammq.mqtt.codec.DISCONNECT;
import com.talvevik.jorammq.mqtt.codec.MQTTFrame;
import com.talvevik.jorammq.mqtt.codec.PINGRESP;
import com.talvevik.jorammq.mqtt.codec.PUBACK;
import com.talvevik.jorammq.mqtt.codec.PUBCOMP;
import com.talvevik.jorammq.mqtt.codec.PUBLISH;
import com.talvevik.jorammq.mqtt.codec.PUBREC;
import com.talvevik.jorammq.mqtt.codec.PUBREL;
import com.talvevik.jorammq.mqtt.codec.SUBSCRIBE;
import com.talvevik.jorammq.mqtt.codec.UInt32;
import com.talvevik.jorammq.mqtt.codec.UNSUBSCRIBE;

import fr.dyade.aaa.agent.AgentId;
import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.agent.Callback;
import fr.dyade.aaa.common.Debug;

import java.net.ProtocolException;
import java.net.SocketAddress;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.hawtdispatch.Dispatch;
import org.fusesource.hawtdispatch.DispatchQueue;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public abstract class AbstractMqttSession {

  public static Logger logger = Debug.getLogger(AbstractMqttSession.class.getName());
  
  public static final String SHARED_SUBSCRIPTION_PREFIX = "$share";
  public static final char SHARED_SEP = '/';

  // length of "$share", the separator follows at this index
  public static final int SHARED_SUBSCRIPTION_PREFIX_LENGTH = SHARED_SUBSCRIPTION_PREFIX.length();

  /**
   * Splits "$share/<shareName>/<filter>" into its parts. For "$share/g1/a/b" the shared name is
   * "g1/a/b", the share name "g1" and the filter "a/b". Any other string is parsed whole as a
   * plain, non-shared filter.
   */
  public static SubscriptionContext getSubscriptionContext(String subscriptionTopicFilterName) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "AbstractMqttSession.getSubscriptionContext(" + subscriptionTopicFilterName + ')');
    if (subscriptionTopicFilterName.startsWith(AbstractMqttSession.SHARED_SUBSCRIPTION_PREFIX)) {
      if (subscriptionTopicFilterName.charAt(AbstractMqttSession.SHARED_SUBSCRIPTION_PREFIX.length()) != '/')
        AbstractMqttSession.sharedSubscriptionFormatNotCorrect(subscriptionTopicFilterName);

      // Skips "$share" and the '/' that follows it. sharedSubscriptionFormatNotCorrect always
      // throws, so this line only runs once the separator has been checked.
      String sharedSubscriptionName = subscriptionTopicFilterName.substring(SHARED_SUBSCRIPTION_PREFIX_LENGTH + 1);
      if (sharedSubscriptionName.length() == 0)
        AbstractMqttSession.sharedSubscriptionFormatNotCorrect(subscriptionTopicFilterName);
      
      // The first '/' ends the share name, so the filter itself may contain further '/' levels.
      int filterIndex = sharedSubscriptionName.indexOf(SHARED_SEP);
      if (filterIndex < 0) // a filter must be set
        AbstractMqttSession.sharedSubscriptionFormatNotCorrect(subscriptionTopicFilterName);

      String shareName = sharedSubscriptionName.substring(0, filterIndex);
      // empty share names are not allowed
      // '#' and '+' are only accepted at position 0 in share name
      if (shareName.length() < 1 || shareName.indexOf('#') > 0 || shareName.indexOf('+') > 0) {
        AbstractMqttSession.sharedSubscriptionFormatNotCorrect(subscriptionTopicFilterName);
      }

      String shareFilter = sharedSubscriptionName.substring(filterIndex + 1);
      // The context keeps "<shareName>/<filter>" without the "$share/" prefix as the shared
      // subscription name.
      return new SubscriptionContext(MqttTopicFilter.parse(shareFilter), true, sharedSubscriptionName);
    } else {
      return new SubscriptionContext(MqttTopicFilter.parse(subscriptionTopicFilterName), false, null);
    }
  }

  private static void sharedSubscriptionFormatNotCorrect(String subscriptionTopicFilterName) throws Exception {
    // Shared subscription name not correct
    throw new Exception("Shared subscription format not correct: " + subscriptionTopicFilterName);
  }
  
  protected String clientId;
  protected AgentId proxyId;
  protected MqttSessionState sessionState;
  protected MqttConnectionHandler handler;
  protected DispatchQueue queue;

  protected boolean cleanStart;
  /**
   * The value -2 is held until a CONNECT is handled. isDurable treats it the same as 0, so a
   * session is not durable before it connects.
   */
  protected int sessionExpiryInterval = -2;
  /**
   * List of inflight publish requests (messageId, Request) related to the
   * Actions list according to the Persistent delay and the QoS, the PUBACK or
   * PUBCOMP are sent when the Action ack() method is asynchronously called.
   */
  protected Hashtable<Short, Request> inFlightPublishTable;
  protected MqttSessionManager sessionManager;
  protected int sessionId;
  protected MqttConnection connection;
  protected int publishCount;

  private byte priority;

  public AbstractMqttSession(String clientId,
                             AgentId proxyId,
                             MqttSessionState sessionState,
                             MqttSessionManager sessionManager,
                             int sessionId) {
    this.clientId = clientId;
    this.proxyId = proxyId;
    this.sessionState = sessionState;
    this.sessionManager = sessionManager;
    this.sessionId = sessionId;
    queue = Dispatch.createQueue("mqtt-session-" + clientId);

    // Keyed by the MQTT packet id. An entry is removed by publishCompleted when the client sends
    // PUBACK or PUBREC.
    inFlightPublishTable = new Hashtable<Short, Request>();
  }

  /**
   * Returns <code>true</code> if the session shedulder queue is overflowed.
   */
  public abstract boolean inputOverflowed();
  
  /**
   * Returns <code>true</code> if the socket output buffer is overflowed.
   */
  public boolean outputOverflowed() {
    return connection.isOverflowed();
  }

  /**
   * Returns the size of the socket output overflow buffer.
   */
  public int getOutputOverflowSize() {
    return connection.getOverflowSize();
  }

  public int getOverflowedSizeQos0() {
    return connection.getOverflowedSizeQos0();
  }

  public int getDroppedPublishCount() {
    return connection.getDroppedPublishCount();
  }

  public int getOutputCounter() {
    return connection.getOutputCounter();
  }

  /**
   * Returns the flow control counter that is used to suspend the socket reads.
   */
  public abstract int getFlowControlCounter();
  
  /**
   * Returns the producer anti-flooding window size.
   */
  public abstract int getProducerWindowSize();

  public int getInFlightPublishCount() {
    return inFlightPublishTable.size();
  }

  public String getClientId() {
    return clientId;
  }

  public int getSessionId() {
    return sessionId;
  }

  public MqttSessionState getSessionState() {
    return sessionState;
  }
  
  public boolean isCleanStart() {
    return cleanStart;
  }

  public boolean isDurable() {
    return sessionExpiryInterval != 0 && sessionExpiryInterval != -2;
  }

  public int getPublishCount() {
    return publishCount;
  }
  
  public DispatchQueue getQueue() {
    return queue;
  }

  public MqttConnection getConnection() {
    return connection;
  }

  public byte getPriority() {
    return priority;
  }

  public void dumpInFlightPublish() {
    logger.log(BasicLevel.ERROR, inFlightPublishTable.toString());
  }

  /**
   * Returns the message prefix to be used for the messages sent. 
   */
  public String getMessagePrefix() {
    // Builds "MQTT:<proxyId>_<clientId>_<sessionId>_". For client "c1" with session 3, it ends
    // with "_c1_3_".
    StringBuffer sb = new StringBuffer();
    sb.append("MQTT:");
    sb.append(this.handler.getAdapter().getProxyId().toString());
    sb.append('_');
    sb.append(this.clientId);
    sb.append('_');
    sb.append(this.sessionId);
    sb.append('_');
    return sb.toString();
  }

  /**
   * Handles the connection of the session, retrying later if the engine is overloaded.
   * 
   * @param handler	The MQTT connection handler.
   */
  public void handleConnect(final MqttConnectionHandler handler,
                            final Runnable callback,
                            final boolean sessionPresentFlag) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "handleConnect: " + clientId);
    }
    // Retries once a second on the session queue for as long as the engine load stays above the
    // adapter maximum. There is no retry limit.
    if (AgentServer.getEngineLoad() > MqttAdapter.getAdapter().getMaxEngineLoad()) {
      // Try later, returns
      queue.executeAfter(1, TimeUnit.SECONDS, new Runnable() {
        @Override
        public void run() {
          handleConnect(handler, callback, sessionPresentFlag);
        }
      });
    } else {
      // Create the connection and initialize the session
      // on the session dispatch queue.
      queue.execute(new Runnable() {
        @Override
        public void run() {
          initConnection(handler, callback, sessionPresentFlag);
        }
      });
    }
  }

  private void initConnection(final MqttConnectionHandler connectionHandler,
                              final Runnable callback,
                              final boolean sessionPresentFlag) {
    // Suspend the dispatch queue while initializing the MQTT connection.
    queue.suspend();

    handler = connectionHandler;
    priority = handler.getServerContext().getPriority();

    // Create the connection.
    connection = new MqttConnection(connectionHandler);

    // Switch on the session thread.
    queue.execute(new Runnable() {
      @Override
      public void run() {
        doHandleConnect(handler, callback, sessionPresentFlag);
      }
    });

    // Switch on the transport thread.
    handler.getTransport().getDispatchQueue().execute(new Runnable() {
      @Override
      public void run() {
        // Move the transport's queue to this session's dispatch queue.
        handler.getTransport().setDispatchQueue(queue);
        // And resume the session.
        queue.resume();
      }
    });
  }

  public SocketAddress getRemoteAddress() {
    if (handler != null) {
      return handler.getRemoteAddress();
    }
    return null;
  }

  private void doHandleConnect(final MqttConnectionHandler handler,
                               final Runnable callback,
                               final boolean sessionPresentFlag) {
    final CONNECT connect = handler.getConnect();

    // The handler is registered even when it is already closed. The callback is still run on that
    // path, but no CONNACK is sent.
    handler.getAdapter().addHandler(clientId.toString(), handler);

    if (handler.isClosed()) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "Connect not possible: already closed " + handler.getTransport());
      }
      if (callback != null) {
        callback.run();
      }
      return;
    }

    cleanStart = !sessionPresentFlag;
    sessionExpiryInterval = connect.sessionExpiryInterval();
    
    // The session is attached before doInit, which may rely on handler.getSession().
    handler.setSession(this);

    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "cleanStart=" + cleanStart + ", sessionExpiryInterval=" + UInt32.toString(sessionExpiryInterval));
    }

    // A failure in doInit is only logged. The CONNACK is still sent with reason code 0.
    try {
      doInit();
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.ERROR)) {
        logger.log(BasicLevel.ERROR, "", exc);
      }
    }

    // Checks the client protocol violations stored in conenction handler
    handler.checkEarlyFrames();
    
    final CONNACK connack = new CONNACK(connect.version());
    connack.setSessionPresent(sessionPresentFlag);
    // The topic alias, receive maximum, maximum packet size and assigned client id properties
    // exist only in MQTT 5. A misconfigured value is logged and left out, and the connection is
    // not refused.
    if (connect.version() >= 5) {
      if (handler.getMaxClientTopicAlias() > 0) {
        connack.topicAliasMaximum(handler.getMaxClientTopicAlias());
      }
      try {
        connack.receiveMaximum(handler.getAdapter().getBrokerReceiveMaximum());
      } catch (ProtocolException exc) {
        if (logger.isLoggable(BasicLevel.ERROR)) {
          logger.log(BasicLevel.ERROR, "doHandleConnect.handleConnect: maxMessageSize is not properly configured", exc);
        }
      }
      try {
        connack.maximumPacketSize(handler.getAdapter().getMaxMessageSize());
      } catch (ProtocolException exc) {
        if (logger.isLoggable(BasicLevel.ERROR)) {
          logger.log(BasicLevel.ERROR, "doHandleConnect.handleConnect: maxMessageSize is not properly configured", exc);
        }
      }

      if (handler.isAssignedClientIdentifier()) {
        connack.assignedClientIdentifier(handler.getConnect().clientId());
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "doHandleConnect.handleConnect: assignedClientIdentifier = " + clientId);
        }
      }
    }

    // Old subscriptions and state are dropped before the callback and the CONNACK, so the client
    // never sees a stale session after a clean start.
    if (cleanStart) {
      cleanSessionState();
    }

    if (callback != null) {
      callback.run();
    }

    ackConnect(connack, null);

    // An expiry of 0 means the session ends with the connection, so nothing is kept persistent.
    // Any other value is stored for the next connect.
    if (sessionExpiryInterval == 0) {
      // Clear the persistent session.
      sessionState.delete(null);
    } else {
      sessionState.setSessionExpiryDelay(sessionExpiryInterval);
      sessionState.save(null, false, true);
    }
  }

  /**
   * Always acknowledges with reason code 0 (success). Response information is added only when the
   * client asked for it and a value is given.
   */
  private void ackConnect(CONNACK connack, String responseInfo) {
    connack.authMethod(handler.getConnect().authMethod());
    connack.authData(handler.getAndResetConnackAuthData());
    connack.reasonCode(CodecHelper.RETURN_CODE_SUCCESS);
    if (handler.getConnect().requestResponseInfo() && responseInfo != null) {
      connack.responseInfo(UTF8Buffer.utf8(responseInfo));
    }
    if (handler.getServerKeepAlive() > 0) {
      connack.serverKeepAlive(handler.getServerKeepAlive());
    }
    connection.send(new Request((short) 0, connack, null));
    // Change connection state to acked
    handler.setAcked();
  }

  protected abstract void doInit() throws Exception;

  /**
   * Handles the client PUBLISH.
   * 
   * @param publish The PUBLISH packet.
   */
  public abstract void handlePublish(PUBLISH publish);

  /**
   * Handles the client SUBSCRIBE.
   * 
   * @param subscribe The SUBSCRIBE packet.
   */
  public abstract void handleSubscribe(SUBSCRIBE subscribe);

  /**
   * Handles the client UNSUBSCRIBE.
   * 
   * @param unsubscribe The UNSUBSCRIBE packet.
   */
  public abstract void handleUnsubscribe(UNSUBSCRIBE unsubscribe);

  public abstract void handlePubcomp(PUBCOMP pubcomp);

  protected abstract void close();

  /**
   * Called when receives the publish acknowledge (AtLeastOnce).
   * 
   * @param puback The PUBACK message received from client.
   */
  public final void handlePuback(final PUBACK puback) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "AbstractMqttSession.handlePuback(" + puback + ')');
    }

    // QoS 1 ends here. No callback is needed because nothing follows the PUBACK.
    publishCompleted(puback.messageId(), null);
  }

  /**
   * Called when the subscriber receives the publish received (ExactlyOnce).
   * 
   * @param pubrec The PUBREC message received from client.
   */
  public final void handlePubrec(final PUBREC pubrec) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "AbstractMqttSession.handlePubrec(" + pubrec + ')');
    }

    // The PUBREC is not saved.
    
    publishCompleted(pubrec.messageId(), new Callback() {
      public void failed(List<Throwable> errors) {
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "AbstractMqttSession.doHandlePubrec", errors.get(0));
        }
      }

      @Override
      public void done() {
        // A Java byte is signed, so MQTT 5 failure codes of 0x80 and above are negative (0x80 is
        // -128). Only a successful PUBREC gets a PUBREL.
        if (pubrec.reasonCode() >= 0) {
          dispatch(new Runnable() {
            @Override
            public void run() {
              doPubRel(pubrec);
            }
          });
        } else if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "AbstractMqttSession.doHandlePubrec: bad returnCode " + pubrec);
        }
      }
    });
  }

  /**
   * Receives the PUBREL message, acknowledges the message.
   *  
   * @param pubrel the PUBREL message.
   */
  public final void handlePubrel(final PUBREL pubrel) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "AbstractMqttSession.handlePubrel(" + pubrel + ')');
    }

    // The id is removed first. The PUBCOMP is then sent from the save callback, after the state
    // without this id has been saved.
    final boolean removed = sessionState.removeReceivedMessageId(pubrel.messageId());
    sessionState.save(new Runnable() {
      @Override
      public void run() {
        if (pubrel.reasonCode() >= 0) {
          dispatch(new Runnable() {
            @Override
            public void run() {
              if (removed) {
                doPubComp(pubrel, (byte) 0);
              } else {
                // 0x92 is the MQTT 5 "Packet Identifier not found" code, used when this id was not
                // among the received ones.
                doPubComp(pubrel, CodecHelper.RETURN_CODE_PACKET_ID_NOT_FOUND);
              }
            }
          });
        } else if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "AbstractMqttSession.handlePubrel: bad returnCode " + pubrel);
        }
      }
    }, true, true);
  }

  /**
   * Sends the PUBREL message.
   *  
   * @param pubrec the PUBREC message.
   */
  private void doPubRel(PUBREC pubrec) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "AbstractMqttSession.doPubRel(" + pubrec + ')');
    }

    PUBREL pubrel = new PUBREL(handler.getConnect().version());
    pubrel.messageId(pubrec.messageId());
    connection.send(new Request(pubrel.messageId(), pubrel, null));
  }
  
  /**
   * Redo the PUBREL message.
   *  
   * @param messageId the message identifier.
   */
  protected void redoPubRel(short messageId) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "AbstractMqttSession.redoPubRel(" + messageId + ')');
    }

    PUBREL pubrel = new PUBREL(handler.getConnect().version());
    pubrel.messageId(messageId);
    connection.send(new Request(pubrel.messageId(), pubrel, null));
  }
  
  private void doPubComp(PUBREL pubrel, byte returnCode) {
    PUBCOMP pubcomp = new PUBCOMP(handler.getConnect().version()).messageId(pubrel.messageId());
    pubcomp.reasonCode(returnCode);
    connection.send(new Request(pubcomp.messageId(), pubcomp, null));
  }

  /**
   * Acknowledges request and client keep-alive.
   */
  public final void handlePingreq() {
    // PINGRESP carries no packet id, hence 0.
    connection.send(new Request((short) 0, new PINGRESP(), null));
  }

  /**
   * Rejects the connection when another client with the same id connects.
   * 
   * V5: sends DISCONNECT SESSION_TAKEN_OVER then terminates the connection
   * 
   * @param callback executed after the connection is terminated
   */
  void reject(Runnable callback) {
    // Sends DISCONNECT SESSION_TAKEN_OVER
    if (handler.getConnect().version() > 4) {
      // 0x8E is the MQTT 5 "Session taken over" reason code. MQTT 3.1.1 (version 4) has no server
      // DISCONNECT, so that client is only terminated.
      final DISCONNECT disconnect = new DISCONNECT(handler.getConnect().version());
      disconnect.reasonCode(CodecHelper.RETURN_CODE_SESSION_TAKEN_OVER);
      disconnect.reasonString(new UTF8Buffer("Rejected by another MQTT client with the same id"));

      // This is queued on the session queue ahead of terminate, so the DISCONNECT is sent before
      // the connection closes.
      queue.execute(new Runnable() {
        @Override
        public void run() {
          sendDisconnect(disconnect);
        }
      });
    }

    // The listener runs on the caller's thread. An exception from it is logged and does not stop
    // the rejection.
    MqttClientListener clientListener = MqttAdapter.getClientListener();
    if (clientListener != null) {
      try {
        clientListener.onReject(handler.getConnect(),
                                handler.getClientCertificateChain());
      } catch (Exception exc) {
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.ERROR, this + " - AbstractMqttSession.reject(): Error in client plugin.", exc);
        } else {
          logger.log(BasicLevel.ERROR, this + " - AbstractMqttSession.reject(): Error in client plugin: " + exc.getMessage());
        }
      }
    }

    // The callback is executed right after the connection is terminated.
    queue.execute(new Runnable() {
      @Override
      public void run() {
        // Terminates the connection
        handler.terminate();
        callback.run();
      }
    });
  }

  private void sendDisconnect(final DISCONNECT disconnect) {
    // Check packet size
    MQTTFrame frame = disconnect.checkMaximumPacketSize(handler.getConnect().maximumPacketSize());
    connection.send(new Request((short) 0, disconnect, frame, null));
  }

  /**
   * Unsubscribes and terminates the subscriber.
   * 
   * @param disconnect The DISCONNECT packet or <code>null</code>.
   */
  public void doHandleDisconnect(DISCONNECT disconnect) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "doHandleDisconnect(" + disconnect + ')');
    }

    try {
      // Only logs a warning when called off the session queue. Processing continues anyway.
      queue.assertExecuting();
    } catch (AssertionError error) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.WARN, "doHandleDisconnect(" + disconnect + ')', error);
      } else {
        logger.log(BasicLevel.WARN, "doHandleDisconnect(" + disconnect + "): " + error.getMessage());
      }
    }
  
    if (disconnect != null) {
      // Expiry rules: if DISCONNECT gives no interval, the CONNECT value applies. A non-zero
      // interval after a CONNECT of 0 is a protocol error (0x82), and the CONNECT value of 0 is
      // kept, so the session is cleaned.
      if (UInt32.isNull(disconnect.sessionExpiryInterval())) {
        // Set the session expiry interval to the one of the connect
        sessionExpiryInterval = handler.getConnect().sessionExpiryInterval();
      } else if (handler.getConnect().sessionExpiryInterval() == 0 && disconnect.sessionExpiryInterval() != 0) {
        ProtocolException pe = new ProtocolException("The connect sessionExpiryInterval = 0, the disconnect sessionExpiryInterval must be equal to 0 but was " + UInt32.toString(disconnect.sessionExpiryInterval()));
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, this + " - AbstractMqttSession.handleDisconnect", pe);
        }
        disconnect.reasonCode(DISCONNECT.PROTOCOL_ERROR);
        disconnect.reasonString(new UTF8Buffer(pe.getMessage()));
        disconnect.sessionExpiryInterval(-2);
        handler.protocolError(pe);
      } else {
        sessionExpiryInterval = disconnect.sessionExpiryInterval();
      }

      // Publish the will message if requested or on error reason code
      if (disconnect.reasonCode() == CodecHelper.RETURN_CODE_DISCONNECT_WITH_WILL_MESSAGE || disconnect.reasonCode() < 0) {
        handler.publishWill();
      }
    }

    // An interval of 0 or an absent interval removes the session now. Otherwise the session is
    // kept until its expiry date.
    if ((sessionExpiryInterval == 0) || UInt32.isNull(sessionExpiryInterval)) {
      cleanSessionState();
    } else {
      long delay = UInt32.toLong(sessionExpiryInterval);

      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "scheduleCleanSession: " + getClientId() + ", " + delay);
      }

      // Update the session expiration date then save.
      sessionState.setSessionExpiryDate(System.currentTimeMillis() + (delay * 1000l));
      sessionState.save(null, false, true);
      
      // The maximum unsigned value means the session never expires, so no cleaning task is
      // scheduled.
      if (!UInt32.isUintMax(sessionExpiryInterval)) {
        // Schedule session cleaning
        // If MAX_UINT then No clean required.
        handler.getAdapter().scheduleCleanSession(clientId, sessionState, delay, this);
      }
    }

    handler.unregisterMBean();

    if (clientId != null) {
      handler.getAdapter().getSessionManager().detach(clientId.toString());
    }

    // Then closes the MQTT handler.
    close();

    if (MqttAdapter.sysTopicActive())
      MqttAdapter.getMessagesInflight().addAndGet(-inFlightPublishTable.size());
    inFlightPublishTable.clear();
  }

  /**
   * Deletes client session.
   */
  void cleanSessionState() {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "AbstractMqttSession.cleanSessionState()");
    }

    // Unsubscribe all subscriptions.
    doUnsubscribe();

    // Clear the received messageIds 
    sessionState.clearReceivedMessageIds();
    
    // Delete the persistent session.
    sessionState.delete(null);
  }

  /**
   * Unsubscribes all subscriptions active on this session.
   */
  private void doUnsubscribe() {
    if (this.sessionState == null) {
      logger.log(BasicLevel.WARN, "Unsubscription failed: session state unknown.");
      return;
    }

    MqttSubscriptionState subs = sessionState.getSubscriptionState();
    if (subs == null) {
      logger.log(BasicLevel.WARN, "Unsubscription failed: subscription state unknown.");
      return;
    }
    
    // Each stored topic is parsed again, so "$share/..." entries are unsubscribed as shared
    // subscriptions.
    Iterator<UTF8Buffer> iterator = subs.getSubscriptionTopics();
    while (iterator.hasNext()) {
      String topicName = iterator.next().toString();
      try {
        // Unsubscribe
        unsubscribe(getSubscriptionContext(topicName));
      } catch (Exception e) {
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.WARN, "Unsubscription failed: " + topicName, e);
        } else {
          logger.log(BasicLevel.WARN, "Unsubscription failed: " + topicName + ", " + e);
        }
        // Goes on with the remaining subscriptions, and the subscription state is still cleared.
        continue;
      }
    }

    // Clear the subscription state but do not save it.
    subs.clearSubscriptions();
  }

  void unsubscribe() {
    doUnsubscribe();
    // Once complete, save the subscription, the session will be saved right now.
    sessionState.save(null, false, true);
  }
  /**
   * Unsubscribes this session from the MQTT topic.
   * 
   * @param subscriptionContext The subscription context (topic filter and shared subscription).
   */
  protected abstract void unsubscribe(SubscriptionContext subscriptionContext) throws Exception;
  
  /**
   * Handles the Ack from remote (client, servers).
   * 
   * @param id The MQTT identifier.
   * @param agentCallback The optional callback to be executed on acknowledgment.
   */
  private void publishCompleted(short id, Callback agentCallback) {
    // Removes the in-flight request for this id. For a PUBREC, agentCallback is passed on so that
    // the PUBREL follows the ack.
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "AbstractMqttSession.publishCompleted(" + id + ')');
    }

    Request request = inFlightPublishTable.remove(Short.valueOf(id));
    if (request != null && MqttAdapter.sysTopicActive())
      MqttAdapter.getMessagesInflight().decrementAndGet();
    
    if (request != null) {
      if (request.getCallback() != null)
        request.getCallback().onSuccess(agentCallback);
    } else {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "Publish to ack not found: " + id);
      }
    }
  }

  public static class SubscriptionContext {
    
    private MqttTopicFilter filter;
    
    private boolean shared;
    
    private String sharedSubscriptionName;

    public SubscriptionContext(MqttTopicFilter filter, boolean shared, String sharedSubscriptionName) {
      this.filter = filter;
      this.shared = shared;
      this.sharedSubscriptionName = sharedSubscriptionName;
    }

    public MqttTopicFilter getFilter() {
      return filter;
    }

    public boolean isShared() {
      return shared;
    }

    public String getSharedSubscriptionName() {
      return sharedSubscriptionName;
    }

    @Override
    public String toString() {
      return "SubscriptionContext [filter=" + filter + ", shared=" + shared + ", sharedSubscriptionName=" + sharedSubscriptionName + "]";
    }
  }
  
  public void onRefill() {
    queue.execute(new Runnable() {
      @Override
      public void run() {
        // The connection is null until initConnection has run, so a refill before then is ignored.
        if (connection != null) connection.onRefill();
      }
    });
  }
  
  protected void dispatch(Runnable runnable) {
    queue.execute(runnable);
  }
}
