/*
 * Builds JMX ObjectNames for the broker's managers and their items, and forwards operation calls
 * and attribute reads to them over the one MBeanServerConnection given at construction. The static
 * builders put a host key and a manager key, plus at most one item key, under
 * com.talvevik.jorammq; the item value is escaped or used raw depending on the builder. Two fixed
 * names use the AgentServer domain instead. Most instance methods rebuild their target name on
 * each call and pass an argument array with a matching array of type names to invoke. Calls on a
 * per-client MBean that is not registered enable it through the client manager, retry, and then
 * disable it.
 */
package com.talvevik.jorammq.mqtt;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

/**
 * Builds the ObjectNames of the broker's MBeans and wraps calls made through one
 * MBeanServerConnection. Names here take the key list host and manager, plus at most one key that
 * picks an item under that manager.
 */
public final class JmxHelper {

    /**
     * Domain of every name built from a hostname argument; createSCServerName and createTxlogName
     * use the AgentServer domain instead.
     */
    public static final String JMX_DOMAIN = "com.talvevik.jorammq";

    /**
     * Every host-based name pairs this key with the host key, and its value picks which manager
     * MBean is addressed.
     */
    public static final String JMX_KEY_MANAGER = "manager";

    /**
     * Values for the manager key. The name builders below use the client, connection, connector,
     * subscription, MQTT bridge and MQ bridge values.
     */
    public static final String JMX_VALUE_CLIENT_MANAGER = "ClientManager";
    public static final String JMX_VALUE_CONNECTION_MANAGER = "ConnectionManager";
    public static final String JMX_VALUE_CONNECTOR_MANAGER = "ConnectorManager";
    public static final String JMX_VALUE_SUBSCRIPTION_MANAGER = "SubscriptionManager";
    public static final String JMX_VALUE_ACL_MANAGER = "AccessControl";
    public static final String JMX_VALUE_SN_GW_MANAGER = "SN-Gateway";
    public static final String JMX_VALUE_STATUS_MANAGER = "Status";
    public static final String JMX_VALUE_MQTTBRIDGE_MANAGER = "MqttBridge";
    public static final String JMX_VALUE_MQBRIDGE_MANAGER = "MQBridge";
    public static final String JMX_VALUE_FILETOMQ_MANAGER = "FileToMQ";
    public static final String JMX_VALUE_MQTOFILE_MANAGER = "MQtoFile";

    /**
     * Item keys added after host and manager: subscriptionContext goes under the subscription
     * manager, client goes under the client or connection manager, and sharedSubscription goes
     * under the client manager.
     */
    public static final String JMX_KEY_SUBSCRIPTION_CONTEXT = "subscriptionContext";
    public static final String JMX_KEY_CLIENT = "client";
    public static final String JMX_KEY_SHARED_SUBSCRIPTION = "sharedSubscription";

    /**
     * The connector key appears only under the connector manager. The host key is present in every
     * name whose builder takes a hostname.
     */
    public static final String JMX_KEY_CONNECTOR = "connector";
    public static final String JMX_KEY_HOST = "host";

    /**
     * Selects one bridge stream under either the MqttBridge or the MQBridge manager value.
     */
    public static final String JMX_KEY_STREAM = "stream";

    /**
     * Sent to the client manager with a String client id. clientInvoke and getClientAttribute send
     * this pair around their retry when the per-client MBean is missing.
     */
    public static final String JMX_OP_ENABLE_CLIENT_MBEAN = "enableClientMBean";
    public static final String JMX_OP_DISABLE_CLIENT_MBEAN = "disableClientMBean";

    /**
     * These go to the connector manager name, not the connection manager name, as
     * enableConnectionMBean and disableConnectionMBean show.
     */
    public static final String JMX_OP_ENABLE_CONNECTION_MBEAN = "enableConnectionMBean";
    public static final String JMX_OP_DISABLE_CONNECTION_MBEAN = "disableConnectionMBean";

    /**
     * Sent to the client manager name, the same manager under which createSharedSubscriptionName
     * places shared subscription items.
     */
    public static final String JMX_OP_ENABLE_SHARED_SUBSCRIPTION_MBEAN = "enableSharedSubscriptionMBean";
    public static final String JMX_OP_DISABLE_SHARED_SUBSCRIPTION_MBEAN = "disableSharedSubscriptionMBean";

    /**
     * Client manager operations: deleteOldSessions sends four arguments (String, int, String,
     * boolean) and deleteSessions sends two (String, boolean).
     */
    public static final String JMX_OP_CLEAN_OLDER_SESSION = "deleteOldSessions";
    public static final String JMX_OP_CLEAN_SESSION = "deleteSessions";

    public static final String JMX_OP_CLEAN_EXPIRED_MESSAGES = "cleanExpiredMessages";

    /**
     * logSessions and dumpSessions send these values, which name clients, and they pass no
     * arguments.
     */
    public static final String JMX_OP_LOG_SESSIONS = "logClients";
    public static final String JMX_OP_DUMP_SESSIONS = "dumpClients";
    
