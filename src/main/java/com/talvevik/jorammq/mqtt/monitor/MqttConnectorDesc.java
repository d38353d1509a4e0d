/*
 * Describes a connector MBean, published entirely through MBeanDesc's attribute and rate handling.
 */
package com.talvevik.jorammq.mqtt.monitor;

import java.util.List;

import javax.management.ObjectName;

public class MqttConnectorDesc extends MBeanDesc {

  public MqttConnectorDesc(String id, ObjectName jmxName, List<String> attributes, List<String> rates, String topicPrefix) throws Exception {
    super(id, jmxName, attributes, rates, topicPrefix);
  }
}
