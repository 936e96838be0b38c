// Stand-in Jira host: VelocityManager and TemplateRenderer on Apache Velocity, templates from the
// classpath.
package standin;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.velocity.VelocityManager;

import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class StandInVelocity implements VelocityManager, TemplateRenderer {
    private final VelocityEngine engine = new VelocityEngine();

    public StandInVelocity() {
        engine.setProperty("resource.loader", "classpath");
        engine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        engine.setProperty("input.encoding", "UTF-8");
        engine.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        engine.init();
    }

    public String getEncodedBodyForContent(String content, String baseurl, Map<String, ?> contextParameters) {
        if (content == null) {
            return null;
        }
        StringWriter writer = new StringWriter();
        // Here baseurl only names the evaluation in logs and never reaches the template context,
        // where Jira's VelocityManager puts it as baseurl.
        engine.evaluate(new VelocityContext(new HashMap<>(contextParameters)), writer, baseurl, content);
        return writer.toString();
    }

    public void render(String templateName, Map<String, Object> context, Writer writer) {
        engine.mergeTemplate(templateName, "UTF-8", new VelocityContext(new HashMap<>(context)), writer);
    }
}
