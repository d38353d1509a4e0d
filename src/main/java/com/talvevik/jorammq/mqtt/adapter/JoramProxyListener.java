/*
 * Callback contract that JoramConnectionContext uses to hand proxy replies and errors to its
 * owner.
 */
package com.talvevik.jorammq.mqtt.adapter;

import org.objectweb.joram.shared.client.AbstractJmsReply;
import org.objectweb.joram.shared.excepts.MomException;

public interface JoramProxyListener {

  void onReply(AbstractJmsReply reply);

  void onError(MomException exception);

}
