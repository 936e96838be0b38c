/*
 * Formats Date and Timestamp values in the JVM default time zone, using a pattern that ofPattern
 * must set beforehand on the same instance.
 */
package com.zalbenex.plugins.jira.easyintegration.util;

import java.sql.Timestamp;
import java.time.ZoneId;
import java.util.Date;

public class DateTimeFormatter {
    private String pattern;

    public DateTimeFormatter ofPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    public String format(Date time) {
        if(null == time)
            return null;

        return java.time.format.DateTimeFormatter
                .ofPattern(pattern)
                .withZone(ZoneId.systemDefault())
                .format(time.toInstant());
    }

    public String format(Timestamp time) {
        // The cast selects the Date overload; without it this method would call itself.
        return format((Date)time);
    }
}
