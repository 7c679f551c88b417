/*
 * Runs a block of child steps repeatedly until a script condition evaluates to true, with the
 * block running at least once. Each child step is handed back to StepsExecutor with the parent's
 * event, script engine, history id and debug flag. After each pass the event's cache variables are
 * read fresh, substituted into the query and given to the script engine, so the condition sees
 * what the body just wrote.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.Step;
import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.core.models.steps.properties.DoUntilStepProperties;
import at.lorrorix.flowy.processing.components.ScriptVariablesApplier;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.StepsExecutor;
import at.lorrorix.flowy.processing.components.scriptings.ScriptBody;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngineFactory;
import at.lorrorix.flowy.processing.models.StepArguments;

import java.util.Map;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public final class DoUntilStepExecutor implements StepExecutor<DoUntilStepProperties> {
    private final StepsCache stepsCache;
    private final ScriptEngineFactory scriptEngineFactory;
    private final StepsExecutor stepsExecutor;
    private final ScriptVariablesApplier scriptVariablesApplier;

    public DoUntilStepExecutor(final StepsCache stepsCache,
                               final ScriptEngineFactory scriptEngineFactory,
                               @Lazy final StepsExecutor stepsExecutor,
                               final ScriptVariablesApplier scriptVariablesApplier) {
        this.stepsCache = stepsCache;
        this.scriptEngineFactory = scriptEngineFactory;
        this.stepsExecutor = stepsExecutor;
        this.scriptVariablesApplier = scriptVariablesApplier;
    }

    @Override
    public void execute(final StepArguments<DoUntilStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();

        // The step's own engine wins when set, otherwise the process engine is used; it is
        // resolved once before the loop and serves only the condition, while child steps still
        // receive the process engine.
        final var scriptEngineType = properties.getScriptEngine() == null ? stepArguments.getScriptEngine() : properties.getScriptEngine();
        final var scriptEngine = scriptEngineFactory.get(scriptEngineType);

        boolean conditionMet;
        do {
            // Execute steps in the loop body
            for (var step : properties.getSteps()) {
                //noinspection unchecked
                stepsExecutor.executeStep(new StepArguments<>(stepArguments.getEventEntity(),
                        (Step<StepProperties>) step,
                        stepArguments.getScriptEngine(),
                        stepArguments.getHistoryProcessId(),
                        stepArguments.isProcessDebugLogEnabled()));
            }

            // Check the condition
            final Map<String, Object> variables = stepsCache.get(stepArguments.getEventEntity().getId());
            final String preparedScript = scriptVariablesApplier.applyVariables(properties.getQuery(), variables);
            final var scriptBody = ScriptBody.builder().resultScript(preparedScript).variables(variables).build();
            // The loop ends only on a true result, so the body repeats for as long as the query
            // keeps returning false.
            conditionMet = (Boolean) scriptEngine.execute(scriptBody);
        } while (!conditionMet);  // Repeat loop until condition is true
    }

    @Override
    public StepType getType() {
        return StepType.DO_UNTIL;
    }
}
