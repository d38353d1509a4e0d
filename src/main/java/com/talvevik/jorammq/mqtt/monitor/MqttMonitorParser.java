/*
 * Builds a monitoring description from an XML file by SAX-parsing it against a schema loaded from
 * the classpath. Each monitor element creates the result, and each task element creates a timer
 * task with its own lists of clients, connectors, connections, shared subscriptions and Java or
 * MBean descriptors. Grouping elements such as clients or connectorManager point the shared
 * currentAttributes and currentRates fields at a list. The attribute and rate elements nested
 * inside then append to that list. endElement resets those pointers, so an element's meaning
 * depends on the element that encloses it.
 */
package com.talvevik.jorammq.mqtt.monitor;

import com.talvevik.jorammq.mqtt.JmxHelper;
import com.talvevik.jorammq.mqtt.MqttServer;

import fr.dyade.aaa.common.Debug;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.management.ObjectName;
import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.objectweb.util.monolog.api.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Serves as both content handler and error handler for its own parse, keeping state between
 * callbacks in the current fields, so one instance can only run one parse at a time.
 */
public class MqttMonitorParser extends DefaultHandler {

  public static Logger logger = Debug.getLogger(MqttMonitorParser.class.getName());
  public static final String MONITOR_ELT = "monitor";
  public static final String TASK_ELT = "task";
  public static final String CLIENTS_ELT = "clients";
  public static final String CLIENT_ELT = "client";
  public static final String CONNECTORS_ELT = "connectors";
  public static final String CONNECTOR_ELT = "connector";
  public static final String CONNECTIONS_ELT = "connections";
  public static final String CONNECTION_ELT = "connection";
  public static final String SHARED_SUBSCRIPTIONS_ELT = "sharedSubscriptions";
  public static final String SHARED_SUBSCRIPTION_ELT = "sharedSubscription";
  public static final String ATTRIBUTE_ELT = "attribute";
  public static final String RATE_ELT = "rate";
  public static final String CONNECTOR_MANAGER_ELT = "connectorManager";
  public static final String CLIENT_MANAGER_ELT = "clientManager";
  public static final String MBEAN_ELT = "mbean";
  public static final String JAVA_ELT = "java";

  public static final String NAME_ATT = "name";
  public static final String TOPIC_PREFIX_ATT = "topicPrefix";
  /**
   * Used when a task element has no topicPrefix attribute; every topic published for that task is
   * built under this prefix.
   */
  public static final String DFLT_TOPIC_PREFIX = "$SYS/monitor";
  public static final String PERIOD_ATT = "period";
  public static final String ID_ATT = "id";
  public static final String ENABLED_ATT = "enabled";
  public static final String TYPE_ATT = "type";

  /**
   * Holds the task being filled; child elements read its topic prefix, so they must appear inside
   * a task element.
   */
  private MqttMonitorTask currentTask;
  private MqttConnectorManagerDesc currentConnectorManager;
  /**
   * Created when a task starts so that a later connectorManager or clientManager element can
   * redirect currentAttributes and currentRates to them.
   */
  private List<String> currentConnectorManagerAttributes;
  private List<String> currentConnectorManagerRates;
  private MqttClientManagerDesc currentClientManager;
  private List<String> currentClientManagerAttributes;
  private List<String> currentClientManagerRates;
  private List<MqttClientDesc> currentClients;
  private List<MqttConnectorDesc> currentConnectors;
  private List<MqttConnectionDesc> currentConnections;
  private List<MqttSharedSubscriptionDesc> currentSharedSubscriptions;
  private List<JavaTypeDesc> currentJavaTypes;
  /**
   * Lists that the next attribute and rate elements append to; each grouping, java or mbean
   * element sets them, and endElement sets them to null.
   */
  private List<String> currentAttributes;
  private List<String> currentRates;
  private String hostname;
  private MqttServer mqttServer;

  private MqttMonitorDesc monitorDesc;

  /**
   * Captures the server's hostname once, because every JMX name built during parsing is scoped to
   * it.
   */
  public MqttMonitorParser(MqttServer mqttServer) throws Exception {
    hostname = mqttServer.getHostname();
    this.mqttServer = mqttServer;
  }

