/*
 * Base class of the broker tests that open Paho MQTT 3.1.1 and MQTT 5 clients against a local
 * port. Every message and lost connection those clients see goes into one static queue. Each
 * client method registers the client in clients and attaches a Recorder before it connects, so
 * nothing delivered during the connect is missed. clear empties the queue before each test, and
 * closeClients shuts all the clients down after it. Tests read the queue through take, which
 * gathers a number of recorded lines, or wait on other state through await.
 */
package com.talvevik.jorammq.mqtt.adapter;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.junit.After;
import org.junit.Before;

/**
 * The Paho clients of the broker tests: they record what they receive in one queue, and are closed
 * after each test.
 */
public abstract class MqttClientTestBase {
  /**
   * Static, so every Recorder of every client and every test instance shares it; clear empties it
   * before each test so that lines left over from an earlier test are not taken.
   */
  static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
  /**
   * Holds MqttClient, 3.x MqttAsyncClient and MQTT 5 MqttAsyncClient objects, hence Object;
   * closeClients picks the shutdown path from the type.
   */
  final List<Object> clients = new ArrayList<Object>();
  /**
   * Token of the most recent MQTT 5 connect; each client5 call replaces it, so it only describes
   * the last client connected.
   */
  IMqttToken connack;

  @Before
  public void clear() {
    received.clear();
  }

  @After
  public void closeClients() throws Exception {
    // Each client is closed in its own try, so a client the broker has already dropped does not
    // stop the others from closing.
    for (Object client : clients) {
      try {
        if (client instanceof MqttClient) {
          if (((MqttClient) client).isConnected()) ((MqttClient) client).disconnect();
          ((MqttClient) client).close();
        } else if (client instanceof org.eclipse.paho.client.mqttv3.MqttAsyncClient) {
          ((org.eclipse.paho.client.mqttv3.MqttAsyncClient) client).close();
        } else {
          // Anything else is taken to be an MQTT 5 async client; disconnect returns a token, and
          // waiting on it lets the disconnect finish before close.
          MqttAsyncClient client5 = (MqttAsyncClient) client;
          if (client5.isConnected()) client5.disconnect().waitForCompletion();
          client5.close();
        }
      } catch (Exception exc) {}
    }
    clients.clear();
  }

  MqttClient client(int port, String id, boolean clean) throws Exception {
    return client(port, id, clean, null, null);
  }

  /**
   * Connects an MQTT 3.1.1 client; when user is given, password must not be null, since its
   * toCharArray is called.
   */
  MqttClient client(int port, String id, boolean clean, String user, String password) throws Exception {
    MqttConnectOptions options = new MqttConnectOptions();
    options.setCleanSession(clean);
    options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
    if (user != null) {
      options.setUserName(user);
      options.setPassword(password.toCharArray());
    }
    return client(url(port), id, options);
  }

  MqttClient client(String url, String id, MqttConnectOptions options) throws Exception {
    MqttClient client = new MqttClient(url, id, new MemoryPersistence());
    // Registered before connecting, so a client whose connect throws is still closed by
    // closeClients.
    clients.add(client);
    // The callback is set before connect because, with clean false, the broker may deliver stored
    // messages as soon as the session resumes.
    client.setCallback(new Recorder(id));
    // Each blocking call of this client, connect included, waits at most 20 s.
    client.setTimeToWait(20000L);
    client.connect(options);
    return client;
  }

  /** An MQTT 5 client whose session is kept 60 s; the user's password is its name. */
  MqttAsyncClient client5(int port, String id, boolean cleanStart, String user) throws Exception {
    MqttConnectionOptions options = new MqttConnectionOptions();
    options.setCleanStart(cleanStart);
    options.setSessionExpiryInterval(60L);
    if (user != null) {
      options.setUserName(user);
      options.setPassword(user.getBytes());
    }
    return client5(url(port), id, options, new Recorder(id));
  }

  /**
   * The Recorder is a parameter so a test can pass its own instance.
   */
  MqttAsyncClient client5(String url, String id, MqttConnectionOptions options, Recorder recorder) throws Exception {
    MqttAsyncClient client = new MqttAsyncClient(url, id, new org.eclipse.paho.mqttv5.client.persist.MemoryPersistence());
    clients.add(client);
    client.setCallback(recorder);
    // The connect is asynchronous; its token is kept in connack so tests can read the server's
    // CONNACK, and it is waited on for at most 10 s.
    connack = client.connect(options);
    connack.waitForCompletion(10000L);
    return client;
  }

  static String url(int port) {
    return "tcp://127.0.0.1:" + port;
  }

  static Set<String> set(String... values) {
    return new HashSet<String>(Arrays.asList(values));
  }

  /** Waits for count messages, at most 10 s each. */
  static Set<String> take(int count) throws InterruptedException {
    // A set, so arrival order is ignored and identical lines count once: take(2) on two copies of
    // "c1 a/b x 1" returns a single element.
    Set<String> values = new HashSet<String>();
    for (int i = 0; i < count; i++) {
      String value = received.poll(10, TimeUnit.SECONDS);
      // A null poll means 10 s passed with nothing new; the failure message lists what was
      // collected so far.
      if (value == null) fail("Received " + values + ", expected " + count);
      values.add(value);
    }
    return values;
  }

  /** Waits at most 10 s for the condition. */
  static boolean await(BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 10000L;
    // Checked every 50 ms, so the total wait can go past 10 s by up to one sleep.
    while (! condition.getAsBoolean() && System.currentTimeMillis() < end)
      Thread.sleep(50L);
    // Evaluated once more after the loop, so the result reflects the state at the deadline.
    return condition.getAsBoolean();
  }

  /** Records "clientId topic payload qos [retained]" of MQTT 3 and 5 clients, and lost connections. */
  static class Recorder implements org.eclipse.paho.client.mqttv3.MqttCallback, org.eclipse.paho.mqttv5.client.MqttCallback {
    final String id;

    Recorder(String id) {
      this.id = id;
    }

    private void add(String topic, byte[] payload, int qos, boolean retained) {
      // Client c1 receiving "hi" on a/b at QoS 1, retained, records "c1 a/b hi 1 retained"; the
      // payload is decoded with the platform charset.
      received.add(id + ' ' + topic + ' ' + new String(payload) + ' ' + qos + (retained ? " retained" : ""));
    }

    public void connectionLost(Throwable cause) {
      // A lost connection lands in the same queue as "c1 lost", so a test can take it like a
      // message.
      received.add(id + " lost");
    }

    public void messageArrived(String topic, MqttMessage msg) {
      add(topic, msg.getPayload(), msg.getQos(), msg.isRetained());
    }

    public void messageArrived(String topic, org.eclipse.paho.mqttv5.common.MqttMessage msg) {
      add(topic, msg.getPayload(), msg.getQos(), msg.isRetained());
    }

    /**
     * Delivery, disconnect, error, connect and auth callbacks do nothing: only arrivals and losses
     * are recorded.
     */
    public void deliveryComplete(IMqttDeliveryToken token) {}

    public void deliveryComplete(IMqttToken token) {}

    public void disconnected(MqttDisconnectResponse response) {}

    public void mqttErrorOccurred(MqttException exc) {}

    public void connectComplete(boolean reconnect, String serverURI) {}

    public void authPacketArrived(int reasonCode, MqttProperties properties) {}
  }
}
