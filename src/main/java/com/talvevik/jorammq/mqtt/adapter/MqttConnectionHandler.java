/*
 * Connects one MQTT network connection to the broker. The transport hands each frame to
 * onTransportCommand, which handles CONNECT, AUTH and DISCONNECT itself and passes every other
 * packet to the attached session, or buffers it in earlyFrames until checkEarlyFrames replays it.
 * A connection is accepted in two steps: handleConnect does the version checks, client id
 * assignment, keep-alive monitoring and optional enhanced authentication, then endConnect runs
 * access control and asks the session manager to attach. Shutdown is guarded by the flags closing,
 * closed, disconnected, dead and terminateInProgress: each die variant either answers with a
 * CONNACK or DISCONNECT and terminates after a delay, or terminates at once. terminate notifies
 * the session, may publish the will (immediately, or through a static table of delayed tasks keyed
 * by client id) and stops the transport.
 */
package com.talvevik.jorammq.mqtt.adapter;

import com.talvevik.jorammq.mqtt.MqttAccessControl;
import com.talvevik.jorammq.mqtt.MqttClientListener;
import com.talvevik.jorammq.mqtt.MqttTopicPath;
import com.talvevik.jorammq.mqtt.Request;
import com.talvevik.jorammq.mqtt.adapter.agent.MqttClientMessageNot;
import com.talvevik.jorammq.mqtt.authentication.AuthData;
import com.talvevik.jorammq.mqtt.authentication.AuthPlugin;
import com.talvevik.jorammq.mqtt.authentication.AuthSession;
import com.talvevik.jorammq.mqtt.codec.AUTH;
import com.talvevik.jorammq.mqtt.codec.CONNACK;
import com.talvevik.jorammq.mqtt.codec.CONNECT;
import com.talvevik.jorammq.mqtt.codec.CodecHelper;
import com.talvevik.jorammq.mqtt.codec.DISCONNECT;
import com.talvevik.jorammq.mqtt.codec.MQTTFrame;
import com.talvevik.jorammq.mqtt.codec.MQTTProtocolCodec;
import com.talvevik.jorammq.mqtt.codec.MalformedPacketException;
import com.talvevik.jorammq.mqtt.codec.MessageSupport;
import com.talvevik.jorammq.mqtt.codec.PINGREQ;
import com.talvevik.jorammq.mqtt.codec.PUBACK;
import com.talvevik.jorammq.mqtt.codec.PUBCOMP;
import com.talvevik.jorammq.mqtt.codec.PUBLISH;
import com.talvevik.jorammq.mqtt.codec.PUBREC;
import com.talvevik.jorammq.mqtt.codec.PUBREL;
import com.talvevik.jorammq.mqtt.codec.SUBSCRIBE;
import com.talvevik.jorammq.mqtt.codec.UNSUBSCRIBE;

import fr.dyade.aaa.agent.AgentId;
import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.agent.Channel;
import fr.dyade.aaa.common.Debug;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.SocketAddress;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.hawtdispatch.Dispatch;
import org.fusesource.hawtdispatch.Task;
import org.fusesource.hawtdispatch.transport.HeartBeatMonitor;
import org.fusesource.hawtdispatch.transport.SslTransport;
import org.fusesource.hawtdispatch.transport.Transport;
import org.fusesource.hawtdispatch.transport.TransportListener;
import org.objectweb.joram.shared.DestinationConstants;
import org.objectweb.joram.shared.messages.Message;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * Handles the dispatching of incoming messages from client to topic.
 *
 */
