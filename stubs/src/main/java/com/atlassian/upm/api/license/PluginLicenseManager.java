// Stand-in for UPM's PluginLicenseManager API: the host's licence manager.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.Optional;

public interface PluginLicenseManager {
    Optional<PluginLicense> getLicense();
}
