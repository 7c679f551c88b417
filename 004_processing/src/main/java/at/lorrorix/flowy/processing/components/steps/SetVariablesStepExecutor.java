/*
 * Assigns step-defined values to event cache variables. String values are treated as expressions
 * resolved through the cache, including cache files; any other value is stored as given.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.SetVariablesStepProperties;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.models.StepArguments;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class SetVariablesStepExecutor implements StepExecutor<SetVariablesStepProperties> {

  private final StepsCache stepsCache;

  @Override
  public void execute(final StepArguments<SetVariablesStepProperties> stepArguments) {
    final var properties = stepArguments.getStep().getProperties();

    properties.getSet().forEach((key, value) -> {
      // With a set of {a: "x", n: 5}, a receives whatever the cache yields for x and n receives
      // the number 5.
      if (value instanceof String stringValue) {
        final var element = stepsCache.safeGetWithCacheFiles(stepArguments.getEventEntity().getId(), stringValue, Object.class);
        stepsCache.set(stepArguments.getEventEntity().getId(), key, element);
      } else {
        stepsCache.set(stepArguments.getEventEntity().getId(), key, value);
      }
    });
  }

  @Override
  public StepType getType() {
    return StepType.SET_VARIABLES;
  }

}
