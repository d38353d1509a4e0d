/*
 * Declares six void operations that each take a single name string, with an interface name ending
 * in MBean as JMX standard MBeans use.
 */
package com.talvevik.jorammq.logging;

public abstract interface LoggingActivatorMBean
{
	public abstract void debug(String name);
	public abstract void info(String name);
	public abstract void warn(String name);
	public abstract void error(String name);
	public abstract void fatal(String name);
	public abstract void clear(String name);
}
