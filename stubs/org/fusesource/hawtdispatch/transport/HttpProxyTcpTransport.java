package org.fusesource.hawtdispatch.transport;

import java.io.EOFException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

import org.fusesource.hawtdispatch.Task;

/**
 * Stand-in for the HTTP proxy support (setProxy) that the maker's hawtdispatch transports have
 * and hawtdispatch-transport 1.22 lacks: the connection goes to the proxy, which is asked with
 * "CONNECT host:port" to open a tunnel to the broker. Used by the MQTT bridge.
 */
public class HttpProxyTcpTransport extends TcpTransport {
  private Tunnel tunnel;

  /**
   * @param auth Base64 "user:password" for the Proxy-Authorization header, or null.
   */
  public void setProxy(String host, int port, String auth) {
    tunnel = new Tunnel(host, port, auth);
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

  /** The CONNECT exchange with the proxy, on the freshly connected channel. */
  static class Tunnel {
    private String host;
    private int port;
    private String auth;
    private String target;
    private boolean refused;

    Tunnel(String host, int port, String auth) {
      this.host = host;
      this.port = port;
      this.auth = auth;
    }

    /** Keeps the broker address and returns the proxy one, for the socket connection. */
    URI connecting(URI remote) throws URISyntaxException {
      target = remote.getHost() + ':' + remote.getPort();
      return new URI(remote.getScheme(), null, host, port, null, null, null);
    }

    void open(SocketChannel channel) throws IOException {
      try {
        exchange(channel);
      } catch (IOException exc) {
        refused = true;
        throw exc;
      }
    }

    /**
     * A refused tunnel leaves the transport with no socket source to cancel, so that stopping it
     * could not end: the channel is closed here instead.
     */
    boolean refused(SocketChannel channel) {
      if (refused) {
        try {
          channel.close();
        } catch (IOException exc) {}
      }
      return refused;
    }

    private void exchange(SocketChannel channel) throws IOException {
      String request = "CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n"
          + ((auth != null) ? "Proxy-Authorization: Basic " + auth + "\r\n" : "") + "\r\n";
      ByteBuffer out = ByteBuffer.wrap(request.getBytes(StandardCharsets.ISO_8859_1));
      long deadline = System.currentTimeMillis() + 30000L;
      while (out.hasRemaining()) {
        if (channel.write(out) == 0) pause(deadline);
      }
      // The answer is read byte by byte, so that nothing after its header is consumed.
      StringBuilder answer = new StringBuilder();
      ByteBuffer in = ByteBuffer.allocate(1);
      while (answer.indexOf("\r\n\r\n") < 0) {
        in.clear();
        int n = channel.read(in);
        if (n < 0) throw new EOFException("HTTP proxy " + host + ':' + port + " closed the connection");
        if (n == 0) pause(deadline); else answer.append((char) in.get(0));
      }
      String status = answer.substring(0, answer.indexOf("\r\n"));
      if (!status.matches("HTTP/1\\.[01] 200.*"))
        throw new IOException("HTTP proxy " + host + ':' + port + " refused the tunnel to " + target + ": " + status);
    }

    private static void pause(long deadline) throws IOException {
      if (System.currentTimeMillis() > deadline) throw new IOException("HTTP proxy: timeout");
      try {
        Thread.sleep(10L);
      } catch (InterruptedException exc) {
        throw new IOException(exc);
      }
    }
  }
}