    /**
     * Invoked on the per-client MBean, not on the manager, so purgeSession goes through the
     * enable, retry and disable path of clientInvoke.
     */
    public static final String JMX_OP_PURGE_SESSION = "purge";

    /**
     * No-argument client manager operations; dumpClientIds casts the dump result to String.
     */
    public static final String JMX_OP_LOG_CLIENT_IDS = "logClientIds";
    public static final String JMX_OP_DUMP_CLIENT_IDS = "dumpClientIds";
    
    /**
     * No-argument client manager operations; checkDurableClientCount casts its result to Object[],
     * while the log and dump wrappers return it uncast.
     */
    public static final String JMX_OP_LOG_DURABLE_CLIENT_IDS = "logDurableClientIds";
    public static final String JMX_OP_CHECK_DURABLE_CLIENT_COUNT = "checkDurableClientCount";
    public static final String JMX_OP_DUMP_DURABLE_CLIENT_IDS = "dumpDurableClientIds";
    
    /**
     * dumpClient takes a String id. The three check operations take one threshold: int for the
     * first two and long for the disconnection time. The signature entry must name that exact
     * primitive, or the server finds no matching operation.
     */
    public static final String JMX_OP_DUMP_CLIENT = "dumpClient";
    public static final String JMX_OP_CHECK_TO_DELIVER_MESSAGE_COUNT ="checkToDeliverMessageCount";
    public static final String JMX_OP_CHECK_NOT_ACKED_SIZE ="checkNotAckedSize";
    public static final String JMX_OP_CHECK_DISCONNECTION_TIME ="checkDisconnectionTime";

    public static final String JMX_OP_DUMP_CONNECTIONS = "dumpConnections";

    public static final String JMX_ATT_CLIENT_TO_DELIVER_MESSAGE_COUNT = "ToDeliverMessageCount";
    public static final String JMX_ATT_CLIENT_QUEUING_COUNT_PER_MINUTE = "QueuingCountPerMinute";

    public static final String JMX_ATT_ADAPTER_JMQ_VERSION = "JoramMQVersion";
    public static final String JMX_ATT_ADAPTER_LICENSE = "JoramMQLicense";
    public static final String JMX_ATT_ADAPTER_EXPIRATION = "JoramMQExpiration";

    public static final String JMX_ATT_CLIENT_CONNECTED = "Connected";
    public static final String JMX_ATT_CONNECTOR_CONNECTION_COUNT = "ConnectionCount";

    public static final String JMX_ATT_ADAPTER_PUBLISH_SENT_RATE = "PublishSentRate";
    public static final String JMX_ATT_ADAPTER_PUBLISH_RECEIVED_RATE = "PublishReceivedRate";

    public static final String JMX_OP_GET_SUBSCRIPTIONS = "getSubscriptions";

    /**
     * Attribute names for the MQTT bridge stream MBean; getMQTTBridgeAttribute reads them from the
     * name built by createMQTTBridgeManagerName.
     */
    public static final String JMX_ATT_MQTTBRIDGE_STREAM_NAME = "Name";
    public static final String JMX_ATT_MQTTBRIDGE_STREAM_STATUS = "Status";
    public static final String JMX_ATT_MQTTBRIDGE_STREAM_FORWARDED = "Forwarded";
    public static final String JMX_ATT_MQTTBRIDGE_STREAM_QUEUED = "Queued";
    public static final String JMX_ATT_MQTTBRIDGE_STREAM_CONNECTED = "MQTTConnected";

    /**
     * The MQ bridge attribute names share their values with the MQTT bridge constants above. They
     * are read from different MBeans, so they don't conflict.
     */
    public static final String JMX_ATT_MQBRIDGE_STREAM_NAME = "Name";
    public static final String JMX_ATT_MQBRIDGE_STREAM_STATUS = "Status";
    public static final String JMX_ATT_MQBRIDGE_STREAM_FORWARDED = "Forwarded";
    public static final String JMX_ATT_MQBRIDGE_STREAM_JMS_CONNECTED = "JMSConnected";
    public static final String JMX_ATT_MQBRIDGE_STREAM_MQTT_CONNECTED = "MQTTConnected";

    /**
     * A no-argument operation name of the kind that the mqBridgeManagerInvoke overloads send to a
     * bridge stream MBean.
     */
    public static final String JMX_OP_PRINT_MQBRIDGE_STATUS = "printFullStatus";

