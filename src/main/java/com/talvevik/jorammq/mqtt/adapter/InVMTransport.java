/*
 * Connects an MqttConnectionHandler to a client in the same JVM through the hawtdispatch Transport
 * contract, without any socket or codec. Client messages enter through send. CONNECT is handled on
 * the caller's thread, PINGREQ is answered by queuing a PINGRESP, and every other message is
 * handled later on the dispatch queue. Messages for the client go through offer into a bounded
 * blocking queue, and receive takes them from it. The handler must be set with
 * setTransportListener before send, isClosed, _start or _stop is called. Many Transport methods
 * only log and return null, false or true.
 */
package com.talvevik.jorammq.mqtt.adapter;

import com.talvevik.jorammq.mqtt.Request;
import com.talvevik.jorammq.mqtt.codec.CONNECT;
import com.talvevik.jorammq.mqtt.codec.MessageSupport;
import com.talvevik.jorammq.mqtt.codec.PINGREQ;
import com.talvevik.jorammq.mqtt.codec.PINGRESP;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.common.Debug;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;

import org.fusesource.hawtdispatch.Dispatch;
import org.fusesource.hawtdispatch.DispatchQueue;
import org.fusesource.hawtdispatch.Task;
import org.fusesource.hawtdispatch.transport.ProtocolCodec;
import org.fusesource.hawtdispatch.transport.ServiceBase;
import org.fusesource.hawtdispatch.transport.Transport;
import org.fusesource.hawtdispatch.transport.TransportListener;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public class InVMTransport extends ServiceBase implements Transport {

  /** Logger */
  public static Logger logger = Debug.getLogger(InVMTransport.class.getName());
  
  /**
   * Runs asynchronous message handling and the stop sequence. setDispatchQueue may replace it
   * after construction.
   */
  private DispatchQueue dispatchQueue;
  private DispatchQueue inboundDispatchQueue;
  
  /**
   * Set only through setTransportListener. The cast there means any listener that is not an
   * MqttConnectionHandler throws ClassCastException.
   */
  private MqttConnectionHandler handler;
  
  /**
   * Holds messages going to the client in FIFO order. When it is full, offer returns false and the
   * message is not queued.
   */
  private ArrayBlockingQueue<MessageSupport.Message> queue;

  public InVMTransport() {
    int size;
    try {
      // The capacity comes from an AgentServer property, default 100. A non-numeric value falls
      // back to 100. Zero or a negative value makes the ArrayBlockingQueue constructor throw
      // IllegalArgumentException.
      size = Integer.parseInt(AgentServer.getProperty("InVMTransport.queue.capacity", "100"));
    } catch (NumberFormatException exc) {
      size = 100;
      if (logger.isLoggable(BasicLevel.ERROR)) logger.log(BasicLevel.ERROR, "InVMTransport<>" + exc.getMessage());
    }
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport<> capacity = " + size);
    queue = new ArrayBlockingQueue<MessageSupport.Message>(size);

    dispatchQueue = Dispatch.createQueue();
    // Created as a child of dispatchQueue and suspended at once, so tasks submitted to it do not
    // run until it is resumed.
    inboundDispatchQueue = dispatchQueue.createQueue(null);
    inboundDispatchQueue.suspend();
  }

  public void connect() throws IOException {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport.connect");
  }

  public void send(final MessageSupport.Message msg) throws IOException {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport.send " + msg);
    try {
      // CONNECT is handled synchronously, so its work is done, or has failed as an IOException,
      // before send returns.
      if (msg.messageType() == CONNECT.TYPE) {
        handler.handleConnect((CONNECT) msg);
      } else if (msg.messageType() == PINGREQ.TYPE) {
        // PINGREQ is answered directly unless the connection is gone
        if (handler.isDisconnected() || handler.isClosed() || handler.isDead())
          return;
        // This bypasses the handler entirely. The offer result is ignored, so with a full queue no
        // PINGRESP is delivered.
        queue.offer(new PINGRESP());
      } else {
        // Runs later on the dispatch queue. Failures there can no longer reach the caller of send,
        // so they are only logged.
        dispatchQueue.execute(new Runnable() {
          @Override
          public void run() {
            try {
              handler.handleMessage(msg);
            } catch (Exception e) {
              logger.log(BasicLevel.ERROR, "InVMTransport.send " + msg, e);
            }
          }
        });
      }
    } catch (Exception e) {
      // Covers failures from CONNECT handling, from the PINGREQ state checks and from execute,
      // including a handler that has not been set.
      if (logger.isLoggable(BasicLevel.WARN)) logger.log(BasicLevel.WARN, "InVMTransport.send " + msg, e);
      throw new IOException(e);
    }
  }

  public MessageSupport.Message receive() throws IOException {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport.receive");
    try {
      // Blocks until a message is available. If the thread is interrupted, it returns null, so
      // callers must treat null as "no message".
      MessageSupport.Message msg = queue.take();
      if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport.receive msg = " + msg);
      return msg;
    } catch (InterruptedException e) {
      if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport.receive", e);
      return null;
    }
  }

  public void disconnect() {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport.disconnect (TODO)");
  }

  public void drainInbound() {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport.drainInbound (TODO)");
  }

  @Override
  public void flush() {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport.flush (TODO)");
  }

  @Override
  public boolean full() {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport.full (TODO)");
    // Always reports not full, so callers get no backpressure signal here. offer itself may still
    // refuse a message.
    return false;
  }

  public Executor getBlockingExecutor() {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport.getBlockingExecutor (TODO)");
    return null;
  }

  @Override
  public DispatchQueue getDispatchQueue() {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport.getDispatchQueue");
    return dispatchQueue;
  }

  public SocketAddress getLocalAddress() {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport.getLocalAddress (TODO)");
    return null;
  }

  @Override
  public ProtocolCodec getProtocolCodec() {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport.getProtocolCodec (TODO)");
    return null;
  }

  @Override
  public ReadableByteChannel getReadChannel() {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport.getReadChannel (TODO)");
    return null;
  }

  @Override
  public SocketAddress getRemoteAddress() {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport.getRemoteAddress (TODO)");
    return null;
  }

  public TransportListener getTransportListener() {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport.getTransportListener: " + handler);
    return handler;
  }

  public WritableByteChannel getWriteChannel() {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport.getWriteChannel (TODO)");
    return null;
  }

  @Override
  public boolean isClosed() {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport.isClosed (TODO)");
    // The closed state belongs to the handler, so this fails if no listener has been set.
    return handler.isClosed();
  }

  public boolean isConnected() {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport.isConnected (TODO)");
    // Constant true, whatever state the handler is in.
    return true;
  }

  @Override
  public boolean offer(Object request) {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport.offer(" + request + ')');
    // Accepts only Request objects and queues their inner message. It returns false without
    // blocking when the queue is at capacity.
    return queue.offer(((Request)request).getMessage());
  }

  @Override
  public void resumeRead() {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport.resumeRead (TODO)");
  }

  @Override
  public void setBlockingExecutor(Executor executor) {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport.setBlockingExecutor(" + executor + ") TODO");
  }

  @Override
  public void setDispatchQueue(DispatchQueue dispatchQueue) {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport.setDispatchQueue(" + dispatchQueue + ')');
    // Later send and _stop calls use the new queue. inboundDispatchQueue stays a child of the
    // original one.
    this.dispatchQueue = dispatchQueue;
  }

  @Override
  public void setProtocolCodec(ProtocolCodec protocolCodec) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport.setProtocolCodec(" + protocolCodec + ") TODO");
  }

  @Override
  public void setTransportListener(TransportListener listener) {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport.setTransportListener(" + listener + ')');
    handler = (MqttConnectionHandler) listener;
  }

  @Override
  public void suspendRead() {}

  protected void _start(final Task onCompleted) {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport._start(" + onCompleted + ')');
    // Notifies the handler synchronously and then reports completion, so the transport counts as
    // started only after the handler has reacted.
    handler.onTransportConnected();
    onCompleted.run();
  }

  protected void _stop(final Task onCompleted) {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransport._stop(" + onCompleted + ')');
    // Queued behind any message tasks already on the dispatch queue. The completion callback runs
    // before the handler is told about the disconnect.
    dispatchQueue.execute(new Runnable() {
      @Override
      public void run() {
        onCompleted.run();
        handler.onTransportDisconnected();
      }
    });
  }
}
