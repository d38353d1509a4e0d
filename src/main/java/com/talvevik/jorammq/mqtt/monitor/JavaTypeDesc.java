/*
 * Describes an MBean to publish over MQTT, using MBeanDesc's attribute and rate handling without
 * any changes.
 */
package com.talvevik.jorammq.mqtt.monitor;

import java.util.List;

import javax.management.ObjectName;

/**
 * Description of a Java type based MBean.
 */
public class JavaTypeDesc extends MBeanDesc {
  
  public JavaTypeDesc(String id, ObjectName jmxName, List<String> attributes, List<String> rates, String topicPrefix) throws Exception {
    super(id, jmxName, attributes, rates, topicPrefix);
  }
}
