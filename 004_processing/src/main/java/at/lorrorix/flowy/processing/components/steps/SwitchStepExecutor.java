/*
 * Runs the steps of the first switch condition whose query evaluates to true, executing nested
 * steps through StepsExecutor. Conditions are checked in order. Each query has the cache variables
 * applied and is run on the step's script engine, or on the arguments' engine when the step sets
 * none. An entry whose query is ELSE, in any letter case, runs its steps whenever the loop reaches
 * it.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.StepConditionOperator;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.core.models.steps.properties.SwitchCondition;
import at.lorrorix.flowy.core.models.steps.properties.SwitchStepProperties;
import at.lorrorix.flowy.processing.components.ScriptVariablesApplier;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.StepsExecutor;
import at.lorrorix.flowy.processing.components.scriptings.ScriptBody;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngineFactory;
import at.lorrorix.flowy.processing.models.StepArguments;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public final class SwitchStepExecutor implements StepExecutor<SwitchStepProperties> {

  private final StepsCache stepsCache;
  private final StepsExecutor stepsExecutor;
  private final ScriptEngineFactory scriptEngineFactory;
  private final ScriptVariablesApplier scriptVariablesApplier;

  public SwitchStepExecutor(
      final StepsCache stepsCache,
      final ScriptEngineFactory scriptEngineFactory,
      @Lazy final StepsExecutor stepsExecutor,
      final ScriptVariablesApplier scriptVariablesApplier
  ) {
    this.stepsCache = stepsCache;
    this.scriptEngineFactory = scriptEngineFactory;
    this.stepsExecutor = stepsExecutor;
    this.scriptVariablesApplier = scriptVariablesApplier;
  }

  @Override
  public void execute(final StepArguments<SwitchStepProperties> stepArguments) {
    final SwitchStepProperties properties = stepArguments.getStep().getProperties();
    final var scriptEngineType = properties.getScriptEngine() == null
        ? stepArguments.getScriptEngine()
        : properties.getScriptEngine();
    final var scriptEngine = scriptEngineFactory.get(scriptEngineType);

    for (final SwitchCondition processCondition : properties.getConditions()) {
      // ELSE is matched before any script runs and does not stop the loop. It is reached only when
      // no earlier condition matched, since a match breaks out.
      if (StepConditionOperator.ELSE.name().equalsIgnoreCase(processCondition.getQuery())) {
        // Nested steps reuse the event, child event id, history id and debug flag. They get the
        // arguments' script engine, not the override this switch may have used.
        processCondition.getSteps().forEach(step ->
            stepsExecutor.executeStep(new StepArguments<StepProperties>(
                    stepArguments.getEventEntity(),
                    stepArguments.getScriptEngine(),
                    stepArguments.getChildEventId(),
                    step,
                    stepArguments.getHistoryProcessId(),
                    stepArguments.isProcessDebugLogEnabled()
                )
            )
        );
      } else {
        final var variables = stepsCache.get(stepArguments.getEventEntity().getId());
        final var preparedScript = scriptVariablesApplier.applyVariables(processCondition.getQuery(), variables);
        final var scriptBody = ScriptBody.builder().resultScript(preparedScript).variables(variables).build();
        final Object condition = scriptEngine.execute(scriptBody);
        // A null result counts as false; a non-Boolean result throws ClassCastException.
        if (condition != null && (Boolean) condition) {
          processCondition.getSteps().forEach(step ->
              stepsExecutor.executeStep(new StepArguments<StepProperties>(
                      stepArguments.getEventEntity(),
                      stepArguments.getScriptEngine(),
                      stepArguments.getChildEventId(),
                      step,
                      stepArguments.getHistoryProcessId(),
                      stepArguments.isProcessDebugLogEnabled()
                  )
              )
          );
          // Stops at the first true condition, so later conditions, including an ELSE placed after
          // it, are never evaluated.
          break;
        }
      }
    }
  }

  @Override
  public StepType getType() {
    return StepType.SWITCH;
  }

}
