/*
 * Contract for publishing a messaging step's output for an event through a given script engine;
 * getType keys the implementation in MessagingStepProducerFactory.
 */
package at.lorrorix.flowy.processing.components.messaging;

import at.lorrorix.flowy.core.enums.MessagingServiceType;
import at.lorrorix.flowy.core.models.steps.properties.MessagingStepProperties;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngine;

public interface MessagingStepProducer {

    void publish(MessagingStepProperties properties, ScriptEngine scriptEngine, final long eventId);

    MessagingServiceType getType();
}
