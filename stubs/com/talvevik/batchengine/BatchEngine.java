// Stand-in for the maker's batching engine (com.talvevik.batchengine, not served by any registry):
// notifications are handed to the Joram channel one by one.
package com.talvevik.batchengine;

import fr.dyade.aaa.agent.AgentId;
import fr.dyade.aaa.agent.Channel;
import fr.dyade.aaa.agent.Notification;

/**
 * Sends notifications to agents from threads outside agent reactions.
 */
public class BatchEngine {
  /**
   * Sends the notification to its agent, then runs the callback if there is one.
   */
  public void push(AgentId to, Notification not, Runnable callback) {
    Channel.sendTo(to, not);
    if (callback != null) callback.run();
  }
}
