/*
 * Builds per-user access rules from an XML ACL file into a map of MqttUser by name that the caller
 * supplies. The SAX callbacks write explicit user entries straight into each user's read and write
 * topic trees. Generic entries are only collected while the document is read. Afterwards, parse
 * matches each generic against every name in the passwords properties and copies its rules into
 * those users, putting the name in place of ${user}.
 */
package com.talvevik.jorammq.mqtt.accesscontrol;

import com.talvevik.jorammq.mqtt.MqttTopicFilter;
import com.talvevik.jorammq.mqtt.MqttTopicLevel;

import fr.dyade.aaa.common.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.io.InputStream;

import javax.xml.XMLConstants;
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
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MqttAclParser extends DefaultHandler {
  
  public static Logger logger = Debug.getLogger(MqttAclParser.class.getName());
  
  public static final String ACL_ELT = "acl";
  public static final String USER_ELT = "user";
  public static final String GENERIC_ELT = "generic";
  public static final String CLIENT_ID_ELT = "clientId";
  public static final String TOPIC_ELT = "topic";
  public static final String NAME_ATT = "name";
  public static final String USER_ATT = "user";
  public static final String PREFIX_ATT = "prefix";
  public static final String FILTER_ATT = "filter";
  public static final String MODE_ATT = "mode";
  /**
   * Values of the mode attribute; applyRule treats any value other than r or w, including a
   * missing one, as read and write.
   */
  public static final String R_MODE = "r";
  public static final String W_MODE = "w";
  public static final String RW_MODE = "rw";
  
  /**
   * Map owned by the caller and filled in place; a later user element with the same name replaces
   * the earlier entry and its rules.
   */
  private HashMap<String, MqttUser> users;
  private ArrayList<MqttGeneric> generics;
  private MqttUser currentUser;
  private MqttGeneric currentGeneric;
  
  public MqttAclParser(HashMap<String, MqttUser> users) {
    this.users = users;
    this.generics = new ArrayList<MqttGeneric>();
  }
  
  public void parse(String aclFile, Properties passwords) throws Exception {
    // schema validation from resource
    SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
    InputStream xsd = getClass().getResourceAsStream("/MqttAclSchema.xsd");
    StreamSource[] aclSchema = {new StreamSource(xsd)};
    SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    Schema schema;
    try {
      schema = sf.newSchema(aclSchema);
    } finally {
      if (xsd != null) xsd.close();
    }
    saxParserFactory.setNamespaceAware(true);
    saxParserFactory.setSchema(schema);
    saxParserFactory.setValidating(false);
    
    SAXParser parser = saxParserFactory.newSAXParser();
    // Empty strings forbid every protocol for external DTD and schema access while the ACL file is
    // read.
    parser.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    parser.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
    XMLReader reader = parser.getXMLReader();
    reader.setContentHandler(this);
    reader.setErrorHandler(this);
    // The string is used as a system identifier, a URI or path, not as XML content; startElement
    // and endElement run during this call.
    reader.parse(new InputSource(aclFile));
    
    if (logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "Applies generic rules: " + generics.size());
    }
    
    // Applies generic rules
    String userSub = "\\$\\{user\\}";
    for (MqttGeneric generic : generics) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "Applies generic rule " + generic.getUserFilter());
      }
      
      // The user attribute of a generic element is a regular expression that must match the whole
      // name, since matches() is used; for example "dev.*" matches "dev1" but not "adev1".
      Pattern p = Pattern.compile(generic.getUserFilter());
      // Only names in the password properties are candidates, not users known only from the ACL
      // file.
      for (Object k : passwords.keySet()) {
        String username = (String)k;
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "Applies generic rule " + generic.getUserFilter() + " ? User: " + username);
        }
        if (p.matcher(username).matches()) {
          if (logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, "Adds generic rule " + generic.getUserFilter() + " to User: " + username);
          }
          
          MqttUser user = users.get(username);
          // A password user without an explicit user element gets a fresh MqttUser here, so
          // generic rules add to, rather than replace, any explicit ones.
          if (user == null) {
            user = new MqttUser(username);
            users.put(username, user);
          }
          
          for (String prefix : generic.prefixes) {
            // quoteReplacement keeps a $ or \ in a name literal; for example the prefix "${user}-"
            // becomes "alice-" for user alice.
            prefix = prefix.replaceAll(userSub, Matcher.quoteReplacement(username));
            user.addClientIdPrefix(prefix);
          }
          
          for (MqttGeneric.TopicRule rule : generic.rules) {
            // Substitution happens before the filter is parsed, so "home/${user}/#" becomes
            // "home/alice/#" for alice; a filter that fails to parse ends parse with its
            // exception.
            String filter = rule.filter.replaceAll(userSub, Matcher.quoteReplacement(username));
            applyRule(user, filter, rule.mode);
          }
        }
      }
    }
  }

  @Override
  public void startElement(String uri, String localName,
      String elem, Attributes atts) throws SAXException {
    
    if (localName.equals(USER_ELT)) {
      String name = atts.getValue(NAME_ATT);
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "User: " + name);
      }
      currentUser = new MqttUser(name);
      users.put(name, currentUser);
    } else if (localName.equals(GENERIC_ELT)) {
      String name = atts.getValue(USER_ATT);
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "Generic: " + name);
      }
      currentGeneric = new MqttGeneric(name);
      generics.add(currentGeneric);
    } else if (localName.equals(CLIENT_ID_ELT)) {
      String prefix = atts.getValue(PREFIX_ATT);
      if (currentUser != null) {
        currentUser.addClientIdPrefix(prefix);
      } else if (currentGeneric != null) {
        currentGeneric.addClientIdPrefix(prefix);
      } else {
        logger.log(BasicLevel.WARN, "MqttACLParser: clientId defined outside user or generic.");
      }
    } else if (localName.equals(TOPIC_ELT)) {
      String filter = atts.getValue(FILTER_ATT);
      String mode = atts.getValue(MODE_ATT);
      if (currentUser != null) {
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "Topic: " + filter + " -> User: " + currentUser.getUserName() + " = " + mode);
        }
        try {
          // Explicit user topics go straight into the user's trees; a bad filter is wrapped
          // because this callback can only throw SAXException, which stops the parse.
          applyRule(currentUser, filter, mode);
        } catch (Exception exc) {
          throw new SAXException(exc);
        }
      } else if (currentGeneric != null) {
        if (logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "Topic: " + filter + " -> Generic :" + currentGeneric.getUserFilter() + " = " + mode);
        }
        // Generic topics are stored raw, because ${user} can only be resolved once the matching
        // names are known.
        currentGeneric.addTopicRule(filter, mode);
      } else {
        logger.log(BasicLevel.WARN, "MqttACLParser: topic defined outside user or generic.");
      }
    }
  }
    
 
  private void applyRule(MqttUser user, String filter, String mode) throws Exception {
    MqttTopicFilter topicFilter = MqttTopicFilter.parse(filter);
    if (R_MODE.equals(mode)) {
      // R access
      browsePath(user.getRead(), topicFilter, 0);
    } else if (W_MODE.equals(mode)) {
      // W access
      browsePath(user.getWrite(), topicFilter, 0);
    } else {
      // RW access
      browsePath(user.getRead(), topicFilter, 0);
      browsePath(user.getWrite(), topicFilter, 0);
    }
  }
  
  @Override
   public void endElement(String uri, String localName,
           String elem) throws SAXException {
    
    // Clearing the scope at its end tag makes a later clientId or topic outside any scope log a
    // warning and be ignored.
    if (localName.equals(USER_ELT)) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "End<User: " + currentUser.getUserName() + ">");
      }
      currentUser = null;
    } else if (localName.equals(GENERIC_ELT)) {
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "End<User: " + currentGeneric.getUserFilter() + ">");
      }
      currentGeneric = null;
    }
   }
   
   /**
    * Walks the filter path from index, creating missing nodes, and marks the node reached at the
    * end; grants add up because the flags are only ever set to true.
    */
   private void browsePath(TopicNode node, MqttTopicFilter filter, int index) {
     List<MqttTopicLevel> path = filter.getPath();
     if (index < path.size()) {
       // browse the path
       MqttTopicLevel current = path.get(index);
       // A null level marks a single-level wildcard position, kept in the node's one singleLevel
       // child instead of the children map.
       if (current == null) {
         // this is a single level
         TopicNode child = node.getSingleLevel();
         if (child == null) {
           child = new TopicNode(current);
           node.setSingleLevel(child);
         }
         browsePath(child, filter, index+1);
       } else {
         // this is not a single level
         TopicNode child = node.getChild(current);
         if (child == null) {
           child = new TopicNode(current);
           node.addChild(current, child);
         }
         browsePath(child, filter, index+1);
       }
     } else {
       // For a path a, null, b this sets thisLevel on b, reached from the root through child a and
       // then a's singleLevel child.
       if (filter.isMultiLevel()) {
         // granting on the multi-level wildcard below this node
         node.setMultiLevel(true);
       } else {
         // granting on this level
         node.setThisLevel(true);
       }
     }
   }
}
