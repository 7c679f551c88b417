/*
 * Renders a Mustache template string against a variable map by compiling it from a reader through
 * one shared factory and writing the output into a string buffer.
 */
package at.lorrorix.flowy.core.components.template;

import at.lorrorix.flowy.core.enums.TemplateEngineType;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.MustacheFactory;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import lombok.SneakyThrows;

import org.springframework.stereotype.Component;

@Component
public final class MustacheEngine implements TextTemplateEngine {

    final MustacheFactory mustacheFactory = new DefaultMustacheFactory();

    @SneakyThrows
    @Override
    public String process(final String template, final Map<String, Object> variables) {
        // The try block closes all three resources on exit. The writer returned by execute is
        // flushed before toString, so any buffered output is in the returned text.
        try (var stringReader = new StringReader(template);
            var stringWriter = new StringWriter();
            var writer = mustacheFactory
                .compile(stringReader, "template")
                .execute(stringWriter, variables)) {
            writer.flush();
            return writer.toString();
        }
    }

    @Override
    public TemplateEngineType getType() {
        return TemplateEngineType.MUSTACHE;
    }

}
