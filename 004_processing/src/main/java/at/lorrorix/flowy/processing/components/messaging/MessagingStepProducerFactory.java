/*
 * Indexes the injected MessagingStepProducer beans by the service type each reports, for lookup by
 * step type.
 */
package at.lorrorix.flowy.processing.components.messaging;

import at.lorrorix.flowy.core.enums.MessagingServiceType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public final class MessagingStepProducerFactory {

    private final Map<MessagingServiceType, MessagingStepProducer> producers = new EnumMap<>(MessagingServiceType.class);

    public MessagingStepProducerFactory(final List<MessagingStepProducer> producers) {
        // A duplicate type keeps the later bean in the list; get returns null for a type with no
        // producer.
        producers.forEach(consumer -> this.producers.put(consumer.getType(), consumer));
    }

    public MessagingStepProducer get(final MessagingServiceType messagingServiceType) {
        return producers.get(messagingServiceType);
    }
}
