/*
 * Measures elapsed time across two steps of the same event through StepsCache. A START action
 * stores the current Instant under its target name. Any other action reads that Instant back by
 * the name in its startTime field, then stores the milliseconds since then under its own target.
 * The START step must therefore run first for the same event id, and its target must match the
 * later step's startTime.
 */
package at.lorrorix.flowy.processing.steps.timer;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.TimerStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.timer.StartTimeTimerStepFields;
import at.lorrorix.flowy.core.steps.timer.TimerAction;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.steps.StepExecutor;
import at.lorrorix.flowy.processing.models.StepArguments;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class TimerStepExecutor implements StepExecutor<TimerStepProperties> {

  private final StepsCache stepsCache;

  @Override
  public void execute(final StepArguments<TimerStepProperties> stepArguments) {
    final var properties = stepArguments.getStep().getProperties();
    if (TimerAction.START.equals(stepArguments.getStep().getProperties().getAction())) {
      stepsCache.set(stepArguments.getEventEntity().getId(), properties.getTargetObject(), Instant.now());
    } else {
      final StartTimeTimerStepFields fields = properties.getFields();
      final Instant startTime = stepsCache.get(
        stepArguments.getEventEntity().getId(),
        fields.getStartTime(),
        Instant.class
      );
      // MILLIS.between truncates to whole milliseconds and yields a long; a start 1.2504 seconds
      // earlier stores 1250.
      stepsCache.set(
        stepArguments.getEventEntity().getId(),
        properties.getTargetObject(),
        ChronoUnit.MILLIS.between(startTime, Instant.now())
      );
    }
  }

  @Override
  public StepType getType() {
    return StepType.TIMER;
  }

}
