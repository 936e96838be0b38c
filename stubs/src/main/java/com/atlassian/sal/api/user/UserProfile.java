// Stand-in for the Atlassian SAL API UserProfile.
package com.atlassian.sal.api.user;

public interface UserProfile {
    UserKey getUserKey();
}
