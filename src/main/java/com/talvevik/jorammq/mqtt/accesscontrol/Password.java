package com.talvevik.jorammq.mqtt.accesscontrol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;

/**
 * Used to generate password file
 */
public class Password {
  
  /**
   * Load password file
   * 
   * @param passwordFile
   * @return
   * @throws Exception
   */
  static Properties loadPasswords(File passwordFile) throws Exception {
    Properties passwords = new Properties();
    if (passwordFile.exists()) {
      try (FileInputStream fis = new FileInputStream(passwordFile)) {
        passwords.load(fis);
      }
    } else {
      throw new Exception("Password file not found: " + passwordFile.getAbsolutePath());
    }
    return passwords;
  }
  
  static byte[] digest(String password) throws Exception {
    MessageDigest digester = MessageDigest.getInstance("SHA-512");
    digester.reset();
    digester.update(password.getBytes());
    return digester.digest();
  }
  
  static void savePasswords(Properties passwords, File passwordFile) throws Exception {
    File tmpFile = new File(passwordFile.getPath() + ".tmp");
    try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
      passwords.store(fos, "");
    }
    passwordFile.delete();
    tmpFile.renameTo(passwordFile);
  }
  
  public static void main(String args[]) throws Exception {
    String passwordFilePath = args[0];
    String userName = args[1];
    String password = args[2];
    
    File passwordFile = new File(passwordFilePath);
    Properties passwords = loadPasswords(passwordFile);
    byte[] digest = digest(password);
    passwords.put(userName, Base64.getEncoder().encodeToString(digest));
    savePasswords(passwords, passwordFile);
  }
}
