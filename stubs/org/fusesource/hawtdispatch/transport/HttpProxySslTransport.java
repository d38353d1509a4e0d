package org.fusesource.hawtdispatch.transport;

import java.io.IOException;
import java.net.URI;

import org.fusesource.hawtdispatch.Task;

/**
 * Stand-in for the HTTP proxy support (setProxy) of the maker's hawtdispatch SSL transport, see
 * HttpProxyTcpTransport: the TLS handshake runs through the tunnel, with the broker's host name.
 */
public class HttpProxySslTransport extends SslTransport {
  private HttpProxyTcpTransport.Tunnel tunnel;

  public void setProxy(String host, int port, String auth) {
    tunnel = new HttpProxyTcpTransport.Tunnel(host, port, auth);
  }

  public void connecting(URI remoteLocation, URI localLocation) throws Exception {
    super.connecting(remoteLocation, localLocation);
    if (tunnel != null) this.remoteLocation = tunnel.connecting(remoteLocation);
  }

  protected void onConnected() throws IOException {
    if (tunnel != null) tunnel.open(channel);
    super.onConnected();
  }

  public void _stop(Task onCompleted) {
    if (tunnel != null && tunnel.refused(channel)) onCompleted.run(); else super._stop(onCompleted);
  }
}
