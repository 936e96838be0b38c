// Stand-in Jira host: the users admin/admin (administrator) and user/user, the caller of the current
// request, and SAL's and Jira's user services and login URI over them.
package standin;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class StandInUsers implements UserManager, com.atlassian.jira.user.util.UserManager,
        JiraAuthenticationContext, LoginUriProvider {

    public static class User implements ApplicationUser, UserProfile {
        private final String name;
        private final boolean admin;

        User(String name, boolean admin) {
            this.name = name;
            this.admin = admin;
        }

        /**
         * Jira keeps a user's key apart from the name, which can change, but here the key is
         * always the name.
         */
        public String getKey() {
            return name;
        }

        public String getName() {
            return name;
        }

        public UserKey getUserKey() {
            return new UserKey(name);
        }
    }

    private static final Map<String, User> USERS = Map.of("admin", new User("admin", true), "user", new User("user", false));

    private final ThreadLocal<User> current = new ThreadLocal<>();
    private final String baseUrl;

    public StandInUsers(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * The user whose password matches, or null.
     */
    public User authenticate(String name, String password) {
        return name != null && name.equals(password) ? USERS.get(name) : null;
    }

    public void setCurrent(User user) {
        current.set(user);
    }

    public User getRemoteUser() {
        return current.get();
    }

    public UserKey getRemoteUserKey() {
        return current.get() == null ? null : current.get().getUserKey();
    }

    public boolean isAdmin(UserKey userKey) {
        User user = USERS.get(userKey.getStringValue());
        return user != null && user.admin;
    }

    /**
     * In Jira a system administrator is a narrower role than an administrator, but here both
     * checks give the same answer, so admin passes both and user passes neither.
     */
    public boolean isSystemAdmin(UserKey userKey) {
        return isAdmin(userKey);
    }

    public ApplicationUser getUserByKey(String key) {
        return key == null ? null : USERS.get(key);
    }

    public ApplicationUser getLoggedInUser() {
        return current.get();
    }

    public URI getLoginUri(URI returnUri) {
        return URI.create(baseUrl + "/login.jsp?os_destination="
                + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
    }
}
