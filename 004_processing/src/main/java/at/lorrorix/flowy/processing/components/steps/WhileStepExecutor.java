/*
 * Repeats a list of nested steps while a script condition holds. Each pass reads all cached
 * variables for the event, substitutes them into the query, and evaluates it with the chosen
 * engine. If the result is true, each nested step runs through the shared StepsExecutor before the
 * condition is checked again. Variables are re-read every pass, so the condition sees cache
 * changes made by the nested steps. The loop leaves only when the condition is false or something
 * throws.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.WhileStepProperties;
import at.lorrorix.flowy.processing.components.ScriptVariablesApplier;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.StepsExecutor;
import at.lorrorix.flowy.processing.components.scriptings.ScriptBody;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngine;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngineFactory;
import at.lorrorix.flowy.processing.models.StepArguments;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public final class WhileStepExecutor implements StepExecutor<WhileStepProperties> {
    private final StepsCache stepsCache;
    private final ScriptEngineFactory scriptEngineFactory;
    private final StepsExecutor stepsExecutor;
    private final ScriptVariablesApplier scriptVariablesApplier;

    public WhileStepExecutor(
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
    public void execute(final StepArguments<WhileStepProperties> stepArguments) {

        final WhileStepProperties properties = stepArguments.getStep().getProperties();

        // A script engine set on this step overrides the process-wide one, but only for evaluating
        // the condition.
        var scriptEngineType = properties.getScriptEngine() == null
                ? stepArguments.getScriptEngine()
                : properties.getScriptEngine();

        ScriptEngine scriptEngine = scriptEngineFactory.get(scriptEngineType);

        while (true) {
            // Fetched inside the loop so each evaluation reflects writes made by the previous
            // pass.
            var variables = stepsCache.get(stepArguments.getEventEntity().getId());
            var preparedScript = scriptVariablesApplier.applyVariables(properties.getQuery(), variables);

            ScriptBody scriptBody = ScriptBody.builder()
                    .resultScript(preparedScript)
                    .variables(variables)
                    .build();

            // The result must be a Boolean: null throws NullPointerException on unboxing, and any
            // other type throws ClassCastException.
            final boolean isTrue = (Boolean) scriptEngine.execute(scriptBody);
            if (!isTrue) {
                return;
            }

            // Nested steps get the outer process's script engine, not this step's override, along
            // with the same event, history process id and debug flag.
            properties.getSteps().forEach(step -> stepsExecutor.executeStep(
                    new StepArguments<>(
                            stepArguments.getEventEntity(),
                            step,
                            stepArguments.getScriptEngine(),
                            stepArguments.getHistoryProcessId(),
                            stepArguments.isProcessDebugLogEnabled()
                    ))
            );
            // Re-evaluate the condition after running the nested steps
        }
    }

    @Override
    public StepType getType() {
        return StepType.WHILE;
    }
}
