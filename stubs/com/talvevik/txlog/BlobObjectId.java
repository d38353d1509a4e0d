// Stand-in for the maker's transaction log library (com.talvevik.txlog, not served by any registry).
package com.talvevik.txlog;

import java.nio.charset.StandardCharsets;

/**
 * Object name given as bytes; its string value maps each byte to one character.
 */
public class BlobObjectId extends ObjectId {
  private static final long serialVersionUID = 1L;

  private byte[] value;

  public BlobObjectId(byte[] value) {
    this.value = value;
  }

  public String getStringValue() {
    return new String(value, StandardCharsets.ISO_8859_1);
  }
}
