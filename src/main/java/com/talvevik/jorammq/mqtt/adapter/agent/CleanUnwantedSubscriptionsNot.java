/*
 * A Notification naming a client and a list of wanted topic names, which addWanted can extend
 * after construction.
 */
package com.talvevik.jorammq.mqtt.adapter.agent;

import fr.dyade.aaa.agent.Notification;

import java.util.List;
import java.util.Vector;

public class CleanUnwantedSubscriptionsNot extends Notification {

  private static final long serialVersionUID = 113L;

  private String clientId;

  List<String> wanteds;

  public String getClientId() { 
    return clientId;
  }

  public List<String> getWanteds() {
    return wanteds;
  }

  public void addWanted(String topicName) {
    wanteds.add(topicName);
  }

  /**
   * Constructor used to clean subscriptions of the <code>MqttAgent</code>.
   */
  public CleanUnwantedSubscriptionsNot(String clientId) {
    this.clientId = clientId;
    this.wanteds = new Vector<String>();
  }

  public CleanUnwantedSubscriptionsNot(String clientId, List<String> wanteds) {
    this.clientId = clientId;
    // A null list is replaced by an empty Vector, while a non-null list is kept as given, so
    // addWanted appends to the caller's own list.
    if (wanteds == null)
      this.wanteds = new Vector<String>();
    else
      this.wanteds = wanteds;
  }
}
