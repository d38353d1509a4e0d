/*
 * Runs one console command on the local server through SSH. It reads the port, user and password
 * from the Felix configuration file, with system properties taking precedence, then connects to
 * localhost and authenticates with the password. It then feeds the command to a shell channel and
 * waits for the shell to finish. Output goes to the given streams or, by default, to standard
 * output and standard error. Each call builds, starts and stops its own SSH client.
 */
package com.talvevik.jorammq.mqtt.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ClientChannel;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.future.AuthFuture;
import org.apache.sshd.client.future.ConnectFuture;
import org.apache.sshd.client.keyverifier.ServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.util.io.input.NoCloseInputStream;
import org.apache.sshd.common.util.io.output.NoCloseOutputStream;

public class ServerExec extends AdminCommand {
  /**
   * Property keys looked up first among the system properties and then in the Felix configuration
   * file.
   */
  public static final String SSH_PORT_PROP = "com.talvevik.jorammq.ssh.port";
  public static final String SSH_USER_PROP = "com.talvevik.jorammq.ssh.user";
  public static final String SSH_PASSWORD_PROP = "com.talvevik.jorammq.ssh.password";

  private String felixConfigFilePath;
  private String command;

  public ServerExec(String felixConfigFilePath, String command) {
    this.felixConfigFilePath = felixConfigFilePath;
    this.command = command;
  }

  @Override
  public final void execute() throws Exception {
    execute(null, null);
  }

  /**
   * Null streams fall back to System.out and System.err. The call blocks until the channel ends
   * while the command's output is copied to those streams.
   */
  public final void execute(OutputStream out, OutputStream err) throws Exception {
    File felixConfigFile = new File(felixConfigFilePath);
    Properties felixProps = new Properties();
    if (felixConfigFile.exists()) {
      try (FileInputStream fis = new FileInputStream(felixConfigFile)) {
        felixProps.load(fis);
      }
    } else {
      throw new Exception("Felix configuration file not found: " + felixConfigFile.getAbsolutePath());
    }
    // If neither source sets the port, parseInt receives null and throws NumberFormatException
    // before any connection is tried.
    int port = Integer.parseInt(System.getProperty(SSH_PORT_PROP, felixProps.getProperty(SSH_PORT_PROP)));
    String username = System.getProperty(SSH_USER_PROP, felixProps.getProperty(SSH_USER_PROP));
    String password = System.getProperty(SSH_PASSWORD_PROP, felixProps.getProperty(SSH_PASSWORD_PROP));

    SshClient client = SshClient.setUpDefaultClient();
    client.setServerKeyVerifier(new ServerKeyVerifier() {
      @Override
      public boolean verifyServerKey(ClientSession sshClientSession, SocketAddress remoteAddress, PublicKey serverKey) {
        return true;
      }
    });
    client.start();

    try {
      ConnectFuture connect = client.connect(username, "localhost", port);
      connect.await();
      if (! connect.isConnected())
        throw new Exception("Can't connect to \"localhost\" " + port);
      ClientSession session = null;
      try {
        session = connect.getSession();
        session.addPasswordIdentity(password);
        AuthFuture auth = session.auth();
        auth.await();
        // A session closed by the server during authentication gets its own message, separate from
        // a rejected login.
        if (session.isClosed()) {
          // TODO: Throw specific exception?
          throw new Exception("Session closed during authentication of user: " + username);
        } else if (! session.isAuthenticated())
          throw new Exception("Can't authenticate the user: " + username);

        try (ClientChannel channel = session.createShellChannel()) {
          // The wrappers keep the caller's streams, and System.out and System.err, open when the
          // channel is closed at the end of the try block.
          channel.setOut(new NoCloseOutputStream((out != null) ? out : System.out));
          channel.setErr(new NoCloseOutputStream((err != null) ? err : System.err));
          // The input is read by the channel once it opens, so it is set first.
          executeCommand(channel, command + "\n\r");
          channel.open();

          Collection<ClientChannelEvent> mask = new ArrayList<ClientChannelEvent>();
          mask.add(ClientChannelEvent.EOF);
          mask.add(ClientChannelEvent.CLOSED);
          mask.add(ClientChannelEvent.EXIT_SIGNAL);
          // A timeout of zero waits without limit until the shell reaches end of output, closes or
          // reports an exit signal.
          channel.waitFor(mask, 0L);
        }
      } finally {
        // Runs even when authentication fails; close(false) closes the session gracefully rather
        // than immediately.
        if (session != null)
          session.close(false);
      }
    } finally {
      client.stop();
    }
  }

  private void executeCommand(ClientChannel channel, String command) throws IOException {
    InputStream commandInput = new ByteArrayInputStream(command.getBytes());
    channel.setIn(new NoCloseInputStream(commandInput));
  }
}
