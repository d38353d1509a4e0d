// Stand-in for the maker's transaction log library (com.talvevik.txlog, not served by any registry).
package com.talvevik.txlog;

import java.io.Serializable;

/**
 * Name of an object kept in the transaction log. Its string value is the
 * name of the record in the store, and its text.
 */
public abstract class ObjectId implements Serializable {
  private static final long serialVersionUID = 1L;

  public abstract String getStringValue();

  public String toString() {
    return getStringValue();
  }

  public boolean equals(Object obj) {
    return (obj instanceof ObjectId) && getStringValue().equals(((ObjectId) obj).getStringValue());
  }

  public int hashCode() {
    return getStringValue().hashCode();
  }
}
