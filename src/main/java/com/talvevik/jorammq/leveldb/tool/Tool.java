/*
 * Command-line utility that opens a LevelDB directory and runs one command on it: repair, compact,
 * list, dump, extract or delete. main checks the two arguments, has init pick a DBFactory, then
 * either repairs the directory in place or opens it into the shared static db and dispatches on
 * the command. init must run before main uses factory and options, and main must open db before
 * list, dump or extract run. Those three walk keys the same way: seek to the prefix bytes, read
 * entries in key order and stop at the first key that no longer starts with the prefix. Settings
 * other than the command and directory come from system properties.
 */
package com.talvevik.jorammq.leveldb.tool;

import fr.dyade.aaa.common.BinaryDump;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Map;

import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBException;
import org.iq80.leveldb.DBFactory;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.impl.Iq80DBFactory;

public class Tool {

  /**
   * Set from the second argument; list, dump and extract only use it in their printed headers.
   */
  private static String path;
  /**
   * Opened by main for every command except repair, which leaves it null; list, dump and extract
   * read it without checking.
   */
  private static DB db;
  /**
   * Chosen by init: either the pure Java implementation or the JNI one loaded by name.
   */
  private static DBFactory factory;
  /**
   * Built by init with createIfMissing(false), so opening a directory that holds no repository
   * fails instead of creating an empty one.
   */
  private static Options options;

  public static final String HELP_CMD = "help";

  /**
   * LIST lists the objects in LevelDB repository. The array is not completly
   * displayed, it shows only its size.
   */
  public static final String LIST_CMD = "list";
  /**
   * EXTRACT extracts the objects in LevelDB repository.
   */
  public static final String EXTRACT_CMD = "extract";
  /**
   * DUMP dumps the objects in LevelDB repository.
   */
  public static final String DUMP_CMD = "dump";
  /**
   * DELETE deletes the object associated to the key defined by KEY property.
   */
  public static final String DELETE_CMD = "delete";
  /**
   * COMPACT compacts the LevelDB repository.
   */
  public static final String COMPACT_CMD = "compact";
  /**
   * REPAIR repairs the LevelDB repository.
   */
  public static final String REPAIR_CMD = "repair";
  /**
   * EXTRACT_DIRECTORY defines the directory where to restore the data. If it
   * is not defined the current directory is used.
   */
  public static final String EXTRACT_DIRECTORY = "EXTRACT_DIRECTORY";

  /**
   * PREFIX defines the keys of objects to process for all commands. If it is
   * not defined all objects are processed.
   */
  public static final String PREFIX_PROPERTY = "PREFIX";

  /**
   * Empty PREFIX property, matches all keys.
   */
  public static final String EMPTY_PREFIX = "";

  /**
   * KEY defines the key of the object to delete.
   */
  public static final String KEY_PROPERTY = "KEY";

  /**
   * Read once when the class loads; when true, each failure also prints its stack trace before
   * exiting.
   */
  private static final boolean DEBUG = Boolean.getBoolean("DEBUG");

