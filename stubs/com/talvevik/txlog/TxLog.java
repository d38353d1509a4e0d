// Stand-in for the maker's transaction log library (com.talvevik.txlog, not served by any registry).
package com.talvevik.txlog;

import fr.dyade.aaa.util.Transaction;

import java.io.IOException;
import java.io.Serializable;

/**
 * The server's transaction seen with typed names: the record of an
 * <code>ObjectId</code> is the transaction's record named by its string value.
 * Writes are staged per thread; inside an agent reaction the engine commits
 * them, elsewhere <code>commit</code> does.
 */
public class TxLog {
  private Transaction transaction;

  public TxLog(Transaction transaction) {
    this.transaction = transaction;
  }

  /** Returns null when no record has this name. */
  public Object load(ObjectId id) throws IOException, ClassNotFoundException {
    return transaction.load(id.getStringValue());
  }

  public void save(ObjectId id, Serializable obj) throws IOException {
    transaction.save(obj, id.getStringValue());
  }

  public void create(ObjectId id, Serializable obj) throws IOException {
    transaction.create(obj, id.getStringValue());
  }

  public void delete(ObjectId id) {
    transaction.delete(id.getStringValue());
  }

  /** Names of the records starting with prefix. */
  public String[] getList(String prefix) {
    return transaction.getList(prefix);
  }

  /** Nothing to prepare: the records are written whole by the commit. */
  public void initValueRecords() {}

  /**
   * Makes the writes staged by the calling thread durable, then runs the
   * callback if there is one.
   */
  public void commit(Runnable callback) throws IOException {
    transaction.begin();
    transaction.commit(true);
    if (callback != null) callback.run();
  }
}
