package com.zalbenex.plugins.jira.easyintegration.license;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

/**
 * Valid only when the host's licence manager holds a licence for the plug-in and it is valid.
 */
public class LicenseValidator {

    private final PluginLicenseManager pluginLicenseManager;

    public LicenseValidator(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public boolean isValid() {
        return pluginLicenseManager.getLicense().map(PluginLicense::isValid).orElse(false);
    }

    public boolean isNotValid() {
        return !isValid();
    }
}