  /**
   * Drives one full parse with this object as the callback target and returns the description that
   * the monitor element assigned.
   */
  public MqttMonitorDesc parse(String monitorFile) throws Exception {
    SAXParserFactory factory = SAXParserFactory.newInstance();

    StreamSource[] schemas = new StreamSource[1];
    // Reads the schema from the classpath root, so parsing fails if that resource is missing.
    schemas[0] = new StreamSource(getClass().getResourceAsStream("/MqttMonitorSchema.xsd"));
    SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
    Schema schema = schemaFactory.newSchema(schemas);
    // The schema has been fully read by newSchema, so its stream can be closed before parsing
    // starts.
    schemas[0].getInputStream().close();

    factory.setNamespaceAware(true);
    factory.setSchema(schema);
    // Turns off DTD validation only; the schema set above still validates the document.
    factory.setValidating(false);

    SAXParser parser = factory.newSAXParser();
    // An empty value forbids fetching any external DTD or schema that the document refers to.
    parser.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    parser.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

    XMLReader reader = parser.getXMLReader();

    reader.setContentHandler(this);
    // Routes validation errors to error(), which rethrows them.
    reader.setErrorHandler(this);
    reader.parse(new InputSource(monitorFile));
    
    // Stays null on a fresh parser if the document has no monitor element.
    return monitorDesc;
  }

  /**
   * Overrides the default handler, which ignores recoverable errors. Rethrowing makes any schema
   * violation abort the parse instead of producing a partial description.
   */
  public void error(SAXParseException exc) throws SAXException {
    throw exc;
  }

