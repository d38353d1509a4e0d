/*
 * Describes an MBean published with MBeanDesc's unchanged handling, including its empty instance
 * lookup hook.
 */
package com.talvevik.jorammq.mqtt.monitor;

import java.util.List;

import javax.management.ObjectName;

public class MqttClientManagerDesc extends MBeanDesc {

  public MqttClientManagerDesc(String id, ObjectName jmxName,
      List<String> attributes, List<String> rates, String topicPrefix) throws Exception {
    super(id, jmxName, attributes, rates, topicPrefix);
  }
}
