/*
 * Renders a Handlebars template string against a variable map. The dateTool helper is registered
 * once on a shared Handlebars instance, so every template rendered here can format a Date
 * argument.
 */
package at.lorrorix.flowy.core.components.template;

import at.lorrorix.flowy.core.enums.TemplateEngineType;

import com.github.jknack.handlebars.Handlebars;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import lombok.SneakyThrows;

import org.springframework.stereotype.Component;

@Component
public final class HandlebarsEngine implements TextTemplateEngine {

    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final Handlebars handlebars = new Handlebars();

    public HandlebarsEngine() {
        // Templates call it as {{dateTool someDate "dd.MM.yyyy"}}. With no format parameter it
        // falls back to DEFAULT_DATE_FORMAT. The context is cast to Date, so a value of any other
        // type fails at render time.
        handlebars.registerHelper("dateTool", (context, options) -> {
            var format = (String) options.param(0, DEFAULT_DATE_FORMAT);
            return new SimpleDateFormat(format).format((Date) context);
        });
    }

    @SneakyThrows
    @Override
    public String process(final String template, final Map<String, Object> variables) {
        try {
            // The template is compiled inline on every call before it is applied to the variables.
            return handlebars.compileInline(template).apply(variables);
        }
        catch (final Throwable e) {
            throw e;
        }
    }

    @Override
    public TemplateEngineType getType() {
        return TemplateEngineType.HANDLEBARS;
    }

}
