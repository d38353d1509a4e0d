/*
 * The three MQTT delivery levels, in order; PUBREL sets AT_LEAST_ONCE.
 */
package com.talvevik.jorammq.mqtt.codec;

public enum QoS {
	@SuppressWarnings("javadoc")
	AT_MOST_ONCE,
	@SuppressWarnings("javadoc")
	AT_LEAST_ONCE,
	@SuppressWarnings("javadoc")
	EXACTLY_ONCE
}
