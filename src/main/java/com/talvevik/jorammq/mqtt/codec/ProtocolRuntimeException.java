/*
 * An unchecked wrapper keeping the message and its cause, created only within this package.
 */
package com.talvevik.jorammq.mqtt.codec;

public class ProtocolRuntimeException extends RuntimeException {

	ProtocolRuntimeException(String message, Exception exc) {
		super(message, exc);
	}
}
