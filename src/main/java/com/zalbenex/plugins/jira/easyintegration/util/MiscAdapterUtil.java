package com.zalbenex.plugins.jira.easyintegration.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class MiscAdapterUtil {
    /**
     * Joins a header name to its value within one line; lines are joined with "\n".
     */
    private static final String HEADER_KEY_VALUE_SEPARATOR = "@@=@@";

    /**
     * Converts {{key}} placeholders that are not preceded by a backslash
     * into Velocity references of the form ${key}.
     *
     * @param body message body
     * @return body with placeholders in Velocity format.
     */
    public static String replaceDoubleCurlyBracketToVelocityFormat(String body) {
        // Null, as from an argument the post function was saved without, stays null.
        if (body == null) {
            return null;
        }
        // The lookbehind skips a placeholder preceded by a backslash; a key cannot contain "{".
        Pattern PARAM_PATTERN = Pattern.compile("(?<!\\\\)\\{\\{([^{]*)}}");
        Matcher matcher = PARAM_PATTERN.matcher(body);

        // Example: "{{a}}-\\{{a}}" becomes "${a}-\\{{a}}"; only the matched occurrences change.
        return matcher.replaceAll("\\${$1}");
    }

    public static String convertHeadersMapToString(Map<String, String> headers) {
        // Example: {Accept=json} becomes "Accept@@=@@json"; convertHeadersStringToMap reads this
        // format back.
        return headers.entrySet().stream().map(entry -> entry.getKey() + HEADER_KEY_VALUE_SEPARATOR + entry.getValue())
                .collect(Collectors.joining("\n"));
    }

    public static Map<String, String> convertHeadersStringToMap(String headers) {
        // Null or empty input gives null, not an empty map.
        if (StringUtils.isEmpty(headers)) {
            return null;
        }

        Map<String, String> map = new HashMap<>();

        Arrays.stream(headers.split("\n")).forEach(item -> {
            // split takes a regex, but the separator has no metacharacters, so it matches
            // literally. Each line needs the separator; an empty value is kept.
            String[] keyAndVal = item.split(HEADER_KEY_VALUE_SEPARATOR, -1);
            map.put(keyAndVal[0], keyAndVal[1]);
        });

        return map;
    }

    /**
     * Formats the stored header string for HTML display: separators become "=" and lines become
     * <br/>.
     */
    public static String humanReadableHeaderString(String headers) {
        String ret = StringUtils.replace(headers, HEADER_KEY_VALUE_SEPARATOR, "=");
        ret = StringUtils.replace(ret, "\n", "<br/>");
        return ret;
    }

    public static Map<String, String> getPropertiesInField(String contextParameters) {
        Map<String, String> context = new HashMap<>();

        if (StringUtils.isNotEmpty(contextParameters)) {
            contextParameters = replaceNewLines(contextParameters);

            String[] lines = contextParameters.split("!@#");

            Arrays.stream(lines).forEach(line -> {
                // Lines without "=" are ignored.
                if (!line.contains("=")) {
                    return;
                }

                String[] parts = line.split("=");

                // A value containing "=" or an empty value is dropped. Example: "a=1\nb=x=y\nc="
                // gives {a=1}, because split drops the trailing empty part of "c=".
                if (parts.length != 2) {
                    return;
                }

                String parameterName = parts[0].trim();
                String parameterValue = parts[1].trim();

                context.put(parameterName, parameterValue);
            });
        }
        return context;
    }

    public static String replaceNewLines(String str) {
        // "\r\n" must be replaced first; otherwise it would become two markers and leave an empty
        // line.
        str = StringUtils.replace(str, "\r\n", "!@#");
        str = StringUtils.replace(str, "\r", "!@#");
        str = StringUtils.replace(str, "\n", "!@#");
        return str;
    }
}
