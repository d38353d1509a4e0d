/*
 * Checks the order of incoming payloads that carry a fixed 64-bit marker at byte 40 and a
 * stream-tagged sequence number at byte 48 after the payload start. For each stream, check keeps
 * the next sequence number it expects in a 256-entry array that it creates on first use. It logs
 * each payload as handled, restarted or out of order, and then expects the received number plus
 * one. When a specific debug logger is enabled, a gap on a QoS above at-most-once ends the JVM.
 */
package com.talvevik.jorammq.mqtt.adapter;

import com.talvevik.jorammq.mqtt.codec.QoS;

import fr.dyade.aaa.common.Debug;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public final class FlowChecker {
  private Logger tracker;

  /**
   * Read once when the class loads: the switch is on only if this named logger is enabled at
   * DEBUG.
   */
  private static boolean exitOnBadOrder = Debug.getLogger("com.talvevik.jorammq.mqtt.adapter.FlowChecker.exitOnBadOrder").isLoggable(BasicLevel.DEBUG);

  private static long magic = 5363631443992727872L;

  /**
   * Reads eight bytes little-endian, so array[offset] is the lowest byte. The top byte needs no
   * mask because shifting it by 56 discards any sign-extension bits.
   */
  private static long readLong(byte[] array, int offset) {
    long data;
    data = (long) array[offset+7] << 56
         | (((long) array[offset+6]) & 0xff) << 48
         | (((long) array[offset+5]) & 0xff) << 40
         | (((long) array[offset+4]) & 0xff) << 32
         | (((long) array[offset+3]) & 0xff) << 24
         | (((long) array[offset+2]) & 0xff) << 16
         | (((long) array[offset+1]) & 0xff) << 8
         |  ((long) array[offset]) & 0xff;
    return data;
  }

  private long[] streamCounters = null;

  /** Prefix of the log messages. **/
  private String marker;

  public FlowChecker(String marker, Logger tracker) {
    this.marker = marker;
    this.tracker = tracker;
  }

  public void check(byte[] payload, int  beg, int len, QoS qos, short id) {
    if (streamCounters == null) {
      streamCounters = new long[256];
    }

    // Requiring len >= 64 keeps both eight-byte reads, at beg+40 and beg+48, inside the payload's
    // len bytes.
    if (len >= 64 && magic == readLong(payload, beg+40)) {
      long counter = readLong(payload, beg+48);
      // The top byte is the stream and the low 56 bits are the sequence. For example,
      // 0x0300000000000007 gives stream 3 and sequence 7.
      int streamNum = (int) ((counter >>> 56) & 0xFF);
      counter = counter & 0x00FFFFFFFFFFFFFFL;

      if (counter == 0) {
        streamCounters[streamNum] = 0;
        tracker.log(BasicLevel.INFO,       marker + " First message from stream " + streamNum + " (reset counter to 0)" + " -> " + id);
      }

      // A zero entry adopts whatever number arrives, so a stream first seen mid-sequence is not
      // reported as out of order.
      if (streamCounters[streamNum] == 0) {
        streamCounters[streamNum] = counter;
        tracker.log(BasicLevel.INFO, marker + " restart stream " + streamNum + " fix counter to " + counter  + " -> " + id);
      }

      if (counter != streamCounters[streamNum]) {
        if (tracker.isLoggable(BasicLevel.DEBUG)) {
          tracker.log(BasicLevel.INFO, marker + " bad order #" + streamNum + '.' + counter + " waiting #" + streamCounters[streamNum] + " -> " + id, new Exception());
        } else {
          tracker.log(BasicLevel.INFO, marker + " bad order #" + streamNum + '.' + counter + " waiting #" + streamCounters[streamNum] + " -> " + id);
        }
        // The JVM exits only for a real gap. If 5 is expected and 4 arrives, then 5 == 4+1 and 4
        // repeats the previous number, so no exit. If 7 arrives, 5 != 8 and the process stops.
        if (FlowChecker.exitOnBadOrder && qos != QoS.AT_MOST_ONCE && streamCounters[streamNum] != counter + 1) {
          System.exit(-1);
        }
      } else {
        tracker.log(BasicLevel.INFO, marker + " handles #" + streamNum + '.' + counter + " -> " + id);
      }
      // Resynchronizes to the received number even after a mismatch, so one gap is reported only
      // once.
      streamCounters[streamNum] = counter + 1;
    }
  }
}
