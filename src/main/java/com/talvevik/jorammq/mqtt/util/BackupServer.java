/*
 * Reads the SSH port, user and password for the local server, taking each from a system property
 * or, when that is unset, from the Felix properties file. It then connects an Apache SSHD client
 * to localhost, authenticates with the password, feeds the command into a shell channel and blocks
 * until the shell ends. Nested finally blocks close the session and then stop the client, in that
 * order.
 */
package com.talvevik.jorammq.mqtt.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketAddress;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ClientChannel;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.future.AuthFuture;
import org.apache.sshd.client.future.ConnectFuture;
import org.apache.sshd.client.keyverifier.ServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.util.io.input.NoCloseInputStream;

/**
 * Sends the "backup" command to the local server's SSH shell, which writes the backup zip in the
 * server's working directory, and waits for that shell to end.
 */
public class BackupServer extends AdminCommand {

  /**
   * Each of these keys is looked up first as a system property and then in the Felix configuration
   * file.
   */
  public static final String SSH_PORT_PROP = "com.talvevik.jorammq.ssh.port";

  public final static String SSH_USER_PROP = "com.talvevik.jorammq.ssh.user";

  public final static String SSH_PASSWORD_PROP = "com.talvevik.jorammq.ssh.password";

  private String felixConfigFilePath;

  public BackupServer(String felixConfigFilePath) {
    this.felixConfigFilePath = felixConfigFilePath;
  }

  @Override
  public void execute() throws Exception {
    File felixConfigFile = new File(this.felixConfigFilePath);

    Properties felixProps = new Properties();
    if (!felixConfigFile.exists()) {
      throw new Exception("Felix configuration file not found: " + felixConfigFile.getAbsolutePath());
    }

    try (FileInputStream fis = new FileInputStream(felixConfigFile)) {
      felixProps.load(fis);
    }

    // If the port is in neither place, parseInt gets null and throws NumberFormatException.
    int port = Integer.parseInt(System.getProperty(SSH_PORT_PROP, felixProps.getProperty(SSH_PORT_PROP)));
    String username = System.getProperty(SSH_USER_PROP, felixProps.getProperty(SSH_USER_PROP));

    String password = System.getProperty(SSH_PASSWORD_PROP, felixProps.getProperty(SSH_PASSWORD_PROP));

    final SshClient client = SshClient.setUpDefaultClient();

    // Returning true for every key lets the connection go ahead whatever host key the server
    // presents.
    client.setServerKeyVerifier(new ServerKeyVerifier() {
      public boolean verifyServerKey(ClientSession sshClientSession, SocketAddress remoteAddress, PublicKey serverKey) {
        return true;
      }

    });

    // Start the client
    client.start();

    try {
      // FIXME: getting host from felix properties file
      ConnectFuture connect = client.connect(username, "localhost", port);

      // Waits with no timeout until the connect attempt finishes, whether it succeeds or fails.
      connect.await();

      if (!connect.isConnected()) {
        throw new Exception("Can't connect to \"localhost\" " + port);
      }

      // Creates a new session
      ClientSession session = null;
      try {
        session = connect.getSession();

        session.addPasswordIdentity(password);

        AuthFuture auth = session.auth();

        auth.await();

        // A session closed during authentication ends the JVM with status -1 instead of throwing.
        if (session.isClosed()) {
          System.exit(-1);
        } else if (!session.isAuthenticated()) {
          throw new Exception("Can't authenticate the user: " + username);
        }

        try (ClientChannel channel = session.createShellChannel()) {
          // execute the specified command: the input is read by the channel once it opens, so it
          // is set first.
          executeCommand(channel, "backup .\n");
          channel.open();

          // waiting for server disconnect
          ArrayList<ClientChannelEvent> mask = new ArrayList<>();
          mask.add(ClientChannelEvent.EOF);
          mask.add(ClientChannelEvent.CLOSED);
          mask.add(ClientChannelEvent.EXIT_SIGNAL);
          // A timeout of 0 waits with no limit and returns as soon as any of the three events
          // occurs.
          channel.waitFor(mask, 0L);
        }
      } finally {
        // Close the session
        if (session != null) { 
          // false requests a graceful close rather than an immediate one.
          session.close(false);
        }
      }
    } finally {
      client.stop();
    }
  }

  /**
   * The command is encoded with the platform default charset. NoCloseInputStream keeps the channel
   * from closing the wrapped stream when the channel closes.
   */
  private void executeCommand(ClientChannel channel, String command) throws IOException {
    InputStream commandInput = new ByteArrayInputStream(command.getBytes());
    channel.setIn(new NoCloseInputStream(commandInput));
  }

}