public final class MqttConnectionHandler implements
        TransportListener,
        com.talvevik.jorammq.mqtt.MqttConnection,
        MqttConnectionHandlerMBean {
    public static Logger logger = Debug.getLogger(MqttConnectionHandler.class.getName());

    private MqttAdapter adapter;
    private MqttServer serverCtx;
    private Transport transport;
    private CONNECT connect;
    private DISCONNECT disconnect = null;
    private AbstractMqttSession session;
    /**
     * Set only through setAcked. While it is false and a CONNECT is held, errors in
     * onTransportCommand and protocolError are answered with a failing CONNACK rather than a
     * DISCONNECT.
     */
    private boolean acked = false;
    /**
     * closing is set first, synchronously, by the die variants and by onTransportFailure. closed
     * is set by stopTransport, disconnected on a client DISCONNECT, and dead at the end of
     * terminate and of the task queued by die(String).
     */
    private boolean closing;
    private boolean closed;
    private boolean disconnected;
    private boolean dead;
    private HeartBeatMonitor heartBeatMonitor;
    /**
     * Reference to the proxy. This reference is empty if the connection is not
     * opened.
     */
    private AgentId proxyId;
    /**
     * Holds the CONNECT client id, or the one generated for an empty id. It is used in log text,
     * in the JMX name and as the key for removeHandler, and is distinct from the session's own id
     * returned by getClientId.
     */
    private String clientId;
    /**
     * The input counters move only once a session is attached. PUBLISH is counted before decoding,
     * so a malformed PUBLISH still counts. The acknowledgement and PINGREQ counters are
     * incremented after the MQTT 5 flag check, so frames rejected by that check are not counted.
     */
    private int publishInputCounter;
    private int pubackInputCounter;
    private int pubrecInputCounter;
    private int pubrelInputCounter;
    private int pubcompInputCounter;
    private int pingInputCounter;

    /**
     * Sets the flag that moves error replies from CONNACK to DISCONNECT; nothing in this class
     * calls it.
     */
    public void setAcked() {
        acked = true;
    }
    
    /**
     * True as soon as any shutdown step has started, not only once the transport is closed. The
     * die variants and onTransportCommand use it as their entry guard.
     */
    public boolean isClosing() {
        return closing || closed || disconnected || dead;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean isDisconnected() {
        return disconnected;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    /**
     * Volatile count of received frames. The first frame decrements the server's
     * pending-connection count. onTransportFailure and onTransportDisconnected force it to 1 after
     * their own decrement, so whichever of these events comes first is the only one that
     * decrements.
     */
    private volatile int framesCounter = 0;

    /**
     * Filled in handleConnect only for SSL transports that request client certificates. Otherwise
     * it stays null and is passed as null to the listener hooks and to access control.
     */
    private X509Certificate[] clientCertificateChain;

    /**
     * Keeps registerMBean and unregisterMBean paired, so repeated calls neither register twice nor
     * unregister something that was never registered.
     */
    private boolean mbeanRegistered;

    //**********************************
    //* Topic Alias Management
    //**********************************
    
    /** The max topic alias allowed by the server for the clients. */
    private int maxServerTopicAlias = 0;
    @Override
    public final int getMaxServerTopicAlias() {
        return maxServerTopicAlias;
    }
    /**
     * Caps the value at 0x7FFF, so a client asking for 65535 aliases gets 32767. Zero and negative
     * values pass through unchanged.
     */
    public final void setMaxServerTopicAlias(int maxServerTopicAlias) {
        if (maxServerTopicAlias > 0x7FFF)
            maxServerTopicAlias = 0x7FFF;
        this.maxServerTopicAlias = maxServerTopicAlias;
    }
    
    /** The max topic alias handled on the client side. */
    private int maxClientTopicAlias =
    		AgentServer.getInteger("com.talvevik.jorammq.mqtt.maxTopicAlias", 5);

    @Override
    public final int getMaxClientTopicAlias() {
        return maxClientTopicAlias;
    }
    
    //**********************************
    //* CONNACK specific
    //*********************************
    
    /** Whether the client identifier has been assigned by the server. */
    private boolean assignedClientIdentifier;
    /**
     * True only when handleConnect generated the id because the CONNECT carried none.
     */
    public boolean isAssignedClientIdentifier() {
        return assignedClientIdentifier;
    }
    
    /** Bounds of the keep alive accepted by the server. */
    private int keepAliveMin;
    private int keepAliveMax;
    /**
     * Stays 0 when the client's keep alive is 0. Otherwise it holds the client value clamped to
     * [keepAliveMin, keepAliveMax].
     */
    private int serverKeepAlive;
    public int getServerKeepAlive() {
        return serverKeepAlive;
    }
    
    /** The timeout before close the socket, of an unexpected pending connection. */
    private final int cnxTimeout;
    
    /** Frames received before the session is attached. */
    private List<MQTTFrame> earlyFrames;
    
    //**********************************
    //* Authentication specific
    //**********************************
    
    /** Whether authentication has to go beyond normal CONNECT. */
    private boolean initialEnhancedAuth;

    /** The server side authentication session if any. */
    private AuthSession authSession;
    
    /**
     * Authentication data from a successful onConnect or onAuth reply. It is read once and cleared
     * by getAndResetConnackAuthData.
     */
    byte[] connackAuthData;

    /**
     * Reads server properties with these defaults: keep alive bounds 0 to 0xFFFF, and a 15000 ms
     * wait for the CONNECT. The heartbeat monitor is created here but is started only in
     * handleConnect.
     */
    public MqttConnectionHandler(MqttAdapter adapter, MqttServer serverCtx, Transport transport, String mbeanPrefix) {
        // Applies the same 0x7FFF cap as setMaxServerTopicAlias to the configured value, whose
        // default is 5.
        if (maxClientTopicAlias > 0x7FFF)
            maxClientTopicAlias = 0x7FFF;
        assignedClientIdentifier = false;
        keepAliveMin = AgentServer.getInteger("com.talvevik.jorammq.mqtt.serverKeepAlive.min", 0);
        keepAliveMax = AgentServer.getInteger("com.talvevik.jorammq.mqtt.serverKeepAlive.max", 0xFFFF);
        serverKeepAlive = 0;
        // A value of zero or less disables the pending-connection timer set in
        // onTransportConnected.
        cnxTimeout = AgentServer.getInteger("com.talvevik.jorammq.mqtt.serverConnectionTimeout", 15000);
        
        initialEnhancedAuth = false;
        authSession = null;
        connackAuthData = null;

        terminateInProgress = false;

        this.adapter = adapter;
        this.serverCtx = serverCtx;
        this.transport = transport;

        heartBeatMonitor = new HeartBeatMonitor();

        earlyFrames = new ArrayList<>();
    }

    public final SocketAddress getRemoteAddress() {
        return transport.getRemoteAddress();
    }

    public MqttServer getServerContext() {
        return serverCtx;
    }

    @Override
    public final String getRemoteHostAddress() {
        // Returns "-" when the transport has no address or it is not an InetSocketAddress, so
        // callers always get a printable value.
        SocketAddress sa = getRemoteAddress();
        if ((sa != null) && (sa instanceof InetSocketAddress)) {
            return ((InetSocketAddress) sa).getAddress().getHostAddress();
        }
        return "-";
    }

    @Override
    public boolean isInputOverflowed() {
        // This and the other session-backed getters dereference session directly, so they expect a
        // session to be attached: after setSession and before doStop clears it.
        return session.inputOverflowed();
    }

    @Override
    public boolean isOutputOverflowed() {
        return session.outputOverflowed();
    }

    @Override
    public int getOutputOverflowSize() {
        return session.getOutputOverflowSize();
    }

    @Override
    public int getOverflowedSizeQos0() {
        return session.getOverflowedSizeQos0();
    }

    @Override
    public int getOutputCounter() {
        return session.getOutputCounter();
    }

    @Override
    public int getPubackInputCounter() {
        return this.pubackInputCounter;
    }

    @Override
    public int getPubrecInputCounter() {
        return this.pubrecInputCounter;
    }

    @Override
    public int getPubrelInputCounter() {
        return this.pubrelInputCounter;
    }

    @Override
    public int getPubcompInputCounter() {
        return this.pubcompInputCounter;
    }

    @Override
    public int getPingInputCounter() {
        return this.pingInputCounter;
    }

    @Override
    public void dumpInFlightPublish() {
        session.dumpInFlightPublish();
    }

    @Override
    public void flush() {
        // execute in the dispatch queue because we don't know which
        // thread we are executing on.
        transport.getDispatchQueue().execute(new Task() {
            @Override
            public void run() {
                transport.flush();
            }
        });
    }

    @Override
    public boolean isFull() {
        // Reports whether the transport's outgoing buffer is currently full.
        return transport.full();
    }

    @Override
    public String getClientId() {
        // Reads the id from the session, not the clientId field. It therefore returns null both
        // before attachment and after doStop, which affects the log text in malformedPacket and
        // the output of dumpConnection.
        if (session == null) {
            // The session is expected to be attached here, logs the
            // calling stack to trace the unexpected cases.
            if (logger.isLoggable(BasicLevel.DEBUG))
                logger.log(BasicLevel.DEBUG,
                           "session should not be null",
                           new Exception());
            return null;
        }
        return session.getClientId();
    }

    @Override
    public int getSessionId() {
        return session.getSessionId();
    }

    @Override
    public int getProducerWindowSize() {
        return session.getProducerWindowSize();
    }

    @Override
    public int getInFlightPublishCount() {
        return session.getInFlightPublishCount();
    }

    @Override
    public int getPublishCount() {
        return session.publishCount;
    }

    @Override
    public int getFlowControlCounter() {
        return session.getFlowControlCounter();
    }

    @Override
    public int getFramesCounter() {
        return framesCounter;
    }

    @Override
    public int getDroppedPublishCount() {
        return session.getDroppedPublishCount();
    }

    @Override
    public void resumeRead() {
        // Runs on the session's queue against the session's connection object, so the call returns
        // before reading actually resumes; suspendRead below works the same way.
        session.getQueue().execute(new Task() {
            public void run() {
                session.getConnection().resumeRead();
            }
        });
    }

    @Override
    public void suspendRead() {
        session.getQueue().execute(new Task() {
            public void run() {
                session.getConnection().suspendRead();
            }
        });
    }

    @Override
    public int getMaxProducerWindowSize() {
        return serverCtx.getMaxProducerWindowSize();
    }

    @Override
    public int getMaxConsumerWindowSize() {
        return serverCtx.getMaxConsumerWindowSize();
    }

    @Override
    public int getReceiveMaximum() {
        // Uses the client's announced value when it is positive, and otherwise the server default;
        // for example, a receiveMaximum of 0 yields serverCtx.getClientReceiveMaximum(). It
        // requires a CONNECT to have been received.
        if (connect.receiveMaximum() > 0)
        	return connect.receiveMaximum();
        return serverCtx.getClientReceiveMaximum();
    }

    @Override
    public int getQos0WindowSize() {
        return serverCtx.getQos0WindowSize();
    }

    @Override
    public int getReceiveBufferSize() {
        return serverCtx.getReceiveBufferSize();
    }

    @Override
    public int getSendBufferSize() {
        return serverCtx.getSendBufferSize();
    }

    @Override
    public boolean isQueuedQos0() {
        return serverCtx.isQueuedQos0();
    }
    
    @Override
    public void close() {
    	// Launch the JMX close hook if any
        MqttClientListener clientListener = MqttAdapter.getClientListener();
        if (clientListener != null) {
          try {
            clientListener.onJmxClose(connect, clientCertificateChain);
          } catch (Exception exc) {
            if (logger.isLoggable(BasicLevel.DEBUG))            
                logger.log(BasicLevel.ERROR,
                    this + " - MqttConnectionHandler.close(), Error in client plugin:", exc);
            else
                logger.log(BasicLevel.ERROR,
                    this + " - MqttConnectionHandler.close(), Error in client plugin:" + exc.getMessage());
          }
        }

        transport.getDispatchQueue().execute(new Task() {
            public void run() {
                terminate();
            }
        });
    }

    @Override
    public String getServerUri() {
        return serverCtx.getUri();
    }

    @Override
    public void unsubscribe() {
        // Checks session inside the task because doStop may have cleared it before the queued task
        // runs.
        transport.getDispatchQueue().execute(new Task() {
            public void run() {
                if (session != null)
                    session.unsubscribe();
            }
        });
    }

    @Override
    public int getSubscriptionCount() {
        // Reports 0 while no session is attached.
        if (session != null)
            return session.getSessionState()
                          .getSubscriptionState()
                          .getSubscriptionTopicCount();
        else 
            return 0;
    }
    
    public int getPublishInputCounter() {
        return this.publishInputCounter;
    }

    public X509Certificate[] getClientCertificateChain() {
        return clientCertificateChain;
    }

    public void setClientCertificateChain(X509Certificate[] clientCertificateChain) {
        this.clientCertificateChain = clientCertificateChain;
    }

    
    /**
     * @param clientId
     *            The clientId to set.
     */
    public void setClientId(String clientId) {
        // toString on a String returns the value itself; a null argument throws here.
        this.clientId = clientId.toString();
    }

    public CONNECT getConnect() {
        return connect;
    }

    public Transport getTransport() {
        return transport;
    }
    
    /**
     * Attaches the connection to the given session.
     * @param attachedSession
     */
    public void setSession(AbstractMqttSession attachedSession) {
        // Any delayed will pending for this client id is cancelled first, so a client that
        // reconnects within its will delay suppresses its own will. assertExecuting requires the
        // caller to be on the transport's dispatch queue.
        cancelWillDelayed(attachedSession.clientId);
        this.transport.getDispatchQueue().assertExecuting();
        this.session = attachedSession;
    }
    
    void checkEarlyFrames() {
        // Replays buffered frames in arrival order once a session exists. The first frame that
        // throws stops the replay and triggers protocolError without a CONNACK. The list is
        // cleared in the finally block whatever the outcome, so nothing is replayed twice.
        if (earlyFrames.size() > 0) {
            MQTTFrame frame = null;
            try {
                for (MQTTFrame f : earlyFrames) {
                    // Remembers the current frame so the error report can dump the frame that
                    // failed.
                    onSessionCommand(frame = f);
                }
            } catch (Throwable error) {
                protocolError(error, frame, (CONNACK) null);
            } finally {
                earlyFrames.clear();
            }
        }
    }

    // Getter/Setter

    public MqttAdapter getAdapter() {
        return adapter;
    }

    public HeartBeatMonitor getHeartBeatMonitor() {
        return heartBeatMonitor;
    }


    // -------------------------------------------------------------------
    // TransportListener interface
    // -------------------------------------------------------------------

    public void onTransportCommand(Object command) {
        // Entry point for each decoded frame from the transport. It updates the counters,
        // optionally dumps the frame, then dispatches on the packet type, and any Throwable raised
        // during dispatch is turned into a protocol error.
        if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, "MqttConnectionHandler.onTransportCommand(" + command + ')');
        }
        // Only the very first frame of a connection decrements the pending count; framesCounter
        // never returns to 0 afterwards.
        if (framesCounter == 0) {
            serverCtx.decrementPendingConnections();
        }
        framesCounter++;

        // Update the monitor for system topics
        if (MqttAdapter.sysTopicActive()) {
        	MqttAdapter.getMessagesReceived().incrementAndGet();
        }

      // After shutdown has begun, reading is suspended and the current frame is dropped without
      // being handled.
      if (isClosing()) {
          transport.suspendRead();
          return;
      }

      MQTTFrame frame = (MQTTFrame) command;
      try {
        // At DEBUG every frame is dumped; at INFO the types from PUBLISH to PUBCOMP are skipped.
        // For a CONNECT a separate copy is decoded only to find the client id, because the
        // clientId field is not yet set.
        if (MqttConnection.logdump.isLoggable(BasicLevel.DEBUG)) {
          String id = clientId;
          if (frame.messageType() == CONNECT.TYPE) {
        	CONNECT connect = new CONNECT().decode(frame);
        	if (connect.clientId() != null)
              id = connect.clientId().toString();
          }
          if (MqttAdapter.isLoggableDump(id))
            MqttConnection.logdump.log(BasicLevel.DEBUG, "Frame by client '" + id +
                                    "' on " + serverCtx.getUri() + " from " + transport.getRemoteAddress() + ": " + frame.dump());    
        } else if (MqttConnection.logdump.isLoggable(BasicLevel.INFO)
        	  // For INFO level, excludes the PUBLISH, PUBACK, PUBREC,
        	  // PUBREL and PUBCOMP frames
              && (frame.messageType() < PUBLISH.TYPE || frame.messageType() > PUBCOMP.TYPE)) {
          String id = clientId;
          if (frame.messageType() == CONNECT.TYPE) {
        	CONNECT connect = new CONNECT().decode(frame);
        	if (connect.clientId() != null)
              id = connect.clientId().toString();
          }
          if (MqttAdapter.isLoggableDump(id))
            MqttConnection.logdump.log(BasicLevel.INFO, "Frame by client '" + id +
                                    "' on " + serverCtx.getUri() + " from " + transport.getRemoteAddress() + ": " + frame.dump());    
        }

        // CONNECT, DISCONNECT and AUTH are handled here; every other type goes through
        // onSessionCommand and its pre-session rules.
        switch (frame.messageType()) {
          case CONNECT.TYPE:
            // The four low flag bits of a CONNECT or AUTH header must be zero. Otherwise the
            // connection is closed through die(String), which sends no reply.
            if ((frame.header() & 0xF) != 0)
              invalidFixedheaderFlagsDuringConnection(frame);
            else
              handleConnect(frame);
            break;
          case DISCONNECT.TYPE:
        	// If DISCONNECT arrives before any CONNECT, getConnect() returns null. The resulting
        	// exception reaches the catch below, which, with connect null, calls protocolError
        	// without a CONNACK.
        	disconnect = new DISCONNECT(getConnect().version()).decode(frame);
            MqttClientListener clientListener = MqttAdapter.getClientListener();
            if (clientListener != null)
                clientListener.onDisconnect(disconnect, connect, clientCertificateChain);
            // disconnected is set before doStop. Because terminate returns at once when this flag
            // is set, no later terminate call reaches publishWill on this path.
            disconnected = true;
        	if (session != null) {
        	  session.doHandleDisconnect(disconnect);
              if (MqttAdapter.isLoggableConnection(connect)) 
                MqttAdapter.logcnx.log(BasicLevel.INFO,
                      "Disconnection for " + clientId +
                      " (" + connect.userName() + ')');
        	}
            doStop(Dispatch.NOOP);
            break;
          case AUTH.TYPE:
            if ((frame.header() & 0xF) != 0)
              invalidFixedheaderFlagsDuringConnection(frame);
            else
              handleAuth(frame);
            break;
          default:
            onSessionCommand(frame);
        }
      } catch (Throwable error) {
          // Before the CONNECT is acknowledged, the client gets a CONNACK with the protocol-error
          // code; afterwards it goes through the DISCONNECT branch of protocolError.
          if (connect != null && !acked) {
              CONNACK connack = new CONNACK(connect.version());
              connack.reasonCode(CodecHelper.RETURN_CODE_PROTOCOL_ERROR);
              protocolError(error, frame, connack);
          } else
              protocolError(error, frame, (CONNACK) null);
      }
    }

    /**
     * Notifies the listener and closes with MALFORMED_PACKET. die(byte, String) sends the
     * DISCONNECT only to MQTT 5 clients and cuts older ones off at once.
     */
    private void malformedPacket(String errorMsg) {
        if (logger.isLoggable(BasicLevel.WARN))
            logger.log(BasicLevel.WARN, "Malformed packet for " + getClientId() + ": " + errorMsg);

        MqttClientListener clientListener = MqttAdapter.getClientListener();
        if (clientListener != null) {
          try {
            clientListener.onProtocolFailure(errorMsg, null, connect, clientCertificateChain);
          } catch (Exception exc) {
            if (logger.isLoggable(BasicLevel.DEBUG))            
                logger.log(BasicLevel.ERROR,
                    this + " - MqttConnectionHandler.malformedPacket(), Error in client plugin.", exc);
            else
                logger.log(BasicLevel.ERROR,
                    this + " - MqttConnectionHandler.malformedPacket(), Error in client plugin: " + exc.getMessage());
          }
        }

        die(DISCONNECT.MALFORMED_PACKET, errorMsg);
    }

    private void invalidFixedheaderFlagsDuringConnection(MQTTFrame frame) {
      // For example, a CONNECT header with low bits 0x2 produces "flags=2". die(String) then
      // closes without sending any packet.
      String errorMsg = "Invalid fixed header flags [" + frame.messageType() + "]"
                              + " flags=" + (frame.header() & 0xF);

      MqttClientListener clientListener = MqttAdapter.getClientListener();
      if (clientListener != null) {
        try {
          clientListener.onProtocolFailure(errorMsg, null, connect, clientCertificateChain);
        } catch (Exception exc) {
          if (logger.isLoggable(BasicLevel.DEBUG))            
            logger.log(BasicLevel.ERROR,
                this + " - MqttConnectionHandler.invalidFixedHeaderFlags(), Error in client plugin.", exc);
          else
            logger.log(BasicLevel.ERROR,
                this + " - MqttConnectionHandler.invalidFixedHeaderFlags(),: Error in client plugin: " + exc.getMessage());
         }
      }

      die(errorMsg);
    }

    /**
     * Stops the transport and set the <code>closed</code> flag
     * that prevents that <code>die()</code> is called again
     * when socket is closed.
     */
    private final void stopTransport(Runnable onComplete) {
        transport.stop(onComplete);
        // closed is set as soon as the stop is requested, not when onComplete runs, so doStop
        // treats the connection as closed from this point.
        closed = true;
    }

    /**
     * Close the transport connection because protocol error occurs.
     * 
     * @param reason the protocol error
     */
    public void die(String reason) {
        if (logger.isLoggable(BasicLevel.DEBUG))
            logger.log(BasicLevel.DEBUG, "MqttConnectionHandler.die(): protocol error.", new Exception());
        // closing is set synchronously, so a second die call made before the queued task runs
        // returns here.
        if (isClosing())
            return;
        closing = true;
        // Unlike the other die variants, this task does not call terminate: it stops the transport
        // and sets dead, so the session is not notified and any later terminate call returns
        // immediately.
        transport.getDispatchQueue().execute(new Runnable() {
            public void run() {
                MqttAdapter.logcnx.log(BasicLevel.INFO,
                        "Protocol error, close connection from " + transport.getRemoteAddress() + ": " + reason);

                if (isDead()) return;
                stopTransport(Dispatch.NOOP);
                dead = true;
            }
        });
    }

    private final String errorMsg(String cause, String reason, String clientId) {
    	// Builds the common log text, for example "Protocol error, close connection for client
    	// 'c1' on <uri> from <address>: <reason>".
    	return cause +", close connection for client '" + clientId +
    	                       "' on " + serverCtx.getUri() + " from " + transport.getRemoteAddress() +
    	                       ": " + reason;
    }
    
    /**
     * Close the transport connection because protocol error occurs.
     * Conditionally sends a DISCONNECT command
     */
    private void protocolError(Throwable error, MQTTFrame frame, CONNACK connack) {
        // The reason is empty when error is null. The frame is always dumped at WARN, so callers
        // must pass a non-null frame.
        String reason = (error == null) ? "" : error.getMessage();
        if (logger.isLoggable(BasicLevel.DEBUG))
            logger.log(BasicLevel.WARN, errorMsg("Protocol error", reason, clientId), error);
        MqttConnection.logdump.log(BasicLevel.WARN, frame.dump());
        
        MqttClientListener clientListener = MqttAdapter.getClientListener();
        if (clientListener != null) {
          try {
            clientListener.onProtocolFailure(reason, error, connect, clientCertificateChain);
          } catch (Exception exc) {
            if (logger.isLoggable(BasicLevel.DEBUG))            
              logger.log(BasicLevel.ERROR,
                  this + " - MqttConnectionHandler.protocolError(), Error in client plugin.", exc);
            else
              logger.log(BasicLevel.ERROR,
                  this + " - MqttConnectionHandler.protocolError(), Error in client plugin: " + exc.getMessage());
          }
        }
        
        // Before acknowledgement, the CONNACK passed in is used, or a default one with the
        // protocol-error code. Afterwards MalformedPacketException maps to MALFORMED_PACKET and
        // every other error, including null, maps to PROTOCOL_ERROR.
        if (connect != null && !acked) {
        	if (connack == null) {
        		connack = new CONNACK(connect.version());
        		connack.reasonCode(CodecHelper.RETURN_CODE_PROTOCOL_ERROR);
        	}
        	die(connack, reason);
        } else {
        	byte reasonCode;
        	if (error == null)
                reasonCode = DISCONNECT.PROTOCOL_ERROR;
        	else if (error instanceof MalformedPacketException)
        		reasonCode = DISCONNECT.MALFORMED_PACKET;
        	else 
        		reasonCode = DISCONNECT.PROTOCOL_ERROR;
        	die(reasonCode, reason);
        }
    }

    /**
     * Public variant with no frame. It always closes with DISCONNECT PROTOCOL_ERROR, whatever the
     * acknowledgement state or exception type.
     */
    public void protocolError(Throwable error) {
        String reason = (error == null) ? "" : error.getMessage();
        if (logger.isLoggable(BasicLevel.DEBUG))
            logger.log(BasicLevel.WARN, errorMsg("Protocol error", reason, clientId), error);
        
        MqttClientListener clientListener = MqttAdapter.getClientListener();
        if (clientListener != null) {
          try {
        	clientListener.onProtocolFailure(reason, error, connect, clientCertificateChain);
          } catch (Exception exc) {
        	if (logger.isLoggable(BasicLevel.DEBUG))            
        		logger.log(BasicLevel.ERROR,
                  this + " - MqttConnectionHandler.protocolError(), Error in client plugin:", exc);
        	else
        	  logger.log(BasicLevel.ERROR,
                      this + " - MqttConnectionHandler.protocolError(), Error in client plugin: " + exc.getMessage());
          }
        }
      	die(DISCONNECT.PROTOCOL_ERROR, reason);
    }

    private void onSessionCommand(MQTTFrame frame) {
      // Before a session exists there are three cases. With no CONNECT the connection closes with
      // no reply. With version 4 or 5 the frame is buffered, unless enhanced authentication is
      // still running. With version 3 the client is cut off at once.
      if (session == null) {
        if (connect == null) {
      	  String errorMsg = "MQTT does not allow to send commands before CONNECT";
      	  
      	  MqttClientListener clientListener = MqttAdapter.getClientListener();
      	  if (clientListener != null) {
      	    try {
      	      clientListener.onProtocolFailure(errorMsg, null, connect, clientCertificateChain);
      	    } catch (Exception exc) {
              if (logger.isLoggable(BasicLevel.DEBUG))            
                logger.log(BasicLevel.ERROR,
                    this + " - MqttConnectionHandler.onSessionCommand(), Error in client plugin:", exc);
              else
                logger.log(BasicLevel.ERROR,
                    this + " - MqttConnectionHandler.onSessionCommand(), Error in client plugin: " + exc.getMessage());
      	    }
      	  }

      	  die(errorMsg);
        } else if (connect.version() > 3) {
          // initialEnhancedAuth stays true from the start of an AUTH exchange until
          // getAndResetConnackAuthData clears it. Until then, any other packet ends the connection
          // with PROTOCOL_ERROR.
          if (initialEnhancedAuth) {
      	    String errorMsg = "MQTT 5 does not allow to " +
          				  "send commands before CONNACK with enhanced authentication";
      	
      	    logger.log(BasicLevel.WARN, this + " - MqttConnectionHandler.onSessionCommand(), " + errorMsg);

      	    failWithDisconnect(DISCONNECT.PROTOCOL_ERROR, errorMsg);
          }
          else
      	    earlyFrames.add(frame);
        } else {
      	  String errorMsg = "MQTT 3.1 does not allow to send commands before CONNACK";

      	  MqttClientListener clientListener = MqttAdapter.getClientListener();
      	  if (clientListener != null) {
      	    try {
      	      clientListener.onProtocolFailure(errorMsg, null, connect, clientCertificateChain);
      	    } catch (Exception exc) {
              if (logger.isLoggable(BasicLevel.DEBUG))            
                logger.log(BasicLevel.ERROR,
                    this + " - MqttConnectionHandler.onSessionCommand(), Error in client plugin:", exc);
              else
                logger.log(BasicLevel.ERROR,
                    this + " - MqttConnectionHandler.onSessionCommand(), Error in client plugin: " + exc.getMessage());
      	    }
      	  }

      	  die(null, errorMsg);
        }
      } else {
        switch (frame.messageType()) {
          case PUBLISH.TYPE: {
              // Counted before decoding, so PUBLISH packets that then fail to decode still add to
              // publishInputCounter.
              publishInputCounter++;
              try {
                PUBLISH publish = new PUBLISH(getConnect().version()).decode(frame);
                session.handlePublish(publish);
              } catch (MalformedPacketException exc) {
                malformedPacket(exc.getMessage());
              } catch (ProtocolException exc) {
                die(DISCONNECT.PROTOCOL_ERROR,
                		"Cannot handle PUBLISH for " + getClientId() + ": " + exc.getMessage());
                return;
              }
              break;
          }
          case PUBACK.TYPE:
              // Reserved-flag checks apply to MQTT 5 only. PUBACK, PUBREC, PUBCOMP and PINGREQ
              // must carry flags 0, while PUBREL, SUBSCRIBE and UNSUBSCRIBE must carry 2 (binary
              // 0010).
              if (connect.version() == 5 && (frame.header() & 0xF) != 0) {
                  malformedPacket("Bits 3,2,1 and 0 of the PUBACK Fixed Header are reserved and MUST be set to 0.");
                  return;
              }
              pubackInputCounter++;
              try {
                PUBACK puback = new PUBACK(getConnect().version()).decode(frame);
                session.handlePuback(puback);
              } catch (MalformedPacketException exc) {
                malformedPacket(exc.getMessage());
              } catch (ProtocolException exc) {
                die(DISCONNECT.PROTOCOL_ERROR,
                		"Cannot handle PUBACK for " + getClientId() + ": " + exc.getMessage());
                return;
              }
              break;
          case PUBREC.TYPE:
              if (connect.version() == 5 && (frame.header() & 0xF) != 0) {
                  malformedPacket("Bits 3,2,1 and 0 of the PUBREC Fixed Header are reserved and MUST be set to 0.");
                  return;
              }
              pubrecInputCounter++;
              try {
                PUBREC pubrec = new PUBREC(getConnect().version()).decode(frame);
                session.handlePubrec(pubrec);
              } catch (MalformedPacketException exc) {
                malformedPacket(exc.getMessage());
              } catch (ProtocolException exc) {
                die(DISCONNECT.PROTOCOL_ERROR,
                		"Cannot handle PUBREC for " + getClientId() + ": " + exc.getMessage());
                return;
              }
              break;
          case PUBREL.TYPE:
              if (connect.version() == 5 && (frame.header() & 0xF) != 2) {
                  malformedPacket("Bits 3,2,1 and 0 of the PUBREL Fixed Header are reserved and MUST be set to 0,0,1 and 0 respectively.");
                  return;
              }
              pubrelInputCounter++;
              try {
                PUBREL pubrel = new PUBREL(getConnect().version()).decode(frame);
                session.handlePubrel(pubrel);
              } catch (MalformedPacketException exc) {
                malformedPacket(exc.getMessage());
              } catch (ProtocolException exc) {
                die(DISCONNECT.PROTOCOL_ERROR,
                		"Cannot handle PUBREL for " + getClientId() + ": " + exc.getMessage());
                return;
              }
              break;
          case PUBCOMP.TYPE:
              if (connect.version() == 5 && (frame.header() & 0xF) != 0) {
                  malformedPacket("Bits 3,2,1 and 0 of the PUBCOMP Fixed Header are reserved and MUST be set to 0.");
                  return;
              }
              pubcompInputCounter++;
              try {
                PUBCOMP pubcomp = new PUBCOMP(getConnect().version()).decode(frame);
                session.handlePubcomp(pubcomp);
              } catch (MalformedPacketException exc) {
                malformedPacket(exc.getMessage());
              } catch (ProtocolException exc) {
                die(DISCONNECT.PROTOCOL_ERROR,
                		"Cannot handle PUBCOMP for " + getClientId() + ": " + exc.getMessage());
                return;
              }
              break;
          // SUBSCRIBE and UNSUBSCRIBE have no input counter.
          case SUBSCRIBE.TYPE:
              if (connect.version() == 5 && (frame.header() & 0xF) != 2) {
                  malformedPacket("Bits 3,2,1 and 0 of the SUBSCRIBE Fixed Header are reserved and MUST be set to 0,0,1 and 0 respectively.");
                  return;
              }
              try {
                SUBSCRIBE subscribe = new SUBSCRIBE(getConnect().version()).decode(frame);
                session.handleSubscribe(subscribe);
              } catch (MalformedPacketException exc) {
                malformedPacket(exc.getMessage());
              } catch (ProtocolException exc) {
                die(DISCONNECT.PROTOCOL_ERROR,
                		"Cannot handle SUBSCRIBE for " + getClientId() + ": " + exc.getMessage());
                return;
              }
              break;
          case UNSUBSCRIBE.TYPE:
              if (connect.version() == 5 && (frame.header() & 0xF) != 2) {
                  malformedPacket("Bits 3,2,1 and 0 of the UNSUBSCRIBE Fixed Header are reserved and MUST be set to 0,0,1 and 0 respectively.");
                  return;
              }
              try {
                UNSUBSCRIBE unsubscribe = new UNSUBSCRIBE(connect.version()).decode(frame);
                session.handleUnsubscribe(unsubscribe);
              } catch (MalformedPacketException exc) {
                malformedPacket(exc.getMessage());
              } catch (ProtocolException exc) {
                die(DISCONNECT.PROTOCOL_ERROR,
                		"Cannot handle UNSUBSCRIBE for " + getClientId() + ": " + exc.getMessage());
                return;
              }
              break;
          case PINGREQ.TYPE:
              if (connect.version() == 5 && (frame.header() & 0xF) != 0) {
                  malformedPacket("Bits 3,2,1 and 0 of the PINGREQ Fixed Header are reserved and MUST be set to 0.");
                  return;
              }
              pingInputCounter++;
              session.handlePingreq();
              break;
          default:
              // Unknown types are only logged; the connection stays open.
              if (logger.isLoggable(BasicLevel.WARN))
                logger.log(BasicLevel.WARN, "Unexpected MQTT frame type: " + frame.messageType());
        }
      }
    }
 
    public void handleMessage(MessageSupport.Message command) throws Exception {
        // Counterpart of onTransportCommand for packets already decoded into message objects. It
        // applies the same pre-session rules, except that it has no enhanced-authentication check.
        // Buffered commands are re-encoded into frames so checkEarlyFrames can replay both kinds
        // the same way.
        if (session == null) {
            if (connect == null) {
                String errorMsg = "MQTT does not allow to send commands before CONNECT";
                
                MqttClientListener clientListener = MqttAdapter.getClientListener();
                if (clientListener != null) {
                  try {
                    clientListener.onProtocolFailure(errorMsg, null, connect, clientCertificateChain);
                  } catch (Exception exc) {
                    if (logger.isLoggable(BasicLevel.DEBUG))            
                      logger.log(BasicLevel.ERROR,
                          this + " - MqttConnectionHandler.onSessionCommand(), Error in client plugin: ", exc);
                    else
                      logger.log(BasicLevel.ERROR,
                          this + " - MqttConnectionHandler.onSessionCommand(), Error in client plugin: " + exc.getMessage());
                  }
                }
                
                die(errorMsg);
            } else if (connect.version() > 3) {
                earlyFrames.add(command.encode());
            } else {
                String errorMsg = "MQTT 3.1 does not allow to send commands before CONNACK";
                
                MqttClientListener clientListener = MqttAdapter.getClientListener();
                if (clientListener != null) {
                  try {
                    clientListener.onProtocolFailure(errorMsg, null, connect, clientCertificateChain);
                  } catch (Exception exc) {
                    if (logger.isLoggable(BasicLevel.DEBUG))            
                      logger.log(BasicLevel.ERROR,
                          this + " - MqttConnectionHandler.onSessionCommand(), Error in client plugin:", exc);
                    else
                      logger.log(BasicLevel.ERROR,
                          this + " - MqttConnectionHandler.onSessionCommand(), Error in client plugin: " + exc.getMessage());
                  }
                }
                
                die(null, errorMsg);
            }
        } else {
          switch (command.messageType()) {
            case CONNECT.TYPE:
              // With a session attached, a CONNECT is accepted only while connect is still null; a
              // repeated CONNECT cuts the client off without a CONNACK.
              if (connect != null) {
                String errorMsg = "Multiple CONNECT forbidden, disconnect: " + clientId;
                if (logger.isLoggable(BasicLevel.WARN))
                  logger.log(BasicLevel.WARN, errorMsg);

                MqttClientListener clientListener = MqttAdapter.getClientListener();
                if (clientListener != null) {
                  try {
                    clientListener.onProtocolFailure(errorMsg, null, connect, clientCertificateChain);
                  } catch (Exception exc) {
                    if (logger.isLoggable(BasicLevel.DEBUG))            
                      logger.log(BasicLevel.ERROR,
                          this + " - MqttConnectionHandler.handleConnect(), Error in client plugin:", exc);
                    else
                      logger.log(BasicLevel.ERROR,
                          this + " - MqttConnectionHandler.handleConnect(), Error in client plugin: " + exc.getMessage());
                  }
                }

                die(null, errorMsg);
                return;
              }
              handleConnect((CONNECT) command);
              break;
            case PUBLISH.TYPE:
              publishInputCounter++;
              session.handlePublish((PUBLISH) command);
              break;
            case PUBACK.TYPE:
              pubackInputCounter++;
              session.handlePuback((PUBACK) command);
              break;
            case PUBREC.TYPE:
              pubrecInputCounter++;
              session.handlePubrec((PUBREC) command);
              break;
            case PUBREL.TYPE:
              pubrelInputCounter++;
              session.handlePubrel((PUBREL) command);
              break;
            case PUBCOMP.TYPE:
              pubcompInputCounter++;
              session.handlePubcomp((PUBCOMP) command);
              break;
            case SUBSCRIBE.TYPE:
              session.handleSubscribe((SUBSCRIBE) command);
              break;
            case UNSUBSCRIBE.TYPE:
              session.handleUnsubscribe((UNSUBSCRIBE) command);
              break;
            case PINGREQ.TYPE:
              pingInputCounter++;
              session.handlePingreq();
              break;
            case DISCONNECT.TYPE:
          	  disconnect = (DISCONNECT) command;
              MqttClientListener clientListener = MqttAdapter.getClientListener();
              if (clientListener != null)
                clientListener.onDisconnect(disconnect, connect, clientCertificateChain);
              disconnected = true;
              session.doHandleDisconnect(disconnect);
              if (MqttAdapter.isLoggableConnection(connect)) 
                MqttAdapter.logcnx.log(BasicLevel.INFO,
                      "Disconnection for " + clientId +
                      " (" + connect.userName() + ')');
              doStop(Dispatch.NOOP);
              break;
            default:
              if (logger.isLoggable(BasicLevel.WARN))
                logger.log(BasicLevel.WARN, "Unexpected MQTT command type: " + command.messageType());
          }
        }
    }

    private void handleConnect(MQTTFrame frame) throws ProtocolException {
        // A second CONNECT ends the connection with DISCONNECT PROTOCOL_ERROR, which only MQTT 5
        // clients actually receive; otherwise the frame is decoded and handled.
        if (logger.isLoggable(BasicLevel.DEBUG))
            logger.log(BasicLevel.DEBUG, "MqttConnectionHandler.handleConnect(" + frame + ')');

        if (connect != null) {
          String errorMsg = "a CONNECT packet has already been received.";
          
          MqttClientListener clientListener = MqttAdapter.getClientListener();
          if (clientListener != null) {
            try {
              clientListener.onProtocolFailure(errorMsg, null, connect, clientCertificateChain);
            } catch (Exception exc) {
              if (logger.isLoggable(BasicLevel.DEBUG))            
                logger.log(BasicLevel.ERROR,
                    this + " - MqttConnectionHandler.handleConnect(), Error in client plugin:", exc);
              else
                logger.log(BasicLevel.ERROR,
                    this + " - MqttConnectionHandler.handleConnect(), Error in client plugin: " + exc.getMessage());
            }
          }
          
          die(DISCONNECT.PROTOCOL_ERROR, errorMsg);
          return;
        }
        handleConnect(new CONNECT().decode(frame));
    }

    public void handleAuth(MQTTFrame frame) throws ProtocolException {
        if (logger.isLoggable(BasicLevel.DEBUG))
            logger.log(BasicLevel.DEBUG, "MqttConnectionHandler.handleConnect(" + frame + ')');

        // An AUTH packet is valid only after a CONNECT that named an authentication method, since
        // only then does authSession exist.
        if (authSession == null) {
            logger.log(BasicLevel.WARN, this +
            		" - [MQTT-4.12.0-7], "
            		+ "If the Client does not include an Authentication Method in the CONNECT, "
            		+ "the Client MUST NOT send an AUTH packet to the Server.");
            failWithDisconnect(DISCONNECT.BAD_AUTHENTICATION_METHOD,
            		"No authentication method provided in CONNECT");
            return;
    	}

        AUTH authIn = new AUTH(connect.version()).decode(frame);
    	// Without a session, the AUTH continues the initial exchange. SUCCESS stores the reply
    	// data and finishes the connection through endConnect, CONTINUE_AUTHENTICATION sends
    	// another AUTH challenge, and any other code fails with a CONNACK that carries that code.
    	if (session == null) { /* CONNECT not acknowledged */
    	    AuthData reply = authSession.onAuth(connect, authIn);
    	    if (reply.getCode() == AUTH.SUCCESS) {
    	        connackAuthData = reply.getData();
    	        endConnect();
    	    } else if (reply.getCode() == AUTH.CONTINUE_AUTHENTICATION) {
    	        AUTH authOut = new AUTH(connect.version());
    	        authOut.reasonCode(AUTH.CONTINUE_AUTHENTICATION);
    	        authOut.authMethod(connect.authMethod());
    	        authOut.authData(reply.getData());
                transport.offer(new Request((short) -1, authOut, null));
    	    } else {
                CONNACK connack = new CONNACK(connect.version());
                connack.authMethod(connect.authMethod());
                connack.authData(reply.getData());
                connack.reasonCode(reply.getCode());
                failAuthentication(reply.getReason(), connect, connack);
    	    }
    	} else { /* Reauthentication */
    		
    	    AuthData reply = authSession.onAuth(connect, authIn);
            if (reply.getCode() == AUTH.SUCCESS) {
                AUTH authOut = new AUTH(connect.version());
                authOut.reasonCode(AUTH.SUCCESS);
                authOut.authMethod(connect.authMethod());
                authOut.authData(reply.getData());
                transport.offer(new Request((short) -1, authOut, null));
            } else if (reply.getCode() == AUTH.CONTINUE_AUTHENTICATION) {
                AUTH authOut = new AUTH(connect.version());
                authOut.reasonCode(AUTH.CONTINUE_AUTHENTICATION);
                authOut.authMethod(connect.authMethod());
                authOut.authData(reply.getData());
                transport.offer(new Request((short) -1, authOut, null));
    	    } else {
    	        logger.log(BasicLevel.WARN, "Reauthentification denial: " + reply.getReason());
    	        failWithDisconnect(reply.getCode(), reply.getReason());
    	    }
    	}
    }

    AuthSession initiateAuthSession(String authMethod) {
        // Returns null both when no plugin is registered for the method and when initiate throws.
        // Both cases lead handleConnect to reject with BAD_AUTHENTICATION_METHOD.
        AuthPlugin plugin = MqttAdapter.getAuthPlugin(authMethod);
        if (plugin != null) {
            try {
                return plugin.initiate();
            } catch (Exception exc) {
                if (logger.isLoggable(BasicLevel.DEBUG))
                    logger.log(BasicLevel.WARN, "Error during authentication session initialisation: " + authMethod, exc);
                else
                    logger.log(BasicLevel.WARN,
                               "Error during authentication session initialisation: " + authMethod +
                               ", " + exc.getMessage());
            }
        }
    	
        return null;
    }

    public byte[] getAndResetConnackAuthData() {
        // One-shot read. It also clears initialEnhancedAuth, so from then on early frames are
        // buffered by onSessionCommand instead of being rejected.
        byte[] authData = connackAuthData;
        connackAuthData = null;
        initialEnhancedAuth = false;
        return authData;
    }

    public void handleConnect(CONNECT connect) throws ProtocolException {
      // connect is stored before any check, so the error paths below can read the version and the
      // maximum packet size when they build their CONNACK.
      this.connect = connect;
      
        // Necessary checks until the CONNECT is acknowledged.

        if (transport instanceof SslTransport) {
          SslTransport sslTransport = (SslTransport) transport;
          String clientAuth = sslTransport.getClientAuth();
          // The certificate chain is captured only when the server requests client certificates,
          // whether required ("NEED") or optional ("WANT").
          if ("NEED".equals(clientAuth) || "WANT".equals(clientAuth)) {
              clientCertificateChain = sslTransport.getPeerX509Certificates();
          }
        }

        // Versions 3 and 4 need no extra checks. Version 5 sets the topic alias limit, validates
        // the will QoS and applies the client's packet size limit. Any other version is refused
        // with the unacceptable-protocol-version code.
        switch (connect.version()) {
          case 3: // MQTT 3.1
          case 4: // MQTT 3.1.1
              break;
          case 5: // MQTT 5
              setMaxServerTopicAlias(connect.topicAliasMaximum());

              if (connect.willQos().ordinal() > 2) {
                  if (logger.isLoggable(BasicLevel.WARN))
                      logger.log(BasicLevel.WARN, "Malformed Packet: willQos "+ connect.willQos().ordinal() + ", expected 0, 1 or 2");
                  CONNACK connack = new CONNACK(connect.version());
                  connack.reasonCode(CONNACK.MALFORMED_PACKET);
                  die(connack, "Malformed Packet: willQos "+ connect.willQos().ordinal() + ", expected 0, 1 or 2");
                  return;
              }

              // Only a positive maximumPacketSize limits the length of frames written to this
              // client; 0 leaves the codec unchanged.
              if (connect.maximumPacketSize() > 0) {
                  // The client and the server negotiate the maximum packet size
                  // they are willing to accept
                  MQTTProtocolCodec pCodec = (MQTTProtocolCodec) transport.getProtocolCodec();
                  pCodec.setMaxWriteMessageLength(connect.maximumPacketSize());
              }
              break;
          default: {
            if (logger.isLoggable(BasicLevel.WARN))
              logger.log(BasicLevel.WARN, "Unsupported protocol version: " + connect.version());
            CONNACK connack = new CONNACK(connect.version());
            connack.reasonCode(CodecHelper.CONNECTION_REFUSED_UNACCEPTED_PROTOCOL_VERSION);
            die(connack, "Unsupported protocol version: " + connect.version());
            return;
          }
        }

        // Affect or generates the client identifier.

        if (connect.clientId() != null) {
            // A client-supplied id cancels any scheduled cleanup of the session kept under that
            // id.
            clientId = connect.clientId().toString();
            assert(clientId != null && !clientId.isEmpty());
            adapter.removeScheduledCleanSession(clientId);
        } else { // bind a null id (server will assign a identifier) .
            // An empty id is refused for version 3, and for version 4 without clean start; it is
            // accepted for version 4 with clean start and for any version 5 CONNECT. The refusal
            // passes a null reason, so the CONNACK carries no reason string.
            if (connect.version() < 4 ||
            		connect.version() == 4 && ! connect.cleanStart()) {
            	CONNACK connack = new CONNACK(connect.version());
                connack.reasonCode(CodecHelper.CONNECTION_REFUSED_IDENTIFIER_REJECTED);
            	die(connack, null);
                return;
            }
            // The generated id is written back into the CONNECT, so later readers of
            // connect.clientId(), such as publishWill, see it.
            clientId = adapter.getSessionManager().generateUniqueClientId();
            connect.clientId(UTF8Buffer.utf8(clientId));
            assignedClientIdentifier = true;
        }
      
        if (logger.isLoggable(BasicLevel.DEBUG))
            logger.log(BasicLevel.DEBUG, "clientId=" + clientId);

        // For example, with bounds 10 and 300, a requested 5 becomes 10 and a requested 600
        // becomes 300. The monitor's read interval is 1.5 times the value in milliseconds, so 60
        // gives 90000 ms. A keep alive of 0 skips all of this.
        int keepAlive = connect.keepAlive();
        if (keepAlive > 0) {
            // If necessary, set the server keep alive
            if (keepAlive < keepAliveMin)
                keepAlive = keepAliveMin;
            else if (keepAlive > keepAliveMax)
                keepAlive = keepAliveMax;
            serverKeepAlive = keepAlive;
            
            if (logger.isLoggable(BasicLevel.DEBUG))
                logger.log(BasicLevel.DEBUG, "keepAlive: " + serverKeepAlive);
        
            // Monitors the connection
            heartBeatMonitor.setReadInterval(((long) (keepAlive * 1.5)) * 1000L);
            // When the monitor sees no input within the interval, the listener is told and the
            // connection is cut off at once, with no CONNACK because connack is null.
            heartBeatMonitor.setOnDead(new Task() {
              public void run() {
                MqttClientListener clientListener = MqttAdapter.getClientListener();
                if (clientListener != null)
                  clientListener.onMissingPingReq(connect, clientCertificateChain);
				die(null, "Missing PINGREQ, keep alive=" + serverKeepAlive);
              }
            });
        }
        
        heartBeatMonitor.setTransport(transport);
        heartBeatMonitor.start();

        // A named method opens a plugin session and sets initialEnhancedAuth. A SUCCESS reply
        // keeps its data for the CONNACK and falls through to endConnect. CONTINUE_AUTHENTICATION
        // sends an AUTH challenge and returns, leaving endConnect to handleAuth. Any other reply
        // fails with a CONNACK that carries the plugin's code.
        if (connect.authMethod() != null) { // Initiate auth session if any
            authSession = initiateAuthSession(connect.authMethod().toString());
            if (authSession == null) {
              CONNACK connack = new CONNACK(connect.version());
              connack.authMethod(connect.authMethod());
              connack.authData(null);
              connack.reasonCode(CONNACK.BAD_AUTHENTICATION_METHOD);
              String reason = "Usupported authentication method: " + connect.authMethod();
              failAuthentication(reason, connect, connack);
              return;  
            } else {
              initialEnhancedAuth = true;
            }
            
            AuthData reply = authSession.onConnect(connect);
            if (reply.getCode() == AUTH.SUCCESS) { // Authentication proceeded.
                connackAuthData = reply.getData();
            } else if (reply.getCode() == AUTH.CONTINUE_AUTHENTICATION) {
                AUTH auth = new AUTH(connect.version());
                auth.reasonCode(AUTH.CONTINUE_AUTHENTICATION);
                auth.authMethod(connect.authMethod());
                auth.authData(reply.getData());
                transport.offer(new Request((short) -1, auth, null));
                return;
            } else {
              CONNACK connack = new CONNACK(connect.version());
              connack.authMethod(connect.authMethod());
              connack.authData(reply.getData());
              connack.reasonCode(reply.getCode());
              failAuthentication(reply.getReason(), connect, connack);
              return;
            }
        }
        
        endConnect();
    }
    
    /**
     * Second half of the connection setup: it runs access control, the session manager's
     * connection check, the proxy id, the listener hook and finally the attach. Every refusal here
     * sends a CONNACK and closes after the delay.
     */
    public void endConnect() {
      // Performs user authentication if requested.
      if (serverCtx.isAccessControlEnabled()) {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "User authentication: " + connect.userName());
        MqttAccessControl plugin = MqttAdapter.getAccessControl();
        // When access control is enabled but no plugin is installed, every connection is refused.
        if (plugin == null) {
          CONNACK connack = new CONNACK(connect.version());
          failAuthentication("No access control module installed", connect, connack);
          return;
        }
        try {
          // A false result and a thrown exception both refuse the connection; the exception's
          // detail is not logged.
          if (! plugin.checkConnect(connect, clientCertificateChain, this)) {
            CONNACK connack = new CONNACK(connect.version());
            failAuthentication("Authentication failed for " + clientId +
            		'(' + connect.userName() + ')',
            		connect, connack);
            return;
          }
        } catch (Exception exc) {
          CONNACK connack = new CONNACK(connect.version());
          failAuthentication("Authentication raised an error for " + clientId +
          		'(' + connect.userName() + ')',
          		connect, connack);
          return;
        }
      } else {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "No authentication, user: " + connect.userName());
      }

      // When the session manager refuses this id and address, the client gets the not-authorized
      // code with the reason "Too many disconnection".
      if (! adapter.getSessionManager().checkConnection(clientId, getRemoteAddress())) {
        CONNACK connack = new CONNACK(connect.version());
        connack.reasonCode(CodecHelper.CONNECTION_REFUSED_NOT_AUTHORIZED);
        die(connack, "Too many disconnection");
        return;
      }
      
      // Both server fields of the id are the local server, so every connection on this server gets
      // the same proxy id.
      proxyId = new AgentId(AgentServer.getServerId(), AgentServer.getServerId(), AgentId.JoramAdminPxStamp);

      MqttClientListener clientListener = MqttAdapter.getClientListener();
      if (clientListener != null) {
        try {
          // Exceptions from the listener are only logged and do not stop the connection.
          clientListener.onConnect(connect, clientCertificateChain, this);
        } catch (Exception exc) {
          if (logger.isLoggable(BasicLevel.DEBUG))            
            logger.log(BasicLevel.ERROR,
                this + " - MqttConnectionHandler.handleConnect(), Error in client plugin:", exc);
          else
            logger.log(BasicLevel.ERROR,
                this + " - MqttConnectionHandler.handleConnect(), Error in client plugin: " + exc.getMessage());
        }
      }

      if (MqttAdapter.isLoggableConnection(connect)) 
        MqttAdapter.logcnx.log(BasicLevel.INFO,
              "Successful connection for "  + clientId +
              " (" + connect.userName() + ") from " + getRemoteAddress());  
      // Runs only when every check above has passed.
      adapter.getSessionManager().attach(clientId, proxyId, this);
    }

    // -------------------------------------------------------------------
    // MBean interface
    // -------------------------------------------------------------------

    String getJmxName() {
        // Produces "<server prefix>,manager=ConnectionManager,client=<clientId as converted by
        // toJmxValue>".
        StringBuffer buf = new StringBuffer();
        MqttAdapter.appendServerPrefix(buf);
        buf.append(",");
        buf.append("manager");
        buf.append("=");
        buf.append("ConnectionManager");
        buf.append(",");
        buf.append("client");
        buf.append("=");
        buf.append(MqttAdapter.toJmxValue(clientId));
        return buf.toString();
    }

    void registerMBean() {
        // Does nothing until a client id is known, and does not register twice.
        if (this.clientId != null && !mbeanRegistered) {
            adapter.registerMBean(this, getJmxName());
            mbeanRegistered = true;
        }
    }

    void unregisterMBean() {
        if (this.clientId != null && mbeanRegistered) {
            adapter.unregisterMBean(getJmxName());
            mbeanRegistered = false;
        }
    }

    // -------------------------------------------------------------------
    // Miscellaneous
    // -------------------------------------------------------------------

    private static final UTF8Buffer utf8Empty = UTF8Buffer.utf8("");

    /** The delay before close the connection when an error occurs */
    public static final long delayBeforeTerminate = 1000L;

    /**
     * Set once terminate passes its guard. onTransportDisconnected reads it to avoid queueing
     * another terminate.
     */
    private volatile boolean terminateInProgress;

    /**
     * Notifies the listener of the failure, then closes through die(byte, String).
     */
    private void failWithDisconnect(byte error, String reason) {
      MqttClientListener clientListener = MqttAdapter.getClientListener();
      if (clientListener != null) {
        try {
          clientListener.onProtocolFailure(reason, null, connect, clientCertificateChain);
        } catch (Exception exc) {
          if (logger.isLoggable(BasicLevel.DEBUG))            
            logger.log(BasicLevel.ERROR,
                this + " - MqttConnectionHandler.failAuthentication(), Error in client plugin:", exc);
          else
            logger.log(BasicLevel.ERROR,
                this + " - MqttConnectionHandler.failAuthentication(), Error in client plugin: " + exc.getMessage());
        }
      }

      die(error, reason);  
    }

    /**
     * Blanks the password while the CONNECT is logged at DEBUG and restores it afterwards. Below
     * version 5 the code is forced to not-authorized. For version 5, a CONNACK still holding the
     * success code becomes BAD_AUTHENTICATION_METHOD, and a specific failure code set by the
     * caller is kept.
     */
    private void failAuthentication(String reason, CONNECT connect, CONNACK connack) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        // Hide the password in the dump
        UTF8Buffer password = connect.password();
        connect.password(utf8Empty);
        logger.log(BasicLevel.WARN, "User authentication error: " + reason + "\n" + connect);
        connect.password(password);
      } else {
        logger.log(BasicLevel.WARN, "User authentication error: " + reason);
      }
      
      if (connect.version() < 5)
        connack.reasonCode(CodecHelper.CONNECTION_REFUSED_NOT_AUTHORIZED);
      else if (connack.reasonCode() == CodecHelper.RETURN_CODE_SUCCESS)
        connack.reasonCode(CONNACK.BAD_AUTHENTICATION_METHOD);
      
      MqttClientListener clientListener = MqttAdapter.getClientListener();
      if (clientListener != null) {
        try {
          clientListener.onAuthenticationFailure(reason, connect, clientCertificateChain);
        } catch (Exception exc) {
          if (logger.isLoggable(BasicLevel.DEBUG))            
            logger.log(BasicLevel.ERROR,
                this + " - MqttConnectionHandler.failAuthentication(), Error in client plugin:", exc);
          else
            logger.log(BasicLevel.ERROR,
                this + " - MqttConnectionHandler.failAuthentication(), Error in client plugin: " + exc.getMessage());
        }
      }
      
      die(connack, reason);  
    }

    public void die(byte error, String reason) {
        if (logger.isLoggable(BasicLevel.DEBUG))
            logger.log(BasicLevel.DEBUG, "MqttConnectionHandler.die( " + error + "): " + reason, new Exception());
        
        // closing is set synchronously, so concurrent or repeated calls return here.
        if (isClosing()) return;
        closing = true;

        MqttAdapter.logcnx.log(BasicLevel.INFO,
                errorMsg("Protocol error (" + error + ')', reason, clientId));

        // Only MQTT 5 (version above 4) lets the server send DISCONNECT. Older clients, and a
        // CONNECT that could not be decoded, are cut off immediately.
        if (connect != null && getConnect().version() > 4) {
            DISCONNECT disconnect = new DISCONNECT(getConnect().version());
            disconnect.reasonCode(error);
            MQTTFrame frame = null;
            if (reason != null) {
            	disconnect.reasonString(UTF8Buffer.utf8(reason));
            	frame = disconnect.checkMaximumPacketSize(connect.maximumPacketSize());
            }
            transport.offer(new Request((short) -1, disconnect, frame, null));
            
            // terminate waits delayBeforeTerminate (1000 ms), so the DISCONNECT is queued on the
            // transport before the transport is stopped.
            transport.getDispatchQueue().executeAfter(delayBeforeTerminate, TimeUnit.MILLISECONDS,
                new Runnable() {
                    public void run() {
                    	terminate();
                    }  
                });
        } else {
            transport.getDispatchQueue().execute(new Runnable() {
                public void run() {
                	terminate();
                    }});
        }
    }

    private void die(CONNACK connack, String reason) {
        if (logger.isLoggable(BasicLevel.DEBUG))
            logger.log(BasicLevel.DEBUG, "MqttConnectionHandler.die(): " + reason, new Exception());

        // Same guard as die(byte, String). With a CONNACK, the reply is queued and terminate
        // follows after 1000 ms; without one, terminate is queued at once. Reading
        // connect.maximumPacketSize() requires a CONNECT, which every caller passing a CONNACK
        // has.
        if (isClosing()) return;
        closing = true;

        MqttAdapter.logcnx.log(BasicLevel.INFO,
                errorMsg("Protocol error", reason, clientId));

        if (connack != null) { // Generate a CONNACK with the error
          MQTTFrame frame = null;
          if (reason != null) {
            connack.reasonString(UTF8Buffer.utf8(reason));
            frame = connack.checkMaximumPacketSize(connect.maximumPacketSize());
          }
          transport.offer(new Request((short) -1, connack, frame, null));

          // Launch the closing in a delay
          transport.getDispatchQueue().executeAfter(delayBeforeTerminate, TimeUnit.MILLISECONDS,
                new Runnable() {
                    public void run() {
                      terminate();
                    }  
                });
        } else {
          if (logger.isLoggable(BasicLevel.DEBUG))
            logger.log(BasicLevel.DEBUG, "Immediate stop");
          transport.getDispatchQueue().execute(new Runnable() {
                public void run() {
                  terminate();
                }});
        }
    }

    public void dumpConnection(StringBuilder strbuf) {
        strbuf.append("MQTTConnection ClientId=").append(getClientId());
        strbuf.append(" from ").append(getRemoteHostAddress());
        // A connection that is only closing still prints OK; INACTIVE appears once it is closed,
        // dead or disconnected.
        boolean inactive = isClosed() || isDead() || isDisconnected();
        strbuf.append(" ").append((inactive) ? "INACTIVE" : "OK").append("\n");
    }

    public void stop() {
        // Queues doStop directly, so the session is not notified and no will is published.
        transport.getDispatchQueue().execute(new Task() {
            public void run() {
                doStop(Dispatch.NOOP);
            }
        });
    }

    void terminate() {
      // A null DISCONNECT means no normal DISCONNECT reached terminate, so the will is still
      // eligible.
      terminate(null);
    }

    void terminate(DISCONNECT disconnect) {
      try {
        // The finally block sets dead even on this early return, so every terminate call leaves
        // the handler dead.
        if (terminateInProgress || isDead() || isClosed() || isDisconnected()) {
            return;
        }
        terminateInProgress = true;

        if (session != null) {
          session.doHandleDisconnect(disconnect);
          if (MqttAdapter.isLoggableConnection(connect)) 
            MqttAdapter.logcnx.log(BasicLevel.INFO,
                  "Disconnection for " + clientId +
                  " (" + connect.userName() + ')');
        } else {
          if (logger.isLoggable(BasicLevel.DEBUG))
            logger.log(BasicLevel.DEBUG, "Session not assigned: " + transport);
        }

        // The will is published unless the client sent a DISCONNECT, or unless terminate received
        // a DISCONNECT whose reason code is 0. The & 0xFF turns the byte into an unsigned value,
        // so a code stored as -128 reads as 128 and still counts as a failure. publishWill runs
        // before doStop clears the session, which it depends on.
        if (!isDisconnected() &&
            (disconnect == null || (disconnect.reasonCode() & 0xFF) > 0)) {
          publishWill();
        }
        
        doStop(Dispatch.NOOP);
      } catch (Exception exc) {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.WARN, "Terminate failed", exc);
        else
          logger.log(BasicLevel.WARN, "Terminate failed: " + exc.getMessage());
      } finally {
        dead = true;
      }
    }

    /**
     * The transport calls <code>onRefill()</code> after the socket outgoing buffer has been filled and emptied.
	 * The requests queued by the session processor have been sent to the client.
     */
	@Override
	public void onRefill() {
	  if (logger.isLoggable(BasicLevel.DEBUG))
	    logger.log(BasicLevel.DEBUG, "MqttConnectionHandler.onRefill()");
	  // Forwards the refill signal to the session only when one is attached.
	  if (session != null) session.onRefill();
	}

	/**
	 * Static and shared by all handlers, keyed by client id. Hashtable synchronizes each single
	 * call on it.
	 */
	private static Hashtable<String,ScheduledFuture> willFutures = new Hashtable<String,ScheduledFuture>();
	  
    private static final void registerWillDelayed(String clientid, ScheduledFuture future) {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "MqttConnectionHandler.registerWillDelayed " + clientid);
      // A newer delayed will replaces the older one for the same id. The old task is cancelled
      // without interrupting a run already in progress.
      ScheduledFuture old = willFutures.put(clientid, future);
      if (old != null) {
        logger.log(BasicLevel.WARN, "MqttConnectionHandler.registerWillDelayed overwrites " + clientid);
        old.cancel(false);
      }
    }

    public static final void cancelWillDelayed(String clientid) {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "MqttConnectionHandler.cancelWillDelayed " + clientid);
      // Removing and cancelling before the delay expires prevents that will from ever being
      // published; setSession calls this on reattachment.
      ScheduledFuture old = willFutures.remove(clientid);
      if (old != null) old.cancel(false);
    }

    void publishWill() {
        // Requires a CONNECT with a will topic and an attached session. A topic that cannot be
        // parsed or looked up only produces a debug log.
        if (connect != null && 
        		connect.willTopic() != null &&
        		session != null) {
        	final long delayInterval = connect.willDelayInterval();
        	
            final UTF8Buffer willTopic = connect.willTopic();
            MqttTopicPath topicPath;
            TopicDesc topicDesc;
            try {
                topicPath = MqttTopicPath.parse(willTopic.toString());
                topicDesc = MqttTopicRepository.getSingleton().getTopic(topicPath);
            } catch (Exception exc) {
                if (logger.isLoggable(BasicLevel.DEBUG))
                    logger.log(BasicLevel.DEBUG, "publishWill: bad topic", exc);
                return;
            }

            final UTF8Buffer willMessage = connect.willMessage();

            Message msg = new Message();
            // The notification is sent to the agent of the topic descriptor, while the message is
            // addressed by topic id and name.
            final AgentId route = topicDesc.getDesc().getId();
            msg.toId = topicDesc.getTopicId();
            msg.toName = willTopic.toString();
            msg.type = Message.BYTES;
            // The message id is the session's message prefix plus "-will"; the body is the will
            // payload bytes.
            msg.id = session.getMessagePrefix() + "-will";
            // The body holds exactly the will payload bytes.
            msg.body = willMessage.toByteArray();

            final MqttClientMessageNot not = new MqttClientMessageNot(-1 , // clientMsgId
                                                                -1,  // idleThreshold
                                                                msg, topicPath);
            not.setRetain(connect.willRetain());
            not.setWillRetain(connect.willRetain());
            not.setExpiration(0);
            not.setProxyId(proxyId);
            not.setAsyncSend(false);
            if (connect.willPayloadFormatIndicator() > 0)
            	msg.setProperty("JMS_MQTT_PAYLOAD_FORMAT_INDICATOR", connect.willPayloadFormatIndicator());
            if (connect.willContentType() != null)
            	msg.setProperty("JMS_MQTT_CONTENT_TYPE", connect.willContentType());
            // The expiry is an absolute time; for example, an interval of 30 s sets expiration to
            // now plus 30000 ms. An interval of 0 leaves it unchanged.
            if (connect.willMessageExpiryInterval() > 0L)
            	msg.expiration = System.currentTimeMillis() + connect.willMessageExpiryInterval() * 1000L;
            
            if (connect.willCorrelationData() != null && connect.willCorrelationData().length > 0)
            	JoramMqttSession.setBytesProperty(msg, "JMS_MQTT_CORRELATION_DATA", connect.willCorrelationData());
            if (connect.willResponseTopic() != null) {
            	msg.replyToName = connect.willResponseTopic().toString();
            	msg.replyToType = DestinationConstants.TOPIC_TYPE;
            }
            
            try {
                if (connect.encodedWillUserProperties() != null )
                    JoramMqttSession.setBytesProperty(msg, "JMS_MQTT_USER_PROPERTIES",
                                                      connect.encodedWillUserProperties());
            } catch (IOException exc) {
                logger.log(BasicLevel.WARN, "Issue encoding will User properties");
            }

            not.setQos(connect.willQos().ordinal()); // QoS is between 0 and 2

            // QoS 1 or 2 makes both the message and the notification persistent; QoS 0 leaves them
            // non-persistent.
            boolean persistent = connect.willQos().ordinal() > 0; // persistent if QoS is higher than 0.
            msg.persistent = persistent;
            not.setPersistent(persistent);

            // The client id is set on the notification only for version 5 and above, and only when
            // the adapter's no-local option for will messages is enabled.
            if (connect.version() >= 5 && MqttAdapter.getNolocalForWillMessage()) {
                not.setClientId(connect.clientId().toString());
            }

			// With a positive delay, publication is scheduled on the adapter's executor after
			// delayInterval seconds and registered under the session's client id; otherwise it is
			// sent now.
			if (delayInterval > (long)0) {
				if (logger.isLoggable(BasicLevel.DEBUG))
					logger.log(BasicLevel.DEBUG, "publishWill: delayInterval = " + delayInterval);
				final String clientId = session.getClientId();
				ScheduledFuture future = adapter.getScheduledExecutorService().schedule(
					new Runnable() {
						public void run() {
							try {
								// The task looks up its own future. Once the delay has expired, it
								// removes that entry with a key-and-value remove, so a newer
								// future registered for the same id stays. If the entry is already
								// gone, the future is null, the exception is caught below, and
								// nothing is published.
								ScheduledFuture future = willFutures.get(clientId);
								long delay =  future.getDelay(TimeUnit.SECONDS);
								if (delay <= (long)0) {
									if (logger.isLoggable(BasicLevel.DEBUG))
										logger.log(BasicLevel.DEBUG, "MqttConnectionHandler.publishWill remove task" + clientId);
									willFutures.remove(clientId, future);
								}
								MqttConnectionHandler cnxHandler = adapter.getHandler(clientId);
								if (logger.isLoggable(BasicLevel.DEBUG))
									logger.log(BasicLevel.DEBUG, "publishWill: run clientId = " + clientId +
											", handler = " + cnxHandler);
								// Publishes only when no handler is registered for the id, or the
								// current handler is closed, dead or disconnected, so a live
								// reconnection suppresses the will.
								if (cnxHandler == null ||
										(cnxHandler != null && 
										(cnxHandler.isClosed() 
												|| cnxHandler.isDead() 
												|| cnxHandler.isDisconnected())))
									publishWill(route, not);
							} catch (Exception e) {
								if (logger.isLoggable(BasicLevel.DEBUG))
									logger.log(BasicLevel.WARN, "publishWill, run:", e);
								else 
									logger.log(BasicLevel.WARN, "publishWill, run: " + e.getMessage());
							}	
						}
					}, delayInterval, TimeUnit.SECONDS);
				registerWillDelayed(clientId, future);
			} else {
				publishWill(route, not);
			}
        } else if (logger.isLoggable(BasicLevel.DEBUG))
            logger.log(BasicLevel.DEBUG, "publishWill: No will for " + connect);
    }

    private final void publishWill(AgentId route, MqttClientMessageNot not) {
        if (logger.isLoggable(BasicLevel.DEBUG))
            logger.log(BasicLevel.DEBUG, "publishWill: send the will message");
        // Sends the notification to the topic agent, then tells the listener; listener errors are
        // only logged.
        Channel.sendTo(route, not);

        MqttClientListener clientListener = MqttAdapter.getClientListener();
        if (clientListener != null) {
          try {
            clientListener.onWillPublished(connect, clientCertificateChain);
          } catch (Exception exc) {
            if (logger.isLoggable(BasicLevel.DEBUG))            
              logger.log(BasicLevel.ERROR,
                  this + " - MqttConnectionHandler.publishWill(), Error in client plugin :", exc);
            else
              logger.log(BasicLevel.ERROR,
                    this + " - MqttConnectionHandler.publishWill(), Error in client plugin: " + exc.getMessage());
          }
        }
    }

    /**
     * Invoked by the transport in case of error. This listener is registered
     * at the creation of the client connection.
     */
    public void onTransportFailure(IOException error) {
      // Keeps pending-connection accounting to a single decrement. The listener is told unless the
      // transport is already closed, even when shutdown has started. Reading is suspended before
      // the closing guard, and terminate is queued only once.
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "MqttConnectionHandler.onTransportFailure", error);
      if (framesCounter == 0) {
        serverCtx.decrementPendingConnections();
        framesCounter = 1;
      }

      MqttClientListener clientListener = MqttAdapter.getClientListener();
      if (clientListener != null && ! isClosed()) {
        try {
          clientListener.onConnectionFailure(error, connect, clientCertificateChain);
        } catch (Exception exc) {
          if (logger.isLoggable(BasicLevel.DEBUG))            
            logger.log(BasicLevel.ERROR,
                this + " - MqttConnectionHandler.onTransportFailure(), Error in client plugin:", exc);
          else
            logger.log(BasicLevel.ERROR,
                this + " - MqttConnectionHandler.onTransportFailure(), Error in client plugin: " + exc.getMessage());
        }
      }

      transport.suspendRead();

      if (isClosing()) return;
      closing = true;

      if (logger.isLoggable(BasicLevel.DEBUG))
      	logger.log(BasicLevel.DEBUG, "Close connection " + transport.getRemoteAddress() + ": " + error);
      
      transport.getDispatchQueue().execute(new Runnable() {
        public void run() {
          terminate();
        }
      });
    }

    /**
     * Invoked by the transport on successful connection establishment.
     * This listener is registered at the creation of the client connection,
     * thus when this method is invoked, the read operations are allowed on the socket.
     */
    public void onTransportConnected() {
        // When the connection limit is reached, the method returns before resumeRead, so no frame
        // from this client is ever read.
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "MqttConnectionHandler.onTransportConnected()");

        if (MqttAdapter.getAdapter().isReachedLimitConnections()) {
          String errorMsg = "The limit of the connections is reached";
          logger.log(BasicLevel.ERROR, errorMsg);
          die(errorMsg);
          return;
        }

        // Launches a timer to close connection if the client does not send a CONNECT
        if (cnxTimeout > 0) {
          // After cnxTimeout ms (15000 by default), a connection that is not dead and has sent no
          // CONNECT is terminated; terminate then finds no session and no will.
          transport.getDispatchQueue().executeAfter(cnxTimeout, TimeUnit.MILLISECONDS, new Runnable() {
            public void run() {
              // Terminates the connection if no error has occurred and
              // CONNECT has not been received
              if (!isDead() && connect == null) {
                logger.log(BasicLevel.WARN,
                        "Close unexpected pending connection  on " + serverCtx.getUri() +
                        " from " + transport.getRemoteAddress());  
              } else return;
              
              terminate();
            }
          });
        }

        // Reading starts only after the limit check and the timer setup.
        transport.resumeRead();
    }

    /**
     * Invoked by the transport when it is disconnected.
     * The method should not close the transport connection.
     */
    public void onTransportDisconnected() {
      // Performs the same single pending-count decrement, suspends reading and notifies the
      // listener. terminate is queued only when no terminate has started yet.
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "MqttConnectionHandler.onTransportDisconnected()");
      if (framesCounter == 0) {
        serverCtx.decrementPendingConnections();
        framesCounter = 1;
      }

      transport.suspendRead();

      MqttClientListener clientListener = MqttAdapter.getClientListener();
      if (clientListener != null) {
        try {
          clientListener.onConnectionClosed(connect, clientCertificateChain);
        } catch (Exception exc) {
          if (logger.isLoggable(BasicLevel.DEBUG))            
            logger.log(BasicLevel.ERROR,
                this + " - MqttConnectionHandler.onTransportDisconnected(), Error in client plugin:", exc);
          else
            logger.log(BasicLevel.ERROR,
                this + " - MqttConnectionHandler.onTransportDisconnected(), Error in client plugin: " + exc.getMessage());
        }
      }

      if (terminateInProgress) return;
      
      transport.getDispatchQueue().execute(new Runnable() {
        public void run() {
          MqttAdapter.logcnx.log(BasicLevel.INFO,
                  "Connection closed for client '" + clientId +
                  "' on " + serverCtx.getUri() + " from " + transport.getRemoteAddress());
          terminate();
        }
      });
    }

    private void doStop(Runnable callback) {
        // On the first call it stops the heartbeat, removes the handler from the adapter registry,
        // stops the transport and drops the session. Once closed, it only runs the callback.
        if (! isClosed()) {
            if (heartBeatMonitor != null)
                heartBeatMonitor.stop();
            if (clientId != null)
                adapter.removeHandler(clientId);
            stopTransport(callback);
            session = null;
        } else if (callback != null) {
            callback.run();
        }
    }
    
    @Override
    public String toString() {
    	// Prints the clientId field, not the session id, together with the three end-state flags.
    	return "MqttConnectionHandler[" + clientId + ", closed=" + isClosed() +
    			", disconnected=" + isDisconnected() + ", dead=" + isDead() + ']';
    }
}
