/*
 * Names two Confluence integration modes, each paired with a display label that getName returns
 * instead of the constant name.
 */
package com.zalbenex.plugins.jira.easyintegration.constant;

public enum ConfluenceIntegrationEnum {
  APPLICATION_LINK("Application Link"),
  CREDENTIAL("Credential");

  private String name;

  ConfluenceIntegrationEnum(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
