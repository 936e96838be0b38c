/*
 * Shared constants: log prefix, plugin key, a Velocity context key, a JSON template path, a
 * display limit, license status texts and a field delimiter.
 */
package com.zalbenex.plugins.jira.easyintegration.constant;

public class RCConstants {

  public static String LOG_PRE = "[Rest Caller for JIRA Plugin] ";

  public static String PLUGIN_KEY = "plugin.easyintegration";

  public static final String VELOCITY_URL = "RIFJ_URL";

  public static final String TEMPLATE_CONFLUENCE_PAGE_CREATE = "/templates/rest/create-confluence-page.json";

  public static final int MAX_DISPLAYED_REST_LOGS = 1000;

  public static final String VALID_LICENSE = "Valid License";

  public static final String EXPIRED_LICENSE = "EXPIRED";

  public static final String NO_LICENSE = "No Valid License Installed";

  public static final String CF_DELIMITER = "@@@";

  /**
   * Declared as Integer, not int, so ParameterEnum can call toString on it.
   */
  public static final Integer DEFAULT_FAIL_REST_CALL_LIMIT = 5;
}
