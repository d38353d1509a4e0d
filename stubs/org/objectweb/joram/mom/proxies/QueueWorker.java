// Stand-in for Joram 5.10's org.objectweb.joram.mom.proxies.QueueWorker (joram-mom-core), written from its
// signature and its callers, with the `sender` hook that 5.10 lacks. It comes ahead of the jar's class on the
// class path.
package org.objectweb.joram.mom.proxies;

import fr.dyade.aaa.common.Debug;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.objectweb.joram.mom.proxies.tcp.IOControl;
import org.objectweb.joram.mom.proxies.tcp.TcpConnection;
import org.objectweb.joram.shared.client.MomExceptionReply;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * Sends the replies queued by a connection context without acknowledgement
 * queue to its client: through <code>sender</code> when one is set, else
 * through the stock TCP connection's <code>ioctrl</code>.
 */
public class QueueWorker implements Runnable {
  public static Logger logger = Debug.getLogger(QueueWorker.class.getName());

  /** The replies to send, queued by the connection context. */
  public ConcurrentLinkedQueue<ProxyMessage> queue;

  /** True while the worker is scheduled to empty the queue. */
  public boolean running;

  public TcpConnection tcpConnection;

  public IOControl ioctrl;

  /** Sender of a connection that is not a stock TCP connection. */
  public ProxyMessageSender sender;

  public QueueWorker() {
    queue = new ConcurrentLinkedQueue<ProxyMessage>();
  }

  /** Sends the queued replies until the queue is empty. */
  public void run() {
    while (true) {
      ProxyMessage pm = queue.poll();
      if (pm == null) {
        synchronized (queue) {
          pm = queue.poll();
          if (pm == null) {
            running = false;
            return;
          }
        }
      }
      try {
        handleMessage(pm);
      } catch (Exception exc) {
        logger.log(BasicLevel.WARN, "QueueWorker: cannot send " + pm, exc);
      }
    }
  }

  private void handleMessage(final ProxyMessage pm) throws Exception {
    if (pm.getObject() instanceof MomExceptionReply &&
        ((MomExceptionReply) pm.getObject()).getType() == MomExceptionReply.HBCloseConnection) {
      // The heart beat has expired: the connection is closed.
      if (sender != null) {
        sender.close();
      } else {
        new Thread(new Runnable() {
          public void run() {
            tcpConnection.close();
          }
        }).start();
      }
    } else if (sender == null) {
      ioctrl.send(pm);
    } else if (sender.isExecutor()) {
      final ProxyMessageSender target = sender;
      target.execute(new Runnable() {
        public void run() {
          try {
            target.send(pm);
          } catch (Exception exc) {
            logger.log(BasicLevel.WARN, "QueueWorker: cannot send " + pm, exc);
          }
        }
      });
    } else {
      sender.send(pm);
    }
  }
}
