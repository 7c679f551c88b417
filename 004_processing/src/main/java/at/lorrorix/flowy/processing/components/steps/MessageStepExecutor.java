/*
 * Shared base for message-based step executors, giving subclasses three helpers. getScriptEngine
 * prefers the engine set on the step's properties and falls back to the one on the step arguments.
 * executeScript applies variables to the script text, wraps the result and the same variables in a
 * ScriptBody, and runs it on the chosen engine. prepareTemplatedMessage loads the template and
 * each variable from StepsCache for the current event and renders them with TextTemplateProcessor.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.components.TextTemplateProcessor;
import at.lorrorix.flowy.core.models.steps.properties.MessageStepProperties;
import at.lorrorix.flowy.processing.components.ScriptVariablesApplier;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.scriptings.ScriptBody;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngine;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngineFactory;
import at.lorrorix.flowy.processing.models.StepArguments;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.util.StringUtils;

/**
 * Abstract executor for simple message-based steps. Handles common script engine resolution,
 * variable substitution, and template processing.
 *
 * @param <T> the type of MessageStepProperties
 */
@RequiredArgsConstructor
public abstract class MessageStepExecutor<T extends MessageStepProperties>
    implements StepExecutor<T> {

  /**
   * Protected so subclasses can read and write the event cache directly.
   */
  protected final StepsCache stepsCache;
  private final ScriptEngineFactory scriptEngineFactory;
  private final ScriptVariablesApplier scriptVariablesApplier;
  private final TextTemplateProcessor textTemplateProcessor;

  protected ScriptEngine getScriptEngine(StepArguments<T> stepArguments) {
    // For example, properties with no engine and arguments carrying engine X resolve to X; an
    // engine on the properties always wins.
    var type =
        stepArguments.getStep().getProperties().getScriptEngine() == null
            ? stepArguments.getScriptEngine()
            : stepArguments.getStep().getProperties().getScriptEngine();

    return scriptEngineFactory.get(type);
  }

  protected String executeScript(
      ScriptEngine scriptEngine, String script, Map<String, Object> variables) {
    var preparedScript = scriptVariablesApplier.applyVariables(script, variables);

    // The variables travel both applied into the script text and as a separate map inside the
    // body.
    var scriptBody = ScriptBody.builder().resultScript(preparedScript).variables(variables).build();

    // The cast requires the engine to return a String or null; any other result type throws
    // ClassCastException.
    return (String) scriptEngine.execute(scriptBody);
  }

  protected String prepareTemplatedMessage(StepArguments<T> stepArguments) {
    // A null or empty template path skips templating and returns null, so callers must handle a
    // null message.
    if (StringUtils.hasLength(stepArguments.getStep().getProperties().getTextTemplate())) {
      var template =
          stepsCache.safeGet(
              stepArguments.getEventEntity().getId(),
              stepArguments.getStep().getProperties().getTextTemplate(),
              String.class);
      var variables = new HashMap<String, Object>();

      // Each variable entry pairs a template name with a cache path; the value read at that path
      // becomes the variable's value.
      stepArguments
          .getStep()
          .getProperties()
          .getVariables()
          .forEach(
              (key, value) ->
                  variables.put(
                      key,
                      stepsCache.safeGet(stepArguments.getEventEntity().getId(), value, Object.class)));

      return textTemplateProcessor.process(
          template, variables, stepArguments.getStep().getProperties().getLocale());
    }

    return null;
  }
}
