/*
 * Repeats a block of nested steps until a script condition holds, testing the condition at the
 * start of each pass, so the block never runs if the condition is true at first. The condition is
 * re-evaluated against freshly read cache variables every time, so the nested steps must change
 * those values for the loop to end. The loop has no pass limit.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.UntilStepProperties;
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
public final class UntilStepExecutor implements StepExecutor<UntilStepProperties> {
    private final StepsCache stepsCache;
    private final ScriptEngineFactory scriptEngineFactory;
    private final StepsExecutor stepsExecutor;
    private final ScriptVariablesApplier scriptVariablesApplier;


    public UntilStepExecutor(
            final StepsCache stepsCache,
            final ScriptEngineFactory scriptEngineFactory,
            @Lazy final StepsExecutor stepsExecutor,
            final ScriptVariablesApplier scriptVariablesApplier) {
        this.stepsCache = stepsCache;
        this.scriptEngineFactory = scriptEngineFactory;
        this.stepsExecutor = stepsExecutor;
        this.scriptVariablesApplier = scriptVariablesApplier;
    }

    @Override
    public void execute(final StepArguments<UntilStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();

        // An engine set on this step overrides the one inherited through the step arguments.
        final var scriptEngineType = properties.getScriptEngine() == null ? stepArguments.getScriptEngine() : properties.getScriptEngine();
        final ScriptEngine scriptEngine = scriptEngineFactory.get(scriptEngineType);

        do {
            // Read inside the loop so that values written by the nested steps in the previous pass
            // are seen.
            final var variables = stepsCache.get(stepArguments.getEventEntity().getId());
            final var preparedScript = scriptVariablesApplier.applyVariables(properties.getQuery(), variables);

            final var scriptBody = ScriptBody.builder()
                    .resultScript(preparedScript)
                    .variables(variables)
                    .build();

            // The script must return a Boolean; any other type throws ClassCastException, and null
            // throws NullPointerException on unboxing.
            final boolean conditionMet = (Boolean) scriptEngine.execute(scriptBody);

            if (conditionMet) {
                return;
            }

            // Nested steps get the inherited engine from stepArguments, not the override chosen
            // above.
            properties.getSteps().forEach(
                    step -> stepsExecutor.executeStep(
                            new StepArguments<>(
                                    stepArguments.getEventEntity(),
                                    step,
                                    stepArguments.getScriptEngine(),
                                    stepArguments.getHistoryProcessId(),
                                    stepArguments.isProcessDebugLogEnabled()
                            )
                    )
            );
        } while (true);
    }

    @Override
    public StepType getType() {
        return StepType.UNTIL;
    }

}
