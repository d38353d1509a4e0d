/*
 * Checked exception with no members beyond those inherited from Exception.
 */
package com.talvevik.jorammq.mqtt.adapter;

class MqttAdapterClosingException extends Exception {
}
