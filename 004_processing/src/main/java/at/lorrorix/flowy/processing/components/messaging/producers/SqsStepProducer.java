/*
 * Registers a producer for the AWS_SQS service type whose publish always throws
 * IllegalArgumentException. Any step configured for SQS therefore fails at run time instead of
 * sending. It has no collaborators, which is why it uses a no-argument constructor.
 */
package at.lorrorix.flowy.processing.components.messaging.producers;

import at.lorrorix.flowy.core.enums.MessagingServiceType;
import at.lorrorix.flowy.core.models.steps.properties.MessagingStepProperties;
import at.lorrorix.flowy.processing.components.messaging.MessagingStepProducer;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngine;

import lombok.NoArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@NoArgsConstructor
public final class SqsStepProducer implements MessagingStepProducer {

  @Override
  public void publish(
    final MessagingStepProperties properties,
    final ScriptEngine scriptEngine,
    final long eventId) {

    throw new IllegalArgumentException("AWS_SQS is not implemented.");
  }

  @Override
  public MessagingServiceType getType() {
    return MessagingServiceType.AWS_SQS;
  }
}
