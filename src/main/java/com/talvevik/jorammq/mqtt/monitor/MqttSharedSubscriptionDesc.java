/*
 * Describes a shared subscription to monitor; before use, findInstance asks the broker helper to
 * enable its MBean.
 */
package com.talvevik.jorammq.mqtt.monitor;

import com.talvevik.jorammq.mqtt.JoramMQJmxHelper;

import java.util.List;

import javax.management.ObjectName;

public class MqttSharedSubscriptionDesc extends MBeanDesc {
  public MqttSharedSubscriptionDesc(String id,
                                    ObjectName jmxName,
                                    List<String> attributes,
                                    List<String> rates,
                                    String topicPrefix) throws Exception {
    super(id, jmxName, attributes, rates, topicPrefix);
  }

  /**
   * Passes the host key from the JMX name and the unmodified subscription id.
   */
  protected void findInstance() throws Exception {
    JoramMQJmxHelper.getHelper().enableSharedSubscriptionMBean(getJmxName().getKeyProperty("host"),
                                                               getId());
  }
}
