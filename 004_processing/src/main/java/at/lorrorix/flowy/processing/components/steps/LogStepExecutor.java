/*
 * Produces a step's debug log line by replacing every cache reference in its message with the
 * value cached for the event.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.consts.Patterns;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.LogStepProperties;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.models.StepArguments;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class LogStepExecutor implements StepExecutor<LogStepProperties> {

  private final StepsCache stepsCache;

  @Override
  public void execute(StepArguments<LogStepProperties> stepArguments) {
    var message = stepArguments.getStep().getProperties().getMessage();

    var matcher = Patterns.CACHE_PATH.matcher(message);

    // Matching runs over the original message while replacements go into this copy, so inserted
    // values are never scanned for further paths.
    var messageToSet = message;

    while (matcher.find()) {
      var messagePath = matcher.group();
      var messagePart =
          stepsCache.safeGet(stepArguments.getEventEntity().getId(), messagePath, Object.class);
      // String.replace swaps every occurrence of the path text, and a null value is written as the
      // text "null".
      messageToSet = messageToSet.replace(messagePath, String.valueOf(messagePart));
    }

    stepArguments.setDebugLog(messageToSet);
  }

  @Override
  public StepType getType() {
    return StepType.LOG;
  }
}
