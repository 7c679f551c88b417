/*
 * Template engine of type THYMELEAF. One SpringTemplateEngine, set up once in the constructor with
 * a StringTemplateResolver, treats the template argument itself as the template source in HTML
 * mode and evaluates it against the given variables.
 */
package at.lorrorix.flowy.core.components.template;

import at.lorrorix.flowy.core.components.template.thymeleaf.DateToolDialect;
import at.lorrorix.flowy.core.enums.TemplateEngineType;

import java.util.Map;

import org.springframework.stereotype.Component;
import org.thymeleaf.spring6.SpringTemplateEngine;
import org.thymeleaf.context.Context;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.StringTemplateResolver;

/**
 * Renders the template text itself (HTML mode) with Thymeleaf (Spring EL expressions); "dateTool" formats dates as in the
 * other engines.
 */
@Component
public final class ThymeleafEngine implements TextTemplateEngine {

    private final SpringTemplateEngine templateEngine = new SpringTemplateEngine();

    public ThymeleafEngine() {
        final var resolver = new StringTemplateResolver();
        resolver.setTemplateMode(TemplateMode.HTML);
        // The resolver and dialect must be set before the first process call, because Thymeleaf
        // initialises the engine on first use and then rejects configuration changes.
        templateEngine.setTemplateResolver(resolver);
        templateEngine.addDialect(new DateToolDialect());
    }

    @Override
    public String process(final String template, final Map<String, Object> variables) {
        // Each call gets a new Context, so variables do not carry over from one render to the
        // next.
        final var context = new Context();
        context.setVariables(variables);
        return templateEngine.process(template, context);
    }

    @Override
    public TemplateEngineType getType() {
        return TemplateEngineType.THYMELEAF;
    }

}