  public static void main(String[] args) {
    // Exactly two arguments are required: the command and the repository directory.
    if ((args.length != 2)) {
      usage();
      System.exit(-1);
    }
    String command = args[0];
    // HELP_CMD is not in this set, so "help" also ends here, printing usage and exiting with -1.
    if (!LIST_CMD.equals(command) && !EXTRACT_CMD.equals(command) &&
        !DUMP_CMD.equals(command) && !DELETE_CMD.equals(command) &&
        !COMPACT_CMD.equals(command) && !REPAIR_CMD.equals(command)) {
      usage();
      System.exit(-1);
    }

    try {
      // The library is loaded before the directory is checked, so a load failure is reported
      // first.
      init();
    } catch (IOException exc) {
      System.err.println("LevelDBTool: error initializing LevelDB library.");
      if (DEBUG) exc.printStackTrace();
      System.exit(-1);
    }

    path = args[1];
    File dir = new File(path);
    if (! dir.isDirectory()) {
      System.err.println("LevelDBTool: \"" + path + "\" is not a directory.");
      System.exit(-1);
    }
    String dirname = dir.getAbsolutePath();
    // Any character outside ASCII takes two or more UTF-8 bytes, so the byte count exceeds the
    // char count: "/tmp/é" has 6 chars but 7 bytes and is rejected.
    if (dirname.getBytes(Charset.forName("UTF-8")).length > dirname.length()) {
      System.err.println("LevelDBTool: the directory path contains a Unicode character: " + dirname);
      System.exit(-1);
    }
        
    // Defaults to the empty prefix, never null here, so list, dump and extract seek to the first
    // key, and every key passes startsWith against a zero-length prefix.
    String filter = System.getProperty(PREFIX_PROPERTY, EMPTY_PREFIX);
    String key = System.getProperty(KEY_PROPERTY);
    String extractDir = System.getProperty(EXTRACT_DIRECTORY);

    // Repair works on the directory itself without opening db, which is why the close below sits
    // only in the other branch.
    if (REPAIR_CMD.equals(command)) {
      try {
        System.out.println("LevelDBTool repairing..");
        factory.repair(dir, options);
        System.out.println("LevelDBTool repaired.");
      } catch (IOException exc) {
        System.err.println("LevelDBTool: error during repair.");
        if (DEBUG) exc.printStackTrace();
        System.exit(-1);
      }
    } else {
      try {
        db = factory.open(dir, options);
      } catch (IOException exc) {
        System.err.println("LevelDBTool: error opening repository.");
        if (DEBUG) exc.printStackTrace();
        System.exit(-1);
      }

      if (COMPACT_CMD.equals(command)) {
        try {
          System.out.println("LevelDBTool compacting..");
          // No bound is given on either side, so the whole key range is requested.
          db.compactRange(null, null);
          System.out.println("LevelDBTool compacted.");
        } catch (Exception exc) {
          System.err.println("LevelDBTool: error during compact.");
          if (DEBUG) exc.printStackTrace();
          System.exit(-1);
        }
      } else if (LIST_CMD.equals(command)) {
        try {
          // The returned string is ignored; list prints its output directly.
          list(filter);
        } catch (IOException exc) {
            System.err.println("LevelDBTool: error during list.");
            if (DEBUG) exc.printStackTrace();
          System.exit(-1);
        }
      } else if (DUMP_CMD.equals(command)) {
        try {
          dump(filter);
        } catch (IOException exc) {
            System.err.println("LevelDBTool: error during dump.");
            if (DEBUG) exc.printStackTrace();
          System.exit(-1);
        }
      } else if (EXTRACT_CMD.equals(command)) {
        try {
          extract(filter, extractDir);
        } catch (IOException exc) {
            System.err.println("LevelDBTool: error during extract.");
            if (DEBUG) exc.printStackTrace();
          System.exit(-1);
        }
      } else if (DELETE_CMD.equals(command)) {
        try {
          // The key is converted with the platform default charset, so it matches only keys stored
          // with the same bytes.
          if (key == null) {
            System.err.println("LevelDBTool: Should set KEY.");
            System.exit(-1);
          }
          db.delete(key.getBytes());
        } catch (DBException exc) {
            System.err.println("LevelDBTool: error during delete.");
            if (DEBUG) exc.printStackTrace();
          System.exit(-1);
        }
      }

      // Reached after every command other than repair that did not exit, releasing the repository.
      try {
        db.close();
      } catch (IOException exc) {
          System.err.println("LevelDBTool: error opening repository.");
          if (DEBUG) exc.printStackTrace();
        System.exit(-1);
      }
    }
  }

  /**
   * The first line goes to standard output and the option and command details go to standard
   * error.
   */
  public static void usage() {
    System.out.println("usage:\njava -D" + EXTRACT_DIRECTORY + "=<path> -DSILENT=true -jar leveldbtool.jar\n " +
                       " [" + HELP_CMD + "|" +
                       LIST_CMD + "|" +
                       EXTRACT_CMD + "|" +
                       DUMP_CMD + "|" +
                       DELETE_CMD + "|" +
                       COMPACT_CMD + "|" +
                       REPAIR_CMD + "] <path to leveldb directory>\n");

    System.err.println("Options and parameters, set by Java environment variable (\"-Dproperty=value\" in\n" +
                       "command line):");
    System.err.println("  - " + EXTRACT_DIRECTORY + ": Path to directory where to restore the data. If it is not\n" +
                       "    defined uses the current directory.");
    System.err.println("  - " + PREFIX_PROPERTY + ": Prefix of objects to process. If it is not defined all objects\n" +
                       "    are processed by the command.");
    System.err.println("  - " + KEY_PROPERTY + ": key of object to delete.");
    System.err.println("\nCommands:\n" +
                       "  - " + HELP_CMD + ": prints the usage message.\n" +
                       "  - " + LIST_CMD + ": lists the objects contained in the repository.\n" +
                       "  - " + DUMP_CMD + ": dumps the objects contained in the repository.\n" +
                       "  - " + EXTRACT_CMD + ": extracts the objects contained in the repository.\n" +
                       "  - " + DELETE_CMD + ": deletes the object associated to the key defined by "
                       + KEY_PROPERTY + " property.\n" +
                       "  - " + COMPACT_CMD + ": compacts the repository.\n" +
                       "  - " + REPAIR_CMD + ": repairs the repository.\n");
    System.err.println("  - Use -DLevelDB.useJavaImpl=true to force the use of Java version of LevelDB\n" +
                       "    to replace JNI version.");
  }

