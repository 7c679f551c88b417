/*
 * Removes each listed variable from the event's entries in the steps cache, so later steps of the
 * event no longer see it.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.UnsetVariablesStepProperties;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.models.StepArguments;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public final class UnsetVariablesStepExecutor implements StepExecutor<UnsetVariablesStepProperties> {
    private final StepsCache stepsCache;

    @Override
    public void execute(final StepArguments<UnsetVariablesStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();

        // Removal runs in list order under the event id; a name listed twice is simply removed
        // twice.
        properties.getVariables().forEach(v -> stepsCache.remove(stepArguments.getEventEntity().getId(), v));
    }

    @Override
    public StepType getType() {
        return StepType.UNSET_VARIABLES;
    }
}
