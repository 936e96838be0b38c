/*
 * Catalogue of stored parameters: each constant pairs a display name with a ParameterType group,
 * and may add a default value and a description. Constants built with the two-argument constructor
 * leave defaultValue and description null, so FAILED_REST_CALL_LIMIT is the only entry with a
 * default.
 */
package com.zalbenex.plugins.jira.easyintegration.constant;

public enum ParameterEnum {

  CREDENTIAL_PASSPHRASE("Credential Passphrase", ParameterType.CREDENTIAL),
  CONFLUENCE_BASE_URL("Base Url", ParameterType.CONFLUENCE_INTEGRATION),
  CONFLUENCE_USERNAME("Username", ParameterType.CONFLUENCE_INTEGRATION),
  CONFLUENCE_PASSWORD("Password", ParameterType.CONFLUENCE_INTEGRATION),
  /**
   * The default is RCConstants.DEFAULT_FAIL_REST_CALL_LIMIT turned into text, so it reads "5".
   */
  FAILED_REST_CALL_LIMIT("Failed REST Call Limit", ParameterType.OTHER, RCConstants.DEFAULT_FAIL_REST_CALL_LIMIT.toString(), "Define the retry limit of failed REST calls");

  private ParameterType parameterType;
  private String displayName;
  private String defaultValue;
  private String description;

  ParameterEnum(String displayName, ParameterType parameterType, String defaultValue, String description) {
    this.parameterType = parameterType;
    this.displayName = displayName;
    this.defaultValue = defaultValue;
    this.description = description;
  }

  ParameterEnum(String displayName, ParameterType parameterType) {
    this.parameterType = parameterType;
    this.displayName = displayName;
  }

  public ParameterType getParameterType() {
    return parameterType;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Each constant above belongs to exactly one of these groups, and OTHER holds only
   * FAILED_REST_CALL_LIMIT.
   */
  public enum ParameterType {
    CONFLUENCE_INTEGRATION,
    CREDENTIAL,
    OTHER
  }
}
