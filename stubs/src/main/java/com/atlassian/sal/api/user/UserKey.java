// Stand-in for the Atlassian SAL API UserKey.
package com.atlassian.sal.api.user;

public class UserKey {
    private final String key;

    /**
     * Accepts null, which SAL's UserKey rejects.
     */
    public UserKey(String key) {
        this.key = key;
    }

    public String getStringValue() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserKey && key.equals(((UserKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
