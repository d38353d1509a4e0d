/*
 * Factory for authentication sessions; initiate may fail with any exception.
 */
package com.talvevik.jorammq.mqtt.authentication;

public interface AuthPlugin {
    AuthSession initiate() throws Exception;
}
