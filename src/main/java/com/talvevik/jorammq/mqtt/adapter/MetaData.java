/*
 * Reads the adapter version from the classpath resource /mqtt.version once, when the class is
 * loaded. It keeps the default "MQTT" if the resource is missing or unreadable, and failures are
 * logged only at DEBUG level.
 */
package com.talvevik.jorammq.mqtt.adapter;

import fr.dyade.aaa.common.Debug;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public class MetaData {

  public static Logger logger = Debug.getLogger(MetaData.class.getName());

  public static String version = "MQTT";
  
  private static void getVersionInResource() {
    try {
      
      InputStream in = MetaData.class.getResourceAsStream("/mqtt.version");

      try (BufferedReader  reader = new BufferedReader(new InputStreamReader(in))) {
        String v = reader.readLine();
        // The last line containing "version" wins; the text after its first '=' is kept, or the
        // whole trimmed line when there is no '='.
        while (v != null) {
          if (v.contains("version")) 
            version = v.substring(v.indexOf('=') + 1, v.length()).trim();
          v = reader.readLine();
        }
      }
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "MetaData.getVersionInResource:: EXCEPTION", exc);
    }
  }

  static {
    getVersionInResource();
  }
}