  /**
   * The implementation is chosen by the LevelDB.useJavaImpl property. The JNI factory is found by
   * class name and its static "factory" field is read through reflection. So a missing native
   * library surfaces here as a Throwable, which is wrapped in an IOException naming the
   * implementation that failed.
   */
  static void init() throws IOException {
    boolean useJavaImpl = false;
    try {
      useJavaImpl = Boolean.getBoolean("LevelDB.useJavaImpl");
      if (useJavaImpl) {
        System.err.println("Use LevelDB Java version");
        factory = Iq80DBFactory.factory;
      } else {
        Class<?> jniLevelDBFactoryClass = Tool.class.getClassLoader().loadClass("org.fusesource.leveldbjni.JniDBFactory");
        factory = (DBFactory) jniLevelDBFactoryClass.getField("factory").get(null);              
      }
    } catch (Throwable error) {
      throw new IOException("Cannot load LevelDB/" +
                            (useJavaImpl ? "Java" : "native") +
                            ": " + error.getMessage());
    }

    options = new Options();
    options.createIfMissing(false);
  }

  /**
   * Prints each matching key with its value length, then the count and total size. The
   * StringBuilder is never appended to, so the returned string is empty.
   */
  static String list(String prefix) throws IOException {
    StringBuilder strbuf = new StringBuilder();

    DBIterator iterator = db.iterator();
    try {
      byte[] prefixBytes = null;
      if (prefix != null) {
        prefixBytes = prefix.getBytes();
        // seek places the iterator at the first key not below the prefix in byte order. Keys
        // sharing the prefix are contiguous, so the loop below can stop at the first mismatch.
        // With prefix "ab" and keys "aa", "ab1", "ab2", "ac", it starts at "ab1", prints "ab1" and
        // "ab2", and breaks at "ac".
        iterator.seek(prefixBytes);
      }

      System.out.println("| List: " + path + "\n+---");

      int nbobject = 0;
      long totalsize = 0L;

      while (iterator.hasNext()) {
        // peekNext reads without advancing, so the iterator moves only through the next() call at
        // the end of the loop body.
        Map.Entry<byte[], byte[]> entry = iterator.peekNext();

        byte[] key = entry.getKey();
        if ((prefixBytes != null) && (startsWith(key, prefixBytes) == false)) {
          break;
        }
        nbobject += 1;

        int size = entry.getValue().length;
        // Kept as a long so that summing many int value lengths cannot overflow.
        totalsize += size;
        System.out.println(new String(key) + " (" + size + ")");

        iterator.next();
      }
      System.out.println("+--");
      System.out.println("| nb = " + nbobject + ", size = " + totalsize);
    } finally {
      iterator.close();
    }

    return strbuf.toString();
  }
  
  /**
   * Same prefix walk as list, but each entry gets a header line followed by its full value printed
   * through BinaryDump.dump.
   */
  static String dump(String prefix) throws IOException {
    StringBuilder strbuf = new StringBuilder();

    DBIterator iterator = db.iterator();
    try {
      byte[] prefixBytes = null;
      if (prefix != null) {
        prefixBytes = prefix.getBytes();
        iterator.seek(prefixBytes);
      }

      System.out.println("| Dump: " + path + "\n");

      int nbobject = 0;
      long totalsize = 0L;

      while (iterator.hasNext()) {
        Map.Entry<byte[], byte[]> entry = iterator.peekNext();

        byte[] key = entry.getKey();
        if ((prefixBytes != null) && (startsWith(key, prefixBytes) == false)) {
          break;
        }
        nbobject += 1;

        int size = entry.getValue().length;
        totalsize += size;
        System.out.println("+---\n" +
                           "| Dumps " + new String(key) + " (" + size + ")");
        System.out.print(BinaryDump.dump(entry.getValue(), 0, 0));

        iterator.next();
      }
      System.out.println("+--");
      System.out.println("| nb = " + nbobject + ", size = " + totalsize);
    } finally {
      iterator.close();
    }

    return strbuf.toString();
  }

