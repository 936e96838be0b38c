/*
 * Answers permission checks for Jira users through the SAL UserManager. An ADMIN requirement needs
 * an administrator or system administrator, and any other requirement only needs a non-null user
 * key.
 */
package com.zalbenex.plugins.jira.easyintegration.service;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.zalbenex.plugins.jira.easyintegration.constant.UserAuthEnum;
import com.zalbenex.plugins.jira.easyintegration.service.common.AbstractService;

/*
* Validate user permission
* */
public class AuthService extends AbstractService {

    private final UserManager userManager;

    public AuthService(UserManager userManager) {
        this.userManager = userManager;
    }

    public boolean authorize(UserKey userKey, UserAuthEnum auth) {
        if (auth == UserAuthEnum.ADMIN) {
            return isAdmin(userKey);
        } else {
            // Every level other than ADMIN passes for any identified user; a null key stands for
            // an anonymous caller and is refused.
            return (null != userKey);
        }
    }

    public boolean isAdmin(UserKey userKey) {
        // The null check runs first, so UserManager is never asked about an anonymous caller and a
        // null key yields false.
        return userKey != null && (userManager.isAdmin(userKey) || userManager.isSystemAdmin(userKey));
    }

    /**
     * Whether the user of the current request is an administrator; false for anonymous requests.
     */
    public boolean isRemoteUserAdmin() {
        return isAdmin(userManager.getRemoteUserKey());
    }
}
