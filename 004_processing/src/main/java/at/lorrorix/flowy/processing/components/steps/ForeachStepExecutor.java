/*
 * Repeats a list of nested steps for each element of a list read from the event's steps cache,
 * exposing the current element under a record path.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.core.models.steps.properties.ForeachStepProperties;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.StepsExecutor;
import at.lorrorix.flowy.processing.models.StepArguments;

import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public final class ForeachStepExecutor implements StepExecutor<ForeachStepProperties> {

    private final StepsCache stepsCache;
    private final StepsExecutor stepsExecutor;

    public ForeachStepExecutor(final StepsCache stepsCache, @Lazy final StepsExecutor stepsExecutor) {
        this.stepsCache = stepsCache;
        this.stepsExecutor = stepsExecutor;
    }

    @Override
    public void execute(final StepArguments<ForeachStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();

        // Only queries that start with "$." are evaluated; any other query makes the step do
        // nothing, and so does a null list below.
        if (!properties.getQuery().startsWith("$.")) {
            return;
        }

        final var array = stepsCache.get(stepArguments.getEventEntity().getId(), properties.getQuery(), List.class);
        if (array == null) {
            return;
        }

        // Nesting is element-major: with two elements and three steps, executeStep runs six times,
        // with all steps for the first element before the second. The record is written again
        // before every step, so the next step sees the element even if a nested step changed it.
        array.forEach(r -> {
            properties.getSteps().forEach(step -> {
                stepsCache.set(stepArguments.getEventEntity().getId(), properties.getRecordName(), r);

                // Nested arguments reuse the parent event, script engine, child event id, history
                // id and debug flag, so nested steps work on the same event's cache.
                final var stepArgumentsNested = new StepArguments<StepProperties>(
                    stepArguments.getEventEntity(),
                    stepArguments.getScriptEngine(),
                    stepArguments.getChildEventId(),
                    step,
                    stepArguments.getHistoryProcessId(),
                    stepArguments.isProcessDebugLogEnabled()
                );
                stepsExecutor.executeStep(stepArgumentsNested);
            });
        });
    }

    @Override
    public StepType getType() {
        return StepType.FOREACH;
    }

}
