// Stand-in for the Jira API ErrorCollection: errors of named fields and general error messages.
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In Jira, ErrorCollection is an interface that SimpleErrorCollection implements; here it is a
 * class.
 */
public class ErrorCollection {
    private final Map<String, String> errors = new HashMap<>();
    private final List<String> errorMessages = new ArrayList<>();

    public void addError(String field, String message) {
        errors.put(field, message);
    }

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public boolean hasAnyErrors() {
        return !errors.isEmpty() || !errorMessages.isEmpty();
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public Collection<String> getErrorMessages() {
        return errorMessages;
    }
}
