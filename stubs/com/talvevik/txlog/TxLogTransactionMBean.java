// Stand-in for the maker's transaction log library (com.talvevik.txlog, not served by any registry).
package com.talvevik.txlog;

import fr.dyade.aaa.util.TransactionMBean;

/**
 * The JMX view that the agent server registers for its transaction.
 */
public interface TxLogTransactionMBean extends TransactionMBean {}
