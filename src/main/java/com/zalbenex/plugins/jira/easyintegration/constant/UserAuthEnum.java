package com.zalbenex.plugins.jira.easyintegration.constant;

/*
* define "User Types" for authorization here
* */
public enum UserAuthEnum {
    /**
     * Two levels: administrators only, or any logged-in user.
     */
    ADMIN, LOGGEDIN;
}