  /**
   * Dispatches on the local name only, since the factory is namespace-aware; unknown names are
   * ignored.
   */
  public void startElement(String uri,
                           String localName,
                           String rawName,
                           Attributes atts) throws SAXException {
    if (localName.equals(MONITOR_ELT)) {
      // A missing attribute, or any value other than a case-insensitive "true", yields a disabled
      // monitor.
      boolean enabled = Boolean.parseBoolean(atts.getValue(ENABLED_ATT));;
      monitorDesc = new MqttMonitorDesc(enabled);
    } else if (localName.equals(TASK_ELT)) {
      // The period is taken in seconds; MqttMonitorTask converts it to milliseconds. A missing or
      // non-numeric value throws NumberFormatException.
      long period = Long.parseLong(atts.getValue(PERIOD_ATT));
      String topicPrefix = atts.getValue(TOPIC_PREFIX_ATT);
      if (topicPrefix == null)
        topicPrefix = DFLT_TOPIC_PREFIX;

      // Fresh lists per task; the descriptors and the task below receive these same objects, and
      // later child elements add to them.
      currentClients = new ArrayList<MqttClientDesc>();
      currentConnectors = new ArrayList<MqttConnectorDesc>();
      currentConnections = new ArrayList<MqttConnectionDesc>();
      currentSharedSubscriptions = new ArrayList<MqttSharedSubscriptionDesc>();
      currentConnectorManagerAttributes = new ArrayList<String>();
      currentConnectorManagerRates = new ArrayList<String>();
      currentClientManagerAttributes = new ArrayList<String>();
      currentClientManagerRates = new ArrayList<String>();
      currentJavaTypes = new ArrayList<JavaTypeDesc>();

      try {
        // Managers get a null id and fixed topic suffixes; with the default prefix this yields
        // "$SYS/monitor/connectorManager".
        currentConnectorManager =
          new MqttConnectorManagerDesc(null,
                                       JmxHelper.createConnectorManagerName(hostname),
                                       currentConnectorManagerAttributes,
                                       currentConnectorManagerRates,
                                       topicPrefix + "/connectorManager");
        currentClientManager =
          new MqttClientManagerDesc(null,
                                    JmxHelper.createClientManagerName(hostname),
                                    currentClientManagerAttributes,
                                    currentClientManagerRates,
                                    topicPrefix + "/clientManager");
      } catch (Exception exc) {
        // SAX callbacks may only throw SAXException, so checked exceptions from JMX name creation
        // are wrapped.
        throw new SAXException(exc);
      }
      currentTask = new MqttMonitorTask(period,
                                        topicPrefix,
                                        currentConnectorManager,
                                        currentClientManager,
                                        currentClients,
                                        currentConnectors,
                                        currentConnections,
                                        currentSharedSubscriptions,
                                        currentJavaTypes,
                                        mqttServer);
      // Relies on the monitor element having been opened first, because monitorDesc is set there.
      monitorDesc.addMonitorTask(currentTask);
    } else if (localName.equals(CLIENTS_ELT)) {
      // A new list pair for the group; every client in this group is given these same list
      // objects.
      currentAttributes = new ArrayList<String>();
      currentRates = new ArrayList<String>();
    } else if (localName.equals(CLIENT_ELT)) {
      String id = atts.getValue(ID_ATT);
      // For example, id "c1" under the default prefix gives "$SYS/monitor/client/c1".
      String topicPrefix = currentTask.getTopicPrefix() + "/client/" + id;
      try {
        currentClients.add(new MqttClientDesc(id,
                                              JmxHelper.createClientName(hostname, id),
                                              currentAttributes,
                                              currentRates,
                                              topicPrefix));
      } catch (Exception exc) {
        throw new SAXException(exc);
      }
    } else if (localName.equals(CONNECTORS_ELT)) {
      currentAttributes = new ArrayList<String>();
      currentRates = new ArrayList<String>();
    } else if (localName.equals(CONNECTOR_ELT)) {
      String id = atts.getValue(ID_ATT);
      String topicPrefix = currentTask.getTopicPrefix() + "/connector/" + id;
      try {
        currentConnectors.add(new MqttConnectorDesc(id,
                                                    JmxHelper.createConnectorName(hostname, id),
                                                    currentAttributes,
                                                    currentRates,
                                                    topicPrefix));
      } catch (Exception exc) {
        throw new SAXException(exc);
      }
    } else if (localName.equals(CONNECTIONS_ELT)) {
      currentAttributes = new ArrayList<String>();
      currentRates = new ArrayList<String>();
    } else if (localName.equals(CONNECTION_ELT)) {
      String id = atts.getValue(ID_ATT);
      String topicPrefix = currentTask.getTopicPrefix() + "/connection/" + id;
      try {
        currentConnections.add(new MqttConnectionDesc(id,
                                                    JmxHelper.createConnectionName(hostname, id),
                                                    currentAttributes,
                                                    currentRates,
                                                    topicPrefix));
      } catch (Exception exc) {
        throw new SAXException(exc);
      }
    } else if (localName.equals(SHARED_SUBSCRIPTIONS_ELT)) {
      currentAttributes = new ArrayList<String>();
      currentRates = new ArrayList<String>();
    } else if (localName.equals(SHARED_SUBSCRIPTION_ELT)) {
      String id = atts.getValue(ID_ATT);
      char[] chars = id.toCharArray();
      for (int i = 0; i < chars.length; i++) {
        if (chars[i] == '#') {
          chars[i] = '*';
        } else if (chars[i] == '+') {
          chars[i] = '.';
        }
      }
      String topicLevel = new String(chars);
      String topicPrefix = currentTask.getTopicPrefix() + "/sharedSubscription/" + topicLevel;
      try {
        currentSharedSubscriptions.add(new MqttSharedSubscriptionDesc(id,
                                                                      JmxHelper.createSharedSubscriptionName(hostname, id),
                                                                      currentAttributes,
                                                                      currentRates,
                                                                      topicPrefix));
      } catch (Exception exc) {
        throw new SAXException(exc);
      }
    } else if (localName.equals(CONNECTOR_MANAGER_ELT)) {
      // Later attribute and rate elements now fill the manager lists created at task start rather
      // than new lists.
      currentAttributes = currentConnectorManagerAttributes;
      currentRates = currentConnectorManagerRates;
    } else if (localName.equals(CLIENT_MANAGER_ELT)) {
      currentAttributes = currentClientManagerAttributes;
      currentRates = currentClientManagerRates;
    } else if (localName.equals(ATTRIBUTE_ELT)) {
      String name = atts.getValue(NAME_ATT);
      // Requires an enclosing grouping, manager, java or mbean element, since currentAttributes is
      // null otherwise.
      currentAttributes.add(name);
    } else if (localName.equals(RATE_ELT)) {
      String name = atts.getValue(NAME_ATT);
      currentRates.add(name);
    } else if (localName.equals(JAVA_ELT)) {
      String type = atts.getValue(TYPE_ATT);
      // Builds a platform MXBean name; for example, type "Memory" gives "java.lang:type=Memory"
      // and the topic ".../java/Memory".
      Hashtable<String,String> jmxProperties = new Hashtable<String,String>();
      jmxProperties.put(TYPE_ATT, type);
      String topicPrefix = currentTask.getTopicPrefix() + "/java/" + type;
      // Unlike the grouping elements, each java element gets its own lists, which are filled by
      // its nested attribute and rate elements.
      currentAttributes = new ArrayList<String>();
      currentRates = new ArrayList<String>();
      try {
        currentJavaTypes.add(new JavaTypeDesc(type,
                                              new ObjectName("java.lang", jmxProperties),
                                              currentAttributes,
                                              currentRates,
                                              topicPrefix));
      } catch (Exception exc) {
        throw new SAXException(exc);
      }
    } else if (localName.equals(MBEAN_ELT)) {
      // The id defaults to the full MBean name and becomes the topic level directly under the task
      // prefix, with no kind segment.
      String name = atts.getValue(NAME_ATT);
      String id = atts.getValue(ID_ATT);
      if (id == null)
        id = name;
      // Uses the same wildcard replacement as shared subscriptions, so "#" and "+" never reach the
      // published topic.
      char[] chars = id.toCharArray();
      for (int i = 0; i < chars.length; i++) {
        if (chars[i] == '#') {
          chars[i] = '*';
        } else if (chars[i] == '+') {
          chars[i] = '.';
        }
      }
      String topicLevel = new String(chars);
      String topicPrefix = currentTask.getTopicPrefix() + '/' + topicLevel;
      currentAttributes = new ArrayList<String>();
      currentRates = new ArrayList<String>();
      try {
        currentJavaTypes.add(new JavaTypeDesc(id,
                                              new ObjectName(name),
                                              currentAttributes,
                                              currentRates,
                                              topicPrefix));
      } catch (Exception exc) {
        throw new SAXException(exc);
      }
    }
  }

