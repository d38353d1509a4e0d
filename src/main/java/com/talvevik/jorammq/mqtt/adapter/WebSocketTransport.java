/*
 * Adapts a Jetty WebSocket session to the HawtDispatch Transport interface, so a protocol codec
 * can read and write bytes as it would over a socket. Incoming frames are copied and appended to a
 * buffer list on an inbound dispatch queue that starts suspended. The codec then decodes them
 * through the read channel and passes each command to the transport listener. Outgoing commands
 * are encoded by the codec into the write channel, which copies the bytes and sends them in order
 * on a serial executor that runs on the blocking executor, charging them to an outbound byte
 * budget. When that executor empties, the sent bytes are credited back on the main queue, which
 * flushes the codec and calls the listener's onRefill.
 */
package com.talvevik.jorammq.mqtt.adapter;

import fr.dyade.aaa.common.BinaryDump;
import fr.dyade.aaa.common.Debug;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.channels.WritableByteChannel;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.fusesource.hawtbuf.AsciiBuffer;
import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtdispatch.CustomDispatchSource;
import org.fusesource.hawtdispatch.Dispatch;
import org.fusesource.hawtdispatch.DispatchQueue;
import org.fusesource.hawtdispatch.EventAggregators;
import org.fusesource.hawtdispatch.Task;
import org.fusesource.hawtdispatch.transport.ProtocolCodec;
import org.fusesource.hawtdispatch.transport.ServiceBase;
import org.fusesource.hawtdispatch.transport.Transport;
import org.fusesource.hawtdispatch.transport.TransportListener;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public class WebSocketTransport extends ServiceBase implements WebSocketListener, Transport {

  public static Logger  logger = Debug.getLogger(WebSocketTransport.class.getName());

  private WebSocketTransportServer transportServer;
  
  
  /** WebSocket upgrade request. */
  private ServletUpgradeRequest request;
  /** Received messages. */
  private List<Buffer> inbound;

  private DispatchQueue inboundDispatchQueue;

  private CustomDispatchSource<Integer, Integer> drainOutboundEvents;

  /**
   * Byte budget for outbound sends. write subtracts each accepted buffer and
   * OutboundExecutor.drained adds back what was sent. A write is accepted while the budget is
   * above zero, so the budget can go negative. For example, with 100 bytes left a 300-byte write
   * is accepted and leaves -200; later writes then return 0 until a drain restores it.
   */
  private int outboundCapacityRemaining;
  private X509Certificate[] clientCertificateChain;
  private TransportListener listener;
  private ProtocolCodec protocolCodec;
  private Executor blockingExecutor;
  private OutboundExecutor outboundExecutor;

  private Session session;

  /**
   * Create WebSocket transport.
   * 
   * @param request WebSocket upgrade request
   */
  public WebSocketTransport(WebSocketTransportServer transportServer, ServletUpgradeRequest request)
  {
    // Runs the client-side constructor with the server's blocking executor, so both paths share
    // the same queue, source and channel setup.
    this(transportServer.getBlockingExecutor());
    this.transportServer = transportServer;
    this.request = request;
    
    // Reads the standard servlet request attribute that carries the TLS client certificate chain.
    this.clientCertificateChain = (X509Certificate []) request.getServletAttribute("javax.servlet.request.X509Certificate");
  }

  /**
   * Creates a transport without server, for the client side (the MQTT bridge).
   */
  protected WebSocketTransport(Executor blockingExecutor)
  {
    this.inbound = new ArrayList<>();

    this.readChannel = new WebSocketReadChannel();
    this.writeChannel = new WebSocketWriteChannel();

    // The initial outbound budget is 65536 bytes.
    this.outboundCapacityRemaining = 65536;
    
    this.blockingExecutor = blockingExecutor;
    this.outboundExecutor = new OutboundExecutor(this.blockingExecutor);
    
    dispatchQueue = Dispatch.createQueue("WebSocketTransportDispatchQueue");

    // The inbound queue is created from the main queue and suspended at once. Received frames
    // therefore wait as queued tasks and are not decoded until resumeRead is called.
    inboundDispatchQueue = dispatchQueue.createQueue("WebSocketTransportInboundDispatchQueue");
    inboundDispatchQueue.suspend();

    // INTEGER_ADD sums the merge(1) signals sent by offer. Several offers made before the handler
    // runs cause only one flush on the main queue.
    drainOutboundEvents = Dispatch.createSource(EventAggregators.INTEGER_ADD, dispatchQueue);
    drainOutboundEvents.setEventHandler(new Task() {
      @Override
      public void run() {
        flush();
      }
    });
    // The source must be resumed before offer's signals can reach flush.
    drainOutboundEvents.resume();
  }

  public X509Certificate[] getClientCertificateChain() {
    return this.clientCertificateChain;
  }

  public TransportListener getTransportListener() {
    return this.listener;
  }

  public void setTransportListener(TransportListener listener) {
    this.listener = listener;
  }

  public ProtocolCodec getProtocolCodec() {
    return protocolCodec;
  }

  public void setProtocolCodec(ProtocolCodec protocolCodec) throws Exception {
    this.protocolCodec = protocolCodec;
    if (this.protocolCodec != null) {
      // Gives the codec a reference back to this transport.
      this.protocolCodec.setTransport(this);
    }
  }

  public Executor getBlockingExecutor() {
    return this.blockingExecutor;
  }

  public void setBlockingExecutor(Executor blockingExecutor) {
    this.blockingExecutor = blockingExecutor;
  }

  @Override
  public SocketAddress getRemoteAddress() {
    return this.request.getRemoteSocketAddress();
  }

  public SocketAddress getLocalAddress() {
    return this.request.getLocalSocketAddress();
  }

  @Override
  public boolean isClosed() {
    // Becomes false once onWebSocketConnect stores a session.
    return session == null;
  }

  public boolean isConnected() {
    return session != null && session.isOpen();
  }

  /**
   * Set by onWebSocketClose. Once it is set and inbound is empty, the read channel reports end of
   * stream.
   */
  private Integer closeCode = null;

  class WebSocketReadChannel implements ReadableByteChannel, ScatteringByteChannel {

    @Override
    public int read(ByteBuffer dest) throws IOException {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "WebSocketTransport.WebSocketReadChannel.read(), closeCode="+closeCode);
      
      // inbound is changed only by tasks on the inbound queue, so running here keeps reads in step
      // with appends without locking.
      inboundDispatchQueue.assertExecuting();
      // Returns -1 only after every buffered frame has been consumed, so data received before the
      // close is still delivered.
      if (inbound.isEmpty() && closeCode != null) return -1;

      int rc = 0;
      // Copies across frame boundaries. For example, dest with 10 bytes free and queued frames of
      // 6 and 8 bytes takes all 6, then 4 of the 8. That returns 10 and leaves a 4-byte remainder
      // at the head of the list.
      while (dest.hasRemaining() && !inbound.isEmpty()) {
        Buffer src = inbound.get(0);

        int remaining = dest.remaining();
        int len = src.getLength();
        if (remaining < len) {
          len = remaining;
        }
        rc += len;
        
        dest.put(src.getData(), src.getOffset(), len);
        // moveHead advances the buffer's start, so the next read resumes where this one stopped.
        src.moveHead(len);
        
        if (src.isEmpty()) inbound.remove(0);
      }
      return rc;
    }

    @Override
    public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
      if (offset + length > dsts.length || length < 0 || offset < 0) {
          throw new IndexOutOfBoundsException();
      }
      
      long rc = 0;
      for (int i = 0; i< length; i++) {
        ByteBuffer dst = dsts[offset + i];
        if (dst.hasRemaining())
          rc += read(dst);
        
        // A buffer still left with space means the queued data ran out, so the remaining buffers
        // are not tried.
        if (dst.hasRemaining()) return rc;
      }
      return rc;
    }

    @Override
    public long read(ByteBuffer[] dsts) throws IOException {
      return read(dsts, 0, dsts.length);
    }

    @Override
    public boolean isOpen() {
      // Stays open until a close code is set and all buffered data has been read.
      return !(inbound.isEmpty() && closeCode != null);
    }

    @Override
    public void close() throws IOException {
    }
  }
  
  class WebSocketWriteChannel implements WritableByteChannel, GatheringByteChannel {

    /**
     * Set by the first failed send. After that, queued sends are skipped unless the service is
     * still starting.
     */
    private boolean writeFailed = false;
    
    @Override
    public int write(final ByteBuffer src) throws IOException {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "WebSocketTransport.WebSocketWriteChannel.write(): " + src.remaining());
      
      // outboundCapacityRemaining is changed only on the main queue, which is why this must run
      // there.
      dispatchQueue.assertExecuting();
      final int remaining = src.remaining();
      if (remaining == 0) return 0;
      
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "outboundCapacityRemaining="+outboundCapacityRemaining);
      
      if (outboundCapacityRemaining > 0) {
        outboundCapacityRemaining = outboundCapacityRemaining - remaining;
        // The bytes are copied and src is fully consumed before the send is queued, because the
        // send runs later on another thread. Consuming src also tells the caller that every byte
        // was taken.
        byte[] tosend = new byte[src.remaining()];
        src.get(tosend);
        final ByteBuffer sendBuffer = ByteBuffer.wrap(tosend);
        // The serial outbound executor keeps frames in the order they were written, even though
        // they run on the blocking executor.
        outboundExecutor.execute(new Runnable() {
          public void run() {
            if (logger.isLoggable(BasicLevel.DEBUG))
              logger.log(BasicLevel.DEBUG, "WebSocketTransport.WebSocketWriteChannel.write.run()");

            if (getServiceState().isStarting() || !writeFailed) {
              try {
                if (logger.isLoggable(BasicLevel.DEBUG))
                  logger.log(BasicLevel.DEBUG, "sendMessage");
                if (!isConnected())
                  throw new IOException("WebSocket is closed");
                
                // Jetty's sendBytes blocks until the frame is written; running it here keeps the
                // dispatch queues free.
                session.getRemote().sendBytes(sendBuffer);
                // Counted only after a successful send; drained() later returns this amount to the
                // budget.
                outboundExecutor.outboundDrained += remaining;
              } catch (final IOException e) {
                writeFailed = true;
                // The failure is passed to the listener on the main queue, the same queue where
                // offer and flush report their failures.
                dispatchQueue.execute(new Runnable() {
                  @Override
                  public void run() {
                    listener.onTransportFailure(e);
                  }
                });
              }
            }
          }
        });
        // Reports the whole buffer as written, although the send has only been queued at this
        // point.
        return remaining;
      } else {
          // Returning 0 leaves src untouched, so the caller still holds the unsent bytes. The
          // flush that runs after a drain lets them be written again.
          return 0;
      }
    }

  
    @Override
    public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
      if (offset + length > srcs.length || length < 0 || offset < 0) {
          throw new IndexOutOfBoundsException();
      }
      long rc = 0;
      for (int i = 0; i< length; i++) {
        ByteBuffer src = srcs[offset + i];

        if (src.hasRemaining()) rc+=write(src);
        // Stops at the first buffer that is not fully written, which happens once the budget
        // reaches zero or below.
        if (src.hasRemaining()) return rc;
      }
      return rc;
    }

    /**
     * @param srcs ByteBuffers
     */
    @Override
    public long write(ByteBuffer[] srcs) throws IOException {
      return write(srcs, 0, srcs.length);
    }

    @Override
    public boolean isOpen() {
      return inbound.isEmpty() && closeCode != null;
    }

    @Override
    public void close() throws IOException {
    }
  }
  
  /////////////////////////////////////////////
  // Methods for read/write protocol bytes.
  private ReadableByteChannel readChannel;
  private WritableByteChannel writeChannel;
  
  @Override
  public ReadableByteChannel getReadChannel() {
    return readChannel;
  }

  public WritableByteChannel getWriteChannel() {
    return writeChannel;
  }
  
  /////////////////////////////////////////////
  /////////////////////////////////////////////

  private DispatchQueue dispatchQueue;

  @Override
  public DispatchQueue getDispatchQueue() {
    return dispatchQueue;
  }

  @Override
  public void setDispatchQueue(final DispatchQueue dispatchQueue) {
    this.dispatchQueue = dispatchQueue;
    // Retargets the drain source so that later flushes run on the new queue.
    drainOutboundEvents.setTargetQueue(dispatchQueue);
  }

  @Override
  public boolean full() {
    // Reports full while no codec is attached, so offer refuses commands before setProtocolCodec
    // and after stop clears the codec.
    return protocolCodec == null || protocolCodec.full();
  }

  @Override
  public boolean offer(final Object command) {
    dispatchQueue.assertExecuting();
    if (full())
      return false;

    try {
      // Before the service has started, a command is reported as accepted but is not encoded.
      if (!getServiceState().isStarted())
        return true;

      ProtocolCodec.BufferState bs = protocolCodec.write(command);

      switch (bs) {
        case FULL: {
          // The codec buffer is full. The listener's onRefill, which is called after the outbound
          // executor drains, marks when space may be available again.
          return false;
        }
        default: {
          // Signals the drain source instead of flushing at once, so a burst of offers is flushed
          // once on the main queue.
          drainOutboundEvents.merge(1);
          return true;
        }
      }
    } catch (IOException e) {
    	listener.onTransportFailure(e);
      return false;
    }
  }
  
  @Override
  public void flush() {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "WebSocketTransport.flush()");
    
    dispatchQueue.assertExecuting();
    if (!getServiceState().isStarted())
      return;

    try {
      protocolCodec.flush();
    } catch (IOException e) {
    	listener.onTransportFailure(e);
    }
  }
  
  @Override
  public void suspendRead() {
    inboundDispatchQueue.suspend();
  }

  @Override
  public void resumeRead() {
    inboundDispatchQueue.resume();
    // Schedules a drain so that frames buffered while reading was suspended are decoded now, not
    // only when the next frame arrives.
    inboundDispatchQueue.execute(new Runnable() {
      @Override
      public void run() {
        drainInbound();
      }
    });
  }
  
  private void doDrainInbound() {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "WebSocketTransport.doDrainInbound(): "+inbound.size());

    inboundDispatchQueue.assertExecuting();
    try {
      // Ends when the service is no longer started, reading is suspended, or the codec returns
      // null. Bytes the codec has not yet consumed stay in inbound for the next drain.
      while (getServiceState().isStarted() && !inboundDispatchQueue.isSuspended()) {
        Object command = protocolCodec.read();
        if (command == null)
          break;
        // An exception from the listener is wrapped and reported as a transport failure. The loop
        // still goes on, so later commands are still delivered.
        try {
          listener.onTransportCommand(command);
        } catch (Throwable error) {
          listener.onTransportFailure(new IOException("Transport listener failure.", error));
        }
      }
    } catch (IOException e) {
    	listener.onTransportFailure(e);
    }
  }
  
  public void drainInbound() {
    inboundDispatchQueue.execute(new Runnable() {
      @Override
      public void run() {
        doDrainInbound();
      }
    });
  }

  @Override
  protected void _start(final Task onCompleted) {
    // Binds the drain source to the current main queue before the listener is told that the
    // transport is connected.
    drainOutboundEvents.setTargetQueue(dispatchQueue);
    listener.onTransportConnected();
    onCompleted.run();
  }

  @Override
  protected void _stop(final Task onCompleted) {
    inboundDispatchQueue.resume(); // to let pull bytes from the socket.
    session.close();
    dispatchQueue.execute(new Runnable() {
      @Override
      public void run() {
        // Clearing the codec makes full() return true, so offers made after stop are refused.
        protocolCodec = null;
        onCompleted.run();
        
        listener.onTransportDisconnected();
      }
    });
  }


  /**
   * Utility class which provides serialized execution of tasks. The class may
   * seem very familiar to SerialDispatchQueue in HawtDispatch but uses
   * standard collections classes.
   */
  static abstract class SerialExecutor implements Executor {

    private Executor target;
    private AtomicBoolean triggered;
    private ConcurrentLinkedQueue<Runnable> queue;

    public SerialExecutor(Executor target) {
      queue = new ConcurrentLinkedQueue<Runnable>();
      this.target = target;
      triggered = new AtomicBoolean(false);
    }

    @Override
    public void execute(Runnable action) {
      queue.add(action);
      // Only the caller that changes triggered from false to true submits a drain task. At most
      // one drain runs at a time, and actions run in the order they were submitted.
      if (triggered.compareAndSet(false, true)) {
        target.execute(new Runnable() {
          @Override
          public void run() {
            drain();
          }
        });
      }
    }

    private void drain() {
      boolean exit = false;
      while (!exit) {
        try {
          for (Runnable action = queue.poll(); action != null; action = queue.poll()) {
            try {
              // An exception from one action is discarded so the actions after it still run.
              action.run();
            } catch (Throwable e) {
            }
          }
        } finally {
          // After each pass, drained() reports the progress and triggered is released. If an
          // action was added in the meantime by an execute call that saw triggered still set and
          // so submitted nothing, this thread takes triggered again and loops. If another execute
          // took it first, that caller's drain handles the action.
          drained();
          triggered.set(false);
          exit = queue.isEmpty() || !triggered.compareAndSet(false, true);
        }
      }
    }

    protected abstract void drained();

  }

  
  
  /**
   * Serial executor for outbound requests. The class extends the SerialExecutor
   * to update the count of remaining bytes which can be sent.
   */
  class OutboundExecutor extends SerialExecutor {

    /** Amount of bytes that has already been sent. */
    private int outboundDrained = 0;

    public OutboundExecutor(Executor target) {
      super(target);
      outboundDrained = 0;
    }

    @Override
    protected void drained() {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "WebSocketTransport.OutboundExecutor.drained()");

      // The sent count is taken and reset on the executor thread, then credited on the main queue,
      // which owns the budget. For example, two writes of 40000 and 30000 bytes take the budget
      // from 65536 to -4464. Once both sends complete, 70000 is added back, giving 65536.
      final int amount = outboundDrained;
      outboundDrained = 0;
      dispatchQueue.execute(new Runnable() {
        @Override
        public void run() {
          outboundCapacityRemaining += amount;
          // flush lets the codec retry bytes the write channel refused while the budget was at or
          // below zero. onRefill lets the listener offer more commands.
          flush();
          listener.onRefill();
        }
      });
    }
  }

  /**
   * With the default -1, no limit is set at connect, where only a positive size is applied.
   * setReceiveBufferSize applies any value at once if a session already exists.
   */
  private int recvMessageSize = -1;
  
  public void setReceiveBufferSize(int recvMessageSize) {
    this.recvMessageSize = recvMessageSize;
    if (session != null) {
      session.getPolicy().setMaxBinaryMessageSize(this.recvMessageSize);
      session.getPolicy().setMaxTextMessageSize(this.recvMessageSize);
    }
  }
  
  @Override
  public void onWebSocketConnect(Session session) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "WebSocketTransport.onOpen()");
    
    // From here on, isClosed returns false, and isConnected returns true while the session is
    // open.
    this.session = session;

    if (this.recvMessageSize > 0) {
      session.getPolicy().setMaxBinaryMessageSize(this.recvMessageSize);
      session.getPolicy().setMaxTextMessageSize(this.recvMessageSize);
    }

    // Only server-side transports report the accept; the client-side constructor never sets
    // transportServer.
    if (transportServer != null) transportServer.fireAccept(this);
  }

  @Override
  public void onWebSocketBinary(final byte[] data, final int offset, final int length) {
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      StringBuffer strbuf = new StringBuffer();
      strbuf.append("Frame.buffers").append('<').append(data).append(',').append(offset).append('/').append(length).append('/').append(data.length).append(">=");
      strbuf.append(BinaryDump.toHex(data, 0, offset + length)).append('\n');

      logger.log(BasicLevel.DEBUG, "WebSocketTransport.onMessage():" + strbuf.toString());
    }

    // Copies the frame because Jetty owns the array passed to this callback; the copy is what the
    // inbound queue keeps.
    final byte[] buf = new byte[length];
    System.arraycopy(data, offset, buf, 0, length);

    // The append runs on the inbound queue, so it is serialized with reads. While reading is
    // suspended, this task waits in that queue.
    inboundDispatchQueue.execute(new Runnable() {
      @Override
      public void run() {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "WebSocketTransport.onMessage$run():" + buf);

        inbound.add(new Buffer(buf, 0, length));
        doDrainInbound();
      }
    });
  }

  @Override
  public void onWebSocketText(final String str) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "WebSocketTransport.onMessage(" + str + ')');
    
    AsciiBuffer buffer = new AsciiBuffer (str);
    // The text is turned into bytes with AsciiBuffer and then handled exactly like a binary frame.
    onWebSocketBinary(buffer.getData(), buffer.getOffset(), buffer.getLength());
  }

  @Override
  public void onWebSocketError(Throwable cause) {
    logger.log(BasicLevel.WARN, "WebSocketTransport.onWebSocketError(): " + cause.getMessage());
  }

  @Override
  public void onWebSocketClose(int code, String msg) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "WebSocketTransport.onClose(" + code + ',' + msg + ')');

    // closeCode is set before the drain is scheduled, so the codec reads any remaining buffered
    // data and then gets end of stream from the read channel.
    closeCode = code;
    drainInbound();
  }

}
