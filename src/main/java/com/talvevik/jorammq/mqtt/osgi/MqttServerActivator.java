/*
 * Runs as an OSGi bundle activator that exposes the JoramMQ agent server as an MqttServer service.
 * On start it stores the bundle context in a static field, installs a JVM shutdown hook, and
 * registers a stateless MqttServerImpl whose methods delegate to the static AgentServer and
 * MqttAdapter. When the JVM exits, the hook stops AgentServer and then the whole framework, unless
 * stop() has already set the stopping flag. The static shutdown() reuses the stored context to
 * stop the framework from outside the bundle lifecycle.
 */
package com.talvevik.jorammq.mqtt.osgi;

import com.talvevik.jorammq.mqtt.MqttAccessControl;
import com.talvevik.jorammq.mqtt.MqttClientListener;
import com.talvevik.jorammq.mqtt.MqttServer;
import com.talvevik.jorammq.mqtt.MqttTopicPath;
import com.talvevik.jorammq.mqtt.adapter.MqttAdapter;
import com.talvevik.jorammq.mqtt.authentication.AuthPlugin;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.common.Debug;

import java.util.Timer;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class MqttServerActivator implements BundleActivator {

    public static Logger logger = Debug.getLogger(MqttServerActivator.class.getName());

    /**
     * Shared by start, the hook and shutdown(); start sets it and stop() never clears it.
     */
    static BundleContext context;

    private MqttServerImpl impl;

    private Thread hook;

    /**
     * Volatile because stop() writes it on the framework's thread while the hook reads it on its
     * own shutdown thread.
     */
    private volatile boolean stopping;

    public void start(BundleContext bundleContext) throws Exception {
        context = bundleContext;
        stopping = false;
        
        impl = new MqttServerImpl();

        hook = new Thread() {
            public void run() {
                logger.log(BasicLevel.INFO, "Shutdown hook invoked, stopping OSGi Framework.");
                try {
                    // If the bundle was already stopped normally, the hook does nothing, so
                    // AgentServer and the framework are not stopped twice.
                    if (stopping) {
                        return;
                    }
                    AgentServer.stop();
                    
                    System.out.println("JoramMQ stopped");
                    System.out.flush();
                    
                    // Stopping bundle 0, the system bundle, brings down the whole framework,
                    // including this bundle; the stop() that follows then gets
                    // IllegalStateException when it tries to remove the hook, and it catches that.
                    context.getBundle(Constants.SYSTEM_BUNDLE_ID).stop();
                    logger.log(BasicLevel.DEBUG, "Waiting up to 1s for AgentServer and OSGi shutdown to complete...");
                    // The wait is a fixed 1000 ms rather than an "up to" wait, so that framework
                    // shutdown can progress before this hook returns and the JVM halts.
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    // Both branches log at WARN; only DEBUG logging adds the full stack trace.
                    if (logger.isLoggable(BasicLevel.DEBUG)) {
                        logger.log(BasicLevel.WARN, "Failed to cleanly shutdown OSGi Framework: ", e);
                    } else {
                        logger.log(BasicLevel.WARN, "Failed to cleanly shutdown OSGi Framework: " + e.getMessage());
                    }
                } finally {
                    logger.log(BasicLevel.INFO, "OSGi Framework exited");
                }
            }
        };
        logger.log(BasicLevel.INFO, "Installing shutdown hook.");
        Runtime.getRuntime().addShutdownHook(hook);
        
        // Registered with no service properties, and only after the hook is installed.
        context.registerService(MqttServer.class.getName(), impl, null);
    }

  
    /**
     * Marks the stop for the hook and removes the hook; the framework itself unregisters the
     * MqttServer service of this bundle.
     */
    public void stop(BundleContext context) throws Exception {
        this.stopping = true;
        if (hook != null) {
            try {
                Runtime.getRuntime().removeShutdownHook(hook);
            } catch (IllegalStateException exc) {
                // The JVM is already shutting down; the hook cannot be removed any more.
            }
            hook = null;
        }
        logger.log(BasicLevel.WARN, "Shutdown MQTT OSGi Framework.");
    }

    public static void shutdown() {
        try {
            // Before the first start the context is null, and the call silently does nothing.
            if (context != null) {
                context.getBundle(Constants.SYSTEM_BUNDLE_ID).stop();
            }
        } catch (Exception exc) {
            // Failures are printed to stderr and not rethrown.
            System.err.println(exc.getMessage());
        }
    }
    
    /**
     * Holds no state, so each call reads the live server or adapter state at the moment it is
     * made.
     */
    static class MqttServerImpl implements MqttServer {

        @Override
        public boolean isStarted() {
            if (MqttServerActivator.logger.isLoggable(BasicLevel.DEBUG)) {
                MqttServerActivator.logger.log(BasicLevel.DEBUG, "MqttServerActivator.isStarted(): "+AgentServer.getStatus());
            }
            // Any status other than STARTED, such as one during startup or shutdown, gives false.
            return (AgentServer.getStatus() == AgentServer.Status.STARTED);
        }
        
        @Override
        public String getHostname() throws Exception {
            return AgentServer.getHostname(AgentServer.getServerId());
        }
        
        @Override
        public void setAccessControl(MqttAccessControl accessControl) {
            MqttAdapter.setAccessControl(accessControl);
        }
        
        @Override
        public void registerAuthPlugin(String authMethod, AuthPlugin plugin) {
            MqttAdapter.registerAuthPlugin(authMethod, plugin);
        }
        
        @Override
        public Timer getTimer() {
            return AgentServer.getTimer();
        }
        
        @Override
        public void publishMqttMessage(MqttTopicPath topicPath, byte[] payload) throws Exception {
            // Unlike the other adapter calls, this one goes through the adapter instance rather
            // than a static method.
            MqttAdapter.getAdapter().publishMqttMessage(topicPath, payload);
        }
        
        @Override
        public String getProperty(String name, String defaultValue) {
            return AgentServer.getProperty(name, defaultValue);
        }

        @Override
        public Integer getInteger(String key, int value) {
            return AgentServer.getInteger(key, value);
        }
        
        @Override
        public Long getLong(String key, long value) {
            return AgentServer.getLong(key, value);
        }

        @Override
        public boolean getBoolean(String key) {
            return AgentServer.getBoolean(key);
        }
                
        @Override
        public void setClientListener(MqttClientListener clientListener) {
            MqttAdapter.setClientListener(clientListener);
        }
    }
}
