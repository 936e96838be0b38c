/*
 * Single cache identifier, PARAMETER, with a display label exposed by getDisplayName rather than
 * name().
 */
package com.zalbenex.plugins.jira.easyintegration.constant;

public enum EICacheEnum {
  PARAMETER("Parameter Cache");

  private String displayName;

  EICacheEnum(String displayName) {
    this.displayName = displayName;
  }

  public String getDisplayName() {
    return displayName;
  }
}
