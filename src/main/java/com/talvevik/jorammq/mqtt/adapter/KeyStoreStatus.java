/*
 * Tracks the validity periods of the X509 entries of one keystore and reports when they will
 * expire. init sorts private-key entries and trusted-certificate entries into two maps keyed by
 * subject name. Certificates that share a subject are merged into a chain ordered by start date.
 * init then runs a first check and starts a timer task. doUpdate advances each chain as
 * certificates expire, logs warnings and errors, and computes nextDate, the time the timer should
 * run again. A semaphore that starts with no permit makes update, the sanity checks and the timer
 * wait until init has finished, then lets only one of them use the maps and dates at a time.
 */
package com.talvevik.jorammq.mqtt.adapter;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.common.Debug;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public class KeyStoreStatus {
  
  public static Logger logger = Debug.getLogger(KeyStoreStatus.class.getName());

  
  /**
   * Set only by the second constructor; when non-null, getSanityStatus returns ERROR and
   * checkSanity returns this text without looking at any entry.
   */
  String errorStatus = null;
  
  /**
   * Says which entry kinds must exist: when a required kind has no entry at all, its absence is
   * reported as an error instead of a warning.
   */
  public final class CallContext {
    public boolean privateKeyRequired = false;
    public boolean certificateRequired = false;
  }
  
  /**
   * Requirements used by doUpdate's logging; the sanity checks take their own CallContext instead.
   */
  CallContext context = new CallContext();

  
  /**
   * Severities ordered by value, so combine can keep the worst one seen.
   */
  public enum SanityCheckStatus {
    OK(0,"ok"), WARN(1,"warn"), ERROR(2,"error");

    private int value;
    private String svalue;
    
    public int intValue() {
      return value;
    }
    
    public String toString() {
      return svalue;
    }

    private SanityCheckStatus(int value, String svalue) {
      this.value = value;
      this.svalue = svalue;
    }
    
    /**
     * Returns whichever of the two has the higher value, e.g. WARN.combine(ERROR) gives ERROR and
     * ERROR.combine(OK) stays ERROR.
     */
    SanityCheckStatus combine(SanityCheckStatus status) {
      if (status.value > value) return status;
      return this;
    }
  }

  public KeyStoreStatus(String keystoreLogName, File keystoreFile) {
    this.keystoreLogName = keystoreLogName;
    this.keystoreFile = keystoreFile;
  }

  /**
   * Builds a status with no keystore file, so the sanity checks report errorStatus directly.
   */
  public KeyStoreStatus(String keystoreLogName, String errorStatus) {
    this.keystoreLogName = keystoreLogName;
    this.errorStatus = errorStatus;
  }
  
  public void setAdapterKeyStore() {
    context.privateKeyRequired = true;
  }
  
  /**
   * Once init has started, setting nextDate to the current time makes the next doUpdate recompute
   * everything, so the new trusted-certificate requirement takes effect; the early return keeps
   * this from happening twice. The permit is held so the change cannot overlap a running check.
   */
  public void setBridgeKeyStore() {
    if (context.certificateRequired) return;
    context.certificateRequired = true;
    if (initDate != null) {
      semaphore.acquireUninterruptibly();
      nextDate = new Date();
      semaphore.release();
    }
  }
  
  String keystoreLogName;
  File keystoreFile;
  /**
   * Baseline for the keystore file modification check in doUpdate.
   */
  Date initDate;
  /**
   * Time of the last doUpdate, null before the first one. The expired and not-yet-valid messages
   * are logged only while it is null, and callers that find the semaphore busy report this time.
   */
  Date checkDate;
  /**
   * Earliest time at which the status can change, or null when nothing is pending; doUpdate
   * recomputes only once it is reached, and the timer task is scheduled for it.
   */
  Date nextDate;
  
  /**
   * One validity period for a subject. notBefore and notAfter stay null when the certificate had
   * already expired at construction, so expired entries must never be compared by date. next links
   * to a later period for the same subject, and aliases holds the comma-joined aliases of every
   * entry merged into it.
   */
  public class KeyDetails {
    String keyName;
    String aliases;
    boolean noLongerValid = false;
    boolean notYetValid = false;
    Date notAfter;
    Date notBefore;
    X509Certificate cert;
    KeyDetails next;
    
    KeyDetails(Date now, String keyName, String alias, X509Certificate cert) {
      this.keyName = keyName;
      this.aliases = alias;
      this.cert = cert;

      // checkValidity sets one flag or neither; the dates are copied only for current and future
      // certificates.
      try {
        cert.checkValidity(now);
        notBefore = cert.getNotBefore();
        notAfter = cert.getNotAfter();
      } catch (CertificateExpiredException exc) {
        noLongerValid = true;
      } catch (CertificateNotYetValidException exc) {
        notYetValid = true;
        notBefore = cert.getNotBefore();
        notAfter = cert.getNotAfter();
      }
    }
  }
  
  /**
   * Key entries and trusted-certificate entries, each keyed by subject distinguished name, with
   * the head of its chain as value; doUpdate replaces a head with its successor when it expires.
   */
  HashMap<String, KeyDetails> keyMap = new HashMap<String, KeyDetails>();
  HashMap<String, KeyDetails> trustMap = new HashMap<String, KeyDetails>();
  
  // Not available until init has completed.
  Semaphore semaphore = new Semaphore(0);

  public void init(KeyStore keyStore) throws Exception {

    Date now = new Date();

    initDate = now;
  
    Enumeration<String> aliases = keyStore.aliases();
    
    while (aliases.hasMoreElements()) {
      String keyAlias = aliases.nextElement();
      Certificate keyCert = keyStore.getCertificate(keyAlias);
      if (!(keyCert instanceof X509Certificate)) {
        if (logger.isLoggable(BasicLevel.WARN))
          logger.log(
            BasicLevel.WARN,
            "Checking "+ keystoreLogName + ": entry alias " + keyAlias + " is no X509 Certificate");
        continue;
      }
      // Key entries go to keyMap and trusted-certificate entries go to trustMap; any other entry
      // kind is logged and skipped.
      HashMap<String, KeyDetails> map = null;
      if (keyStore.isKeyEntry(keyAlias))
        map = keyMap; 
      else if (keyStore.isCertificateEntry(keyAlias))
        map = trustMap; 
      else {
        if (logger.isLoggable(BasicLevel.WARN))
          logger.log(
            BasicLevel.WARN,
            "Checking "+ keystoreLogName + ": entry alias " + keyAlias + " is of unknown type");
        continue;
      } 

      X509Certificate keyCertX509 = (X509Certificate) keyCert;
      String keyName = keyCertX509.getSubjectX500Principal().getName();
      KeyDetails key = new KeyDetails(now, keyName, keyAlias, keyCertX509);
      // A second entry with the same subject is merged. An expired new entry only adds its alias,
      // and an expired existing entry is replaced by the new one, since expired entries have no
      // dates to merge.
      KeyDetails otherKey = map.get(keyName);
      if (otherKey == null) {
        map.put(keyName, key); 
        continue;
      } else if (key.noLongerValid) {
        otherKey.aliases = key.aliases + "," + otherKey.aliases;
        continue;
      } else if (otherKey.noLongerValid) {
        map.put(keyName, key); 
        key.aliases = otherKey.aliases + "," + key.aliases;
        continue;
      }
      // The map keeps as head the entry that is usable soonest: a currently valid entry beats a
      // not-yet-valid one, and of two not-yet-valid entries the earlier start wins. After a swap,
      // otherKey is the new head and key is the entry to merge into its chain.
      KeyDetails changeKey = null;
      if (otherKey.notYetValid) {
        if (!key.notYetValid) { 
          changeKey = key;
        } else if (key.notBefore.before(otherKey.notBefore)) {
          changeKey = key;
        }
      }
      if (changeKey != null) {
        map.put(keyName, key);
        key = otherKey;
        otherKey = changeKey;
      }
      otherKey.aliases = otherKey.aliases + "," + key.aliases;
      // Merge the validity periods of the certificates sharing the same subject
      // into a chain ordered by start date.
      loop:
      for (;;) {
        // key starts after otherKey ends. Move along the chain, or, when key starts before
        // otherKey.next, insert key there and carry the displaced node on as key for the next
        // round. E.g. a head valid for days 0–180 with no next and a key for days 200–360 simply
        // becomes head.next.
        if (key.notBefore.after(otherKey.notAfter)) {
          if (otherKey.next == null) {
            otherKey.next = key;
            break loop;
          }
          if (key.notBefore.after(otherKey.next.notBefore)) {
            otherKey = otherKey.next;
          } else {
            changeKey = key;
            key = otherKey.next;
            otherKey.next = changeKey;
          }
          continue loop;
        }
        // The periods overlap and key ends first, so it adds nothing; only the rest of its own
        // chain is still merged.
        if (key.notAfter.before(otherKey.notAfter)) {
          if (key.next == null)
            break loop;
          key = key.next;
          continue loop;
        }
        // key reaches further, so otherKey's period is stretched to key's end, e.g. 0–180 and
        // 100–300 become one 0–300 period; otherKey's old tail is then merged again against the
        // wider period.
        otherKey.notAfter = key.notAfter;
        if (key.next != null) {
          otherKey.next = key.next;
          break loop;
        }
        if (otherKey.next == null) {
          break loop;
        }
        key = otherKey.next;
        otherKey.next = null;
      }
    }

    
    // nextDate is read before the permit is released, because once the permit is free other
    // callers may change it. The timer starts only if some certificate is pending or nearing
    // expiry.
    doUpdate(now);

    Date wakeUp = nextDate;
    semaphore.release();
    if (wakeUp != null) {
      new KSStatusUpdateTask(wakeUp);
    }
  }

  /**
   * Rechecks with the current time when the permit is free; otherwise waits for the running check
   * and returns its checkDate without checking again.
   */
  public Date update() {
    Date now;
    if (semaphore.tryAcquire()) {
      try {
        now = new Date();
        doUpdate(now);
      } finally {
        semaphore.release();
      }
    } else {
      semaphore.acquireUninterruptibly();
      now = checkDate;
      semaphore.release();
    }
    return now;
  }

  private void doUpdate(Date now) {

    // Logged on every call while the file is newer than initDate, since the maps are never
    // reloaded.
    if (keystoreFile != null && new Date(keystoreFile.lastModified()).after(initDate)) {
      if (logger.isLoggable(BasicLevel.WARN)) {
        logger.log(
          BasicLevel.WARN,
          "The keystore file " + keystoreFile.getPath() + " has changed since the broker last started.\n" +
            "The broker must be restarted for the changes to be effective.");
      }
    }
    
    // A clock that moved back before the last check leaves the state untouched.
    if (checkDate != null && now.before(checkDate)) return;
    // Nothing is recomputed before nextDate. Clearing nextDate here means no wake-up is kept
    // unless a certificate below sets one.
    if (nextDate == null || !now.before(nextDate)) {

      nextDate = null;
      
      Date warnDate = null;
      Calendar calendar = Calendar.getInstance();
      // A negative delay disables that threshold; a warning delay of 30 days gives warnDate = now
      // + 30 days.
      if (MqttAdapter.securityKeyWarningDelay >= 0) {
        calendar.setTime(now);
        calendar.add(Calendar.DAY_OF_MONTH, MqttAdapter.securityKeyWarningDelay);
        warnDate = calendar.getTime();
      }

      Date errorDate = null;
      if (MqttAdapter.securityKeyErrorDelay >= 0) {
        calendar.setTime(now);
        calendar.add(Calendar.DAY_OF_MONTH, MqttAdapter.securityKeyErrorDelay);
        errorDate = calendar.getTime();
      }

      List<Map<String,KeyDetails>> maps = new ArrayList<Map<String,KeyDetails>>();
      maps.add(keyMap);
      maps.add(trustMap);
      final String[] entryNames = { "private key", "trusted certificate" };
      final boolean[] keyRequireds = { context.privateKeyRequired, context.certificateRequired };
      final int[] indexes = { 0, 1 };

      for (int i : indexes) {

        Map<String,KeyDetails> map = maps.get(i);
        String entryName = entryNames[i];
        boolean keyRequired = keyRequireds[i];
        boolean keyFound = false;
        
        for (Map.Entry<String,KeyDetails> entry : map.entrySet()) {
          KeyDetails key = entry.getValue();
          
          if (key.noLongerValid) {
            if (checkDate == null && logger.isLoggable(BasicLevel.WARN)) {
              logger.log(BasicLevel.WARN,
                "Checking "+ keystoreLogName + ": " + entryName + " " +
                  key.cert.getSubjectX500Principal().getName() + " (aliases " + key.aliases + ") has expired");
            }
            continue;
          }

          loop:
          for (;;) {
            // A pending certificate whose start has passed becomes current; otherwise its start
            // becomes a wake-up candidate.
            if (key.notYetValid) {
              if (key.notBefore.after(now)) {
                if (nextDate == null || key.notBefore.before(nextDate)) nextDate = key.notBefore;
                if (checkDate == null && logger.isLoggable(BasicLevel.WARN)) {
                  logger.log(BasicLevel.WARN,
                    "Checking "+ keystoreLogName + ": " + entryName + " " + 
                      key.cert.getSubjectX500Principal().getName() + " (aliases " + key.aliases + ") is not yet valid");
                }
                break loop;
              }
              key.notYetValid = false;
            }

            // With a warning delay of 30, an error delay of 7, and notAfter 20 days ahead,
            // notAfter is not before errorDate (now+7) but is before warnDate (now+30). A warning
            // is logged, and the next wake-up is notAfter minus 7 days, when the error threshold
            // is crossed.
            if (now.before(key.notAfter)) {
              keyFound = true;
              if (errorDate != null && key.notAfter.before(errorDate)) {
                if (logger.isLoggable(BasicLevel.ERROR)) {
                  logger.log(BasicLevel.ERROR,
                    "Checking "+ keystoreLogName + ": " + entryName + " " + 
                      key.cert.getSubjectX500Principal().getName() + " (aliases " + key.aliases + ") will expire at " + key.notAfter.toString());
                }
                // Inside the error window, the next change is the expiry itself.
                if (nextDate == null || key.notAfter.before(nextDate)) nextDate = key.notAfter;
              } else if (warnDate != null && key.notAfter.before(warnDate)) {
                if (logger.isLoggable(BasicLevel.WARN)) {
                  logger.log(BasicLevel.WARN,
                    "Checking "+ keystoreLogName + ": " + entryName + " " +
                      key.cert.getSubjectX500Principal().getName() + " (aliases " + key.aliases + ") will expire at " + key.notAfter.toString());
                }
                calendar.setTime(key.notAfter);
                if (MqttAdapter.securityKeyErrorDelay > 0) {
                  calendar.add(Calendar.DAY_OF_MONTH, -MqttAdapter.securityKeyErrorDelay);
                }
                Date wakeUpDate = calendar.getTime();
                if (nextDate == null || wakeUpDate.before(nextDate)) nextDate = wakeUpDate;
              } else {
                // Far from expiry, wake up when the warning window opens, or when the error window
                // opens if the warning delay is not positive.
                calendar.setTime(key.notAfter);
                if (MqttAdapter.securityKeyWarningDelay > 0) {
                  calendar.add(Calendar.DAY_OF_MONTH, -MqttAdapter.securityKeyWarningDelay);
                } else if (MqttAdapter.securityKeyErrorDelay > 0) {
                  calendar.add(Calendar.DAY_OF_MONTH, -MqttAdapter.securityKeyErrorDelay);
                }
                Date wakeUpDate = calendar.getTime();
                if (nextDate == null || wakeUpDate.before(nextDate)) nextDate = wakeUpDate;
              }
              break loop;
            }

            // The last period of the chain has ended, so the head is marked expired for good and
            // later checks skip it.
            if (key.next == null) {
              key.noLongerValid = true;
              if (logger.isLoggable(BasicLevel.WARN)) {
                logger.log(BasicLevel.WARN,
                  "Checking "+ keystoreLogName + ": " + entryName + " " +
                    key.cert.getSubjectX500Principal().getName() + " (aliases " + key.aliases + ") has expired");
              }
              break loop;
            }
            // The current certificate has expired, switch to the next one in the chain.
            key = key.next;
            // Replacing the value through the map entry during iteration is allowed by HashMap,
            // and it makes the successor the head that the sanity checks read.
            entry.setValue(key);

          }
        }
                
        // An empty map that is not required only warns; a required kind, or a map whose entries
        // are all expired or pending, is an error.
        if (! keyFound) {
          if (map.isEmpty() && !keyRequired) {
            if (logger.isLoggable(BasicLevel.WARN))
              logger.log(
                BasicLevel.WARN,
                "Checking "+ keystoreLogName + ": found no valid X509 " + entryName);            
          } else {
            if (logger.isLoggable(BasicLevel.ERROR))
              logger.log(
                BasicLevel.ERROR,
                "Checking "+ keystoreLogName + ": found no valid X509 " + entryName);            
          }
        }
      }
    }
          
    // Set even when the recompute was skipped, so it records the last call rather than the last
    // recompute.
    checkDate = now;
  }

  /**
   * Returns the worst severity over both maps. A delay of 0 means the adapter's configured delay,
   * and a negative one disables that threshold. Only chain heads are read, so this relies on
   * doUpdate having advanced them. The permit is held until the finally block in both branches,
   * because acquireUninterruptibly also takes it.
   */
  public SanityCheckStatus getSanityStatus(int warnDelay, int errorDelay, CallContext ctxt) {
    if (errorStatus != null) return SanityCheckStatus.ERROR;
    
    Date now;
    SanityCheckStatus result = SanityCheckStatus.OK;
    if (semaphore.tryAcquire()) {
      now = new Date();
      doUpdate(now);
    } else {
      semaphore.acquireUninterruptibly();
      now = checkDate;
    }
    
    try {
      
      Calendar calendar = Calendar.getInstance();

      Date warnDate = null;
      if (warnDelay >= 0) {
        calendar.setTime(now);
        if (warnDelay == 0) warnDelay = MqttAdapter.securityKeyWarningDelay;
        if (warnDelay >= 0) {
          calendar.add(Calendar.DAY_OF_MONTH, warnDelay);
          warnDate = calendar.getTime();
        }
      }
      
      Date errorDate = null;
      if (errorDelay >= 0) {
        calendar.setTime(now);
        if (errorDelay == 0) errorDelay = MqttAdapter.securityKeyErrorDelay;
        if (errorDelay >= 0) {
          calendar.add(Calendar.DAY_OF_MONTH, errorDelay);
          errorDate = calendar.getTime();
        }
      }

      List<Map<String,KeyDetails>> maps = new ArrayList<Map<String,KeyDetails>>();
      maps.add(keyMap);
      maps.add(trustMap);
      final boolean[] keyRequireds = { ctxt.privateKeyRequired, ctxt.certificateRequired };
      final int[] indexes = { 0, 1 };

      for (int i : indexes) {

        Map<String,KeyDetails> map = maps.get(i);
        boolean keyRequired = keyRequireds[i];
        boolean keyFound = false;
        
        for (KeyDetails key : map.values()) {
          
          if (key.noLongerValid) continue;
          if (key.notYetValid) continue;

          keyFound = true;
          if (errorDate != null && key.notAfter.before(errorDate)) {
            result = result.combine(SanityCheckStatus.ERROR);
          } else if (warnDate != null && key.notAfter.before(warnDate)) {
            result = result.combine(SanityCheckStatus.WARN);
          }
        }
              
        if (! keyFound) {
          if (map.isEmpty() && !keyRequired) {
            result = result.combine(SanityCheckStatus.WARN);
          } else {
            result = result.combine(SanityCheckStatus.ERROR);
          }
        }
      }
          
    } finally {
      semaphore.release();
    }
    return result;
  }

  /**
   * Runs the same checks as getSanityStatus but returns a text report, with one line per head
   * entry and per missing kind, instead of a severity.
   */
  public String checkSanity(int warnDelay, int errorDelay, CallContext ctxt) {
    if (errorStatus != null) return errorStatus;
    
    Date now;
    StringBuffer report = new StringBuffer();
    if (semaphore.tryAcquire()) {
      now = new Date();
      doUpdate(now);
    } else {
      semaphore.acquireUninterruptibly();
      now = checkDate;
    }
    
    try {
      
      Calendar calendar = Calendar.getInstance();

      Date warnDate = null;
      if (warnDelay >= 0) {
        calendar.setTime(now);
        if (warnDelay == 0) warnDelay = MqttAdapter.securityKeyWarningDelay;
        if (warnDelay >= 0) {
          calendar.add(Calendar.DAY_OF_MONTH, warnDelay);
          warnDate = calendar.getTime();
        }
      }
      
      Date errorDate = null;
      if (errorDelay >= 0) {
        calendar.setTime(now);
        if (errorDelay == 0) errorDelay = MqttAdapter.securityKeyErrorDelay;
        if (errorDelay >= 0) {
          calendar.add(Calendar.DAY_OF_MONTH, errorDelay);
          errorDate = calendar.getTime();
        }
      }

      List<Map<String,KeyDetails>> maps = new ArrayList<Map<String,KeyDetails>>();
      maps.add(keyMap);
      maps.add(trustMap);
      final String[] entryNames = { "private key", "trusted certificate" };
      final boolean[] keyRequireds = { ctxt.privateKeyRequired, ctxt.certificateRequired };
      final int[] indexes = { 0, 1 };

      for (int i : indexes) {

        Map<String,KeyDetails> map = maps.get(i);
        String entryName = entryNames[i];
        boolean keyRequired = keyRequireds[i];
        
        boolean keyFound = false;
        for (KeyDetails key : map.values()) {
          
          if (key.noLongerValid) {
            report.append(entryName + " " + key.keyName + " (aliases " + key.aliases + ") has expired\n");
            continue;
          }
          if (key.notYetValid) {
            report.append(entryName + " " + key.keyName + " (aliases " + key.aliases + ") is not yet valid\n");
            continue;
          }

          keyFound = true;
          if (errorDate != null && key.notAfter.before(errorDate)) {
            report.append("ERROR: valid " + entryName + " " + key.keyName + " (aliases " + key.aliases + ") will expire at " + key.notAfter.toString() + "\n");
          } else if (warnDate != null && key.notAfter.before(warnDate)) {
            report.append("WARN: valid " + entryName + " " + key.keyName + " (aliases " + key.aliases + ") will expire at " + key.notAfter.toString() + "\n");
          } else {
            report.append("found valid " + entryName + " " + key.keyName + " (aliases " + key.aliases + ")\n");
          }
        }
              
        if (! keyFound) {
          if (map.isEmpty() && !keyRequired) {
            report.append("WARN: found no valid X509 " + entryName + " for the " + keystoreLogName + "\n");
          } else {
            report.append("ERROR: found no valid X509 " + entryName + " for the " + keystoreLogName + "\n");
          }
        }
      }
          
    } finally {
      semaphore.release();
    }
    return report.toString();
  }

  /**
   * Timer task that reschedules itself on the shared AgentServer timer until nextDate becomes
   * null.
   */
  private class KSStatusUpdateTask extends TimerTask {
    Timer timer = AgentServer.getTimer();

    KSStatusUpdateTask(Date wakeUp) {
      // Scheduling happens in the constructor, so creating a task is enough to arm it.
      timer.schedule(this, wakeUp);
    }
    
    @Override
    public void run() {
      // Rather than blocking the timer thread while another check holds the permit, retries one
      // second later.
      if (! semaphore.tryAcquire()) {
        // Busy, retry in a second.
        Date repeat = new Date(System.currentTimeMillis() + 1000L);
        new KSStatusUpdateTask(repeat);
        return;
      }
      try {
        if (nextDate == null) return;
        Date now = new Date();
        // doUpdate runs only once nextDate is reached; the task is then scheduled again for
        // whatever nextDate is left.
        if (! now.before(nextDate))
          doUpdate(now);
        if (nextDate != null)
          new KSStatusUpdateTask(nextDate);
      } finally {
        semaphore.release();
      }
    }
  }
}
