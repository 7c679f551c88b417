/*
 * Builds the final text of a template-driven step. It reads the template body from StepsCache at
 * templatePath, looks up each variable's cache path, and hands the template, the resulting
 * name-to-value map and the locale to TextTemplateProcessor.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.components.TextTemplateProcessor;
import at.lorrorix.flowy.processing.components.StepsCache;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class LatexTemplateResolver {

  private final StepsCache stepsCache;
  private final TextTemplateProcessor textTemplateProcessor;

  /**
   * Resolves the template from the cache, then processes it with the cached variables
   */
  public String resolveAndProcessTemplate(
      long eventId, String templatePath, Map<String, String> variablePaths, String locale) {

    String template = stepsCache.safeGet(eventId, templatePath, String.class);
    var variableData = new HashMap<String, Object>();

    // A null variable map is accepted, and the template is then processed with an empty variable
    // map.
    if (variablePaths != null) {
      // Each entry maps a template variable name to a cache path, so {title -> p} puts title ->
      // the value cached at p.
      variablePaths.forEach(
          (key, path) -> variableData.put(key, stepsCache.safeGet(eventId, path, Object.class)));
    }

    return textTemplateProcessor.process(template, variableData, locale);
  }
}
