/*
 * Each constant binds a page to its Velocity template path under templates/pages, read through the
 * public path field rather than a getter.
 */
package com.zalbenex.plugins.jira.easyintegration.constant;

/*
    define your pages and their paths here.
*/
public enum Pages {
    Confluence("templates/pages/confluence.vm"),
    Credentials("templates/pages/credentials.vm"),
    RestCalls("templates/pages/rest-calls.vm"),
    FailedCalls("templates/pages/failed-calls.vm"),
    Listeners("templates/pages/listener.vm"),
    Settings("templates/pages/settings.vm");

    public String path;

    private Pages(String path) {
        this.path = path;
    }

}
