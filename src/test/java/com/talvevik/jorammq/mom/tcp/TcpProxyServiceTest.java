/*
 * Starts a one-server Joram agent server from an a3servers.xml written into a temporary folder.
 * The server runs a ConnectionManager and TcpProxyService on a free port. A Joram JMS client then
 * connects through that port, creates a queue as administrator, and sends and receives one text
 * message on it. The agent server is stopped and reset in finally, so its static state does not
 * carry into other tests.
 */
package com.talvevik.jorammq.mom.tcp;

import static org.junit.Assert.assertEquals;

import fr.dyade.aaa.agent.AgentServer;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.joram.client.jms.ConnectionFactory;
import org.objectweb.joram.client.jms.Queue;
import org.objectweb.joram.client.jms.admin.AdminModule;
import org.objectweb.joram.client.jms.tcp.TcpConnectionFactory;

public class TcpProxyServiceTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A Joram JMS client sends a message to a queue and receives it through the proxy service. */
  @Test(timeout = 60000)
  public void jmsClientSendsAndReceivesThroughProxy() throws Exception {
    // A free port is found by binding port 0 and closing the socket, so TcpProxyService can bind
    // that port later; nothing reserves it in between.
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    File conf = tmp.newFolder("conf");
    try (FileWriter writer = new FileWriter(new File(conf, "a3servers.xml"))) {
      // The port becomes the TcpProxyService argument, and the ConnectionManager arguments "root
      // root" give the user that both the admin and the JMS connections log in with.
      writer.write("<?xml version=\"1.0\"?>\n<config>\n"
          + "<property name=\"Transaction\" value=\"com.talvevik.txlog.TxLogTransaction\"/>\n"
          + "<server id=\"0\" name=\"S0\" hostname=\"localhost\">\n"
          + "<service class=\"org.objectweb.joram.mom.proxies.ConnectionManager\" args=\"root root\"/>\n"
          + "<service class=\"com.talvevik.jorammq.mom.tcp.TcpProxyService\" args=\"" + port + "\"/>\n"
          + "</server>\n</config>\n");
    }
    // Must be set before init, which reads a3servers.xml from this folder.
    System.setProperty(AgentServer.CFG_DIR_PROPERTY, conf.getPath());
    // "0" matches the server id="0" of the configuration; the second argument is the server's
    // storage directory.
    AgentServer.init(new String[] {"0", new File(tmp.getRoot(), "s0").getPath()});
    AgentServer.start();
    try {
      ConnectionFactory cf = TcpConnectionFactory.create("localhost", port);
      cf.getParameters().noAckedQueue = true;
      AdminModule.connect(cf, "root", "root");
      Queue queue = Queue.create(0);
      // Free reading and writing open the queue to every user, so the plain JMS connection may use
      // it without per-user rights.
      queue.setFreeReading();
      queue.setFreeWriting();
      AdminModule.disconnect();

      Connection cnx = cf.createConnection("root", "root");
      try {
        Session session = cnx.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageConsumer consumer = session.createConsumer(queue);
        cnx.start();
        session.createProducer(queue).send(session.createTextMessage("hello"));
        // receive waits at most 10 seconds for the message sent just before.
        assertEquals("hello", ((TextMessage) consumer.receive(10000)).getText());
      } finally {
        cnx.close();
      }
    } finally {
      // stop then reset, so a later AgentServer.init in the same JVM starts from scratch.
      AgentServer.stop();
      AgentServer.reset();
    }
  }
}
