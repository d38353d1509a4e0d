/*
 * Stand-in for Joram's JMX server class (com.scalagent.jmx.JMXServer), which Joram's MXWrapper
 * loads by default and which no registry serves: it registers the MBeans in the platform MBean
 * server, so that JConsole, the shell and the monitor see them.
 */
package com.scalagent.jmx;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import fr.dyade.aaa.util.management.MXServer;

public class JMXServer implements MXServer {
  private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

  public void registerMBean(Object bean, String name) throws Exception {
    server.registerMBean(bean, new ObjectName(name));
  }

  public void unregisterMBean(String name) throws Exception {
    server.unregisterMBean(new ObjectName(name));
  }

  public Object getAttribute(String name, String attribute) throws Exception {
    return server.getAttribute(new ObjectName(name), attribute);
  }

  public List<String> getAttributeNames(String name) throws Exception {
    List<String> names = new ArrayList<String>();
    for (MBeanAttributeInfo info : server.getMBeanInfo(new ObjectName(name)).getAttributes())
      names.add(info.getName());
    return names;
  }

  public Set<String> queryNames(String name) throws Exception {
    Set<String> names = new HashSet<String>();
    for (ObjectName objName : server.queryNames(new ObjectName(name), null))
      names.add(objName.getCanonicalName());
    return names;
  }
}
