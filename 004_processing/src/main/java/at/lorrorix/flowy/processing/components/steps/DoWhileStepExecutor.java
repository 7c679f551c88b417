/*
 * Runs a block of child steps once and then keeps repeating it while a script query evaluates to
 * true. Each pass hands every child step to StepsExecutor with the parent's event, script engine,
 * history id and debug flag. The condition is checked after each pass against a fresh read of the
 * event's cache variables, so writes made by the body are visible to it.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.ScriptEngineType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.DoWhileStepProperties;
import at.lorrorix.flowy.processing.components.ScriptVariablesApplier;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.StepsExecutor;
import at.lorrorix.flowy.processing.components.scriptings.ScriptBody;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngineFactory;
import at.lorrorix.flowy.processing.models.StepArguments;

import org.springframework.context.annotation.Lazy;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
public final class DoWhileStepExecutor implements StepExecutor<DoWhileStepProperties> {
    private final StepsCache stepsCache;
    private final ScriptEngineFactory scriptEngineFactory;
    private final StepsExecutor stepsExecutor;
    private final ScriptVariablesApplier scriptVariablesApplier;

    public DoWhileStepExecutor(final StepsCache stepsCache,
                               final ScriptEngineFactory scriptEngineFactory,
                               @Lazy final StepsExecutor stepsExecutor,
                               final ScriptVariablesApplier scriptVariablesApplier) {
        this.stepsCache = stepsCache;
        this.scriptEngineFactory = scriptEngineFactory;
        this.stepsExecutor = stepsExecutor;
        this.scriptVariablesApplier = scriptVariablesApplier;
    }

    @Override
    public void execute(@NonNull final StepArguments<DoWhileStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();

        do {
            execute(stepArguments, properties);
        } while (isQueryTrue(stepArguments.getEventEntity().getId(), (properties.getScriptEngine() == null ? stepArguments.getScriptEngine() : properties.getScriptEngine()), properties.getQuery()));
    }

    @Override
    public StepType getType() {
        return StepType.DO_WHILE;
    }

    /**
     * Child steps always run with the process engine from stepArguments, not with the step's own
     * engine.
     */
    private void execute(@NonNull final StepArguments<DoWhileStepProperties> stepArguments, @NonNull final DoWhileStepProperties properties) {
        properties.getSteps()
                .forEach(step -> stepsExecutor.executeStep(
                        new StepArguments<>(stepArguments.getEventEntity(), step, stepArguments.getScriptEngine(), stepArguments.getHistoryProcessId(), stepArguments.isProcessDebugLogEnabled())
                ));
    }

    private boolean isQueryTrue(final long eventId, @NonNull final ScriptEngineType scriptEngineType, @NonNull final String query) {
        final var variables = stepsCache.get(eventId);
        final var scriptBody = ScriptBody.builder().resultScript(scriptVariablesApplier.applyVariables(query, variables)).variables(variables).build();
        // The query has the cache variables applied to its text and also receives them as script
        // variables; the engine's result is cast to Boolean.
        return (Boolean) scriptEngineFactory.get(scriptEngineType).execute(scriptBody);
    }
}
