/*
 * Holds a URI, a listener, dispatch queues and a blocking executor, and creates transports on
 * demand instead of accepting connections. The constructor publishes the MqttServer in a static
 * field. setTransportServerListener must come before start, since start passes the new transport
 * to that listener. setDispatchQueue must come before suspend or resume, because it creates the
 * accept queue they use. stop only logs.
 */
package com.talvevik.jorammq.mqtt.adapter;

import fr.dyade.aaa.common.Debug;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.fusesource.hawtdispatch.DispatchQueue;
import org.fusesource.hawtdispatch.Task;
import org.fusesource.hawtdispatch.TaskWrapper;
import org.fusesource.hawtdispatch.transport.TransportServer;
import org.fusesource.hawtdispatch.transport.TransportServerListener;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * Socket-free server: each start creates one InVMTransport and hands it to the listener.
 */
public class InVMTransportServer implements TransportServer {
  /** Logger */
  public static Logger logger = Debug.getLogger(InVMTransportServer.class.getName());

  private URI uri;
  private String bindScheme;

  private TransportServerListener listener;

  private DispatchQueue dispatchQueue;
  private DispatchQueue acceptDispatchQueue;

  private ExecutorService blockingExecutor;

  /**
   * Static, so getMqttServer returns the MqttServer of the most recently constructed server,
   * shared by every instance.
   */
  private static MqttServer mqttServer;

  /**
   * uri must not be null; a URI without a scheme leaves bindScheme null. Each construction
   * replaces the static MqttServer for every instance.
   */
  public InVMTransportServer(URI uri, MqttServer mqttServer) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransportServer<> uri=" + uri + ", mqttServer=" + mqttServer);
    this.uri = uri;
    this.bindScheme = uri.getScheme();
    InVMTransportServer.mqttServer = mqttServer;
  }

  public static MqttServer getMqttServer() {
    return mqttServer;
  }

  @Override
  public synchronized void start(Task onComplete) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransportServer.start()");

    final InVMTransport transport = new InVMTransport();
    if (transport != null) {
      try {
        // With no listener set, this throws NullPointerException. That exception is caught below,
        // like any failure of onAccept.
        listener.onAccept(transport);
      } catch (Exception e) {
        // Failures are only logged at WARN, so onComplete still runs and the caller is not told
        // that the transport was not accepted.
        if (logger.isLoggable(BasicLevel.WARN)) logger.log(BasicLevel.WARN, "", e);
      }
    }
    // A null onComplete is skipped.
    if (onComplete != null) onComplete.run();
  }

  /**
   * The Runnable is wrapped in a Task and passed to start(Task).
   */
  public void start(Runnable onComplete) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransportServer.start()");
    start(new TaskWrapper(onComplete));
  }

  @Override
  public synchronized void stop(Task onComplete) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransportServer.stop() TODO");
  }

  /**
   * The Runnable is wrapped in a Task and passed to stop(Task).
   */
  public void stop(Runnable onComplete) throws Exception {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransportServer.stop()");
    stop(new TaskWrapper(onComplete));
  }

  @Override
  public void setTransportServerListener(TransportServerListener listener) {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransportServer.setTransportServerListener(" + listener + ')');
    // Must be set before start, or the accept call fails and is only logged.
    this.listener = listener;
  }

  public TransportServerListener getTransportServerListener() {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransportServer.getTransportServerListener()");
    return listener;
  }

  @Override
  public String getBoundAddress() {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransportServer.getBoundAddress()");
    // Fixed value, since no socket is bound.
    return "invm://localhost";
  }

  public SocketAddress getSocketAddress() {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransportServer.getSocketAddress()");
    // Wildcard address with port 0, as nothing listens.
    return new InetSocketAddress(0);
  }

  public DispatchQueue getDispatchQueue() {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransportServer.getDispatchQueue()");
    return dispatchQueue;
  }

  @Override
  public void setDispatchQueue(DispatchQueue dispatchQueue) {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransportServer.setDispatchQueue(" + dispatchQueue + ')');
    this.dispatchQueue = dispatchQueue;
    // The accept queue is a child of the given queue, labelled with the URI string. Calling this
    // again replaces it, and any suspension of the old queue is lost.
    this.acceptDispatchQueue = dispatchQueue.createQueue(uri.toString());
  }

  @Override
  public void suspend() {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransportServer.suspend()");
    // Until setDispatchQueue runs, acceptDispatchQueue is null and this throws. start does not use
    // this queue, so transports are still created while it is suspended.
    acceptDispatchQueue.suspend();
  }

  @Override
  public void resume() {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransportServer.resume()");
    // Same precondition as suspend. Each resume should match an earlier suspend.
    acceptDispatchQueue.resume();
  }

  public Executor getBlockingExecutor() {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransportServer.getBlockingExecutor()");
    // Null until setBlockingExecutor is called.
    return blockingExecutor;
  }

  @Override
  public void setBlockingExecutor(Executor blockingExecutor) {
    if (logger.isLoggable(BasicLevel.DEBUG)) logger.log(BasicLevel.DEBUG, "InVMTransportServer.setBlockingExecutor(" + blockingExecutor + ')');
    // The executor must be an ExecutorService, or this cast throws.
    this.blockingExecutor = (ExecutorService) blockingExecutor;
  }
}