  /**
   * Writes each matching value to a file whose relative path is the key. For key "a/b/c", dirName
   * is "a/b" and name is "c", giving extractDir/a/b/c. A key without '/' becomes a file directly
   * in extractDir.
   */
  static String extract(String prefix, String dpath) throws IOException {
    StringBuilder strbuf = new StringBuilder();

    DBIterator iterator = db.iterator();
    try {
      byte[] prefixBytes = null;
      if (prefix != null) {
        prefixBytes = prefix.getBytes();
        iterator.seek(prefixBytes);
      }

      File extractDir;
      // With no EXTRACT_DIRECTORY the current directory is used, and the header below then shows
      // "null" as the target.
      if (dpath == null) {
        extractDir = new File(".");
      } else {
        extractDir = new File(dpath);
          if (extractDir.exists()) {
              if (! extractDir.isDirectory()) {
        throw new IOException(dpath + " is not a directory");
      }
          } else {
              // mkdirs also creates any missing parent directories; it returns false if the
              // directory could not be created.
              if (! extractDir.mkdirs()) {
                  throw new IOException("can not create directory " + dpath);
              }
          }
    }

      System.out.println("| Extract: " + path + " to " + dpath + "\n+---");

      int nbobject = 0;
      long totalsize = 0L;

      while (iterator.hasNext()) {
        Map.Entry<byte[], byte[]> entry = iterator.peekNext();

        byte[] key = entry.getKey();
        if ((prefixBytes != null) && (startsWith(key, prefixBytes) == false)) {
          break;
        }
        nbobject += 1;

        int size = entry.getValue().length;
        totalsize += size;
        String name = new String(key);
        int idx = name.lastIndexOf('/');
        String dirName = null;
        if (idx != -1) {
          dirName = name.substring(0, idx);
          name = name.substring(idx + 1);
        }
        System.out.println("| Extract " + new String(key) + " (" + size + ")");
        File dir = extractDir;
        if (dirName != null) {
          dir = new File(extractDir, dirName);
        }
        File file = new File(dir, name);
        // Canonical paths resolve ".." and links, so a key like "../x" is rejected here. This
        // check runs before any directory for the key is created.
        if (! isInsideDirectory(extractDir, file)) {
          throw new IOException("can't extract " + new String(key) + " outside of " + extractDir.getPath());
        }
        if (dirName != null) {
          if (! dir.isDirectory() && ! dir.mkdirs()) {
            throw new IOException("can't create directory " + dirName);
          }
        }

        RandomAccessFile raf = null;
        try {
          raf = new RandomAccessFile(file, "rw");
          // "rw" creates the file if it is absent; truncating first ensures a shorter value leaves
          // no tail of the earlier file contents.
          raf.setLength(0L);
          raf.write(entry.getValue());
        } finally {
          // Closed in finally so that a failed write does not leave the file handle open.
          if (raf != null) {
            raf.close();
          }
        }
        iterator.next();
      }
      System.out.println("+--");
      System.out.println("| nb = " + nbobject + ", size = " + totalsize);
    } finally {
      iterator.close();
    }

    return strbuf.toString();
  }

  /**
   * Both paths are canonicalised, and a trailing separator is added to the base. Without it,
   * "/data/out" would wrongly match "/data/outside/x". The base directory itself does not count as
   * inside, since its canonical path has no trailing separator.
   */
  private static boolean isInsideDirectory(File base, File file) throws IOException {
    String basePath = base.getCanonicalPath();
    if (! basePath.endsWith(File.separator)) {
      basePath = basePath + File.separator;
    }
    return file.getCanonicalPath().startsWith(basePath);
  }

  /**
   * Compares only the first prefix.length bytes. An empty prefix always matches, and an array
   * shorter than the prefix never does.
   */
  static boolean startsWith(byte[] bytes, byte[] prefix) {
    int pl = prefix.length;
    if (bytes.length < pl) return false;
    int i = 0;
    // Runs exactly prefix.length times, with i walking from 0 upward while pl counts down.
    while (--pl >= 0) {
      if (bytes[i] != prefix[i]) return false;
      i += 1;
    }
    return true;
  }
}
