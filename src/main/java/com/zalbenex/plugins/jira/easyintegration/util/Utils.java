/*
 * Escapes a string for use inside a JSON string literal, using json-simple.
 */
package com.zalbenex.plugins.jira.easyintegration.util;

import org.json.simple.JSONObject;

public class Utils {
    public String jsonEscape(String s) {
        return JSONObject.escape(s);
    }
}
