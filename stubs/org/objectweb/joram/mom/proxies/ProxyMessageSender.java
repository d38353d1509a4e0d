// Stand-in for a Joram member that Joram 5.10 lacks (org.objectweb.joram.mom.proxies.ProxyMessageSender).
package org.objectweb.joram.mom.proxies;

/**
 * Sends the replies of a proxy to its client on the client's connection.
 */
public interface ProxyMessageSender {
  void send(ProxyMessage pm) throws Exception;

  /** True when the sends must run through <code>execute</code>. */
  boolean isExecutor();

  void execute(Runnable task);

  void close();
}
