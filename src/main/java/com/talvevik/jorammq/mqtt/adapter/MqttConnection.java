package com.talvevik.jorammq.mqtt.adapter;

import com.talvevik.jorammq.mqtt.Request;
import com.talvevik.jorammq.mqtt.codec.PUBCOMP;
import com.talvevik.jorammq.mqtt.codec.PUBLISH;

import fr.dyade.aaa.common.Debug;

import java.util.LinkedList;

import org.fusesource.hawtdispatch.transport.Transport;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * Wraps one client Transport. Requests the transport refuses are queued in order in overflow and
 * sent again, in the same order, on onRefill.
 */
public class MqttConnection {
  public static final Logger logger = Debug.getLogger(MqttConnection.class.getName());
  public static final Logger logdump = Debug.getLogger("com.talvevik.jorammq.mqtt.dump");
  public static final Logger tracker = Debug.getLogger("com.talvevik.tracker.MqttConnection");

  private MqttConnectionHandler handler;

  private Transport transport;

  private int outputCounter;

  private Throwable failure;

  /**
   * Output overflow if the Transport's outgoing queue is full.
   */
  private boolean overflowed;

  /**
   * Requests waiting for the transport to accept them.
   */
  private LinkedList<Request> overflow;

  /**
   * Max Qos0 window size allowed to overflow (from server context
   * Qos0WindowSize), no limit if not positive.
   */
  private int maxQos0WindowSize;

  /**
   * Current size of overflowed requests.
   */
  private int overflowedSize;

  /**
   * Maintains a count of overflown bytes for QoS0 messages.
   */
  private int overflowedSizeQos0;

  /**
   * Counts the number of dropped Qos0 messages. Also increments the SYS
   * dropped-messages topic count.
   */
  private int droppedPublishCount;

  /**
   * The QoS0 window is read once here, so later changes in the server context do not affect this
   * connection.
   */
  public MqttConnection(MqttConnectionHandler handler) {
    this.handler = handler;
    this.transport = handler.getTransport();
    this.overflow = new LinkedList<Request>();
    this.maxQos0WindowSize = handler.getServerContext().getQos0WindowSize();
  }

  public int getOutputCounter() {
    return outputCounter;
  }

  public void suspendRead() {
    transport.suspendRead();
    handler.getHeartBeatMonitor().suspendRead();
  }

  public boolean isOverflowed() {
    return overflowed;
  }

  /**
   * Returns size in bytes of outgoing queued requests.
   */
  public int getOverflowSize() {
    return this.overflowedSize;
  }

  /**
   * Returns size in bytes of outgoing queued QoS0 requests.
   */
  public int getOverflowedSizeQos0() {
    return this.overflowedSizeQos0;
  }

  /**
   * Returns currently count of dropped Qos0 messages.
   */
  public int getDroppedPublishCount() {
    return this.droppedPublishCount;
  }

  public void resumeRead() {
    transport.resumeRead();
    handler.getHeartBeatMonitor().resumeRead();
    handler.getHeartBeatMonitor().suspendRead();
    handler.getHeartBeatMonitor().resumeRead();
  }

