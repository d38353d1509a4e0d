/*
 * Bridges one MQTT client connection to the JORAM agent server. Incoming PUBLISH, SUBSCRIBE,
 * UNSUBSCRIBE and PUBCOMP packets are checked and routed through the topic repository. They are
 * then turned into notifications for the adapter proxy or the topic agent, sent either through a
 * batch engine or through Channel.sendTo. Messages the proxy delivers back arrive through the
 * listener methods, are handed to dispatch and leave as PUBLISH packets. Client acknowledgements
 * for publishes and subscriptions wait for agent callbacks or a session state save, and those
 * callbacks re-enter the session through dispatch. A producer window counts the body bytes of
 * publishes still awaiting their callback and suspends reading from the connection, while the
 * client and server topic alias tables, in-flight counter and message counter are per-session
 * state shared by these paths.
 */
package com.talvevik.jorammq.mqtt.adapter;

import com.talvevik.batchengine.BatchEngine;
import com.talvevik.jorammq.mqtt.MqttClientListener;
import com.talvevik.jorammq.mqtt.MqttTopicFilter;
import com.talvevik.jorammq.mqtt.MqttTopicPath;
import com.talvevik.jorammq.mqtt.Request;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttAckMessageNot;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttAgentListener;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttClientMessageNot;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttCompMessageNot;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttConnectNot;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttDeleteMessageNot;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttDelivery;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttDisconnectNot;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttMessage;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttSubscribeNot;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttUnsubscribeNot;
import com.talvevik.jorammq.mqtt.codec.CodecHelper;
import com.talvevik.jorammq.mqtt.codec.DISCONNECT;
import com.talvevik.jorammq.mqtt.codec.MQTTFrame;
import com.talvevik.jorammq.mqtt.codec.PUBACK;
import com.talvevik.jorammq.mqtt.codec.PUBCOMP;
import com.talvevik.jorammq.mqtt.codec.PUBLISH;
import com.talvevik.jorammq.mqtt.codec.PUBREC;
import com.talvevik.jorammq.mqtt.codec.QoS;
import com.talvevik.jorammq.mqtt.codec.SUBACK;
import com.talvevik.jorammq.mqtt.codec.SUBSCRIBE;
import com.talvevik.jorammq.mqtt.codec.Topic;
import com.talvevik.jorammq.mqtt.codec.UNSUBACK;
import com.talvevik.jorammq.mqtt.codec.UNSUBSCRIBE;

import fr.dyade.aaa.agent.AgentId;
import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.agent.Callback;
import fr.dyade.aaa.agent.Channel;
import fr.dyade.aaa.agent.CountDownCallback;
import fr.dyade.aaa.common.Debug;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.hawtdispatch.Task;
import org.objectweb.joram.shared.DestinationConstants;
import org.objectweb.joram.shared.messages.Message;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * MQTT session implementation based on JORAM.
 */
public final class JoramMqttSession extends AbstractMqttSession implements MqttAgentListener {
  /**
   * Separate logger used only to decide whether handlePublish feeds payloads to a FlowChecker;
   * while it is not at INFO level no checker is ever created and the check is skipped entirely.
   */
  public static Logger tracker = Debug.getLogger("com.talvevik.tracker.JoramMqttSession");

  /**
   * Created by the first handlePublish that runs while tracker logs at INFO and reused for every
   * later publish on this session; being transient, it is not part of any serialized form of the
   * session.
   */
  private transient FlowChecker checker = null;

  /** the prefix of the message id. */
  private String msgIdPrefix;

  /** the message counter. */
  private int msgCounter;

  /** true while reading from the client is suspended by flow control. */
  private volatile boolean overflowed = false;
  /** the tentative number of bytes sent. */
  private int producerWindowSize = 0;

  /** Maximum producer window size */
  private int maxProducerWindowSize;

  /** Minimum producer window size */
  private int minProducerWindowSize;

  /** The flow control counter number */
  private int flowControlCounter;

  /** the current number of incoming in flight messages. */
  private int incomingInflightMessages = 0;

  /**
   * True from the moment handlePublish suspends reading until producerFlowControl sees the window
   * drop to the minimum and resumes it; the field is volatile so readers outside the dispatch
   * context see the latest value.
   */
  @Override
  public boolean inputOverflowed() {
    return overflowed;
  }

  /**
   * Sum of body lengths added by handlePublish and not yet taken back by producerFlowControl, so
   * it counts bytes of publishes whose agent callback has not finished.
   */
  @Override
  public int getProducerWindowSize() {
    return producerWindowSize;
  }

  /**
   * Incremented once per transition from reading to suspended, not once per oversized publish, and
   * never decremented.
   */
  @Override
  public int getFlowControlCounter() {
    return flowControlCounter;
  }

  /** Client topic alias table. */
  private Map<Short, MqttTopicPath> clientTopicAlias = new Hashtable<Short, MqttTopicPath>();
  /** Server topic alias table. */
  private Map<String, Short> serverTopicAlias = new Hashtable<String, Short>();
  
  /**
   * Only passes the identity and state to the base class; the window bounds and message id prefix
   * stay unset until doInit runs.
   */
  public JoramMqttSession(String clientId, AgentId proxyId, MqttSessionState sessionState, MqttSessionManager sessionManager, int sessionId) {
    super(clientId, proxyId, sessionState, sessionManager, sessionId);
  }

  /**
   * Reads the maximum producer window from the server context and sets the resume threshold at
   * half of it by integer division, e.g. a maximum of 1,000,000 bytes gives a minimum of 500,000
   * and a maximum of 7 gives 3.
   */
  @Override
  protected void doInit() throws Exception {
    maxProducerWindowSize = handler.getServerContext().getMaxProducerWindowSize();
    minProducerWindowSize = maxProducerWindowSize / 2;
    
    // Announces the session to the adapter proxy with its client id, session id, clean-start and
    // durability flags, and passes this object as the listener that later receives deliveries,
    // resumed PUBRELs and disconnect notices.
    Channel.sendTo(handler.getAdapter().getProxyId(),
                   new MqttConnectNot(clientId.toString(), sessionId, isCleanStart(), isDurable(), this));
    // Every JMS message id built in handlePublish is this prefix followed by the running
    // msgCounter.
    msgIdPrefix = getMessagePrefix();
  }

  /**
   * Callers treat a null result as a topic that does not exist and an exception as a routing
   * failure, and they answer the client differently in each case.
   */
  public TopicDesc getRoute(MqttTopicPath topicPath) throws Exception {
    return MqttTopicRepository.getSingleton().getTopic(topicPath);
  }

