package com.talvevik.jorammq.mqtt.accesscontrol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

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
  
  /** Iterations of PBKDF2 for a stored password. */
  static final int ITERATIONS = 210000;
  /** Length in bytes of the random salt of a stored password. */
  static final int SALT_LENGTH = 16;

  /**
   * Unsalted SHA-512 digest: the form of the password files written before salted entries.
   */
  static byte[] digest(String password) throws Exception {
    MessageDigest digester = MessageDigest.getInstance("SHA-512");
    digester.reset();
    digester.update(password.getBytes());
    return digester.digest();
  }

  /**
   * PBKDF2 (HMAC SHA-512) digest of a password with its salt.
   */
  static byte[] digest(String password, byte[] salt) throws Exception {
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 512);
    return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).getEncoded();
  }

  /**
   * The stored form of a password: its random salt and its PBKDF2 digest, in Base64, separated by
   * ':'.
   */
  static String encode(String password) throws Exception {
    byte[] salt = new byte[SALT_LENGTH];
    new SecureRandom().nextBytes(salt);
    Base64.Encoder encoder = Base64.getEncoder();
    return encoder.encodeToString(salt) + ':' + encoder.encodeToString(digest(password, salt));
  }

  /**
   * Checks a password against its stored form, salted, or the Base64 SHA-512 digest of older files.
   */
  static boolean matches(String password, String stored) throws Exception {
    Base64.Decoder decoder = Base64.getDecoder();
    int sep = stored.indexOf(':');
    if (sep < 0)
      return MessageDigest.isEqual(digest(password), decoder.decode(stored));
    byte[] salt = decoder.decode(stored.substring(0, sep));
    return MessageDigest.isEqual(digest(password, salt), decoder.decode(stored.substring(sep + 1)));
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
    passwords.put(userName, encode(password));
    savePasswords(passwords, passwordFile);
  }
}
