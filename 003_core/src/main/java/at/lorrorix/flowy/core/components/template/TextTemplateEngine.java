/*
 * Contract each template engine fulfils: render a template with variables and report its
 * TemplateEngineType.
 */
package at.lorrorix.flowy.core.components.template;

import at.lorrorix.flowy.core.enums.TemplateEngineType;

import java.util.Map;

public interface TextTemplateEngine {

    String process(String template, Map<String, Object> variables);

    TemplateEngineType getType();

}