  /**
   * Runs a PUBLISH through checks in a fixed order: size limit, incoming in-flight limit, QoS 2
   * duplicate, alias or name resolution, routing, access control, listener, then route presence.
   * Any rejection returns early, either disconnecting through handler.die or answering through
   * publishDone. A publish that passes becomes a BYTES JMS message wrapped in a notification for
   * the topic agent, and the client is acknowledged only when that notification's callback fires.
   */
  @Override
  public void handlePublish(final PUBLISH publish) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "JoramMqttSession.handlePublish(" + publish + ')');

    // Oversized payloads are refused before the in-flight count is touched: a v5 client is
    // disconnected with packet-too-large, while older clients are answered through publishDone
    // with quota-exceeded and a zero body size, so the producer window is left unchanged and a QoS
    // 0 publish gets no reply at all.
    if (publish.payload().length > MqttAdapter.getAdapter().getMaxMessageSize()) {
      logger.log(BasicLevel.WARN, "Message size (" + publish.payload().length + ") bigger than allowed limit for client " + getClientId());
      if (handler.getConnect().version() >= 5) {
        handler.die(CodecHelper.RETURN_CODE_PACKET_TOO_LARGE, "Message size bigger than allowed limit: " + publish.payload().length);
      } else {
        publishDone(publish, 0, CodecHelper.RETURN_CODE_QUOTA_EXCEEDED, "Message size bigger than allowed limit: " + publish.payload().length);
      }
      return;
    }

    // Only QoS 1 and 2 count toward the broker receive maximum, and the counter is raised before
    // the comparison, so with a maximum of 10 the eleventh unacknowledged publish trips it. A v5
    // client is then disconnected; for older versions processing simply continues.
    if (publish.qos().ordinal() > 0) {
      // The treatment of a PUBLISH packet with QoS = 0 is independent of the incoming Receive Maximum.
      // After this must check the number of inflight messages received from the client
      incomingInflightMessages++;
      if (incomingInflightMessages > handler.getServerContext().getBrokerReceiveMaximum()) {
        logger.log(BasicLevel.WARN, "Too many inflight messages from client: " + getClientId());
        if (handler.getConnect().version() >= 5) {
          handler.die(CodecHelper.RETURN_CODE_RECEIVE_MAXIMUM_EXCEEDED, "Too many inflight messages: " + handler.getServerContext().getBrokerReceiveMaximum());
          return;
        }
        // TODO How handle with MQTTv3?
      }
    }

    // A subscription identifier sent by the client is only logged; the publish is still processed
    // normally.
    if (publish.subscriptionIdentifier() != null && ! publish.subscriptionIdentifier().isEmpty())
      logger.log(BasicLevel.WARN, "PUBLISH packet sent from " + clientId + " MUST NOT contain a Subscription Identifier.");

    // Check if the message is duplicated, if true ignore message and re-sent PUBREC packet
    if (publish.qos().equals(QoS.EXACTLY_ONCE) && sessionState.alreadyReceivedMessageId(publish.messageId())) {
      // A QoS 2 packet id already recorded in sessionState means the client resent before
      // receiving PUBREC; the message is not forwarded again, the in-flight increment made above
      // is undone and PUBREC is answered with packet-id-in-use.
      String reasonString = "Message " + publish.messageId() + " is already received, resent PUBREC.";
      logger.log(BasicLevel.INFO, reasonString);
      incomingInflightMessages--;
      doPubRec(publish, CodecHelper.RETURN_CODE_PACKET_ID_IN_USE, reasonString);
      return;
    }

    // The FlowChecker sees the raw payload slice, QoS and packet id of every publish, but only
    // while tracker logs at INFO.
    if (tracker.isLoggable(BasicLevel.INFO)) {
      if (checker == null)
        checker = new FlowChecker("JoramMqttSession.handlePublish()", tracker);
      checker.check(publish.payload().data, publish.payload().offset, publish.payload().length, publish.qos(), publish.messageId());
    }

    // Each branch below assigns both exactly once before reaching the access control and routing
    // code, or returns, which is why they can be declared final.
    final MqttTopicPath topicPath;
    final TopicDesc topicDesc;
    // MQTT v5 - client topic alias
    if (handler.getConnect().version() >= 5 && publish.topicAlias() != 0) {
      // Check if client topic alias is not superior to CONNECT topic alias maximum
      if ((publish.topicAlias() < 0) || (publish.topicAlias() > handler.getMaxClientTopicAlias())) {
        // An alias below zero or above the maximum the client was granted disconnects the client;
        // an alias of 0 never reaches this branch because it means no alias is used.
        String errorMsg = "Client use a not allowed topic alias " +  publish.topicAlias();
        logger.log(BasicLevel.WARN, "handlePublish, " + errorMsg);
        handler.die(CodecHelper.RETURN_CODE_TOPIC_ALIAS_INVALID, errorMsg);
        return;
      }

      // An empty topic name means the client relies on an alias it bound earlier on this
      // connection, and an unknown alias disconnects with protocol error. A non-empty name
      // together with an alias binds that alias to the parsed path, replacing any earlier binding
      // for the same alias.
      if ((publish.topicName().isEmpty())) {
        // Get topic name with recorded topic alias
        topicPath = clientTopicAlias.get(publish.topicAlias());
        // Check if client has a valid topic alias
        if (topicPath == null) {
          String errorMsg = "Unknown topic alias " + publish.topicAlias();
          logger.log(BasicLevel.WARN, "handlePublish, " + errorMsg);
          handler.die(DISCONNECT.PROTOCOL_ERROR, errorMsg);
          return;
        }
      } else {
        try {
          topicPath = MqttTopicPath.parse(publish.topicName().toString());
          // Add topic alias to client context
          clientTopicAlias.put(publish.topicAlias(), topicPath);
        } catch (Exception exc) {
          // A name that cannot be parsed while binding an alias disconnects the client, unlike the
          // alias-free branch below, which only answers with topic-invalid.
          String errorMsg = "Error handling topic alias, cannot parse " + publish.topicName();
          if (logger.isLoggable(BasicLevel.DEBUG))
            logger.log(BasicLevel.WARN, "handlePublish, " + errorMsg, exc);
          else
            logger.log(BasicLevel.WARN, "handlePublish, " + errorMsg + ": " + exc.getMessage());
          handler.die(CodecHelper.RETURN_CODE_TOPIC_ALIAS_INVALID, errorMsg);
          return;
        }
      }
      // Routing uses the resolved path in both alias cases, so an alias-only publish goes to the
      // topic its alias was last bound to.
      try {
        topicDesc = getRoute(topicPath);
      } catch (Exception exc) {
        String errorMsg = "Error handling topic alias, cannot route " + publish.topicName();
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.WARN, "handlePublish: " + errorMsg, exc);
        else
          logger.log(BasicLevel.WARN, "handlePublish, " + errorMsg + ": " + exc.getMessage());
        // A routing failure here is not fatal: the client is answered with topic-alias-invalid and
        // a zero body size.
        publishDone(publish, 0, CodecHelper.RETURN_CODE_TOPIC_ALIAS_INVALID, errorMsg);
        return;
      }
    } else {
      // Pre-v5 clients and v5 publishes with alias 0 parse and route the topic name directly; a
      // failure in either step answers with topic-invalid and a zero body size.
      try {
        // Parse the MQTT topic to JMS
        topicPath = MqttTopicPath.parse(publish.topicName().toString());
        // Gets JMS topic id.       
        topicDesc = getRoute(topicPath);
      } catch (Exception exc) {
        String errorMsg = "Cannot route " + publish.topicName();
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.WARN, "handlePublish: " + errorMsg, exc);
        else
          logger.log(BasicLevel.WARN, "handlePublish, " + errorMsg + ": " + exc.getMessage());
        publishDone(publish, 0, CodecHelper.RETURN_CODE_TOPIC_INVALID, errorMsg);
        return;
      }
    }
    try {
      // Access control runs only when enabled in the server context; a refusal answers
      // not-authorized, while an exception thrown by the checker answers unspecified-error.
      if (handler.getServerContext().isAccessControlEnabled()) {
        // Checks the permission to publish on the topic.
        if (MqttAdapter.getAccessControl().checkPublish(topicPath,
                                                        publish,
                                                        handler.getConnect(),
                                                        handler.getClientCertificateChain()) == false) {
          // If the publish is not allowed send and error
          String reason = "Access control failed, " + handler.getConnect().clientId() +'(' + handler.getConnect().userName() + ") Cannot publish on " + topicPath.getTopicName();
          if (logger.isLoggable(BasicLevel.DEBUG))
            logger.log(BasicLevel.WARN, reason + '\n' + publish);
          else
            logger.log(BasicLevel.WARN, reason);
          publishDone(publish, 0,CodecHelper.RETURN_CODE_NOT_AUTHORIZED, reason);
          return;
        }
      }
    } catch (Exception exc) {
      String reason = "Access control error, " + handler.getConnect().clientId() +'(' + handler.getConnect().userName() + ") Cannot publish on " + topicPath.getTopicName();
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.WARN, reason + '\n' + publish, exc);
      else
        logger.log(BasicLevel.WARN, reason + ": " + exc.getMessage());
      publishDone(publish, 0, CodecHelper.RETURN_CODE_UNSPECIFIED_ERROR, reason);
      return;
    }

    // Notifies the client listener.
    MqttClientListener clientListener = MqttAdapter.getClientListener();
    // The listener is called before the route is checked for null, so it also sees publishes to
    // topics that do not exist; its exceptions are logged and never stop the publish.
    if (clientListener != null) {
      try {
        clientListener.onPublish(topicPath, publish, handler.getConnect(), handler.getClientCertificateChain());
      } catch (Exception exc) {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.ERROR, this + " - JoramMqttSession.handlePublish(): Error in client plugin", exc);
        else 
          logger.log(BasicLevel.ERROR, this + " - JoramMqttSession.handlePublish(): Error in client plugin - " + exc.getMessage());
      }
    }

    // A null route means the path parsed but no topic exists for it; the client receives
    // topic-invalid with a zero body size.
    if (topicDesc == null) {
      // send pub nack.
      if (logger.isLoggable(BasicLevel.WARN))
        logger.log(BasicLevel.WARN, "Topic not found: " + topicPath);
      publishDone(publish, 0,CodecHelper.RETURN_CODE_TOPIC_INVALID, "Topic not found: " + topicPath);
      return;
    }

    // Creates JMS message.
    Message msg = new Message();
    // route is the agent id from the topic descriptor and is where the notification is sent, while
    // toId carries the descriptor's topic id inside the message itself.
    AgentId route = topicDesc.getDesc().getId();
    msg.toId = topicDesc.getTopicId();
    msg.toType = DestinationConstants.TOPIC_TYPE;
    // Build the JMS message destination.
    if (!publish.topicName().isEmpty()) {
      // An alias-only publish has an empty topic name, so the destination name falls back to the
      // name of the path the alias resolved to.
      msg.toName = publish.topicName().toString();
    } else {
      msg.toName = topicPath.getTopicName();
    }
    msg.type = Message.BYTES;
    // The counter is post-incremented, so with a prefix P and a counter of 41 the message id is
    // P41 and the next publish gets P42.
    msg.id = msgIdPrefix + msgCounter++;
    // The message body holds exactly the published bytes.
    msg.body = publish.payload().toByteArray();
    msg.priority = getPriority();

    // Add to statistics queue
    if (MqttAdapter.sysTopicActive()) {
      // Received-byte and received-publish statistics are updated only while the system topic
      // feature is active.
      MqttAdapter.getLoadBytesReceived().addAndGet(msg.body.length); 
      MqttAdapter.getMessagesPublishReceived().incrementAndGet(); 
    }

    // v5 properties are stored as JMS message properties under JMS_MQTT_ names, which
    // onConsumerMessage reads back on delivery; correlation data and user properties go through
    // setBytesProperty so they stay byte arrays.
    if (handler.getConnect().version() >= 5) {
      if (publish.correlationData() != null && publish.correlationData().length > 0)
        setBytesProperty(msg, "JMS_MQTT_CORRELATION_DATA", publish.correlationData());
      // A Response Topic MUST NOT contain Wildcard characters.
      // The publish to a Topic MUST NOT contain Wildcard characters.
      if (publish.responseTopic() != null) {
        // The response topic becomes the JMS reply-to, always typed as a topic.
        msg.replyToName = publish.responseTopic().toString();
        msg.replyToType = DestinationConstants.TOPIC_TYPE;
      }
      // Add only if the indicator is present
      if (publish.payloadFormatIndicator() > 0)
        msg.setProperty("JMS_MQTT_PAYLOAD_FORMAT_INDICATOR", (publish.payloadFormatIndicator()));
      // Add only if content-type is present
      if (publish.contentType() != null)
        msg.setProperty("JMS_MQTT_CONTENT_TYPE", publish.contentType().toString());
      // A failure while encoding user properties is logged and the publish continues without them.
      try {
        if (publish.encodedUserProperties() != null)
          setBytesProperty(msg, "JMS_MQTT_USER_PROPERTIES", publish.encodedUserProperties());
      } catch (IOException exc) {
        logger.log(BasicLevel.WARN, "Issue encoding User properties: " + exc.getMessage());
      }
      // Publication expiration
      if (publish.messageExpiryInterval() > 0)
        // The expiry interval is in seconds.
        msg.expiration = System.currentTimeMillis() + publish.messageExpiryInterval() * 1000L;
    }
    // Creates message notification.
    MqttClientMessageNot not = new MqttClientMessageNot(-1, -1, msg, topicPath);
    // The notification carries the retain flag and QoS, asynchronous sending is turned off and its
    // own expiration is set to 0, while the message keeps the v5 expiry computed above; e.g. an
    // interval of 60 seconds sets msg.expiration to the current time plus 60,000 ms.
    not.setRetain(publish.retain());
    not.setExpiration(0L);
    not.setProxyId(proxyId);
    not.setAsyncSend(false);
    not.setQos(publish.qos().ordinal());
    // In v5 the client id is copied from the CONNECT onto the notification, since it may have been
    // generated by the server rather than sent by the client.
    if (handler.getConnect().version() >= 5) {
      // A clientId, in v5, can be generated by the server.
      not.setClientId(handler.getConnect().clientId().toString());
    }

    // The JMS message is persistent for QoS 1 and 2 and not for QoS 0; the persistence of the
    // notification itself is decided separately in the switch below.
    msg.persistent = publish.qos().ordinal() > 0;

    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "PUBLISH msg.body size = " + msg.body.length);

    // Sets the notification persistence mode.
    switch (publish.qos()) {
    // QoS 1 notifications are persisted only when the topic agent lives on another server; for a
    // topic on this server they stay transient.
    case AT_LEAST_ONCE:
      // If the Topic is defined localy to Broker (in the same server, agent)
      if (route.getTo() == AgentServer.getServerId())
        not.setPersistent(false);
      else
        not.setPersistent(true);
      break;
    // QoS 2 notifications are always persistent, and the packet id is recorded and saved in the
    // session state before sending, which is what lets the duplicate check earlier in this method
    // recognise a resend.
    case EXACTLY_ONCE:
      not.setPersistent(true);
      // Add MessageId to received persisted MessageId.
      sessionState.addReceivedMessageId(publish.messageId());
      sessionState.save(null, true, false);
      break;
    // QoS 0 notifications are never persistent.
    default:
      not.setPersistent(false);
    }

    // The body length is added to the window here and taken back by producerFlowControl once the
    // callback below runs, so the window holds only bytes of publishes still awaiting their
    // callback.
    final int bodySize = msg.getBodyLength();
    producerWindowSize +=  bodySize;
  
    // Checks the flow control necessity.

    if ((producerWindowSize > maxProducerWindowSize) || (AgentServer.getEngineLoad() > MqttAdapter.getAdapter().getMaxEngineLoad())) {
      // Reading is suspended when the window passes its maximum or the engine load passes the
      // adapter limit, but only on the first crossing; e.g. with a maximum of 1,000 a window going
      // from 900 to 1,100 suspends, and further publishes already read while suspended only grow
      // the window.
      if (! overflowed) {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, this + " " + clientId + " - flow control suspend: " + producerWindowSize + ", " + bodySize);
        connection.suspendRead();
        overflowed = true;
        flowControlCounter++;
      }
    }

    // This callback is the only way a forwarded publish is acknowledged: done answers with reason
    // code 0 and failed answers unspecified-error with the first error's message, and both hand
    // bodySize to publishDone so the window is released.
    CountDownCallback countDownCallback = new CountDownCallback(new Callback() {

      // Only the first error of the list is reported, with its stack trace when DEBUG is enabled
      // and just its message otherwise.
      public void failed(List<Throwable> errors) {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.WARN, "Publish Error", errors.get(0));
        else
          logger.log(BasicLevel.WARN, "Publish Error: " + errors.get(0).getMessage());

        // send pub nack.
        publishDone(publish, bodySize, CodecHelper.RETURN_CODE_UNSPECIFIED_ERROR, errors.get(0).getMessage());

      }

      @Override
      public void done() {
        // this notification has been successfully stored
        // Flow control here before send ack to client!
        publishDone(publish, bodySize, (byte) 0, null);
      }
    });
    not.setCountDownCallback(countDownCallback);

    // Send message notification
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "Channel.sendTo: " + not);
    // When a batch engine is configured it takes the notification; otherwise it goes straight
    // through Channel.sendTo. The PUBCOMP, ack and delete notifications below make the same
    // choice.
    final BatchEngine engine = MqttAdapter.getBatchEngine();
    if (engine != null)
      engine.push(route, not, null);
    else
      Channel.sendTo(route, not);

    // publishCount counts only publishes that were forwarded; every rejected publish returned
    // earlier without reaching here.
    publishCount++;
  }

  /**
   * Finishes a publish on the dispatch queue: it first returns the body size to the window, then
   * for QoS 1 or 2 decrements the in-flight counter and sends PUBACK or PUBREC with the given
   * reason code. A QoS 0 publish only releases its window bytes and gets no reply.
   */
  private void publishDone(final PUBLISH publish, final int bodySize, final byte returnCode, final String reasonString) {
      dispatch(new Runnable() {
        @Override
        public void run() {
          producerFlowControl(bodySize);
          if (publish.qos().ordinal() == 1) {
            incomingInflightMessages = incomingInflightMessages - 1;
            doPubAck(publish, returnCode, reasonString);
          } else if (publish.qos().ordinal() == 2){
            incomingInflightMessages = incomingInflightMessages - 1;
            doPubRec(publish, returnCode, reasonString);
          }
        }
      });
  }

  /**
   * Releases the body size only once the engine load is at or below the adapter limit; while it is
   * above, the same call is rescheduled after the adapter's engine pause, so the bytes stay
   * counted and reading stays suspended. Reading resumes when the window falls to the minimum or
   * below, e.g. with maximum 1,000 and minimum 500, a window of 1,100 releasing 700 drops to 400
   * and resumes.
   */
  private void producerFlowControl(final int bodySize) {
      if (AgentServer.getEngineLoad() > MqttAdapter.getAdapter().getMaxEngineLoad()) {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, this + " - Engine load too high: " + AgentServer.getEngineLoad());
        queue.executeAfter(MqttAdapter.getAdapter().getEnginePause(), TimeUnit.MILLISECONDS, new Task() {
          @Override
          public void run() {
            producerFlowControl(bodySize);
          }
        });
        return;
      }

      producerWindowSize -= bodySize;
      if (overflowed) {
        if (producerWindowSize <= minProducerWindowSize) {
          // Stop flow control
          if (logger.isLoggable(BasicLevel.DEBUG))
            logger.log(BasicLevel.DEBUG, this + " - " + clientId + " - flow control resume: " + producerWindowSize);
          connection.resumeRead();
          overflowed = false;
        }
      }
  }

  /**
   * Builds the PUBACK for the publish's packet id. Only v5 and above carry the reason code; a
   * reason string is added only when one exists and the client requested problem information, and
   * only then does checkMaximumPacketSize supply the frame passed with the request, which
   * otherwise stays null.
   */
  private void doPubAck(final PUBLISH publish, final int returnCode, final String reasonString) {
    PUBACK puback = new PUBACK(handler.getConnect().version());
    puback.messageId(publish.messageId());
    MQTTFrame frame = null;
    // Reason code is only present from MQTT version 5
    if (handler.getConnect().version() > 4) {
      puback.reasonCode((byte) returnCode);
      if (reasonString != null && handler.getConnect().requestProblemInfo()) {
        puback.reasonString(new UTF8Buffer(reasonString));
        frame = puback.checkMaximumPacketSize(handler.getConnect().maximumPacketSize());
      }
    }
    connection.send(new Request(puback.messageId(), puback, frame, null));
  }

  /**
   * Works like doPubAck but sends PUBREC; it answers QoS 2 publishes both on completion and when a
   * resent packet id is detected as a duplicate.
   */
  private void doPubRec(final PUBLISH publish, final int returnCode, final String reasonString) {
    PUBREC pubrec = new PUBREC(handler.getConnect().version());
    pubrec.messageId(publish.messageId());
    MQTTFrame frame = null;
    // Reason code is only present from MQTT version 5
    if (handler.getConnect().version() > 4) {
      pubrec.reasonCode((byte) returnCode);
      if (reasonString != null && handler.getConnect().requestProblemInfo()) {
        pubrec.reasonString(new UTF8Buffer(reasonString));
        frame = pubrec.checkMaximumPacketSize(handler.getConnect().maximumPacketSize());
      }
    }
    connection.send(new Request(pubrec.messageId(), pubrec, frame, null));
  }

  /**
   * Forwards the client's PUBCOMP packet id, together with the client id, to the adapter proxy; no
   * reply is sent to the client from here.
   */
  @Override
  public void handlePubcomp(PUBCOMP pubcomp) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "JoramMqttSession.handlePubcomp(" + pubcomp.messageId() + ')');

    MqttCompMessageNot compMessageNot = new MqttCompMessageNot(clientId, pubcomp.messageId());

    BatchEngine engine = MqttAdapter.getBatchEngine();
    if (engine != null)
      engine.push(handler.getAdapter().getProxyId(), compMessageNot, null);
    else
      Channel.sendTo(handler.getAdapter().getProxyId(), compMessageNot);
  }

  /**
   * Works in two passes over the requested topics. The first pass checks each filter in order
   * (context, shared with noLocal, access control, route) and appends exactly one reason code and
   * one reason per topic, keeping context, filter and route only for accepted topics at the
   * topic's own index. The second pass builds one subscribe notification per accepted topic, all
   * sharing one CountDownCallback whose done leads to the SUBACK; when no topic is accepted, done
   * is called directly.
   */
  @Override
  public void handleSubscribe(final SUBSCRIBE subscribe) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "JoramMqttSession.handleSubscribe(" + subscribe + ')');

    Topic[] subscriptionTopics = subscribe.topics();
    // A SUBSCRIBE without any topic is a protocol error and disconnects the client.
    if (subscriptionTopics.length == 0) {
      logger.log(BasicLevel.WARN, "Received SUBSCRIBE with no subscription");
      handler.die(DISCONNECT.PROTOCOL_ERROR, "Received SUBSCRIBE with no subscription");
      return;
    }

    // If durable subscription then subscriptions are persisted
    final boolean isDurable = (handler.getConnect().sessionExpiryInterval() != 0 && handler.getConnect().sessionExpiryInterval() != 0xFFFFFFFE);

    // Parallel lists in topic order, filled by the first pass and read by doSubAck; the callback
    // captures them, so they are complete before any notification is sent.
    final ArrayList<Byte> returnCodes = new ArrayList<Byte>();
    final ArrayList<String> reasons = new ArrayList<String>();

    // done passes the collected codes to subscriptionDone; failed discards them and answers with a
    // single unspecified-error code and the first error's message, or no reason when that error is
    // null.
    final Callback subscriptionCallback = new Callback() {
      public void done() {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "JoramMqttSession.handleSubscribe.done: " + returnCodes.size(), new Exception());
        subscriptionDone(subscribe, returnCodes, reasons);
      }
      public void failed(List<Throwable> errors) {
        if (logger.isLoggable(BasicLevel.INFO))
          logger.log(BasicLevel.INFO, "JoramMqttSession.handleSubscribe.failed -> ", errors.get(0));
        String reason = null;
        if (errors.get(0) != null)
          reason = errors.get(0).getMessage();
        subscriptionFail(subscribe, new byte[] { CodecHelper.RETURN_CODE_UNSPECIFIED_ERROR }, reason);
      }
    };

    // A single CountDownCallback is shared by every notification sent for this SUBSCRIBE.
    final CountDownCallback countDownCallback = new CountDownCallback(subscriptionCallback);
    // All three arrays are indexed by topic position; slots of rejected topics stay null, which
    // the second pass uses to skip them.
    SubscriptionContext[] subscriptionContexts = new SubscriptionContext[subscriptionTopics.length];
    MqttTopicFilter[] subscriptionTopicFilters = new MqttTopicFilter[subscriptionTopics.length];
    TopicDesc[] topicDescs = new TopicDesc[subscriptionTopics.length];

    int topicIndex = 0;
    for (Topic subscriptionTopic : subscriptionTopics) {
      // Create context for subscription
      SubscriptionContext subscriptionContext = null;
      try {
        // A filter that cannot be turned into a subscription context is rejected with
        // unspecified-error and the loop moves on to the next topic.
        subscriptionContext = getSubscriptionContext(subscriptionTopic.name().toString());
      } catch (Exception exc) {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.WARN, "Subscription failed for topic '" + subscriptionTopic.name().toString(), exc);
        else
          logger.log(BasicLevel.WARN, "Subscription failed for topic '" + subscriptionTopic.name().toString() + "': " + exc.getMessage());

        returnCodes.add(CodecHelper.RETURN_CODE_UNSPECIFIED_ERROR);
        reasons.add("Subscription failed for topic '" + subscriptionTopic.name().toString() + "': " + exc.getMessage());
        topicIndex++;
        continue;
      }
      // noLocal on a shared subscription disconnects the whole client with protocol error; the
      // codes collected so far are never sent because no SUBACK follows.
      if (subscriptionContext.isShared() && subscriptionTopic.noLocal()) {
        String reason = "Set noLocal on shared subscription " + subscriptionTopic.name().toString();
        logger.log(BasicLevel.WARN, clientId + ' ' + reason);
        returnCodes.add(CodecHelper.RETURN_CODE_UNSPECIFIED_ERROR);
        reasons.add(reason);
        // It is a Protocol Error to set the noLocal bit to 1 on a Shared Subscription.
        handler.die(DISCONNECT.PROTOCOL_ERROR, reason);
        return;
      }

      // Both a refusal and an exception from the checker give not-authorized here, unlike
      // handlePublish, where a checker exception gives unspecified-error.
      try {
        if (handler.getServerContext().isAccessControlEnabled()) {
          // Checks the permission to subscribe on the topic.
          if (MqttAdapter.getAccessControl().checkSubscribe(subscriptionContext.getFilter(),
                                                            subscribe,
                                                            handler.getConnect(),
                                                            handler.getClientCertificateChain()) == false) {
            // If the subscription is not allowed send and error
            String reason = "Access control failed, " + handler.getConnect().clientId() +"(" + handler.getConnect().userName() + ") Cannot subscribe on " + subscriptionTopic.name().toString();
            if (logger.isLoggable(BasicLevel.DEBUG))
              logger.log(BasicLevel.WARN, reason + '\n' + subscribe);
            else
              logger.log(BasicLevel.WARN, reason);
            returnCodes.add(CodecHelper.RETURN_CODE_NOT_AUTHORIZED);
            reasons.add(reason);
            topicIndex++;
            continue;
          }
        }
      } catch (Exception exc) {
        String reason = "Access control error, " + handler.getConnect().clientId() +"(" + handler.getConnect().userName() + ") Cannot subscribe on " + subscriptionTopic.name().toString();
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.WARN, reason + '\n' + subscribe, exc);
        else
          logger.log(BasicLevel.WARN, reason + ": " + exc.getMessage());
        returnCodes.add(CodecHelper.RETURN_CODE_NOT_AUTHORIZED);
        reasons.add(reason);
        topicIndex++;
        continue;
      }

      MqttTopicFilter topicFilter = subscriptionContext.getFilter();
      // The route is looked up for the path resolved from the filter; a routing exception or a
      // missing topic rejects only that filter with unspecified-error.
      MqttTopicPath subscriptionTopicPath = topicFilter.resolveSubscriptionTopicPath();
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "subscriptionTopicPath=" + subscriptionTopicPath);
      TopicDesc topicDesc;
      try {
        topicDesc = getRoute(subscriptionTopicPath);
      } catch (Exception exc) {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.WARN, "Error trying to get route to " + subscriptionTopicPath, exc);
        else
          logger.log(BasicLevel.WARN, "Error trying to get route to " + subscriptionTopicPath + ": " + exc.getMessage());
        returnCodes.add(CodecHelper.RETURN_CODE_UNSPECIFIED_ERROR);
        reasons.add(exc.getMessage());
        topicIndex++;
        continue;
      }
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "topicDesc=" + topicDesc);
      if (topicDesc == null) {
        // send suback fail.
        if (logger.isLoggable(BasicLevel.WARN))
          logger.log(BasicLevel.WARN, "Topic not found: " + subscriptionTopicPath);
        returnCodes.add(CodecHelper.RETURN_CODE_UNSPECIFIED_ERROR);
        reasons.add("Topic not found: " + subscriptionTopicPath);
        topicIndex++;
        continue;
      }

      // Prepare subscription
      returnCodes.add((byte) subscriptionTopic.qos().ordinal());
      // An accepted topic is granted exactly the QoS it requested, so a request for QoS 2 yields
      // reason code 2 and the reason Granted QoS 2.
      reasons.add("Granted QoS " + subscriptionTopic.qos().ordinal());
      subscriptionContexts[topicIndex] = subscriptionContext;
      subscriptionTopicFilters[topicIndex] = subscriptionContext.getFilter();
      // topicIndex is post-incremented after storing the route, so each accepted topic keeps its
      // own position in all three arrays.
      topicDescs[topicIndex++] = topicDesc;
    }
      
    // Notifies the client listener.
    MqttClientListener clientListener = MqttAdapter.getClientListener();
    // The listener receives the filter array with null entries for rejected topics; its exceptions
    // are logged and do not stop the subscription.
    if (clientListener != null) {
      try {
        clientListener.onSubscribe(subscriptionTopicFilters, subscribe, handler.getConnect(), handler.getClientCertificateChain());
      } catch (Exception exc) {
        logger.log(BasicLevel.ERROR, this + " - JoramMqttSession.handleSubscribe(): Error in client plugin.", exc);
      }
    }

    // Now subscribe to MOM channels.
    MqttSubscribeNot[] mqttSubscribeNots = new MqttSubscribeNot[subscriptionTopics.length];
    // The second pass walks the same topics in the same order, so topicIndex lines up with the
    // positions filled by the first pass.
    topicIndex = 0;
    for (Topic subscriptionTopic : subscriptionTopics) {
      MqttTopicFilter topicFilter = subscriptionTopicFilters[topicIndex];
      SubscriptionContext subscriptionContext = subscriptionContexts[topicIndex];
      // If something is wrong, just ignore at this stage
      // Sending subscription request to other agent is deffered (after Callback)
      if (topicFilter == null) {
        topicIndex++;
        continue;
      }

      // Gets subscription current state.
      boolean subscriptionCurrentlyExist = sessionState.getSubscriptionState().isExist(subscriptionTopic.name());
      // Adds the subscription to the session state.
      sessionState.getSubscriptionState().addSubscriptionTopic(subscriptionTopic.name());

      // Existence is read before the topic is added to the session state, so setIsNewSubscription
      // below is true only for a filter not already held. The subscription is non-durable when the
      // CONNECT session expiry interval is 0 or 0xFFFFFFFE.
      MqttSubscribeNot mqttSubscribeNot = new MqttSubscribeNot(topicFilter,
                                                               clientId,
                                                               // The subscription is non-durable if the session does not outlive the connection.
                                                               !isDurable,
                                                               subscribe.subscriptionIdentifier());

      // Shared filters also carry the shared subscription name from their context.
      if (subscriptionContext.isShared())
        mqttSubscribeNot.setShareName(subscriptionContext.getSharedSubscriptionName());

      // Replication comes from the server context; QoS, noLocal, retain-as-published and
      // retain-handling are copied from the topic's own request.
      boolean replicateSubscriptions = handler.getServerContext().isReplicateSubscriptions();
      mqttSubscribeNot.setReplicated(replicateSubscriptions);
      mqttSubscribeNot.setCountDownCallback(countDownCallback);
      mqttSubscribeNot.setQos(subscriptionTopic.qos().ordinal());
      // If set to 0 (default) - Server MAY send Application Messages to a Client even if they were published by the Client.
      mqttSubscribeNot.setNoLocal(subscriptionTopic.noLocal());
      mqttSubscribeNot.setRetainAsPublished(subscriptionTopic.retainAsPublished());
      mqttSubscribeNot.setRetainHandling(subscriptionTopic.retainHandling());

      mqttSubscribeNot.setIsNewSubscription(!subscriptionCurrentlyExist);
      // The notification names the topic agent found in the first pass, although it is sent to the
      // adapter proxy.
      mqttSubscribeNot.setTopicAgentId(topicDescs[topicIndex].getDesc().getId());

      mqttSubscribeNots[topicIndex++] = mqttSubscribeNot;
    }
    // Notifications are sent only once the whole array is built; nbsent counts them so that a
    // SUBSCRIBE whose topics were all rejected still gets its SUBACK through a direct call to
    // done.
    int nbsent=0;
    for (MqttSubscribeNot mqttSubscribeNot : mqttSubscribeNots) {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "mqttSubscribeNot=" + mqttSubscribeNot);
      if (mqttSubscribeNot != null) {
        nbsent++;
        Channel.sendTo(MqttAdapter.getAdapter().getProxyId(), mqttSubscribeNot);
      }
    }
    if (nbsent == 0)
      subscriptionCallback.done();
  }

  /**
   * Chains three steps: on the dispatch queue it saves the subscription state, and when the save
   * runs its completion runnable it dispatches again to send the SUBACK, so the client is
   * acknowledged only after the save has completed.
   */
  private void subscriptionDone(final SUBSCRIBE subscribe, final ArrayList<Byte> returnCodes, final ArrayList<String> reasons) {
    dispatch(new Runnable() {
      @Override
      public void run() {
        // Saves the subscriptions state.
        sessionState.save(new Runnable() {
          @Override
          public void run() {
            dispatch(new Runnable() {
              @Override
              public void run() {
                doSubAck(subscribe, returnCodes, reasons);
              }
            });
          }
        }, false, true);
      }
    });
  }

  /**
   * Answers a SUBSCRIBE whose notifications failed, by protocol version: v3 goes through
   * subscriptionDone with no codes, v4 gets a SUBACK with the given codes and no reason, and v5
   * also gets the reason when one exists and problem information was requested. Any other version
   * throws.
   */
  private void subscriptionFail(final SUBSCRIBE subscribe, final byte[] returnCodes, final String reason) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "JoramMqttSession.subscriptionFail(" + subscribe + ", " + Arrays.toString(returnCodes) + ", " + reason + ')');
    switch (handler.getConnect().version()) {
    case 3:
      subscriptionDone(subscribe, null, null);
      return;

    case 4:
      dispatch(new Runnable() {
        @Override
        public void run() {
          SUBACK suback = new SUBACK(4);
          suback.messageId(subscribe.messageId());
          suback.reasonCodes(returnCodes);
          connection.send(new Request(suback.messageId(), suback, null));
        }
      });
      return;

    case 5:
      dispatch(new Runnable() {
        @Override
        public void run() {
          SUBACK suback = new SUBACK(5);
          suback.messageId(subscribe.messageId());
          suback.reasonCodes(returnCodes);
          MQTTFrame frame = null;
          if (reason != null && handler.getConnect().requestProblemInfo()) {
            suback.reasonString(UTF8Buffer.utf8(reason));
            frame = suback.checkMaximumPacketSize(handler.getConnect().maximumPacketSize());
          }
          connection.send(new Request(suback.messageId(), suback, frame, null));
        }
      });
      return;

    default:
      throw new RuntimeException("Unsupported protocol version: " + handler.getConnect().version());
    }
  }

  /**
   * Copies the boxed codes into a byte array in topic order; the reason string is the list's
   * toString, e.g. [Granted QoS 1, Topic not found: a/b], sent only when problem information is
   * requested. With null codes, as from a v3 failure, the SUBACK carries only the packet id.
   */
  private void doSubAck(SUBSCRIBE subscribe, ArrayList<Byte> returnCodes, ArrayList<String> reasons) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "JoramMqttSession.doSubAck(" + subscribe + ')');

    // Sends a subscription ack.
    SUBACK suback = new SUBACK(handler.getConnect().version());
    suback.messageId(subscribe.messageId());
    MQTTFrame frame = null;
    if (handler.getConnect().version() >= 3 && returnCodes != null) {
      byte[] codes = new byte[returnCodes.size()];
      for (int i = 0; i < codes.length; i++) {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "JoramMqttSession.doSubAck() -> " + returnCodes.get(i) + ": " + reasons.get(i));
        codes[i] = returnCodes.get(i);
      }
      suback.reasonCodes(codes);
      if (reasons != null && handler.getConnect().requestProblemInfo()) {
        suback.reasonString(UTF8Buffer.utf8(reasons.toString()));
        frame = suback.checkMaximumPacketSize(handler.getConnect().maximumPacketSize());
      }
    }
    connection.send(new Request(suback.messageId(), suback, frame, null));
  }

  /**
   * Unlike SUBSCRIBE, each filter is handled at once: after the access check it is removed from
   * the session state and an unsubscribe notification is sent immediately, with no agent callback.
   * The UNSUBACK waits only for the session state save.
   */
  @Override
  public void handleUnsubscribe(final UNSUBSCRIBE unsubscribe) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "JoramMqttSession.doHandleUnsubscribe(" + unsubscribe + ')');
    }

    UTF8Buffer[] unsubscriptionTopics = unsubscribe.topics();
    MqttTopicFilter[] unsubscriptionTopicFilters = new MqttTopicFilter[unsubscriptionTopics.length];
    final ArrayList<Byte> returnCodes = new ArrayList<Byte>();
    final ArrayList<String> reasons = new ArrayList<String>();

    int topicIndex = 0;
    for (UTF8Buffer unsubscriptionTopicFilter : unsubscriptionTopics) {
      String unsubscriptionTopicFilterName = unsubscriptionTopicFilter.toString();

      try {
        // A context error, or a routing failure thrown by unsubscribe, lands in the outer catch
        // and gives unspecified-error; a refusal or exception from the access checker gives
        // not-authorized.
        SubscriptionContext subscriptionContext = getSubscriptionContext(unsubscriptionTopicFilterName);
        try {
          if (handler.getServerContext().isAccessControlEnabled()) {
            // Checks the permission to unsubscribe to the topic.
            if (MqttAdapter.getAccessControl().checkUnsubscribe(subscriptionContext.getFilter(),
                                                                unsubscribe,
                                                                handler.getConnect(),
                                                                handler.getClientCertificateChain()) == false) {
              // If the subscription is not allowed send and error
              String reason = "Access control failed, " + handler.getConnect().clientId() +'(' + handler.getConnect().userName() + ") Cannot unsubscribe on " + unsubscriptionTopicFilterName;
              logger.log(BasicLevel.WARN, reason);
              returnCodes.add(CodecHelper.RETURN_CODE_NOT_AUTHORIZED);
              reasons.add(reason);
              topicIndex++;
              continue;
            }
          }
        } catch (Exception exc) {
          String reason = "Access control error, " + handler.getConnect().clientId() +'(' + handler.getConnect().userName() + ") Cannot unsubscribe on " + unsubscriptionTopicFilterName;
          if (logger.isLoggable(BasicLevel.DEBUG))
            logger.log(BasicLevel.WARN, reason + '\n' + unsubscribe, exc);
          else
            logger.log(BasicLevel.WARN, reason + ": " + exc.getMessage());
          returnCodes.add(CodecHelper.RETURN_CODE_NOT_AUTHORIZED);
          reasons.add(reason);
          topicIndex++;
          continue;
        }
        // Removes the subscription to the session state.
        sessionState.getSubscriptionState().removeSubscriptionTopic(unsubscriptionTopicFilter);
        // The filter is removed from the session state before unsubscribe runs, and that removal
        // is not undone if unsubscribe throws.
        unsubscribe(subscriptionContext);
        // Slots of failed filters stay null, as in handleSubscribe, and the listener below sees
        // those nulls.
        unsubscriptionTopicFilters[topicIndex] = subscriptionContext.getFilter();
        returnCodes.add(CodecHelper.RETURN_CODE_SUCCESS);
        reasons.add("The subscription to " + unsubscriptionTopicFilters[topicIndex].getTopicName() + " is deleted.");
        topicIndex++;
      } catch (Exception exc) {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.WARN, "Unsubscription failed: " + unsubscriptionTopicFilterName, exc);
        else
          logger.log(BasicLevel.WARN, "Unsubscription failed: " + unsubscriptionTopicFilterName + ": " + exc.getMessage());

        returnCodes.add(CodecHelper.RETURN_CODE_UNSPECIFIED_ERROR);
        reasons.add("Unsubscription failed: " + unsubscriptionTopicFilterName + ":: " + exc.getMessage());
        topicIndex++;
      }
    }

    // Notifies the client listener.
    MqttClientListener clientListener = MqttAdapter.getClientListener();
    if (clientListener != null) {
      try {
        clientListener.onUnsubscribe(unsubscriptionTopicFilters, unsubscribe, handler.getConnect(), handler.getClientCertificateChain());
      } catch (Exception exc) {
        logger.log(BasicLevel.ERROR, this + " - JoramMqttSession.handleUnsubscribe(): Error in client plugin.", exc);
      }
    }

    // Saves the subscriptions state.
    sessionState.save(new Runnable() {
      public void run() {
        // and finaly acknowledge to client
        dispatch(new Runnable() {
          @Override
          public void run() {
            doUnsubAck(unsubscribe, returnCodes, reasons);
          }
        });
      }
    }, false, true);

  }

  /**
   * UNSUBACK reason codes exist only for v5 and above; earlier versions get just the packet id.
   * The reason string is the reasons list joined by its toString and is sent only when problem
   * information is requested.
   */
  private void doUnsubAck(UNSUBSCRIBE unsubscribe, ArrayList<Byte> returnCodes, ArrayList<String> reasons) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "JoramMqttSession.doUnsubAck(" + unsubscribe + ')');

    UNSUBACK unsuback = new UNSUBACK(handler.getConnect().version());
    unsuback.messageId(unsubscribe.messageId());
    MQTTFrame frame = null;
    if (handler.getConnect().version() > 4 && returnCodes != null) {
      byte[] codes = new byte[returnCodes.size()];
      for (int i = 0; i < codes.length; i++) {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "JoramMqttSession.doUnsubAck() -> " + returnCodes.get(i) + ": " + reasons.get(i));
        codes[i] = returnCodes.get(i);
      }
      unsuback.reasonCodes(codes);
      if (reasons != null && handler.getConnect().requestProblemInfo()) {
        unsuback.reasonString(UTF8Buffer.utf8(reasons.toString()));
        frame = unsuback.checkMaximumPacketSize(handler.getConnect().maximumPacketSize());
      }
    }
    connection.send(new Request(unsuback.messageId(), unsuback, frame, null));
  }

  /**
   * Resolves the filter to a topic path, routes it and sends a non-persistent unsubscribe
   * notification to the adapter proxy naming the topic agent; a missing topic throws so that
   * handleUnsubscribe reports unspecified-error for that filter.
   */
  @Override
  protected void unsubscribe(SubscriptionContext subscriptionContext) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "JoramMqttSession.unsubscribe(" + subscriptionContext + ')');

    // Parses the MQTT topic to JMS
    MqttTopicPath subscriptionTopicPath = subscriptionContext.getFilter().resolveSubscriptionTopicPath();

    // Gets JMS topic id.
    TopicDesc topicDesc;
    topicDesc = getRoute(subscriptionTopicPath);
    if (topicDesc == null) {
      // send unsub fail.
      if (logger.isLoggable(BasicLevel.WARN))
        logger.log(BasicLevel.WARN, "Topic not found: " + subscriptionTopicPath);

      throw new Exception("Topic not found: " + subscriptionTopicPath);
    }

    // Creates the MQTT unsubscribe notification.
    MqttUnsubscribeNot mqttUnsubscribeNot = new MqttUnsubscribeNot(subscriptionContext.getFilter(), clientId);
    if (subscriptionContext.isShared())
      mqttUnsubscribeNot.setShareName(subscriptionContext.getSharedSubscriptionName());
    mqttUnsubscribeNot.setPersistent(false);
    mqttUnsubscribeNot.setTopicAgentId(topicDesc.getDesc().getId());
    Channel.sendTo(MqttAdapter.getAdapter().getProxyId(), mqttUnsubscribeNot);
  }

  /**
   * Acknowledges a delivered message to the proxy by message order and packet id; when an agent
   * callback is given it is wrapped in a CountDownCallback on the notification. The caller chooses
   * persistence, which onConsumerMessage sets only for QoS 2.
   */
  private void ackMomMessage(Long msgOrder, Short mqttMsgId, boolean persistent, Callback agentCallback) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "JoramMqttSession.ackMomMessage(" + msgOrder + ',' + persistent + ')');

    MqttAckMessageNot ackMessageNot = new MqttAckMessageNot(clientId, mqttMsgId, msgOrder);
    if (agentCallback != null) {
      CountDownCallback countDownCallback = new CountDownCallback(agentCallback);
      ackMessageNot.setCountDownCallback(countDownCallback);
    }
    ackMessageNot.setPersistent(persistent);
    BatchEngine engine = MqttAdapter.getBatchEngine();
    if (engine != null)
      engine.push(handler.getAdapter().getProxyId(), ackMessageNot, null);
    else
      Channel.sendTo(handler.getAdapter().getProxyId(), ackMessageNot);
  }

  /**
   * Asks the proxy to delete a delivered message whose expiry has already passed, in place of
   * sending it to the client.
   */
  private void expiredMomMessage(Long msgOrder, Short mqttMsgId) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "JoramMqttSession.expiredMomMessage(" + msgOrder + ',' + mqttMsgId + ')');

    MqttDeleteMessageNot deleteMessageNot = new MqttDeleteMessageNot(clientId, mqttMsgId, msgOrder);
    BatchEngine engine = MqttAdapter.getBatchEngine();
    if (engine != null)
      engine.push(handler.getAdapter().getProxyId(), deleteMessageNot, null);
    else
      Channel.sendTo(handler.getAdapter().getProxyId(), deleteMessageNot);
  }

  /**
   * Sets a byte array property of a message: Message.setProperty keeps only Boolean, Number and
   * String values, and stores any other value as its toString().
   */
  static void setBytesProperty(Message msg, String name, byte[] value) {
    // Creates the property table when the message has none yet, then stores the array under the
    // given name.
    if (msg.properties == null) msg.properties = new fr.dyade.aaa.common.stream.Properties();
    msg.properties.put(name, value);
  }

  /**
   * Consumes messages coming from the JMS consumer.
   * 
   * Warning: this method runs outside the agent reaction.
   * 
   * @param messages the messages to deliver
   * @param deliveryContexts the delivery context of each message
   */
  protected void onConsumerMessages(List<MqttMessage> messages, List<MqttDelivery> deliveryContexts) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "JoramMqttSession.onConsumerMessages(" + deliveryContexts + ')');

    // Stops at the first message that onConsumerMessage refuses, leaving the rest of the batch
    // unsent; an expired message returns true and does not stop the loop.
    for (int i=0; i < messages.size(); i++) {
      final MqttMessage message = messages.get(i);
      final MqttDelivery deliveryContext = deliveryContexts.get(i);
      if (! onConsumerMessage(message, deliveryContext))
        return;
    }
  }

  /**
   * Turns one delivered JMS message into a PUBLISH: restores the v5 properties handlePublish
   * stored, applies expiry and server topic aliasing, sets dup, retain, payload and QoS, chooses
   * an ack callback and registers QoS 1 and 2 requests in the in-flight table before sending.
   * Returns false only when the subscription identifiers cannot be encoded.
   */
  private boolean onConsumerMessage(MqttMessage momMsg, MqttDelivery deliveryContext) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "JoramMqttSession.onConsumerMessage(" + deliveryContext + ')');

    final Message msg = momMsg.getMsg();
    // The JMS destination name is the topic name sent to the client or replaced by its server
    // alias below.
    String topicName = msg.toName;
    final Long msgOrder = momMsg.getOrder();

    // Creates MQTT publish message
    final PUBLISH publish = new PUBLISH(handler.getConnect().version());

    // Process MQTT v5 properties

    if (handler.getConnect().version() >= 5) {
      if (msg.replyToName != null)
        publish.responseTopic(UTF8Buffer.utf8(msg.replyToName));

      // Copy request/reply correlation data
      byte[] correlationData = (byte[]) msg.getProperty("JMS_MQTT_CORRELATION_DATA");
      if (correlationData != null)
        publish.correlationData(correlationData);

      Byte payloadFormatIndicator = (Byte) msg.getProperty("JMS_MQTT_PAYLOAD_FORMAT_INDICATOR");
      if (payloadFormatIndicator != null)
        publish.payloadFormatIndicator(payloadFormatIndicator);

      String contentType = (String) msg.getProperty("JMS_MQTT_CONTENT_TYPE");
      if (contentType != null)
        publish.contentType(UTF8Buffer.utf8(contentType));

      // Assume that this byte array come directly from user
      byte[] encodedUserProperties = (byte[]) msg.getProperty("JMS_MQTT_USER_PROPERTIES");
      if (encodedUserProperties != null)
        publish.encodedUserProperties(encodedUserProperties);

      // Expiration (in seconds)
      if (msg.expiration > 0) {
        // Remaining lifetime in whole seconds, truncated toward zero: 2,500 ms left gives 2, while
        // 900 ms left gives 0 and the message is deleted through expiredMomMessage instead of
        // being sent.
        int publicationExpiryInterval = (int) ((msg.expiration - System.currentTimeMillis()) / 1000);
        // If it is expired then consider log and delete this message.
        if (publicationExpiryInterval <= 0) {
          expiredMomMessage(msgOrder, deliveryContext.getMqttMsgId());
          return true;
        }
        publish.messageExpiryInterval(publicationExpiryInterval);
      }
      // Subscription identifiers
      
      
      final List<Integer> subscriptionIdentifiers = deliveryContext.getSubscriptionIdentifiers();

      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "subscriptionIdentifiers = " + subscriptionIdentifiers);
      
      if (subscriptionIdentifiers != null && (! subscriptionIdentifiers.isEmpty())) {
        try {
          publish.subscriptionIdentifier(subscriptionIdentifiers);
        } catch (ProtocolException exc) {
          if (logger.isLoggable(BasicLevel.WARN))
            logger.log(BasicLevel.WARN, exc.getMessage());
          // An encoding failure is reported as a protocol error through the handler and returns
          // false, which also stops onConsumerMessages for the rest of the batch.
          handler.protocolError(exc);
          return false;
        }
      }

      // Server aliases are handed out as 1, 2, 3 in the order new topic names appear, the next one
      // being the table size plus one, until the limit granted by the client is reached; e.g. with
      // a limit of 2 the third new topic is sent by name only. The first PUBLISH on a topic
      // carries both name and alias, later ones only the alias with a null name.
      Short existingTopicAlias = serverTopicAlias.get(topicName);
      if (existingTopicAlias == null) {
        int newTopicAlias = serverTopicAlias.size();
        if (newTopicAlias < handler.getMaxServerTopicAlias()) {
          newTopicAlias += 1;
          if (logger.isLoggable(BasicLevel.DEBUG))
            logger.log(BasicLevel.DEBUG, "Allocates new server topic alias: " + newTopicAlias + ", " + topicName);
          serverTopicAlias.put(topicName, (short) newTopicAlias);
          publish.topicName(new UTF8Buffer(topicName));
          publish.topicAlias((short) newTopicAlias);
        } else {
          if (logger.isLoggable(BasicLevel.DEBUG))
            logger.log(BasicLevel.DEBUG, "Maximum capacity reached for the server topic alias " + handler.getMaxServerTopicAlias());
          publish.topicName(new UTF8Buffer(topicName));
        }
      } else {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "Found serverTopicAlias = " + existingTopicAlias + ", topicName = " + topicName);
        publish.topicAlias(existingTopicAlias);
        publish.topicName(null);
      }
      
    } else {
      // Clients before v5 always get the full topic name and no properties.
      publish.topicName(new UTF8Buffer(topicName));
    }

    // The dup flag is set only for QoS 1 or 2, when the message has been delivered before or the
    // delivery context marks it as a resend.
    if (deliveryContext.getQos() > 0) {
      if (msg.deliveryCount > 0 || deliveryContext.isDup()) {
        publish.dup(true);
      }
    }
    publish.retain(deliveryContext.isRetain());

    // Sets the message body.
    if (msg.type == Message.BYTES) {
      // A negative body length falls back to the whole body array as the payload.
      final int length = msg.getBodyLength();
      final Buffer payload;
      if (length < 0)
        payload = new Buffer(msg.body, 0, msg.body.length);
      else
        payload = new Buffer(msg.body, 0, length);
      publish.payload(payload);
    } else {
      logger.log(BasicLevel.WARN, "MQTT message should be of type BYTES.");
      // A message of any type other than BYTES is still sent, with an empty payload.
      publish.payload(new Buffer(0));
    }
    if (MqttAdapter.sysTopicActive()) {
      MqttAdapter.getLoadBytesSent().addAndGet(publish.payloadSize());
      MqttAdapter.getMessagesPublishSent().incrementAndGet();
    }

    // Sets the message QOS.
    publish.qos(QoS.values()[deliveryContext.getQos()]);

    // Gets the message id.
    Short mqttMsgId = deliveryContext.getMqttMsgId();
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "mqttMsgId=" + mqttMsgId);
    // QoS is taken from the delivery context by index into QoS.values(), so 0, 1 and 2 give
    // AT_MOST_ONCE, AT_LEAST_ONCE and EXACTLY_ONCE; only the last two carry a packet id.
    if (!publish.qos().equals(QoS.AT_MOST_ONCE)) {
      publish.messageId(mqttMsgId);
    }

    // Creates the ack callback.

    com.talvevik.jorammq.mqtt.codec.Callback ackCallback;
    // QoS 1 or 2, or a QoS 0 delivery with a nonzero id, is acknowledged to the proxy through
    // ackMomMessage when the client side reports success, persistently only for QoS 2; a success
    // value that is an agent Callback is passed along. Otherwise the delivery's own callback
    // notification is completed or failed directly.
    if (publish.qos() != QoS.AT_MOST_ONCE || mqttMsgId != 0) {
      ackCallback = new com.talvevik.jorammq.mqtt.codec.Callback() {
        public void onSuccess(Object value) {
          boolean persistent = publish.qos() == QoS.EXACTLY_ONCE;

          if (value == null)
            ackMomMessage(msgOrder, mqttMsgId, persistent, null);
          else if (value instanceof Callback)
            ackMomMessage(msgOrder, mqttMsgId, persistent, (Callback) value);
          else
            ackMomMessage(msgOrder, mqttMsgId, persistent, null);
        }

        public void onFailure(Throwable value) {
          if (logger.isLoggable(BasicLevel.DEBUG))
            logger.log(BasicLevel.DEBUG, "JoramMqttSession.onConsumerMessages", value);
        }
      };
    } else {
      ackCallback = new com.talvevik.jorammq.mqtt.codec.Callback() {
        public void onSuccess(Object value) {
          deliveryContext.getCallbackNot().done();
        }

        public void onFailure(Throwable value) {
          if (logger.isLoggable(BasicLevel.DEBUG))
            logger.log(BasicLevel.DEBUG, "JoramMqttSession.onConsumerMessages", value);
          deliveryContext.getCallbackNot().failed(value);
        }
      };
    }

    // Sends the PUBLISH packet to the client.
    publish.retain(momMsg.isRetain());
    // The retain flag set earlier from the delivery context is replaced by the message's own
    // retain flag just before the request is built.
    final Request request = new Request(publish.messageId(), publish, ackCallback, publish.payloadSize());
    
    if (!publish.qos().equals(QoS.AT_MOST_ONCE)) {
      // Registers the request as in flight until it is acknowledged.
      if (publish.messageId() != 0) {
        // A packet id already in flight means two deliveries share an id; the new request replaces
        // the old one in the table and the method then throws, so this PUBLISH is not sent.
        Request prevRequest = inFlightPublishTable.put(publish.messageId(), request);
        if (MqttAdapter.sysTopicActive()) {
          handler.getAdapter().getMessagesInflight().incrementAndGet();
        }
        if (prevRequest != null) {
          String errorMsg = "MQTT request id overlap: " + clientId + " req id = " + publish.messageId() + " inFlight count = " + inFlightPublishTable.size();
          if (logger.isLoggable(BasicLevel.WARN))
            logger.log(BasicLevel.WARN, errorMsg);
          throw new RuntimeException(errorMsg);
        }
      } else {
        // A QoS 1 or 2 delivery with packet id 0 is only logged and still sent, without being
        // tracked as in flight.
        if (logger.isLoggable(BasicLevel.WARN))
          logger.log(BasicLevel.WARN, "unexpected null message id for PUBLISH message with QoS " + publish.qos());
      }
    }

    connection.send(request);
    return true;
  }

  /**
   * Re-sends PUBREL for each delivery's packet id through redoPubRel, in list order.
   */
  public void doResumePubRel(List<MqttDelivery> deliveryContexts) {
    for (MqttDelivery deliveryContext : deliveryContexts) {
      redoPubRel(deliveryContext.getMqttMsgId());
    }
  }
  
  /**
   * Closing only notifies the adapter proxy of disconnection for this client and session id.
   */
  @Override
  protected void close() {
    Channel.sendTo(handler.getAdapter().getProxyId(), new MqttDisconnectNot(clientId, sessionId));
  }

  /**
   * Deliveries arrive from the agent side and are moved onto the dispatch queue before being
   * turned into PUBLISH packets; the boolean result of onConsumerMessage is ignored for a single
   * message.
   */
  @Override
  public void onMessage(final MqttMessage message, final MqttDelivery deliveryContext) {
    dispatch(new Runnable() {
      public void run() {
        onConsumerMessage(message, deliveryContext);
      }
    });
  }

  /**
   * The whole batch is processed in one dispatched task and stops early in the same way as
   * onConsumerMessages.
   */
  @Override
  public void onMessages(final List<MqttMessage> messages, final List<MqttDelivery> deliveryContexts) {
    dispatch(new Runnable() {
      public void run() {
        if (messages.size() > 1 && logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "JoramMqttSession.onMessages -> " + messages.size());
        onConsumerMessages(messages, deliveryContexts);
      }
    });
  }

  @Override
  public void resumePubRel(final List<MqttDelivery> deliveryContexts) {
    // PUBRELs are resent from the dispatch queue, like deliveries.
    dispatch(new Runnable() {
      public void run() {
        doResumePubRel(deliveryContexts);
      }
    });
  }

  /**
   * Consumer-side limits here and in the next three methods are read straight from the server
   * context on each call.
   */
  @Override
  public int getMaxConsumerWindowSize() {
    return handler.getServerContext().getMaxConsumerWindowSize();
  }

  @Override
  public int getReceiveMaximum() {
    // A positive receive maximum from the CONNECT wins; 0 or a negative value falls back to the
    // server default, e.g. a client value of 20 is used as is while 0 gives the server's value.
    if (handler.getConnect().receiveMaximum() > 0)
      return handler.getConnect().receiveMaximum();
    return handler.getServerContext().getClientReceiveMaximum();
  }

  @Override
  public boolean isQueuedQos0() {
    return handler.getServerContext().isQueuedQos0();
  }
  
  @Override
  public boolean isDiscardOld() {
    return handler.getServerContext().isDiscardOld();
  }
  
  @Override
  public int getMaxQueuedCount() {
    return handler.getServerContext().getMaxQueuedCount();
  }
  
  @Override
  public void onDisconnect() {
    // The connection's disconnect handling runs on the dispatch queue, after any tasks already
    // queued there.
    dispatch(new Runnable() {
      @Override
      public void run() {
        connection.onDisconnect();
      }
    });
  }
}
