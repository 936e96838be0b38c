// Stand-in for UPM's PluginLicense API.
package com.atlassian.upm.api.license.entity;

public interface PluginLicense {
    boolean isValid();
}
