/*
 * Describes a client MBean. When a read finds no instance, it asks the JMX helper to enable the
 * client MBean for this id and host, then retries once.
 */
package com.talvevik.jorammq.mqtt.monitor;

import com.talvevik.jorammq.mqtt.JoramMQJmxHelper;

import java.util.List;

import javax.management.ObjectName;

public class MqttClientDesc extends MBeanDesc {

  public MqttClientDesc(String id, ObjectName jmxName,
      List<String> attributes, List<String> rates, String topicPrefix) throws Exception {
    super(id, jmxName, attributes, rates, topicPrefix);
  }
  
  @Override
  protected void findInstance() throws Exception {
    JoramMQJmxHelper.getHelper().enableClientMBean(getJmxName().getKeyProperty("host"), getId());
  }
}
