/*
 * Renders a Velocity template string through the static Velocity singleton. It uses a fresh
 * context per call, filled with the given variables and a DateTool exposed as $dateTool, so values
 * from one render never leak into the next.
 */
package at.lorrorix.flowy.core.components.template;

import at.lorrorix.flowy.core.enums.TemplateEngineType;

import java.io.StringWriter;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.tools.generic.DateTool;
import org.springframework.stereotype.Component;

@Component
public final class VelocityEngine implements TextTemplateEngine {

    @SneakyThrows
    @Override
    public String process(final String template, final Map<String, Object> variables) {
        try {
            var context = new VelocityContext();
            // The variables are copied before the tool is added. A caller variable named dateTool
            // is therefore overwritten by the DateTool put below.
            variables.forEach(context::put);

            var dateTool = new DateTool();

            context.put("dateTool", dateTool);

            try (var stringWriter = new StringWriter()) {
                // "template" is only the log tag that Velocity uses in error messages for this
                // evaluation.
                Velocity.evaluate(context, stringWriter, "template", template);
                return stringWriter.toString();
            }
        }
        catch (final Throwable e) {
            throw e;
        }
    }

    @Override
    public TemplateEngineType getType() {
        return TemplateEngineType.VELOCITY;
    }

}
