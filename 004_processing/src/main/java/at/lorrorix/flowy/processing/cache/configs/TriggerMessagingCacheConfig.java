/*
 * Keeps the messaging trigger manager consistent with the cluster map of messaging triggers. A
 * value-carrying listener handles later changes, an initial sync passes the manager every current
 * entry, and the core messaging trigger cache is initialised afterwards.
 */
package at.lorrorix.flowy.processing.cache.configs;

import at.lorrorix.flowy.core.cache.models.TriggerMessagingCache;
import at.lorrorix.flowy.core.cache.services.TriggerMessagingCacheCoreService;
import at.lorrorix.flowy.processing.cache.listeners.TriggerMessagingEntryListener;
import at.lorrorix.flowy.processing.components.MessagingTriggerManager;

import com.hazelcast.core.HazelcastInstance;

import jakarta.annotation.PostConstruct;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class TriggerMessagingCacheConfig {

    private final HazelcastInstance hazelcastInstance;
    private final MessagingTriggerManager messagingTriggerManager;
    private final TriggerMessagingCacheCoreService triggerMessagingCacheCoreService;

    @PostConstruct
    public void init() {
        final var cache = hazelcastInstance.getMap("trigger-messaging-cache");
        // Adding the listener first ensures an entry changed during the initial read is not lost.
        cache.addEntryListener(new TriggerMessagingEntryListener(messagingTriggerManager), true);
        // The whole current map is cast to TriggerMessagingCache and passed in one call; a value
        // of any other type throws.
        messagingTriggerManager.syncCache(
                cache.values().stream().map(TriggerMessagingCache.class::cast).toList());

        triggerMessagingCacheCoreService.init();
    }
}
