// Stand-in for the maker's transaction log library (com.talvevik.txlog, not served by any registry):
// a Joram Transaction kept in a LevelDB directory (iq80), key = the record's name, value = the record.
package com.talvevik.txlog;

import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.util.AbstractTransaction;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;

import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.WriteBatch;
import org.iq80.leveldb.WriteOptions;
import org.iq80.leveldb.impl.Iq80DBFactory;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * Transaction whose records are kept in a LevelDB store in the server's
 * storage directory. The key of a record is its name (<code>dirName/name</code>
 * when it has a directory), the value is the record as the transaction encodes
 * it. Writes are staged in the calling thread's log and written in one batch
 * by <code>commit</code>.
 */
public class TxLogTransaction extends AbstractTransaction implements TxLogTransactionMBean {
  public static final Logger logger = Debug.getLogger(TxLogTransaction.class.getName());

  /** Marks a record deleted in a thread's log. */
  private static final Object DELETED = new Object();

  private DB db;

  private TxLog txLog = new TxLog(this);

  public TxLogTransaction() {}

  /** The typed-name view of this store. */
  public TxLog getTxlog() {
    return txLog;
  }

  public boolean isPersistent() {
    return true;
  }

  public void initRepository() throws IOException {
    Options options = new Options();
    options.createIfMissing(true);
    db = Iq80DBFactory.factory.open(dir, options);
  }

  protected void setPhase(int newPhase) throws IOException {
    phase = newPhase;
  }

  private static String key(String dirName, String name) {
    return (dirName == null) ? name : dirName + '/' + name;
  }

  @SuppressWarnings("unchecked")
  private Hashtable<String, Object> log() {
    return perThreadContext.get().getLog();
  }

  @SuppressWarnings("rawtypes")
  protected void saveInLog(byte[] buf, String dirName, String name, Hashtable log,
                           boolean copy, boolean first) throws IOException {
    if (copy) buf = buf.clone();
    log.put(key(dirName, name), buf);
  }

  public byte[] loadByteArray(String dirName, String name) throws IOException {
    String key = key(dirName, name);
    Object pending = log().get(key);
    if (pending == DELETED) return null;
    if (pending != null) return (byte[]) pending;
    return db.get(key.getBytes());
  }

  public void delete(String dirName, String name) {
    log().put(key(dirName, name), DELETED);
  }

  public String[] getList(String prefix) {
    TreeSet<String> names = new TreeSet<String>();
    byte[] prefixBytes = prefix.getBytes();
    try (DBIterator iterator = db.iterator()) {
      for (iterator.seek(prefixBytes); iterator.hasNext(); ) {
        String name = new String(iterator.next().getKey());
        if (! name.startsWith(prefix)) break;
        names.add(name);
      }
    } catch (IOException exc) {
      logger.log(BasicLevel.ERROR, "TxLogTransaction.getList(" + prefix + ')', exc);
    }
    // The calling thread sees its own staged writes.
    for (Map.Entry<String, Object> entry : log().entrySet()) {
      if (! entry.getKey().startsWith(prefix)) continue;
      if (entry.getValue() == DELETED) names.remove(entry.getKey());
      else names.add(entry.getKey());
    }
    return names.toArray(new String[names.size()]);
  }

  public void commit(boolean release) throws IOException {
    if (phase != RUN)
      throw new IllegalStateException("Can not commit, " + getPhaseInfo() + '.');
    Hashtable<String, Object> log = log();
    if (! log.isEmpty()) {
      try (WriteBatch batch = db.createWriteBatch()) {
        for (Map.Entry<String, Object> entry : log.entrySet()) {
          if (entry.getValue() == DELETED) batch.delete(entry.getKey().getBytes());
          else batch.put(entry.getKey().getBytes(), (byte[]) entry.getValue());
        }
        db.write(batch, new WriteOptions().sync(true));
      }
      log.clear();
    }
    setPhase(COMMIT);
    if (release) release();
  }

  public synchronized void stop() {
    close();
  }

  public synchronized void close() {
    if (db == null) return;
    try {
      db.close();
    } catch (IOException exc) {
      logger.log(BasicLevel.WARN, "TxLogTransaction.close()", exc);
    }
    db = null;
    phase = FINALIZE;
  }
}