  /**
   * Closing an element drops the parser's references to its lists; the descriptors and tasks built
   * earlier keep their own references.
   */
  public void endElement(String uri,
                         String localName,
                         String qName) throws SAXException {
    // The task keeps the lists it was given; only the parser's pointers to them are cleared here.
    if (localName.equals(TASK_ELT)) {
      currentClients = null;
      currentConnectors = null;
      currentConnections = null;
      currentSharedSubscriptions = null;
      currentJavaTypes = null;
      currentConnectorManager = null;
    } else if (localName.equals(CLIENTS_ELT)) {
      currentAttributes = null;
      currentRates = null;
    } else if (localName.equals(CONNECTORS_ELT)) {
      currentAttributes = null;
      currentRates = null;
    } else if (localName.equals(CONNECTIONS_ELT)) {
      currentAttributes = null;
      currentRates = null;
    } else if (localName.equals(SHARED_SUBSCRIPTIONS_ELT)) {
      currentAttributes = null;
      currentRates = null;
    } else if (localName.equals(CONNECTOR_MANAGER_ELT)) {
      currentAttributes = null;
      currentRates = null;
    } else if (localName.equals(CLIENT_MANAGER_ELT)) {
      currentAttributes = null;
      currentRates = null;
    } else if (localName.equals(JAVA_ELT)) {
      currentAttributes = null;
      currentRates = null;
    } else if (localName.equals(MBEAN_ELT)) {
      currentAttributes = null;
      currentRates = null;
    }
  }
}
