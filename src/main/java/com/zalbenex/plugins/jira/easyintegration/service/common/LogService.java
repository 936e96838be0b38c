/*
 * Protected logging helpers that prefix messages with RCConstants.LOG_PRE and write them to one
 * static log4j logger named after LogService. Subclasses therefore log under that logger and not
 * their own class names. Trace and debug check the level first, so a Supplier message is built
 * only when that level is enabled. The info, warn, error and fatal Supplier variants call get()
 * every time and leave filtering to log4j.
 */
package com.zalbenex.plugins.jira.easyintegration.service.common;

import com.zalbenex.plugins.jira.easyintegration.constant.RCConstants;

import java.util.function.Supplier;

import org.apache.log4j.Logger;

public class LogService {
    private final static Logger log = Logger.getLogger(LogService.class);

    protected void trace(String message) {
        if (log.isTraceEnabled())
            log.trace(getMessageWithAipPrefix(message));
    }

    protected void trace(Supplier<String> message) {
        if (log.isTraceEnabled())
            log.trace(getMessageWithAipPrefix(message.get()));
    }

    protected void debug(String message) {
        if (log.isDebugEnabled())
            log.debug(getMessageWithAipPrefix(message));
    }

    protected void debug(Supplier<String> message) {
        if (log.isDebugEnabled())
            log.debug(getMessageWithAipPrefix(message.get()));
    }

    protected void info(String message) {
        log.info(getMessageWithAipPrefix(message));
    }

    protected void info(Supplier<String> message) {
        log.info(getMessageWithAipPrefix(message.get()));
    }

    protected void warn(Supplier<String> message) {
        log.warn(getMessageWithAipPrefix(message.get()));
    }

    protected void warn(String message) {
        log.warn(getMessageWithAipPrefix(message));
    }

    protected void error(Supplier<String> message) {
        log.error(getMessageWithAipPrefix(message.get()));
    }

    protected void error(String message) {
        log.error(getMessageWithAipPrefix(message));
    }

    /**
     * Unlike the prefixed helpers, this one writes the message as given and passes the throwable
     * so log4j prints its stack trace.
     */
    protected void error(String message, Throwable e) {
        log.error(message, e);
    }

    /**
     * The throwable is passed as the message object, so its string form is logged without the
     * prefix and without a stack trace.
     */
    protected void error(Throwable e) {
        log.error(e);
    }

    protected void fatal(Supplier<String> message) {
        log.fatal(getMessageWithAipPrefix(message.get()));
    }

    protected void fatal(String message) {
        log.fatal(getMessageWithAipPrefix(message));
    }

    private String getMessageWithAipPrefix(String message) {
        // For example, the message "sent" becomes LOG_PRE, one space, then "sent".
        return String.format("%s %s", RCConstants.LOG_PRE, message);
    }
}