  public void send(Request request) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttConnection.send("+request+')');
    
    // Once failure is set, nothing is sent or queued; each request's callback receives that
    // failure instead.
    if (failure != null) {
      // Dispatch failure to callback
      if (request.getCallback() != null)
        request.getCallback().onFailure(failure);
      return;
    }
    // This counts before the send is tried, so queued and dropped requests are counted as sent
    // too.
    if (MqttAdapter.sysTopicActive())
      MqttAdapter.getMessagesSent().incrementAndGet();
    // While overflowed, every request is queued even if the transport could take it, so nothing
    // overtakes requests already waiting.
    if (overflowed || !doSend(request)) {
      // If QoS0 we should not overflow other than maxQos0WindowSize
      overflowed = true;

      // Message type 3 is PUBLISH
      if (request.getMessage().messageType() == PUBLISH.TYPE &&
          ((PUBLISH)request.getMessage()).qos().ordinal() == 0) {
        // The limit is checked before this request is added, so the queue can pass the window by
        // one request. With a window of 1000 and 900 queued, a 500-byte request is queued (1400);
        // the next QoS0 request is dropped.
        if (this.maxQos0WindowSize > 0 &&
            this.overflowedSizeQos0 > this.maxQos0WindowSize)
          dropMessage(request); // Drop message and ignore
        else {
          this.overflowedSizeQos0 += request.getSize();
          this.overflowedSize += request.getSize();
          this.overflow.addLast(request);
        }
      } else { // QoS 1 or 2.
        // QoS 1 and 2 requests are never dropped and have no size limit.
        this.overflowedSize += request.getSize();
        this.overflow.addLast(request);
      }
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "MqttSession overflow: " + this.overflow.size());
    }
  }
  /**
   * Created on the first tracked PUBLISH and then reused.
   */
  FlowChecker checker = null;
  
  private final String getClientId() {
    if (handler == null) {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "handler should not be null", new Exception());
      return null;
    }
    return handler.getClientId();
  }

  /**
   * Offers the request to the connection outgoing transport queue.
   * 
   * @param request
   * @return True if offered to Transport otherwise false.
   */
  private boolean doSend(Request request) {
    // At DEBUG every frame is dumped; at INFO, frame types 3 to 7 are left out.
    if (logdump.isLoggable(BasicLevel.DEBUG) &&
        MqttAdapter.isLoggableDump(getClientId())) {
      logdump.log(BasicLevel.DEBUG, "Frame by server for '" + getClientId() +
          "' to " + this.transport.getRemoteAddress() + ": " + request.getFrame().dump());
    } else if (logdump.isLoggable(BasicLevel.INFO) && 
        // At INFO level, skip PUBLISH to PUBCOMP frames (types 3 to 7)
        (request.getFrame().messageType() < PUBLISH.TYPE || 
         request.getFrame().messageType() > PUBCOMP.TYPE) &&
        MqttAdapter.isLoggableDump(getClientId())) {
      logdump.log(BasicLevel.INFO, "Frame by server for '" + getClientId() +
          "' to " + this.transport.getRemoteAddress() + ": " + request.getFrame().dump());
    }

    // With no transport the request counts as refused, so send queues it.
    if (transport != null) {
      if (!transport.offer(request))
        return false;
      outputCounter++;
      if (tracker.isLoggable(BasicLevel.INFO)) {
        if (request.getMessage() instanceof PUBLISH) {
          PUBLISH pub = (PUBLISH)request.getMessage();
          if (checker == null) checker = new FlowChecker("MqttConnection.doSend", tracker);
          checker.check(pub.payload().data,
                        pub.payload().offset,
                        pub.payload().length,
                        pub.qos(),
                        request.getId());
        }
      }

      // Offered without id so no acknowledgement will follow.
      if ((request.getId() == 0) && (request.getCallback() != null))
        request.getCallback().onSuccess(null);

      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, request + " sent.");
      return true;
    } else
      return false;
  }

  /**
   * Drops a QoS0 request, completing its callback and counting the drop.
   * 
   * @param request
   */
  private void dropMessage(Request request) {
    // The callback of a dropped QoS0 request gets success, so the sender sees no error.
    if (request.getCallback() != null)
      request.getCallback().onSuccess(null);

    this.droppedPublishCount++;
    if (MqttAdapter.sysTopicActive())
      MqttAdapter.getMessagesDropped().incrementAndGet();
  }

  public void onRefill() {
    doOnRefill();
  }

  private void doOnRefill() {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MqttConnection.refill(): " + this.overflow.size());

    if (!this.overflow.isEmpty()) {
      Request request;
      // peek comes before doSend so a refused request stays at the head; it is removed only once
      // the transport has taken it.
      while ((request = this.overflow.peek()) != null && doSend(request)) {
        this.overflow.removeFirst();
        this.overflowedSize -= request.getSize();

        // Message type 3 is PUBLISH
        if (request.getMessage().messageType() == PUBLISH.TYPE &&
            ((PUBLISH)request.getMessage()).qos().ordinal() == 0)
          this.overflowedSizeQos0 -= request.getSize();
      }

      // The flag is cleared only when the queue is fully drained; until then send keeps queueing.
      if (this.overflow.isEmpty())
        this.overflowed = false;
    }
  }

  /**
   * Call onSuccess for all remaining frames in session overflow as we are being
   * disconnected.
   */
  public void onDisconnect() {
    if (!this.overflow.isEmpty()) {

      while (!this.overflow.isEmpty()) {
        Request request = this.overflow.removeFirst();
        // Queued requests are completed as successful, not failed, when the client disconnects.
        if (request != null && request.getCallback() != null)
          request.getCallback().onSuccess(null);
      }
    }
  }
}
