/*
 * Holds an ordered list of name/value string pairs in two parallel lists, where index i of names
 * matches index i of values, with duplicate names kept. toByteArray writes each pair as two
 * length-prefixed UTF-8 strings in a row. fromByteArray reads such a buffer back, so the two
 * round-trip the same pairs in the same order.
 */
package com.talvevik.jorammq.mqtt.codec;

import java.io.IOException;
import java.util.ArrayList;

import org.fusesource.hawtbuf.DataByteArrayOutputStream;
import org.fusesource.hawtbuf.UTF8Buffer;

/**
 * Utility class
 */
public class StringPairList {

  /**
   * Both lists grow together through add; size and isEmpty read only names and rely on the two
   * lists having equal length.
   */
  ArrayList<String> names;
  ArrayList<String> values;

  public StringPairList() {
    names = new ArrayList<String>();
    values = new ArrayList<String>();
  }

  /**
   * Adopts the lists built by fromByteArray as they are, without copying.
   */
  private StringPairList(ArrayList<String> names, ArrayList<String> values) {
    this.names = names;
    this.values = values;
  }

  public void add(String name, String value) {
    names.add(name);
    values.add(value);
  }

  public String getName(int index) {
    return names.get(index);
  }

  public String getValue(int index) {
    return values.get(index);
  }

  public boolean isEmpty() {
    return names.isEmpty();
  }

  public int size() {
    return names.size();
  }

  public byte[] toByteArray() throws IOException {
    // 500 is only the starting capacity of the output stream.
    try (DataByteArrayOutputStream osh = new DataByteArrayOutputStream(500)) {
      for (int i = 0; i < names.size(); i++) {
        MessageSupport.writeUTF(osh, UTF8Buffer.utf8(names.get(i)));
        MessageSupport.writeUTF(osh, UTF8Buffer.utf8(values.get(i)));
      }
      osh.flush();

      return osh.toBuffer().toByteArray();
    }
  }

  public static StringPairList fromByteArray(byte[] buffer) throws IOException {
    final ArrayList<String> names = new ArrayList<String>();
    final ArrayList<String> values = new ArrayList<String>();

    try (EnhancedDataByteArrayInputStream is =
             new EnhancedDataByteArrayInputStream(buffer)) {
      // Reads whole pairs until the position reaches the end of the array; an empty array gives an
      // empty list.
      while (is.getPos() < buffer.length) {
        names.add(MessageSupport.readUTF(is).toString());
        values.add(MessageSupport.readUTF(is).toString());
      }
    }
    return new StringPairList(names, values);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("StringPairList [");
    for (int i = 0; i < names.size(); i++) {
      builder.append('(');
      builder.append(names.get(i));
      builder.append(", ");
      builder.append(values.get(i));
      builder.append(')');
    }
    builder.append("]");
    return builder.toString();
  }
}
