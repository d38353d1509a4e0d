package com.talvevik.jorammq.mqtt.accesscontrol;

/**
 * Management view of the access control, registered by init() and unregistered by close(). The
 * failure counters accumulate from construction and are never reset.
 */
public interface DefaultMqttAccessControlMBean {
  /**
   * Returns <code>true</code> if the access control has been initialized (configuration files correctly parsed).
   * 
   * @see DefaultMqttAccessControl#init()
   */
  public boolean isInitialized();

  /**
   * @return the password file path, set by property "com.talvevik.jorammq.mqtt.accesscontrol.password.file"
   * @see DefaultMqttAccessControl#getPasswordFilePath()
   */
  public String getPasswordFilePath();
  
  /**
   * @return the ACL file path, set by property "com.talvevik.jorammq.mqtt.accesscontrol.acl.file"
   * @see DefaultMqttAccessControl#getAclFilePath()
   */
  public String getAclFilePath();

  /**
   * @return the update period, set by property "com.talvevik.jorammq.mqtt.accesscontrol.update.period"
   * @see DefaultMqttAccessControl#getUpdatePeriod()
   */
  public int getUpdatePeriod();
  /**
   * @see DefaultMqttAccessControl#setUpdatePeriod(int)
   */
  public void setUpdatePeriod(int updatePeriod);
  
  /**
   * @see DefaultMqttAccessControl#getFailedConnect()
   */
  public int getFailedConnect();
  
  /**
   * @see DefaultMqttAccessControl#getFailedSubscribe()
   */
  public int getFailedSubscribe();

  /**
   * @see DefaultMqttAccessControl#getFailedPublish()
   */
  public int getFailedPublish();
}