    /**
     * Replaces ':', '=' and '*' with '-' so that a client id, topic or shared subscription name
     * can be an unquoted ObjectName property value. For example, "a:b=c*" becomes "a-b-c-". The
     * mapping is not reversible: "a:b" and "a=b" both give "a-b", so two such ids get the same
     * MBean name. A null value throws NullPointerException at toCharArray.
     */
    public static String toJmxValue(String value) {
        // toCharArray returns a new array, so the loop rewrites that copy and leaves the caller's
        // string untouched. An empty input returns an empty string.
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Commas and double quotes are not replaced. ObjectName rejects them in an unquoted
            // value, so input containing them still makes the ObjectName constructor throw
            // MalformedObjectNameException.
            if (chars[i] == ':' || chars[i] == '=' || chars[i] == '*') {
                chars[i] = '-';
            }
        }
        return new String(chars);
    }

    /**
     * Set only by the constructor and may be null. Only queryNames and getMBeanInfo test for null
     * before using it.
     */
    private MBeanServerConnection mxserver;

    /**
     * The connection is stored as given, with no null check and no connect step.
     */
    public JmxHelper(MBeanServerConnection mxserver) {
        this.mxserver = mxserver;
    }

    /**
     * Calls made directly on the returned connection skip the name building and the client MBean
     * retry done by this helper.
     */
    public MBeanServerConnection getMBeanServer() {
        return this.mxserver;
    }

    /**
     * Gives the host and manager pair with no item key. Each client manager method below rebuilds
     * this name per call instead of caching it.
     */
    public static ObjectName createClientManagerName(String hostname) throws MalformedObjectNameException {
        // The order of entries in the Hashtable does not matter, since ObjectName compares names
        // by their key properties and not by insertion order.
        Hashtable<String, String> jmxProperties = new Hashtable<String, String>();
        jmxProperties.put(JMX_KEY_HOST, hostname);
        jmxProperties.put(JMX_KEY_MANAGER, JMX_VALUE_CLIENT_MANAGER);
        return new ObjectName(JMX_DOMAIN, jmxProperties);
    }

    /**
     * The client id goes through toJmxValue, so a null id throws NullPointerException before any
     * JMX call. For example, id "a:b" yields the property client=a-b.
     */
    public static ObjectName createClientName(String hostname, String clientId) throws MalformedObjectNameException {
        Hashtable<String, String> jmxProperties = new Hashtable<String, String>();
        jmxProperties.put(JMX_KEY_HOST, hostname);
        jmxProperties.put(JMX_KEY_MANAGER, JMX_VALUE_CLIENT_MANAGER);
        // The client key is escaped. createConnectionName builds the same client key under the
        // connection manager instead.
        jmxProperties.put(JMX_KEY_CLIENT, toJmxValue(clientId));
        return new ObjectName(JMX_DOMAIN, jmxProperties);
    }

    /**
     * The topic is escaped, so topic "x=1" yields subscriptionContext=x-1. A '/' in a topic is
     * kept unchanged.
     */
    public static ObjectName createTopicName(String hostname, String topic) throws MalformedObjectNameException {
        Hashtable<String, String> jmxProperties = new Hashtable<String, String>();
        jmxProperties.put(JMX_KEY_HOST, hostname);
        jmxProperties.put(JMX_KEY_MANAGER, JMX_VALUE_SUBSCRIPTION_MANAGER);
        jmxProperties.put(JMX_KEY_SUBSCRIPTION_CONTEXT, toJmxValue(topic));
        return new ObjectName(JMX_DOMAIN, jmxProperties);
    }
    
    public static ObjectName createSharedSubscriptionName(String hostname, String sharedSubscriptionName) throws MalformedObjectNameException {
        Hashtable<String, String> jmxProperties = new Hashtable<String, String>();
        jmxProperties.put(JMX_KEY_HOST, hostname);
        // Shared subscriptions are named under the client manager, not the subscription manager.
        // This matches where enableSharedSubscriptionMBean sends its request.
        jmxProperties.put(JMX_KEY_MANAGER, JMX_VALUE_CLIENT_MANAGER);
        jmxProperties.put(JMX_KEY_SHARED_SUBSCRIPTION, toJmxValue(sharedSubscriptionName));
        return new ObjectName(JMX_DOMAIN, jmxProperties);
    }

    /**
     * Same shape as createClientManagerName, with the connection manager value.
     */
    public static ObjectName createConnectionManagerName(String hostname) throws MalformedObjectNameException {
        Hashtable<String, String> jmxProperties = new Hashtable<String, String>();
        jmxProperties.put(JMX_KEY_HOST, hostname);
        jmxProperties.put(JMX_KEY_MANAGER, JMX_VALUE_CONNECTION_MANAGER);
        return new ObjectName(JMX_DOMAIN, jmxProperties);
    }

    /**
     * Id "x*" yields client=x-, the same value createClientName uses, so the two names differ only
     * in their manager value.
     */
    public static ObjectName createConnectionName(String hostname, String clientId) throws MalformedObjectNameException {
        Hashtable<String, String> jmxProperties = new Hashtable<String, String>();
        jmxProperties.put(JMX_KEY_HOST, hostname);
        jmxProperties.put(JMX_KEY_MANAGER, JMX_VALUE_CONNECTION_MANAGER);
        jmxProperties.put(JMX_KEY_CLIENT, toJmxValue(clientId));
        return new ObjectName(JMX_DOMAIN, jmxProperties);
    }

    public static ObjectName createConnectorName(String hostname, String connectorId) throws MalformedObjectNameException {
        Hashtable<String, String> jmxProperties = new Hashtable<String, String>();
        jmxProperties.put(JMX_KEY_HOST, hostname);
        jmxProperties.put(JMX_KEY_MANAGER, JMX_VALUE_CONNECTOR_MANAGER);
        // The connector id is not passed through toJmxValue. It must already be a valid property
        // value, or the ObjectName constructor throws MalformedObjectNameException.
        jmxProperties.put(JMX_KEY_CONNECTOR, connectorId);
        return new ObjectName(JMX_DOMAIN, jmxProperties);
    }

    /**
     * Each connector manager method in this class rebuilds this name on every call.
     */
    public static ObjectName createConnectorManagerName(String hostname) throws MalformedObjectNameException {
        Hashtable<String, String> jmxProperties = new Hashtable<String, String>();
        jmxProperties.put(JMX_KEY_HOST, hostname);
        jmxProperties.put(JMX_KEY_MANAGER, JMX_VALUE_CONNECTOR_MANAGER);
        return new ObjectName(JMX_DOMAIN, jmxProperties);
    }

    /**
     * A null stream or hostname makes Hashtable.put throw NullPointerException before the
     * ObjectName is built; the same holds for each host-based builder.
     */
    public static ObjectName createMQTTBridgeManagerName(String hostname, String stream) throws MalformedObjectNameException {
        Hashtable<String, String> jmxProperties = new Hashtable<String, String>();
        jmxProperties.put(JMX_KEY_HOST, hostname);
        jmxProperties.put(JMX_KEY_MANAGER, JMX_VALUE_MQTTBRIDGE_MANAGER);
        // The stream is used unescaped, as for the connector id.
        jmxProperties.put(JMX_KEY_STREAM, stream);
        return new ObjectName(JMX_DOMAIN, jmxProperties);
    }

    /**
     * Same three keys as the MQTT bridge name; only the manager value differs, so one stream name
     * maps to two distinct MBeans.
     */
    public static ObjectName createMQBridgeManagerName(String hostname, String stream) throws MalformedObjectNameException {
        Hashtable<String, String> jmxProperties = new Hashtable<String, String>();
        jmxProperties.put(JMX_KEY_HOST, hostname);
        jmxProperties.put(JMX_KEY_MANAGER, JMX_VALUE_MQBRIDGE_MANAGER);
        // The stream is used unescaped, as in createMQTTBridgeManagerName.
        jmxProperties.put(JMX_KEY_STREAM, stream);
        return new ObjectName(JMX_DOMAIN, jmxProperties);
    }

    /**
     * Fixed name that does not depend on a host argument. backupServer and the transaction log
     * name use the same server key.
     */
    public static ObjectName createSCServerName() throws MalformedObjectNameException {
        // Only the server key is set, and it has the fixed value "AgentServer#0".
        Hashtable<String, String> jmxProperties = new Hashtable<String, String>();
        jmxProperties.put("server", "AgentServer#0");
        // Uses the literal domain "AgentServer" rather than JMX_DOMAIN.
        return new ObjectName("AgentServer", jmxProperties);
    }

    /**
     * Invokes backup on the fixed server name with one String path argument; the signature array
     * must list java.lang.String for the server to match the operation.
     */
    public String backupServer(String path) throws ReflectionException, InstanceNotFoundException, MBeanException, MalformedObjectNameException, IOException {
        // The return value is cast to String, so a different return type from the operation throws
        // ClassCastException.
        return (String) mxserver.invoke(createSCServerName(), "backup", 
                                        new Object[] { path },
                                        new String[] { String.class.getName() });
    }

    public static ObjectName createTxlogName() throws MalformedObjectNameException {
        Hashtable<String, String> jmxProperties = new Hashtable<String, String>();
        jmxProperties.put("server", "AgentServer#0");
        // Same domain and server key as createSCServerName, plus the cons key.
        jmxProperties.put("cons", "Transaction");
        return new ObjectName("AgentServer", jmxProperties);
    }

    /**
     * Sends the filter as the only String argument and casts the result to String[]. A different
     * result type throws ClassCastException.
     */
    public String[] TxlogGetObjectList(String filter) throws ReflectionException, InstanceNotFoundException, MBeanException, MalformedObjectNameException, IOException {
        return (String[]) mxserver.invoke(createTxlogName(), "getObjectList", new Object[] { filter },
                                          new String[] { String.class.getName() });
    }

    /**
     * Same target and argument as TxlogGetObjectList, but it calls dumpObjectList and casts the
     * result to a single String.
     */
    public String TxlogDumpObjectList(String filter) throws ReflectionException, InstanceNotFoundException, MBeanException, MalformedObjectNameException, IOException {
        return (String) mxserver.invoke(createTxlogName(), "dumpObjectList", new Object[] { filter },
                                          new String[] { String.class.getName() });
    }

    /**
     * params and signature are matched by position. For example, an int argument is boxed to
     * Integer in params, while its signature entry is int.class.getName(), which is "int".
     */
    public Object clientManagerInvoke(String hostname, String operationName, Object[] params, String[] signature) throws
            ReflectionException,
            InstanceNotFoundException,
            MBeanException,
            MalformedObjectNameException,
            IOException {
        return mxserver.invoke(createClientManagerName(hostname), operationName, params, signature);
    }

    public Object clientManagerInvoke(String hostname, String operationName) throws
            ReflectionException,
            InstanceNotFoundException,
            MBeanException,
            MalformedObjectNameException,
            IOException {
        // Empty arrays, not null, stand for an operation that takes no arguments.
        return clientManagerInvoke(hostname, operationName, new Object[] {}, new String[] {});
    }

    /**
     * Reads from the client manager name directly. A missing MBean throws
     * InstanceNotFoundException, with no enable and retry step.
     */
    public Object getClientManagerAttribute(String hostname, String attributeName) throws
            AttributeNotFoundException,
            InstanceNotFoundException,
            MalformedObjectNameException,
            MBeanException,
            ReflectionException,
            IOException {
        return mxserver.getAttribute(createClientManagerName(hostname), attributeName);
    }

    /**
     * The raw client id is sent. The manager receives the id without toJmxValue escaping, unlike
     * the client key in createClientName.
     */
    public void enableClientMBean(String hostname, String clientId) throws
            ReflectionException,
            InstanceNotFoundException,
            MBeanException,
            MalformedObjectNameException,
            IOException {
        // The invoke result is dropped; only exceptions reach the caller.
        clientManagerInvoke(hostname,
                            JMX_OP_ENABLE_CLIENT_MBEAN,
                            new Object[] { clientId },
                            new String[] { String.class.getName() });
    }

    public void disableClientMBean(String hostname, String clientId) throws
            ReflectionException,
            InstanceNotFoundException,
            MBeanException,
            MalformedObjectNameException,
            IOException {
        clientManagerInvoke(hostname,
                            JMX_OP_DISABLE_CLIENT_MBEAN,
                            new Object[] { clientId },
                            new String[] { String.class.getName() });
    }
    
    /**
     * quiet is autoboxed to Boolean in the argument array, while the signature names the primitive
     * "boolean". JMX picks the operation by the signature strings, so the boxed value fills the
     * primitive parameter.
     */
    public Object deleteSessions(String hostname, String clientId, boolean quiet) throws
    		ReflectionException,
    		InstanceNotFoundException,
    		MBeanException,
    		MalformedObjectNameException,
    		IOException {
    	return clientManagerInvoke(hostname,
    			JMX_OP_CLEAN_SESSION,
				new Object[] { clientId , quiet},
				new String[] { String.class.getName(), boolean.class.getName()});
    }

    /**
     * Argument order filter, delay, except, quiet must line up with the four signature entries.
     * delay is boxed to Integer against "int".
     */
    public Object deleteOldSessions(String hostname, String filter, int delay, String except, boolean quiet) throws
    		ReflectionException,
    		InstanceNotFoundException,
    		MBeanException,
    		MalformedObjectNameException,
    		IOException {
    	return clientManagerInvoke(hostname,
    			JMX_OP_CLEAN_OLDER_SESSION,
				new Object[] { filter, delay, except, quiet },
				new String[] { String.class.getName(),
    							int.class.getName(),
    							String.class.getName(),
    							boolean.class.getName()});
    }
    
    /**
     * Uses the no-argument overload, which sends empty arrays, and returns the result uncast.
     */
    public Object logSessions(String hostname) throws
            ReflectionException,
            InstanceNotFoundException,
            MBeanException,
            MalformedObjectNameException,
            IOException {
        return clientManagerInvoke(hostname, JMX_OP_LOG_SESSIONS);
    }

    public Object dumpSessions(String hostname) throws
            ReflectionException,
            InstanceNotFoundException,
            MBeanException,
            MalformedObjectNameException,
            IOException {
        return clientManagerInvoke(hostname, JMX_OP_DUMP_SESSIONS);
    }
    
    /**
     * Declared to throw Exception, so callers have to catch broadly even though only JMX and cast
     * failures can arise here.
     */
    public String dumpClientIds(String hostname) throws Exception {
    	// Cast to String. This throws ClassCastException if the operation returns any other type.
    	return (String) clientManagerInvoke(hostname, JMX_OP_DUMP_CLIENT_IDS);
    }
    
    public Object[] checkDurableClientCount(String hostname) throws Exception {
    	// The result is expected to be an Object[]. Any other return type throws
    	// ClassCastException.
    	return (Object[]) clientManagerInvoke(hostname, JMX_OP_CHECK_DURABLE_CLIENT_COUNT);
    }
    
    /**
     * Result is returned uncast, so callers must check its type themselves.
     */
    public Object dumpDurableClientIds(String hostname) throws Exception {
    	return clientManagerInvoke(hostname, JMX_OP_DUMP_DURABLE_CLIENT_IDS);
    }

    public Object logDurableClientIds(String hostname) throws Exception {
    	return clientManagerInvoke(hostname, JMX_OP_LOG_DURABLE_CLIENT_IDS);
    }
    
    /**
     * The id is passed as an operation argument without escaping; this call targets the client
     * manager and never touches a per-client MBean name.
     */
    public Object dumpClient(String hostname, String clientid) throws Exception {
    	return clientManagerInvoke(hostname, JMX_OP_DUMP_CLIENT,
    			new Object[] { clientid },
    			new String[] { String.class.getName() });
    }
    
    /**
     * threshold is boxed to Integer and matched against the "int" signature entry.
     */
    public Object checkToDeliverMessageCount(String hostname, int threshold) throws Exception {
    	return clientManagerInvoke(hostname, JMX_OP_CHECK_TO_DELIVER_MESSAGE_COUNT,
    			new Object[] { threshold },
    			new String[] { int.class.getName() });
    }
    
    /**
     * Same argument handling as checkToDeliverMessageCount, with a different operation name.
     */
    public Object checkNotAckedSize(String hostname, int threshold) throws Exception {
    	return clientManagerInvoke(hostname, JMX_OP_CHECK_NOT_ACKED_SIZE,
    			new Object[] { threshold },
    			new String[] { int.class.getName() });
    }
    
    /**
     * The long threshold is boxed to Long, and the signature must say "long". An "int" entry here
     * would not match the operation.
     */
    public Object checkDisconnectionTime(String hostname, long threshold) throws Exception {
    	return clientManagerInvoke(hostname, JMX_OP_CHECK_DISCONNECTION_TIME,
    			new Object[] { threshold },
    			new String[] { long.class.getName() });
    }

    public Object clientInvoke(String hostname, String clientId, String operationName, Object[] params, String[] signature) throws
            ReflectionException,
            InstanceNotFoundException,
            MBeanException,
            MalformedObjectNameException,
            IOException {
        // The per-client MBean may not be registered. If the first call finds no such instance,
        // the client MBean is enabled through the client manager, the call is retried, and the
        // MBean is disabled again. A client MBean that was already registered is used as is and is
        // never disabled here.
        try {
            // The first try uses the escaped name. Any exception other than
            // InstanceNotFoundException, such as MBeanException from the operation itself,
            // propagates without the enable step.
            return mxserver.invoke(createClientName(hostname, clientId), operationName, params, signature);
        } catch (InstanceNotFoundException exc) {
            // The manager is given the raw client id, while the name used below is built from the
            // escaped id. If enabling fails, its exception propagates and the retry is not made.
            enableClientMBean(hostname, clientId);
            // Example: clientInvoke(h, "c1", "purge") finds no client=c1 MBean, enables it, runs
            // purge on the new name, and disables it even if purge throws.
            try {
                return mxserver.invoke(createClientName(hostname, clientId), operationName, params, signature);
            } finally {
                // Runs whether the retry returns or throws. If disabling itself throws, that
                // exception replaces the retry's result or exception, because an exception thrown
                // in finally takes precedence.
                disableClientMBean(hostname, clientId);
            }
        }
    }

    /**
     * Passes empty arrays, not null, so the operation is matched as taking no arguments.
     */
    public Object clientInvoke(String hostname, String clientId, String operationName) throws
            ReflectionException,
            InstanceNotFoundException,
            MBeanException,
            MalformedObjectNameException,
            IOException {
        return clientInvoke(hostname, clientId, operationName, new Object[] {}, new String[] {});
    }

    public Object getClientAttribute(String hostname, String clientId, String attributeName) throws
            AttributeNotFoundException,
            InstanceNotFoundException,
            MalformedObjectNameException,
            MBeanException,
            ReflectionException,
            IOException {
        // Same enable, retry and disable sequence as clientInvoke, applied to an attribute read.
        try {
            // AttributeNotFoundException and other failures on this first read propagate at once;
            // only a missing instance leads to enabling.
            return mxserver.getAttribute(createClientName(hostname, clientId), attributeName);
        } catch (InstanceNotFoundException exc) {
            enableClientMBean(hostname, clientId);
            try {
                // The retry reads the same attribute under the same escaped name that was not
                // found on the first try.
                return mxserver.getAttribute(createClientName(hostname, clientId), attributeName);
            } finally {
                disableClientMBean(hostname, clientId);
            }
        }
    }

    /**
     * Goes through clientInvoke, so a client whose MBean is not registered still gets purged, by
     * way of a temporary registration.
     */
    public Object purgeSession(String hostname, String clientid) throws ReflectionException,
                                                                        InstanceNotFoundException,
                                                                        MBeanException,
                                                                        MalformedObjectNameException,
                                                                        IOException {
        // Passes empty arrays directly, which is equivalent to the three-argument clientInvoke
        // overload.
        return clientInvoke(hostname,
                            clientid,
                            JMX_OP_PURGE_SESSION,
                            new Object[] {},
                            new String[] {});
    }

    /**
     * The topic is escaped by createTopicName. A missing topic MBean throws
     * InstanceNotFoundException, with no enable and retry here.
     */
    public Object topicInvoke(String hostname, String topic, String operationName, Object[] params, String[] signature) throws
            ReflectionException,
            InstanceNotFoundException,
            MBeanException,
            MalformedObjectNameException,
            IOException {
        return mxserver.invoke(createTopicName(hostname, topic), operationName, params, signature);
    }

    public Object topicInvoke(String hostname, String topic, String operationName) throws
            ReflectionException,
            InstanceNotFoundException,
            MBeanException,
            MalformedObjectNameException,
            IOException {
        // Builds the name directly rather than delegating to the five-argument overload; the empty
        // arrays mean no arguments.
        return mxserver.invoke(createTopicName(hostname, topic), operationName, new Object[] {}, new String[] {});
    }

    public String getSubscriptions(String hostname, String clientId) throws ReflectionException, InstanceNotFoundException, MBeanException, MalformedObjectNameException, IOException {
        // Without an explicit topic, the subscription context is the fixed value "MqttTopic".
        return (String) topicInvoke(hostname,
                                    "MqttTopic",
                                    JMX_OP_GET_SUBSCRIPTIONS,
                                    new Object[]{clientId},
                                    new String[]{String.class.getName()});
    }

    /**
     * Only the topic is escaped, for the name. The client id is sent raw as the operation
     * argument.
     */
    public String getSubscriptions(String hostname, String topic, String clientId) throws ReflectionException, InstanceNotFoundException, MBeanException, MalformedObjectNameException, IOException {
        return (String) topicInvoke(hostname,
                                    topic,
                                    JMX_OP_GET_SUBSCRIPTIONS,
                                    new Object[]{clientId},
                                    new String[]{String.class.getName()});
    }

    /**
     * Only no-argument operations can be sent through this method, since the arrays are fixed
     * empty.
     */
    public Object connectorManagerInvoke(String hostname, String operationName) throws
            ReflectionException,
            InstanceNotFoundException,
            MBeanException,
            MalformedObjectNameException,
            IOException {
        return mxserver.invoke(createConnectorManagerName(hostname), operationName, new Object[] {}, new String[] {});
    }

    public Object getConnectorManagerAttribute(String hostname, String attributeName) throws
            AttributeNotFoundException,
            InstanceNotFoundException,
            MalformedObjectNameException,
            MBeanException,
            ReflectionException,
            IOException {
        return mxserver.getAttribute(createConnectorManagerName(hostname), attributeName);
    }

    /**
     * Targets the connector manager name with the literal operation "dumpConnection" and the raw
     * client id as its one argument.
     */
    public Object dumpConnection(String hostname, String clientId) throws
            ReflectionException,
            InstanceNotFoundException,
            MBeanException,
            MalformedObjectNameException,
            IOException {
        return mxserver.invoke(createConnectorManagerName(hostname),
                               "dumpConnection",
                               new Object[] { clientId },
                               new String[] { String.class.getName() });
    }
    
    /**
     * Same target and argument shape as dumpConnection; only the operation name differs.
     */
    public Object closeConnection(String hostname, String clientId) throws
    	ReflectionException,
    	InstanceNotFoundException,
    	MBeanException,
    	MalformedObjectNameException,
    	IOException {
    	return mxserver.invoke(createConnectorManagerName(hostname),
    			"closeConnection",
				new Object[] { clientId },
				new String[] { String.class.getName() });
    }

    public void enableConnectionMBean(String hostname, String clientId) throws
            ReflectionException,
            InstanceNotFoundException,
            MBeanException,
            MalformedObjectNameException,
            IOException {
        // Sent to the connector manager MBean, like dumpConnection and closeConnection.
        mxserver.invoke(createConnectorManagerName(hostname),
                        JMX_OP_ENABLE_CONNECTION_MBEAN,
                        new Object[] { clientId },
                        new String[] { String.class.getName() });
    }

    /**
     * Mirrors enableConnectionMBean on the same connector manager name. The invoke result is
     * dropped.
     */
    public void disableConnectionMBean(String hostname, String clientId) throws
            ReflectionException,
            InstanceNotFoundException,
            MBeanException,
            MalformedObjectNameException,
            IOException {
        mxserver.invoke(createConnectorManagerName(hostname),
                        JMX_OP_DISABLE_CONNECTION_MBEAN,
                        new Object[] { clientId },
                        new String[] { String.class.getName() });
    }
    
    /**
     * The raw name is sent, while createSharedSubscriptionName escapes it. A name containing ':',
     * '=' or '*' is registered by the server under its own rules, and this helper's name for it
     * has those characters replaced by '-'.
     */
    public void enableSharedSubscriptionMBean(String hostname, String sharedSubscriptionName) throws
    		ReflectionException,
    		InstanceNotFoundException,
    		MBeanException,
    		MalformedObjectNameException,
    		IOException {
    	mxserver.invoke(createClientManagerName(hostname),
    			JMX_OP_ENABLE_SHARED_SUBSCRIPTION_MBEAN,
    			new Object[] { sharedSubscriptionName },
    			new String[] { String.class.getName() });
    }
    
    /**
     * Mirrors enableSharedSubscriptionMBean on the client manager.
     */
    public void disableSharedSubscriptionMBean(String hostname, String sharedSubscriptionName) throws
    		ReflectionException,
    		InstanceNotFoundException,
    		MBeanException,
    		MalformedObjectNameException,
    		IOException {
    	mxserver.invoke(createClientManagerName(hostname),
    			JMX_OP_DISABLE_SHARED_SUBSCRIPTION_MBEAN,
    			new Object[] { sharedSubscriptionName },
    			new String[] { String.class.getName() });
    }

    /**
     * A plain read on the stream's name; no enable step exists for bridge streams.
     */
    public Object getMQTTBridgeAttribute(String hostname, String stream, String attributeName) throws
            AttributeNotFoundException,
            InstanceNotFoundException,
            MalformedObjectNameException,
            MBeanException,
            ReflectionException,
            IOException {
        return mxserver.getAttribute(createMQTTBridgeManagerName(hostname, stream), attributeName);
    }

    public Object mqBridgeManagerInvoke(String hostname,
                                        String stream, 
                                        String operationName) throws ReflectionException,
                                                                     InstanceNotFoundException,
                                                                     MBeanException,
                                                                     MalformedObjectNameException,
                                                                     IOException {
        // Builds the stream's MBean name and delegates to the ObjectName overload with no
        // arguments.
        return mqBridgeManagerInvoke(createMQBridgeManagerName(hostname, stream),
                                     operationName,
                                     new Object[] {}, new String[] {});

    }

    /**
     * Uses the given ObjectName as is and sends no arguments.
     */
    public Object mqBridgeManagerInvoke(ObjectName oname, 
                                        String operationName) throws ReflectionException,
                                                                     InstanceNotFoundException,
                                                                     MBeanException,
                                                                     MalformedObjectNameException,
                                                                     IOException {

        return mqBridgeManagerInvoke(oname, operationName, new Object[] {}, new String[] {});
    }

    /**
     * The name is used as given, so this can invoke any MBean reachable through the connection.
     */
    public Object mqBridgeManagerInvoke(ObjectName oname, 
                                        String operationName,
                                        Object[] params, 
                                        String[] signature) throws ReflectionException,
                                                                   InstanceNotFoundException,
                                                                   MBeanException,
                                                                   MalformedObjectNameException,
                                                                   IOException {
        return mxserver.invoke(oname, operationName, params, signature);
    }

    /**
     * Reads from the name built by createMQBridgeManagerName. The stream is not escaped, so an
     * invalid stream value throws MalformedObjectNameException before the read.
     */
    public Object getMQBridgeManagerAttribute(String hostname, 
                                              String stream,
                                              String attributeName) throws AttributeNotFoundException,
                                                                           InstanceNotFoundException,
                                                                           MalformedObjectNameException,
                                                                           MBeanException,
                                                                           ReflectionException,
                                                                           IOException {
        return mxserver.getAttribute(createMQBridgeManagerName(hostname, stream), attributeName);
    }

    /**
     * Returns null instead of throwing when the helper was built without a connection.
     * getMBeanInfo does the same. The other methods call mxserver without this check.
     */
    public Set<ObjectName> queryNames(ObjectName name, QueryExp query) throws IOException {
        if (mxserver == null) {
            return null;
        } else {
            // A null name and a null query are passed through as given. In JMX, a null name or
            // null query selects all registered MBeans.
            return mxserver.queryNames(name, query);
        }
    }

    public MBeanInfo getMBeanInfo(ObjectName name) throws
            IntrospectionException,
            InstanceNotFoundException,
            ReflectionException,
            IOException {
        // Same null-connection handling as queryNames.
        if (mxserver == null) {
            return null;
        } else {
            return mxserver.getMBeanInfo(name);
        }
    }

    /**
     * Reads an attribute from any caller-supplied name, with no null check on the connection,
     * unlike queryNames and getMBeanInfo.
     */
    public Object getAttribute(ObjectName name, String attribute) throws InstanceNotFoundException,
            MBeanException,
            AttributeNotFoundException,
            ReflectionException,
            IOException {
        return mxserver.getAttribute(name, attribute);
    }

}
