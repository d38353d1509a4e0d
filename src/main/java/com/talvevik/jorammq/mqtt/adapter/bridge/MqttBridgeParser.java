/*
 * Reads the bridge configuration file with a SAX parser that validates it against a schema bundled
 * on the classpath, and turns it into MqttBridge objects stored in the map shared with
 * MqttBridgeManager. The callbacks keep one piece of state, currentBridge: a bridge element
 * creates it and puts it in the map, outbound and property elements attach to it, and the end of
 * the bridge element clears it. Schema errors are rethrown by error, and bad values on bridge or
 * outbound elements are wrapped in SAXException, so either one aborts parsing. Stray or unknown
 * elements are only logged.
 */
package com.talvevik.jorammq.mqtt.adapter.bridge;

import com.talvevik.jorammq.mqtt.MqttTopicFilter;
import com.talvevik.jorammq.mqtt.MqttTopicPath;
import com.talvevik.jorammq.mqtt.codec.QoS;

import fr.dyade.aaa.common.Debug;

import java.net.URI;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML parser used to parse the bridge configuration file.
 */
public class MqttBridgeParser extends DefaultHandler {
  /** Logger */
  public static Logger logger = Debug.getLogger(MqttBridgeParser.class.getName());
  
  public static final String CONFIG_ELT = "config";  

  public static final String BRIDGE_ELT = "bridge";  

  public static final String OUTBOUND_ELT = "outbound";
  
  public static final String PROPERTY_ELT = "property";  

  public static final String NAME_ATT = "name";

  public static final String VALUE_ATT = "value";

  public static final String URI_ATT = "uri";
  
  public static final String CLIENT_ID_ATT = "clientId";

  public static final String LOCAL_ID_ATT = "localId";

  public static final String USER_NAME_ATT = "userName";

  public static final String PASSWORD_ATT = "password";

  public static final String CLEAN_ATT = "clean";

  public static final String TOPIC_ATT = "topic";

  public static final String QOS_ATT = "qos";

  public static final String PREFIX_ATT = "prefix";

  public final static String KEY_STORE_FILE = "keystore";

  public final static String KEY_STORE_PASS = "keystorepass";

  public final static String KEY_STORE_TYPE = "keystoretype";
  
  public final static String WILL_MESSAGE = "willMessage";

  public final static String WILL_TOPIC = "willTopic";

  public final static String WILL_QOS = "willQos";

  public final static String WILL_RETAIN = "willRetain";
  
  private MqttBridgeManager bridgeManager;
  
  /**
   * The manager's own map, filled in place as bridge elements are read.
   */
  private HashMap<String, MqttBridge> bridges;
  
  /**
   * Non-null only between the start and the end of a bridge element.
   */
  private MqttBridge currentBridge;

  public MqttBridgeParser(MqttBridgeManager bridgeManager,
                           HashMap<String, MqttBridge> bridges) {
    this.bridgeManager = bridgeManager;
    this.bridges = bridges;
  }

