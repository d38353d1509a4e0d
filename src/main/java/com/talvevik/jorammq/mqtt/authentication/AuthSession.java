/*
 * Answers a CONNECT, and AUTH frames sent under that CONNECT, with AuthData outcomes.
 */
package com.talvevik.jorammq.mqtt.authentication;

import com.talvevik.jorammq.mqtt.codec.AUTH;
import com.talvevik.jorammq.mqtt.codec.CONNECT;

public interface AuthSession {
    AuthData onConnect(CONNECT connect);
    AuthData onAuth(CONNECT connect, AUTH auth);
}
