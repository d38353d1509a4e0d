// Stand-in for the maker's transaction log library (com.talvevik.txlog, not served by any registry).
package com.talvevik.txlog;

/**
 * Object name given as a string.
 */
public class StringObjectId extends ObjectId {
  private static final long serialVersionUID = 1L;

  private String value;

  public StringObjectId(String value) {
    this.value = value;
  }

  public String getStringValue() {
    return value;
  }
}
