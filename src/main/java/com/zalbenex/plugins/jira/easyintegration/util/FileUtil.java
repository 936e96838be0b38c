/*
 * Loads a classpath resource as a UTF-8 string. A missing or unreadable resource becomes a
 * ConfigException that names the path.
 */
package com.zalbenex.plugins.jira.easyintegration.util;

import com.zalbenex.plugins.jira.easyintegration.error.ConfigException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;

public class FileUtil {

    public static String getFileContent(String filePath) {
        // getResourceAsStream resolves a path with a leading slash from the classpath root, and
        // any other path relative to this class's package.
        try (InputStream in = FileUtil.class.getResourceAsStream(filePath)) {
            if(null == in)
                throw ConfigException.noSuchFileFound(filePath);

            String fileContent =  IOUtils.toString(in, StandardCharsets.UTF_8.name());
            MatcherAssert.assertThat("File Should not be null", fileContent, CoreMatchers.is(CoreMatchers.notNullValue()));
            // A failed hamcrest assertion throws AssertionError, which is an Error, so the catch
            // below does not turn an empty file into a ConfigException.
            MatcherAssert.assertThat("File Should not be empty", fileContent.length(), Matchers.greaterThan(0));
            return fileContent;
        } catch (Exception e) {
            throw ConfigException.noSuchFileFound(filePath);
        }
    }
}
