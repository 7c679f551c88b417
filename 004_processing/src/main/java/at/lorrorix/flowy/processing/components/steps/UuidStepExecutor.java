/*
 * Stores a fresh random UUID string in the steps cache for the current event, under the step's
 * target object.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.UuidStepProperties;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.models.StepArguments;

import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public final class UuidStepExecutor implements StepExecutor<UuidStepProperties> {
    private final StepsCache stepsCache;

    @Override
    public void execute(final StepArguments<UuidStepProperties> stepArguments) {
        // randomUUID produces a version-4 random UUID. Its string form is the 36-character
        // hyphenated hex form, so repeated runs write different values.
        final var uuid = UUID.randomUUID().toString();
        stepsCache.set(
                stepArguments.getEventEntity().getId(),
                stepArguments.getStep().getProperties().getTargetObject(),
                uuid
        );
    }

    @Override
    public StepType getType() {
        return StepType.UUID;
    }
}