  /**
   * Builds a namespace-aware parser whose validation comes from the schema alone, then feeds the
   * file through this handler, which serves as both content and error handler.
   */
  public void parse(String confFile) throws Exception {
   SAXParserFactory factory = SAXParserFactory.newInstance();

   //Retrieve schema as an InputStream
   StreamSource[] schemas = new StreamSource[1];
   // Loaded from the classpath root; the stream is read when the schema is built below.
   schemas[0] = new StreamSource(getClass().getResourceAsStream("/MqttBridgeSchema.xsd"));

   //Create a SchemaFactory that supports W3C XML Schema:
   SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

   //Create a Schema from a Source:
   Schema schema = schemaFactory.newSchema(schemas);

   //Tell the SAXParserFactory to be namespace aware:
   factory.setNamespaceAware(true);

   //Tell the SAXParserFactory to use the Schema you created and parsed:
   factory.setSchema(schema);

   //If you are using Schema instead of DTD, it is necessary also to turn off validation in the factory.
   factory.setValidating(false);

   //Create a SAXParser from the factory:
   SAXParser parser = factory.newSAXParser();

   // An empty value allows no protocol, so the parser fetches no external DTDs or schemas.
   parser.setProperty("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
   parser.setProperty("http://javax.xml.XMLConstants/property/accessExternalSchema", "");

   XMLReader reader = parser.getXMLReader();
   reader.setContentHandler(this);
   reader.setErrorHandler(this);
   // confFile is passed as a system identifier, which the parser resolves as a URI.
   reader.parse(new InputSource(confFile));
  }
  
  /** A file that breaks the schema is refused: DefaultHandler would ignore the error. */
  public void error(SAXParseException exc) throws SAXException {
    throw exc;
  }

  public void startElement(String uri, String localName, String rawName, Attributes atts)
    throws SAXException {
    // The root element only groups bridges, so there is nothing to build.
    if (CONFIG_ELT.equals(localName)) {
    } else if (BRIDGE_ELT.equals(localName)) {
      String name = atts.getValue(NAME_ATT);
      String bridgeUri = atts.getValue(URI_ATT);
      String clientId = atts.getValue(CLIENT_ID_ATT);
      String localId = atts.getValue(LOCAL_ID_ATT);
      // Defaults to true when the attribute is absent; parseBoolean gives true only for "true" in
      // any case, so "yes" gives false.
      boolean clean = true;
      String value = atts.getValue(CLEAN_ATT);
      if (value != null)
        clean = Boolean.parseBoolean(value);
      String userName = atts.getValue(USER_NAME_ATT);
      String password = atts.getValue(PASSWORD_ATT);
      String prefixStr = atts.getValue(PREFIX_ATT);
      // A non-empty prefix gets a trailing slash: "site" becomes "site/" before it is parsed into
      // a topic path below; a missing or empty prefix gives an empty topic path.
      if (prefixStr != null && !prefixStr.isEmpty())
        prefixStr = prefixStr + '/';
      String keystoreFile = atts.getValue(KEY_STORE_FILE);
      String keystorePass = atts.getValue(KEY_STORE_PASS);
      String keystoreType = atts.getValue(KEY_STORE_TYPE);

      // A missing or empty clientId aborts the parse before any bridge is built.
      if (clientId == null || clientId.length() == 0)
        throw new SAXException("Attribute '" + CLIENT_ID_ATT + "' cannot be null or empty");

      // localId falls back to clientId.
      if (localId == null || localId.isEmpty())
        localId = clientId;
      
      // A bad prefix or URI, or a missing uri (new URI rejects null), lands in the catch, is
      // logged and aborts the parse.
      try {
        MqttTopicPath prefix = null;
        if (prefixStr != null && !prefixStr.isEmpty()) {
          prefix = MqttTopicPath.parse(prefixStr);
        } else {
          prefix = MqttTopicPath.createEmptyTopicPath();
        }

        currentBridge = new MqttBridge(bridgeManager,
                                        name,
                                        new URI(bridgeUri),
                                        localId,
                                        clientId,
                                        clean,
                                        userName,
                                        password,
                                        prefix, 
                                        keystoreFile,
                                        keystorePass,
                                        keystoreType);
      } catch (Exception e) {
        // The stack trace is logged only when debug logging is on.
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.ERROR, "Error parsing bridge configuration " + name, e);
        } else {
          logger.log(BasicLevel.ERROR, "Error parsing bridge configuration " + name);
        }

        throw new SAXException(e);
      }

      String willMessage = atts.getValue(WILL_MESSAGE);
      String willTopic = atts.getValue(WILL_TOPIC);
      value = atts.getValue(WILL_QOS);
      // AT_LEAST_ONCE unless willQos is given. The number is used as an index into QoS.values(),
      // so "0" picks the first constant. A non-numeric value is logged and the default is kept.
      QoS willQos = QoS.AT_LEAST_ONCE;
      if (value != null) {
        try {
          willQos = QoS.values()[Integer.parseInt(value)];
        } catch (NumberFormatException e) {
          logger.log(BasicLevel.ERROR, "Error parsing bridge configuration " + name + " (Will QoS value)");
        }
      }
      boolean willRetain = false;
      value = atts.getValue(WILL_RETAIN);
      if (value != null)
        willRetain = Boolean.parseBoolean(value);
      // Will settings apply only when both message and topic are present; otherwise willQos and
      // willRetain are dropped.
      if (willMessage != null && willTopic != null) {
        currentBridge.setWillMessage(willMessage);
        currentBridge.setWillTopic(willTopic);
        currentBridge.setWillQos(willQos);
        currentBridge.setWillRetain(willRetain);
      }
      // Keyed by name, so a duplicate name replaces the earlier bridge.
      bridges.put(name, currentBridge);
    } else if (OUTBOUND_ELT.equals(localName)) {
      String topicStr = atts.getValue(TOPIC_ATT);
      String qosStr = atts.getValue(QOS_ATT);
     
      // An outbound element outside a bridge is logged and skipped, and the parse continues.
      if (currentBridge== null) {
        logger.log(BasicLevel.WARN, "Outbound element \"" + topicStr + "\" out of bridge definition.");
        return;
      }

      try {
        MqttTopicFilter topic = MqttTopicFilter.parse(topicStr);
        // A missing or non-numeric qos throws NumberFormatException, which is wrapped below and
        // aborts the parse.
        int qos = Integer.parseInt(qosStr);
        currentBridge.add(new MqttBridgeOutbound(topic, qos));
      } catch (Exception e) {
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.ERROR, "Error parsing bridge configuration", e);
        } else {
          logger.log(BasicLevel.ERROR, "Error parsing bridge configuration: " + e.getMessage());
        }
        throw new SAXException(e);
      }
    } else if (PROPERTY_ELT.equals(localName)) {
      String name = atts.getValue(NAME_ATT);
      String value = atts.getValue(VALUE_ATT);
     
      // Same rule as for outbound: a property outside a bridge is ignored.
      if (currentBridge== null) {
        logger.log(BasicLevel.WARN, "Property element \"" + name + "\" out of bridge definition.");
        return;
      }
     
      // setProperty returns the earlier value for this name; a non-null result only triggers a
      // warning.
      String old = currentBridge.setProperty(name, value);
      if (old != null) {
        logger.log(BasicLevel.WARN, "Property element \"" + name + "\"already defined for " + currentBridge.getName());
      }
    } else {
      // Unknown elements are logged, not rejected, by this handler.
      logger.log(BasicLevel.WARN,  "Unknown element: " + localName);
    }
  }

  /**
   * Only the end of a bridge element changes state. Clearing currentBridge means later outbound or
   * property elements are skipped until the next bridge starts.
   */
  public void endElement(String uri, String localName, String qName)
    throws SAXException {
    if (CONFIG_ELT.equals(localName)) {
    } else if (BRIDGE_ELT.equals(localName)) {
      currentBridge = null;
    } else if (OUTBOUND_ELT.equals(localName)) {
    } else if (PROPERTY_ELT.equals(localName)) {
    } else {
      logger.log(BasicLevel.WARN, "Unknown element: " + localName);
    }
  }
}
