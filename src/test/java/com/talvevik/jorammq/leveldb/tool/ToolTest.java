/*
 * Builds a small LevelDB store once, with two keys under the prefix "MQTT_" and one outside it. It
 * then runs Tool's list and dump commands on that store and captures what they print. The tests
 * check that only the prefixed keys appear, with their value sizes, totals and hex bytes.
 */
package com.talvevik.jorammq.leveldb.tool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.iq80.leveldb.DB;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.impl.Iq80DBFactory;
import org.junit.BeforeClass;
import org.junit.Test;

public class ToolTest {
  static File dir;

  @BeforeClass
  public static void makeStore() throws Exception {
    dir = Files.createTempDirectory("leveldb").toFile();
    try (DB db = Iq80DBFactory.factory.open(dir, new Options().createIfMissing(true))) {
      db.put("MQTT_SST_a".getBytes(), new byte[] { 0x41, 0x42, 0x43 });
      db.put("MQTT_SUB_a".getBytes(), new byte[] { 1, 2 });
      db.put("other".getBytes(), new byte[] { 9 });
    }
    // Set once, after the store is written and closed, so it holds for every later Tool run in
    // this class.
    System.setProperty("LevelDB.useJavaImpl", "true");
  }

  /**
   * The prefix property and System.out are swapped only for the one Tool.main call. Both are
   * restored in finally, so a failing run leaves neither the buffer nor the prefix in place for
   * the next test.
   */
  static String run(String command) {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setProperty(Tool.PREFIX_PROPERTY, "MQTT_");
    System.setOut(new PrintStream(buf, true));
    try {
      Tool.main(new String[] { command, dir.getPath() });
    } finally {
      System.setOut(out);
      System.clearProperty(Tool.PREFIX_PROPERTY);
    }
    return buf.toString();
  }

  @Test
  public void listsTheKeysOfThePrefix() {
    String out = run(Tool.LIST_CMD);
    assertTrue(out, out.contains("MQTT_SST_a (3)") && out.contains("MQTT_SUB_a (2)"));
    assertFalse(out, out.contains("other"));
    // The two prefixed values are 3 bytes (0x41 0x42 0x43) and 2 bytes ({1, 2}), so nb = 2 and
    // size = 3 + 2 = 5; the value of "other" is not counted.
    assertTrue(out, out.contains("nb = 2, size = 5"));
  }

  @Test
  public void dumpsTheValues() {
    String out = run(Tool.DUMP_CMD);
    assertTrue(out, out.contains("| Dumps MQTT_SST_a (3)"));
    // The three bytes of MQTT_SST_a are printed in hex on the line for offset 00000000.
    assertTrue(out, out.contains("00000000 41 42 43"));
  }
}
