/*
 * Unchecked error for configuration problems; noSuchFileFound gives one whose message names the
 * path, so "a/b.json" yields "No such file found: a/b.json".
 */
package com.zalbenex.plugins.jira.easyintegration.error;

public class ConfigException extends RuntimeException {

    public ConfigException(String message) {
        super(message);
    }

    public static ConfigException noSuchFileFound(String filePath) {
        return new ConfigException(String.format("No such file found: %s", filePath));
    }
}
