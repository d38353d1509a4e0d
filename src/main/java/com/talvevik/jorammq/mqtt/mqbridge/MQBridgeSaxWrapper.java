/*
 * Builds an MQBridge configuration from an XML document using SAX callbacks. parse first checks
 * that the DTD resource is on the classpath. It then sets up a validating reader that resolves
 * that DTD from the classpath, and registers this object as both content handler and error
 * handler. startElement creates the bridge, a current stream with its mqtt and jms parts, and a
 * current connection, checking nesting and uniqueness as it goes. endElement appends a finished
 * connection to the stream's jms and a finished stream to the bridge, then clears the matching
 * field, so the two callbacks share the stream and connection fields as parse state.
 */
package com.talvevik.jorammq.mqtt.mqbridge;

import fr.dyade.aaa.common.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.parsers.SAXParserFactory;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MQBridgeSaxWrapper extends DefaultHandler {
  public static final Logger logger = Debug.getLogger(MQBridgeSaxWrapper.class.getName());

  /**
   * Maps any system id containing the DTD file name to the classpath copy of the DTD, and returns
   * null for every other id so the parser falls back to its own resolution.
   */
  public class MyResolver implements EntityResolver {
    @Override
    public InputSource resolveEntity(String publicId, String systemId)
        throws SAXException, IOException {
      if (systemId.contains("mqbridgeconf.dtd")){
        InputStream myDtdRes = getClass().getResourceAsStream("/mqbridgeconf.dtd");
        return new InputSource(myDtdRes);
      }
      return null;
    }
  }

  /**
   * The mqbridge configuration.
   */
  MQBridge bridge = null;

  /**
   * The DTD element tags.
   */
  private static final String ELT_BRIDGE = "bridge";
  private static final String ELT_STREAM = "stream";
  private static final String ELT_MQTT = "mqtt";
  private static final String ELT_JMS = "jms";
  private static final String ELT_AUTH = "auth";
  private static final String ELT_PERSISTENCE = "persistence";
  private static final String ELT_CONNECTION = "connection";

  /**
   * The DTD attribute names.
   */
  private static final String ATT_NAME = "name";
  private static final String ATT_CARDINALITY = "cardinality";
  private static final String ATT_IMPL = "impl";
  private static final String ATT_URI = "uri";
  private static final String ATT_FILTER = "filter";
  private static final String ATT_CLIENT = "client";
  private static final String ATT_QOS = "qos";
  private static final String ATT_DELAY = "delay";
  private static final String ATT_PERSISTENCEMODE = "persistenceMode";
  private static final String ATT_PERSISTENCEDIRECTORY = "persistenceDirectory";
  private static final String ATT_USER = "user";
  private static final String ATT_PASSWORD = "password";
  private static final String ATT_LOADBALANCING = "loadbalancing";
  private static final String ATT_TRANSACTED = "transacted";
  private static final String ATT_TRANSACTEDTIMEOUT = "transactedTimeout";
  private static final String ATT_PROPERTY = "property";
  private static final String ATT_TEXT = "text";
  private static final String ATT_FACTORY = "factory";
  private static final String ATT_CF = "cf";
  private static final String ATT_QUEUE = "queue";

  /**
   * The property element and its value attribute.
   */
  private static final String ELT_PROPERTY = "property";
  private static final String ATT_VALUE = "value";

  /** Default stream cardinality when the attribute is not set. */
  private static final int DFLT_CARDINALITY = -1;

  /** Default delay between two connection attempts. */
  private static final int DELAY_DFLT = -1;

  /** Default value of the transacted attribute. */
  private static final int DFLT_TRANSACTED = 10;

  /** Default value of the transactedTimeout attribute. */
  private static final int DFLT_TRANSACTEDTIMEOUT = 100;

  /**
   * Returns null until a bridge element has been started; if parsing fails later, it may return a
   * partly built configuration.
   */
  public MQBridge getConfiguration() {
    return bridge;
  }

  /**
   * Throws IOException "DTD not found" when the DTD resource is absent from the classpath; the
   * probe stream is closed at once because only its presence is checked.
   */
  public void parse(Reader cfgReader) throws Exception {
    InputStream is = getClass().getResourceAsStream("/mqbridgeconf.dtd");
    if (is == null) {
      throw new IOException("DTD not found");

    }
    is.close();

    SAXParserFactory factory = SAXParserFactory.newInstance();
    // With validation on, DTD violations reach error(), which rethrows them and ends the parse.
    factory.setValidating(true);
    // Stops the parser from expanding external general entities found in the configuration
    // document.
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    XMLReader reader = factory.newSAXParser().getXMLReader();
    // Limits the protocols through which an external DTD may be loaded, and the next call does the
    // same for external schemas.
    reader.setProperty("http://javax.xml.XMLConstants/property/"
	                   + "accessExternalDTD", "jar:file");
    reader.setProperty("http://javax.xml.XMLConstants/property/"
                       + "accessExternalSchema", "");
    // Serves the DTD from the classpath so validation does not depend on fetching the system id
    // named in the document.
    reader.setEntityResolver(new EntityResolver(){
      @Override
      public InputSource resolveEntity(String publicId, String systemId)
          throws SAXException, IOException {
        if (systemId.contains("mqbridgeconf.dtd")){
          InputStream myDtdRes = getClass().getResourceAsStream("/mqbridgeconf.dtd");
          return new InputSource(myDtdRes);
        }
        return null;
      }
    });

    // Content and error callbacks both come to this object, so exceptions thrown from them abort
    // reader.parse.
    reader.setContentHandler(this);
    reader.setErrorHandler(this);
    reader.parse(new InputSource(cfgReader));
  }


  @Override
  public void startDocument() throws SAXException {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG,
                 "MQBridgeSaxWrapper: startDocument");
  }


  /**
   * Current stream between its start and end tags, otherwise null; endElement resets it, so
   * consecutive stream elements are allowed and only a stream opened inside another is rejected.
   */
  Stream stream = null;
  /**
   * Current connection between its start and end tags; while it is set, an auth element applies to
   * it rather than to the mqtt part.
   */
  Connection connection = null;

  @Override
  public void startElement(String uri, String localName,
                           String rawName, Attributes atts) throws SAXException {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG,
                 "MQBridgeSaxWrapper startElement: " + rawName);

    // A second bridge element is rejected because bridge is never reset after it is first created.
    if (rawName.equals(ELT_BRIDGE)) {
      if (bridge != null) {
        String error = "Only a unique bridge element can be defined.";
        logger.log(BasicLevel.ERROR, error);
        throw new SAXException(error);
      }

      String name = atts.getValue(ATT_NAME);
      checkNullOrBlank(ATT_NAME, name);

      bridge = new MQBridge(name);
    } else if (rawName.equals(ELT_STREAM)) {
      if (bridge == null) {
        String error = "a stream element must be defined in a bridge element.";
        logger.log(BasicLevel.ERROR, error);
        throw new SAXException(error);
      }

      if (stream != null) {
        String error = "Only a unique stream element can be be defined in a bridge element.";
        logger.log(BasicLevel.ERROR, error);
        throw new SAXException(error);
      }

      String name = atts.getValue(ATT_NAME);
      checkNullOrBlank(ATT_NAME, name);
      
      stream = new Stream(name);

      // A missing or non-numeric cardinality gives -1.
      stream.cardinality = getIntAttribute(atts, ATT_CARDINALITY, DFLT_CARDINALITY);
    } else if (rawName.equals(ELT_MQTT)) {
      if (stream == null) {
        String error = "a mqtt element must be defined in a stream element";
        logger.log(BasicLevel.ERROR, error);
        throw new SAXException(error);
      }

      if (stream.mqtt != null) {
        String error = "Only a unique mqtt element can be be defined in a stream element.";
        logger.log(BasicLevel.ERROR, error);
        throw new SAXException(error);
      }

      String broker = atts.getValue(ATT_URI);
      checkNullOrBlank(ATT_URI, broker);

      String filter = atts.getValue(ATT_FILTER);
      checkNullOrBlank(ATT_FILTER, filter);

      String client = atts.getValue(ATT_CLIENT);
      checkNullOrBlank(ATT_CLIENT, client);

      // A missing or non-numeric qos gives -1, which then fails the range check; for example
      // qos="1" is accepted and qos="3" is rejected.
      int qos = getIntAttribute(atts, ATT_QOS, -1);
      if (qos < 0 || qos > 2) { // Bad value for qos.
        logger.log(BasicLevel.ERROR, "MQBridgeSaxWrapper: ");
        throw new SAXException("");
      }

      stream.mqtt = new MQTT(broker, filter, client, qos);
      // impl is optional and stays null when absent; a missing or non-numeric delay gives -1.
      stream.mqtt.impl = atts.getValue(ATT_IMPL);
      stream.mqtt.delay = getIntAttribute(atts, ATT_DELAY, DELAY_DFLT);
    } else if (rawName.equals(ELT_JMS)) {
      if (stream == null) {  // No stream element set.
        logger.log(BasicLevel.ERROR, "MQBridgeSaxWrapper: ");
        throw new SAXException("");
      }

      if (stream.jms != null) {
        String error = "Only a unique jms element can be be defined in a stream element.";
        logger.log(BasicLevel.ERROR, error);
        throw new SAXException(error);
      }

      stream.jms = new JMS();
      stream.jms.impl = atts.getValue(ATT_IMPL);
      // Defaults when absent: loadbalancing false, transacted 10, transactedTimeout 100, text
      // true.
      stream.jms.loadBalancing = getBooleanAttribute(atts, ATT_LOADBALANCING, false);
      stream.jms.transacted = getIntAttribute(atts, ATT_TRANSACTED, DFLT_TRANSACTED);
      stream.jms.transactedTimeout = getIntAttribute(atts, ATT_TRANSACTEDTIMEOUT, DFLT_TRANSACTEDTIMEOUT);
      stream.jms.property = atts.getValue(ATT_PROPERTY);
      stream.jms.text = getBooleanAttribute(atts, ATT_TEXT, true);
    } else if (rawName.equals(ELT_CONNECTION)) {
      // A connection is accepted only once the current stream has a jms part.
      if (stream.jms == null) { // No jms element set.
        logger.log(BasicLevel.ERROR, "MQBridgeSaxWrapper: ");
        throw new SAXException("");
      }

      String cf = atts.getValue(ATT_CF);
      checkNullOrBlank(ATT_CF, cf);

      String queue = atts.getValue(ATT_QUEUE);
      checkNullOrBlank(ATT_QUEUE, queue);

      // cf and queue are required; factory and uri are optional and may be null.
      connection = new Connection(cf, queue);
      connection.factory = atts.getValue(ATT_FACTORY);
      connection.uri =  atts.getValue(ATT_URI);
    } else if (rawName.equals(ELT_PERSISTENCE)) {
      // Both persistence attributes are optional, and a later persistence element overwrites the
      // values set by an earlier one.
      if (stream.mqtt == null) {  // No mqtt element set.
        logger.log(BasicLevel.ERROR, "MQBridgeSaxWrapper: ");
        throw new SAXException("");
      }
      stream.mqtt.persistenceMode = atts.getValue(ATT_PERSISTENCEMODE);
      stream.mqtt.persistenceDirectory = atts.getValue(ATT_PERSISTENCEDIRECTORY);
    } else if (rawName.equals(ELT_AUTH)) {
      // An open connection takes priority: an auth inside a connection is stored on the connection
      // even when the stream already has an mqtt part, and otherwise it goes to mqtt.
      if (stream.mqtt == null && connection == null) {  // No mqtt or
                                                        // connection element set.
        logger.log(BasicLevel.ERROR, "MQBridgeSaxWrapper: ");
        throw new SAXException("");
      }

      String user = atts.getValue(ATT_USER);
      checkNullOrBlank(ATT_USER, user);

      String password = atts.getValue(ATT_PASSWORD);
      checkNullOrBlank(ATT_PASSWORD, password);
      if (connection != null) {
        connection.user = user;
        connection.password = password;
      } else if (stream.mqtt != null) {
        stream.mqtt.user = user;
        stream.mqtt.password = password;
      }
    } else if (rawName.equals(ELT_PROPERTY)) {
      // Only the name attribute is checked, and it must be non-empty.
      String name = atts.getValue(ATT_NAME);
      checkNullOrBlank(ATT_NAME, name);

      String value = atts.getValue(ATT_VALUE);
    } else {
      // Any element name not handled above aborts the parse.
      logger.log(BasicLevel.WARN,
                 "MQBridgeSaxWrapper: Unknown element, " + rawName);
      throw new SAXException("Unknown element: " + rawName);
    }
  }

  @Override
  public void endElement(String uri, String localName,
                         String rawName) throws SAXException {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG,
                 "MQBridgeSaxWrapper endElement: " + rawName);

    // A bridge must contain at least one stream when it closes.
    if (rawName.equals(ELT_BRIDGE)) {
      if (bridge.streams.isEmpty()) { // No stream defined
        logger.log(BasicLevel.ERROR, "MQBridgeSaxWrapper: ");
        throw new SAXException("");
      }
    } else if (rawName.equals(ELT_STREAM)) {
      if (bridge == null) { // No bridge element set
        logger.log(BasicLevel.ERROR, "MQBridgeSaxWrapper: ");
        throw new SAXException("");
      }
      // The stream is added only when its end tag is reached, then cleared so the next stream
      // element can start.
      bridge.streams.add(stream);
      stream = null;
    } else if (rawName.equals(ELT_MQTT)) {
    } else if (rawName.equals(ELT_JMS)) {
    } else if (rawName.equals(ELT_CONNECTION)) {
      if (stream.jms == null) {
        logger.log(BasicLevel.ERROR, "MQBridgeSaxWrapper: ");
        throw new SAXException("");
      }
      // Clearing the connection here means an auth that comes after the connection closes applies
      // to the mqtt part again.
      stream.jms.connections.add(connection);
      connection = null;
    } else if (rawName.equals(ELT_PERSISTENCE)) {
    } else if (rawName.equals(ELT_AUTH)) {
    } else if (rawName.equals(ELT_PROPERTY)) {
    } else {
      logger.log(BasicLevel.WARN,
                 "MQBridgeSaxWrapper: Unknown element, " + rawName);
      throw new SAXException("Unknown element: " + rawName);
    }
  }

  /**
   * Warnings are only logged, and parsing continues.
   */
  @Override
  public void warning(SAXParseException e) throws SAXException {
    logger.log(BasicLevel.WARN,
               "MQBridgeSaxWrapper, (line "
               + e.getLineNumber()
               + ':' + e.getColumnNumber() + ": "
               + e.getMessage());
  }

  /**
   * Rethrowing makes recoverable validation errors fatal to the parse.
   */
  @Override
  public void error(SAXParseException e) throws SAXException {
    logger.log(BasicLevel.ERROR,
               "MQBridgeSaxWrapper, (line "
               + e.getLineNumber()
               + ':' + e.getColumnNumber() + ": "
               + e.getMessage());
    throw e;
  }

  @Override
  public void fatalError(SAXParseException e) throws SAXException {
    logger.log(BasicLevel.ERROR,
               "MQBridgeSaxWrapper, (line "
               + e.getLineNumber()
               + ':' + e.getColumnNumber() + ": "
               + e.getMessage());
    throw e;
  }

  @Override
  public void endDocument() throws SAXException {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG,
                 "MQBridgeSaxWrapper: endDocument");
  }


  /**
   * Rejects null and the empty string only; a value made of spaces, such as " ", passes because
   * isEmpty checks length.
   */
  void checkNullOrBlank(String att, 
                        String value) throws SAXException {
    if (value == null || value.isEmpty()) {
      String error = att + " attribute is required.";
      logger.log(BasicLevel.ERROR, error);
      throw new SAXException(error);
    }
  }

  /**
   * Returns dflt when the attribute is absent, or when Integer.valueOf throws for non-numeric or
   * out-of-range text; for example "5" gives 5, while "abc" or "99999999999" gives dflt and logs a
   * warning.
   */
  int getIntAttribute(Attributes atts,
                      String name,
                      int dflt) {
    String str = atts.getValue(name);
    if (str == null) return dflt;
    try {
      return Integer.valueOf(str);
    } catch (Exception exc) {
      logger.log(BasicLevel.WARN,
                 "MQBridgeSaxWrapper: bad value \"" + str
                 + "\" for attribute \"" + name
                 + "\", set to default.");
      return dflt;
    }
  }

  /**
   * A present value gives true only for "true" in any letter case; any other present text gives
   * false rather than dflt, so text="yes" yields false even though that attribute defaults to
   * true.
   */
  boolean getBooleanAttribute(Attributes atts,
                              String name,
                              boolean dflt) {
    String str = atts.getValue(name);
    if (str == null) return dflt;
    try {
      return Boolean.valueOf(str);
    } catch (Exception exc) {
      logger.log(BasicLevel.WARN,
                 "MQBridgeSaxWrapper: bad value \"" + str
                 + "\" for attribute \"" + name
                 + "\", set to default.");
      return dflt;
    }
  }
}
