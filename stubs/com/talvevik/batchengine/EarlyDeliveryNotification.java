// Stand-in for the maker's batching engine (com.talvevik.batchengine, not served by any registry).
package com.talvevik.batchengine;

/**
 * A notification that may be delivered before the reaction that sends it commits.
 */
public interface EarlyDeliveryNotification {
  boolean isEarly();
}
