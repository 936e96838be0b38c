/*
 * Active Objects entity storing a named credential's username and password as string columns, with
 * its id inherited from Entity.
 */
package com.zalbenex.plugins.jira.easyintegration.entity;

import net.java.ao.Entity;

public interface EICredential extends Entity {

  String getCredentialName();

  void setCredentialName(String credentialName);

  String getUsername();

  void setUsername(String username);

  String getPassword();

  void setPassword(String password);

}
