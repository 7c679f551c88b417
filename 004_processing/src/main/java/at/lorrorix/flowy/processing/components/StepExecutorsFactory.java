/*
 * Indexes every injected step executor by the step type it reports, so callers can fetch the
 * executor for a step; a type with no executor yields null.
 */
package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.processing.components.steps.StepExecutor;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public final class StepExecutorsFactory {

    private final Map<StepType, StepExecutor<StepProperties>> stepExecutors = new EnumMap<>(StepType.class);

    @SuppressWarnings("unchecked")
    public StepExecutorsFactory(final List<StepExecutor<? extends StepProperties>> stepExecutors) {
        // When two executors report the same type, the later one in the list replaces the earlier;
        // the unchecked cast lets callers pass any StepProperties.
        stepExecutors.forEach(stepExecutor -> this.stepExecutors.put(stepExecutor.getType(), (StepExecutor<StepProperties>) stepExecutor));
    }

    public StepExecutor<StepProperties> get(final StepType stepType) {
        return stepExecutors.get(stepType);
    }

}
