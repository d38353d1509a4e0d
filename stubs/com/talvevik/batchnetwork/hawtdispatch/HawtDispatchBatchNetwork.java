// Stand-in for the maker's network (com.talvevik.batchnetwork, not served by any registry):
// Joram's stock PoolNetwork under the name that the cluster configuration uses.
package com.talvevik.batchnetwork.hawtdispatch;

import fr.dyade.aaa.agent.PoolNetwork;

/**
 * Network between the servers of a cluster.
 */
public class HawtDispatchBatchNetwork extends PoolNetwork {
  public HawtDispatchBatchNetwork() throws Exception {
    super();
  }
}
