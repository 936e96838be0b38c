/*
 * Wraps a log4j Logger so that every message carries the RCConstants.LOG_PRE prefix. It has
 * overloads for plain strings, strings with a throwable, and messages built lazily through a
 * Supplier. Instances come from the no-argument constructor or the two static getEILogger
 * factories, and getLogger exposes the wrapped logger.
 */
package com.zalbenex.plugins.jira.easyintegration.util;

import com.zalbenex.plugins.jira.easyintegration.constant.RCConstants;

import java.util.function.Supplier;

import org.apache.log4j.Logger;

/**
 * RC Logger wrapper
 */
public class EILogger {
    private Logger logger;

    public EILogger() {
        // getClass() gives the runtime class, so a subclass logs under its own name rather than
        // EILogger.
        logger = Logger.getLogger(getClass());
    }

    private EILogger(Logger logger) {
        this.logger = logger;
    }

    public static EILogger getEILogger(Logger logger) {
        return new EILogger(logger);
    }

    public static EILogger getEILogger(Class clazz) {
        return new EILogger(Logger.getLogger(clazz));
    }

    public void trace(String message) {
        logger.trace(RCConstants.LOG_PRE + message);
    }

    public void trace(String message, Throwable t) {
        logger.trace(RCConstants.LOG_PRE + message, t);
    }

    /**
     * The supplier runs only when trace is enabled, so building an expensive message is skipped
     * otherwise.
     */
    public void trace(Supplier<String> message) {
        if(logger.isTraceEnabled()) {
            trace(message.get());
        }
    }

    public void trace(Supplier<String> message, Throwable t) {
        if(logger.isTraceEnabled()) {
            trace(message.get(), t);
        }
    }

    /**
     * The debug string overloads check the level before adding the prefix, and the supplier
     * versions below check it again through these overloads.
     */
    public void debug(String message) {
        if(logger.isDebugEnabled()) {
            logger.debug(RCConstants.LOG_PRE + message);
        }
    }

    public void debug(String message, Throwable t) {
        if(logger.isDebugEnabled()) {
            logger.debug(RCConstants.LOG_PRE + message, t);
        }
    }

    public void debug(Supplier<String> message) {
        if(logger.isDebugEnabled()) {
            debug(message.get());
        }
    }

    public void debug(Supplier<String> message, Throwable t) {
        if(logger.isDebugEnabled()) {
            debug(message.get(), t);
        }
    }

    public void info(String message) {
        logger.info(RCConstants.LOG_PRE + message);
    }

    public void warn(String message) {
        logger.warn(RCConstants.LOG_PRE + message);
    }

    public void warn(String message, Throwable t) {
        logger.warn(RCConstants.LOG_PRE + message, t);
    }

    /**
     * Unlike trace and debug, the warn, error and fatal supplier overloads call the supplier
     * unconditionally, even when that level is disabled.
     */
    public void warn(Supplier<String> message) {
        warn(message.get());
    }

    public void warn(Supplier<String> message, Throwable t) {
        warn(message.get(), t);
    }

    public void error(String message) {
        logger.error(RCConstants.LOG_PRE + message);
    }

    public void error(String message, Throwable t) {
        logger.error(RCConstants.LOG_PRE + message, t);
    }

    public void error(Supplier<String> message) {
        error(message.get());
    }

    public void error(Supplier<String> message, Throwable t) {
        error(message.get(), t);
    }

    public void fatal(String message) {
        logger.fatal(RCConstants.LOG_PRE + message);
    }

    public void fatal(String message, Throwable t) {
        logger.fatal(RCConstants.LOG_PRE + message, t);
    }

    public void fatal(Supplier<String> message) {
        fatal(message.get());
    }

    public void fatal(Supplier<String> message, Throwable t) {
        fatal(message.get(), t);
    }

    public Logger getLogger() {
        return logger;
    }
}
