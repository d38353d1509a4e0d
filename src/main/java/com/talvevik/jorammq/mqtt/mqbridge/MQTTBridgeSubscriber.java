package com.talvevik.jorammq.mqtt.mqbridge;

/**
 * MQTT side of a stream, built with the shared queue. ack is called for each message once it has
 * been forwarded.
 */
public interface MQTTBridgeSubscriber extends MQTTBridgeSubscriberMBean {

  /**
   * Starts the subscriber.
   */
  @Override
  public void start();

  /**
   * Stops the subscriber.
   */
  @Override
  public void stop();

  /**
   * Closes the subscriber.
   */
  public void close();

  // Acknowledges the given forwarded message
  public void ack(BridgeMessage message) throws Exception;
}
