/*
 * OSGi bundle activator that looks up the MqttServer service on start, registers an authentication
 * plug-in and installs a proxy client listener. Each auth session sends "nonce" on CONNECT and
 * accepts only an answer of exactly "nonce-signed". The listener turns each callback into one
 * string in the static events queue, read by the tests of this package. The service is kept in the
 * static server field so tests can publish through it.
 */
package com.talvevik.jorammq.mqtt.adapter;

import com.talvevik.jorammq.mqtt.MqttClientListener;
import com.talvevik.jorammq.mqtt.MqttServer;
import com.talvevik.jorammq.mqtt.MqttTopicFilter;
import com.talvevik.jorammq.mqtt.MqttTopicPath;
import com.talvevik.jorammq.mqtt.authentication.AuthData;
import com.talvevik.jorammq.mqtt.authentication.AuthSession;
import com.talvevik.jorammq.mqtt.codec.AUTH;
import com.talvevik.jorammq.mqtt.codec.CONNECT;

import java.lang.reflect.Proxy;
import java.security.cert.X509Certificate;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * A plug-in of the tests, doing the caller's part of the plug-in API through the MqttServer
 * service: the authentication method "challenge" (the client answers the server's nonce with
 * "&lt;nonce&gt;-signed"), and a client listener that records "event clientId arguments" in events.
 */
public class ExamplePlugin implements BundleActivator {
  /**
   * Shared by every test and never cleared here; tests clear it when they need a fresh order.
   */
  static final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
  static MqttServer server;

  public void start(BundleContext context) throws Exception {
    // The service reference is used unchecked, so MqttServer must already be registered when this
    // bundle starts.
    server = (MqttServer) context.getService(context.getServiceReference(MqttServer.class.getName()));
    // The supplier returns a fresh AuthSession each time it is called.
    server.registerAuthPlugin("challenge", () -> new AuthSession() {
      public AuthData onConnect(CONNECT connect) {
        return AuthData.authContinue("nonce".getBytes());
      }

      public AuthData onAuth(CONNECT connect, AUTH auth) {
        // Any answer other than "nonce-signed", e.g. "nonce-forged", is refused with "wrong
        // answer".
        if ("nonce-signed".equals(new String(auth.authData()))) return AuthData.authSucceed(null);
        return AuthData.notAuthorized(null, "wrong answer");
      }
    });
    server.setClientListener((MqttClientListener) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] { MqttClientListener.class }, (proxy, method, args) -> {
          // Object methods are answered locally: equals is identity, hashCode 0 and toString
          // "listener", so the proxy behaves in collections and logs.
          if (method.getDeclaringClass() == Object.class)
            return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "listener";
          StringBuilder event = new StringBuilder(method.getName());
          for (Object arg : (args == null) ? new Object[0] : args) {
            // The client id is inserted right after the method name wherever the CONNECT argument
            // stands. A CONNECT of "ssl-sub" with its certificates therefore gives "onConnect
            // ssl-sub CN=client1".
            if (arg instanceof CONNECT) event.insert(method.getName().length(), " " + ((CONNECT) arg).clientId());
            else if (arg instanceof X509Certificate[]) event.append(' ').append(((X509Certificate[]) arg)[0].getSubjectX500Principal().getName());
            else if (arg instanceof MqttTopicFilter[]) event.append(' ').append(((MqttTopicFilter[]) arg)[0].getTopicName());
            else if (arg instanceof MqttTopicPath) event.append(' ').append(((MqttTopicPath) arg).getTopicName());
          }
          events.add(event.toString());
          // null is returned for every listener callback.
          return null;
        }));
  }

  public void stop(BundleContext context) {}
}
