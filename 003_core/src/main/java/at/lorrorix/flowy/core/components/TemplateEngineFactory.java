/*
 * Indexes every injected TextTemplateEngine bean by the type it reports, so callers can pick the
 * engine for a TemplateEngineType with get.
 */
package at.lorrorix.flowy.core.components;

import at.lorrorix.flowy.core.components.template.TextTemplateEngine;
import at.lorrorix.flowy.core.enums.TemplateEngineType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class TemplateEngineFactory {

  private final Map<TemplateEngineType, TextTemplateEngine> templateEngines =
      new EnumMap<>(TemplateEngineType.class);

  public TemplateEngineFactory(
      final List<TextTemplateEngine> templateEngines
  ) {
    // If two engines report the same type, the later one in the list replaces the earlier.
    templateEngines.forEach(templateEngine -> this.templateEngines.put(
        templateEngine.getType(),
        templateEngine
    ));
  }


  public TextTemplateEngine get(
      final TemplateEngineType type
  ) {
    // Returns null for a type no engine reported.
    return templateEngines.get(type);
  }
}
