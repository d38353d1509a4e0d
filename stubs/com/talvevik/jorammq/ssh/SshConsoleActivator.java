/*
 * Stand-in for the host's remote OSGi shell, the SSH console of the server that the admin command
 * (ServerStop, ServerExec, BackupServer) reaches: an Apache SSHD server on localhost, with
 * password login, that runs each command line it reads through Gogo's CommandProcessor and writes
 * the output back. Run by the system bundle (conf/config.properties) when
 * com.talvevik.jorammq.ssh.port is set; its host key is generated in memory at each start.
 */
package com.talvevik.jorammq.ssh;

import fr.dyade.aaa.common.Debug;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.felix.service.command.CommandProcessor;
import org.apache.felix.service.command.CommandSession;
import org.apache.felix.service.command.Converter;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class SshConsoleActivator implements BundleActivator {

  public static Logger logger = Debug.getLogger(SshConsoleActivator.class.getName());

  public static final String SSH_PORT_PROP = "com.talvevik.jorammq.ssh.port";
  public static final String SSH_USER_PROP = "com.talvevik.jorammq.ssh.user";
  public static final String SSH_PASSWORD_PROP = "com.talvevik.jorammq.ssh.password";

  private SshServer sshd;

  public void start(BundleContext context) throws Exception {
    String port = context.getProperty(SSH_PORT_PROP);
    if (port == null)
      return;
    String user = context.getProperty(SSH_USER_PROP);
    String password = context.getProperty(SSH_PASSWORD_PROP);
    sshd = SshServer.setUpDefaultServer();
    sshd.setHost("localhost");
    sshd.setPort(Integer.parseInt(port));
    sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    sshd.setPasswordAuthenticator((u, p, session) -> u.equals(user) && p.equals(password));
    sshd.setShellFactory(channel -> new Console(context, null));
    sshd.setCommandFactory((channel, command) -> new Console(context, command));
    sshd.start();
    logger.log(BasicLevel.INFO, "SSH console started on localhost:" + port);
  }

  public void stop(BundleContext context) throws Exception {
    if (sshd != null)
      sshd.stop();
  }

  /**
   * Runs the command of an exec channel, or each line read on a shell channel until its end, in
   * one Gogo session.
   */
  static class Console implements Command, Runnable {
    private BundleContext context;
    private String command;
    private InputStream in;
    private OutputStream out, err;
    private ExitCallback exit;

    Console(BundleContext context, String command) {
      this.context = context;
      this.command = command;
    }

    public void setInputStream(InputStream in) { this.in = in; }

    public void setOutputStream(OutputStream out) { this.out = out; }

    public void setErrorStream(OutputStream err) { this.err = err; }

    public void setExitCallback(ExitCallback exit) { this.exit = exit; }

    public void start(ChannelSession channel, Environment env) {
      new Thread(this, "SshConsole").start();
    }

    public void destroy(ChannelSession channel) {}

    public void run() {
      int status = 0;
      PrintStream pout = new PrintStream(out, true);
      PrintStream perr = new PrintStream(err, true);
      CommandProcessor processor = context.getService(context.getServiceReference(CommandProcessor.class));
      CommandSession session = processor.createSession(in, pout, perr);
      try {
        BufferedReader reader = (command == null) ? new BufferedReader(new InputStreamReader(in)) : null;
        for (String line = (reader == null) ? command : reader.readLine(); line != null;
             line = (reader == null) ? null : reader.readLine()) {
          if (line.trim().isEmpty())
            continue;
          try {
            Object result = session.execute(line);
            if (result != null)
              pout.println(session.format(result, Converter.INSPECT));
          } catch (Exception exc) {
            perr.println(exc.getMessage());
            status = 1;
          }
          pout.flush();
          perr.flush();
        }
      } catch (Exception exc) {
        logger.log(BasicLevel.WARN, "SSH console", exc);
      } finally {
        session.close();
        exit.onExit(status);
      }
    }
  }
}
