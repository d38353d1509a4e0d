/*
 * Writes records to a LevelDB-backed transaction and swap repository in a TemporaryFolder, reopens
 * them, and reads the records back; it also checks the LevelDB command-line Tool against the same
 * store. The first test stages writes through both the TxLog view and the transaction, then checks
 * the calling thread's view of its own staged changes, durability after a reopen, and the Tool's
 * list output captured from System.out. The second runs only where the JNI factory class loads:
 * the Tool compacts and repairs the store before it is reopened. The third covers
 * LevelDBRepository's direct writes and its empty flag.
 */
package com.talvevik.txlog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNoException;

import com.talvevik.jorammq.leveldb.tool.Tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TxLogTransactionTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A new transaction object is created each time, so a reopen goes through init on the existing
   * directory.
   */
  private static TxLogTransaction open(File dir) throws Exception {
    TxLogTransaction transaction = new TxLogTransaction();
    transaction.init(dir.getPath());
    return transaction;
  }

  /** Records written through the TxLog survive a restart, and the LevelDB tool lists them. */
  @Test
  public void recordsSurviveReopenAndToolListsThem() throws Exception {
    File dir = tmp.newFolder("s0");
    TxLogTransaction transaction = open(dir);
    TxLog txLog = transaction.getTxlog();
    txLog.save(new StringObjectId("MQTT_SST_a"), "one");
    txLog.create(new StringObjectId("MQTT_SST_b"), "two");
    // This record is saved on the transaction itself under the name OTHER, and it loads back as 3
    // after the reopen.
    transaction.save(3, "OTHER");
    AtomicBoolean called = new AtomicBoolean();
    // commit runs the callback synchronously once the batch is written, so called is already true.
    txLog.commit(() -> called.set(true));
    assertTrue(called.get());

    // The deletion is staged as a marker in this thread's log, and getList and load consult that
    // log before the store.
    txLog.delete(new StringObjectId("MQTT_SST_b"));
    // The thread sees its staged deletion before the commit.
    assertArrayEquals(new String[] {"MQTT_SST_a"}, txLog.getList("MQTT_SST_"));
    assertNull(txLog.load(new StringObjectId("MQTT_SST_b")));
    txLog.commit(null);
    transaction.close();

    transaction = open(dir);
    assertEquals("one", transaction.getTxlog().load(new StringObjectId("MQTT_SST_a")));
    assertNull(transaction.load("MQTT_SST_b"));
    assertEquals(3, transaction.load("OTHER"));
    // The prefix MQTT_ matches only MQTT_SST_a; OTHER falls outside it.
    assertArrayEquals(new String[] {"MQTT_SST_a"}, transaction.getList("MQTT_"));
    transaction.close();

    // The Tool is set to use the pure Java LevelDB here. Its listing goes to System.out, which is
    // captured and then restored in finally.
    System.setProperty("LevelDB.useJavaImpl", "true");
    PrintStream out = System.out;
    ByteArrayOutputStream listing = new ByteArrayOutputStream();
    System.setOut(new PrintStream(listing, true));
    try {
      Tool.main(new String[] {"list", dir.getPath()});
    } finally {
      System.setOut(out);
    }
    String text = listing.toString();
    assertTrue(text, text.contains("MQTT_SST_a (") && text.contains("OTHER ("));
    assertFalse(text, text.contains("MQTT_SST_b"));
  }

  /**
   * Compacted and repaired by the Tool's JNI LevelDB, which compresses its tables, the store still
   * opens with its records. Skipped where the JNI library does not load.
   */
  @Test
  public void storeOpensAfterTheToolCompactsAndRepairsIt() throws Exception {
    try {
      // assumeNoException turns a missing JNI class into a skipped test rather than a failure.
      Class.forName("org.fusesource.leveldbjni.JniDBFactory");
    } catch (Throwable exc) {
      assumeNoException(exc);
    }
    File dir = tmp.newFolder("s0");
    TxLogTransaction transaction = open(dir);
    for (int i = 0; i < 100; i++)
      transaction.getTxlog().save(new StringObjectId("MQTT_SST_" + i), "record record record " + i);
    transaction.getTxlog().commit(null);
    transaction.close();

    // Clearing the property lets the Tool use the JNI implementation for compaction and repair.
    System.clearProperty("LevelDB.useJavaImpl");
    Tool.main(new String[] {"compact", dir.getPath()});
    Tool.main(new String[] {"repair", dir.getPath()});
    transaction = open(dir);
    // All 100 records must remain, and record 42 is checked by its content.
    assertEquals(100, transaction.getList("MQTT_SST_").length);
    assertEquals("record record record 42", transaction.getTxlog().load(new StringObjectId("MQTT_SST_42")));
    transaction.close();
  }

  /** The swap repository keeps its records across a reopen unless it is asked to start empty. */
  @Test
  public void repositoryRoundTrip() throws Exception {
    File dir = new File(tmp.getRoot(), "swap");
    // Raw byte keys that differ only in their last byte.
    byte[] k1 = {0, 0, 0, 0, 0, 0, 1, 2}, k2 = {0, 0, 0, 0, 0, 0, 1, 3};
    LevelDBRepository repository = new LevelDBRepository();
    // With sync off and empty on, any earlier store in dir is destroyed first.
    repository.init(null, dir, false, true);
    repository.save(k1, "m1".getBytes());
    repository.save(k2, "m2".getBytes());
    // A save with a directory name stores the record under the key d/n, which list("d/") returns.
    repository.save("d", "n", "m3".getBytes());
    // Writes reach the store immediately, so commit has nothing to do and k2 is already gone.
    repository.delete(k2);
    repository.commit();
    repository.close();

    repository = new LevelDBRepository();
    repository.init(null, dir, false, false);
    assertArrayEquals("m1".getBytes(), repository.load(k1));
    assertNull(repository.load(k2));
    assertArrayEquals(new String[] {"d/n"}, repository.list("d/"));
    repository.close();

    repository = new LevelDBRepository();
    // Reopening with empty set wipes k1.
    repository.init(null, dir, false, true);
    assertNull(repository.load(k1));
    repository.close();
  }
}
