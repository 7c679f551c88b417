/*
 * Contract for a trigger listener: run handles one trigger, and getType keys it in
 * MessagingConsumerFactory.
 */
package at.lorrorix.flowy.processing.components.messaging;

import at.lorrorix.flowy.core.cache.models.TriggerMessagingCache;
import at.lorrorix.flowy.core.enums.MessagingServiceType;

public interface MessagingConsumer {

    void run(TriggerMessagingCache trigger);

    MessagingServiceType getType();
}
