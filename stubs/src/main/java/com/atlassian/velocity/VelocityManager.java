// Stand-in for the Atlassian API VelocityManager: renders a string as a Velocity template.
package com.atlassian.velocity;

import java.util.Map;

public interface VelocityManager {
    String getEncodedBodyForContent(String content, String baseurl, Map<String, ?> contextParameters);
}
