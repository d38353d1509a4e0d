// Stand-in for the maker's transaction log library (com.talvevik.txlog, not served by any registry):
// a Joram Repository kept in a LevelDB directory (iq80).
package com.talvevik.txlog;

import fr.dyade.aaa.util.Repository;
import fr.dyade.aaa.util.Transaction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.WriteOptions;
import org.iq80.leveldb.impl.Iq80DBFactory;

/**
 * Repository whose records are written straight to a LevelDB store, by name
 * (<code>dirName/name</code>) or by raw key.
 */
public class LevelDBRepository implements Repository {
  private DB db;
  private WriteOptions writeOptions;

  private int nbSaved, nbDeleted, nbBadDeleted, nbLoaded;

  public LevelDBRepository() {}

  public void init(Transaction transaction, File dir) throws IOException {
    init(transaction, dir, true, false);
  }

  /**
   * Opens the store in dir.
   *
   * @param sync  each write is synced to disk.
   * @param empty the store starts empty, its former contents removed.
   */
  public void init(Transaction transaction, File dir, boolean sync, boolean empty) throws IOException {
    if (empty) Iq80DBFactory.factory.destroy(dir, new Options());
    dir.mkdirs();
    Options options = new Options();
    options.createIfMissing(true);
    db = Iq80DBFactory.factory.open(dir, options);
    writeOptions = new WriteOptions().sync(sync);
  }

  private static byte[] key(String dirName, String name) {
    return ((dirName == null) ? name : dirName + '/' + name).getBytes();
  }

  public String[] list(String prefix) throws IOException {
    ArrayList<String> names = new ArrayList<String>();
    try (DBIterator iterator = db.iterator()) {
      for (iterator.seek(prefix.getBytes()); iterator.hasNext(); ) {
        String name = new String(iterator.next().getKey());
        if (! name.startsWith(prefix)) break;
        names.add(name);
      }
    }
    return names.toArray(new String[names.size()]);
  }

  public void save(String dirName, String name, byte[] content) throws IOException {
    save(key(dirName, name), content);
  }

  public void save(byte[] key, byte[] content) {
    db.put(key, content, writeOptions);
    nbSaved++;
  }

  public byte[] load(String dirName, String name) throws IOException {
    return load(key(dirName, name));
  }

  /** Returns null when no record has this key. */
  public byte[] load(byte[] key) throws IOException {
    byte[] content = db.get(key);
    if (content != null) nbLoaded++;
    return content;
  }

  public void delete(String dirName, String name) throws IOException {
    delete(key(dirName, name));
  }

  public void delete(byte[] key) {
    if (db.get(key) == null) nbBadDeleted++;
    else nbDeleted++;
    db.delete(key, writeOptions);
  }

  /** Writes are made when they are asked for: nothing is left to commit. */
  public void commit() throws IOException {}

  public void close() throws IOException {
    db.close();
  }

  public int getNbSavedObjects() {
    return nbSaved;
  }

  public int getNbDeletedObjects() {
    return nbDeleted;
  }

  public int getNbBadDeletedObjects() {
    return nbBadDeleted;
  }

  public int getNbLoadedObjects() {
    return nbLoaded;
  }
}
