/*
 * Indexes the injected MessagingConsumer beans by the service type each reports.
 */
package at.lorrorix.flowy.processing.components.messaging;

import at.lorrorix.flowy.core.enums.MessagingServiceType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public final class MessagingConsumerFactory {

    private final Map<MessagingServiceType, MessagingConsumer> consumers = new EnumMap<>(MessagingServiceType.class);

    public MessagingConsumerFactory(final List<MessagingConsumer> consumers) {
        // If two beans report the same type, the later one in the list wins; get returns null for
        // a type with no registered consumer.
        consumers.forEach(consumer -> this.consumers.put(consumer.getType(), consumer));
    }

    public MessagingConsumer get(final MessagingServiceType messagingServiceType) {
        return consumers.get(messagingServiceType);
    }
}
