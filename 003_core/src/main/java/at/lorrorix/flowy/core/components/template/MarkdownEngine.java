/*
 * Template engine of type MARKDOWN. process first replaces each placeholder matched by
 * Patterns.FLOWY_MARKDOWN_KEY with the value found by value, then parses the result with
 * CommonMark and renders it to HTML. Substituted values are therefore read as Markdown too.
 */
package at.lorrorix.flowy.core.components.template;

import at.lorrorix.flowy.core.consts.Patterns;
import at.lorrorix.flowy.core.enums.TemplateEngineType;

import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.springframework.stereotype.Component;

/**
 * Replaces each {{name}} (a dotted name reads into nested maps; unknown names give "") and renders
 * the Markdown to HTML.
 */
@Component
public final class MarkdownEngine implements TextTemplateEngine {

    private final Parser parser = Parser.builder().build();
    private final HtmlRenderer renderer = HtmlRenderer.builder().build();

    @Override
    public String process(final String template, final Map<String, Object> variables) {
        final String markdown = Patterns.FLOWY_MARKDOWN_KEY.matcher(template)
                .replaceAll(match -> Matcher.quoteReplacement(Objects.toString(value(variables, match.group(1).trim()), "")));
        return renderer.render(parser.parse(markdown));
    }

    private static Object value(final Map<String, Object> variables, final String name) {
        // A dotted key is first tried whole. Only when it is absent is the name walked, so
        // "user.name" reads variables.user.name. A non-map on the way yields null.
        if (variables.containsKey(name)) {
            return variables.get(name);
        }
        Object value = variables;
        for (final String part : name.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(part) : null;
        }
        return value;
    }

    @Override
    public TemplateEngineType getType() {
        return TemplateEngineType.MARKDOWN;
    }

}
