/*
 * Publishes a messaging step. It picks the script engine, using the step's own setting when
 * present and otherwise the engine from the step arguments. It then asks
 * MessagingStepProducerFactory for the producer matching the step's service, and that producer
 * publishes the properties with the engine and the event id.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.MessagingStepProperties;
import at.lorrorix.flowy.processing.components.messaging.MessagingStepProducerFactory;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngine;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngineFactory;
import at.lorrorix.flowy.processing.models.StepArguments;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class MessagingStepExecutor implements StepExecutor<MessagingStepProperties> {

  private final ScriptEngineFactory scriptEngineFactory;
  private final MessagingStepProducerFactory messagingStepProducerFactory;

  @Override
  public void execute(StepArguments<MessagingStepProperties> stepArguments) {
    var properties = stepArguments.getStep().getProperties();
    var scriptEngine = getScriptEngine(stepArguments);

    messagingStepProducerFactory
        .get(properties.getService())
        .publish(properties, scriptEngine, stepArguments.getEventEntity().getId());
  }

  @Override
  public StepType getType() {
    return StepType.MESSAGING;
  }

  /**
   * A null engine on the properties means the run-level engine from the step arguments is used
   * instead.
   */
  private ScriptEngine getScriptEngine(StepArguments<MessagingStepProperties> stepArguments) {
    var type =
        stepArguments.getStep().getProperties().getScriptEngine() == null
            ? stepArguments.getScriptEngine()
            : stepArguments.getStep().getProperties().getScriptEngine();

    return scriptEngineFactory.get(type);
  }
}
