/*
 * Keeps a per-event Long counter in StepsCache under the step's target object: each run reads the
 * current value, increments or decrements it, and writes it back to the same key. A missing
 * counter counts as 0, so the first increment yields 1 and the first decrement yields 0, while an
 * existing 5 becomes 6 or 4.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.CounterStepProperties;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.models.StepArguments;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class CounterStepExecutor implements StepExecutor<CounterStepProperties> {

    private final StepsCache stepsCache;

    @Override
    public void execute(final StepArguments<CounterStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        // A switch expression over the enum must cover every action, so adding an action without a
        // case here does not compile.
        final var result = switch (properties.getAction()) {
            case INCREMENT -> increment(stepArguments.getEventEntity().getId(), properties);
            case DECREMENT -> decrement(stepArguments.getEventEntity().getId(), properties);
        };
        // Written under the same key it was read from, so consecutive runs for one event build on
        // each other.
        stepsCache.set(stepArguments.getEventEntity().getId(), properties.getTargetObject(), result);
    }

    @Override
    public StepType getType() {
        return StepType.COUNTER;
    }

    @NonNull
    private Long increment(final long eventId, @NonNull final CounterStepProperties properties) {
        final var counter = stepsCache.safeGet(eventId, properties.getTargetObject(), Long.class);
        return counter == null ?
                1L :
                counter + 1L;
    }

    @NonNull
    private Long decrement(final long eventId, @NonNull final CounterStepProperties properties) {
        final var counter = stepsCache.safeGet(eventId, properties.getTargetObject(), Long.class);
        // Decrementing a missing counter yields 0, not -1; only an existing value goes down, and
        // it can go below 0.
        return counter == null ?
                0L :
                counter - 1L;
    }

}
