/*
 * Keeps the event-handler trigger manager aligned with the cluster map of event-handler triggers.
 * A listener with values included is added for future changes, the manager is then synced with all
 * entries currently in the map, and the core event-handler trigger cache is initialised last.
 */
package at.lorrorix.flowy.processing.cache.configs;

import at.lorrorix.flowy.core.cache.models.TriggerEventHandlerCache;
import at.lorrorix.flowy.core.cache.services.TriggerEventHandlerCacheCoreService;
import at.lorrorix.flowy.processing.cache.listeners.TriggerEventHandlerEntryListener;
import at.lorrorix.flowy.processing.event_handler.EventHandlerTriggerManager;

import com.hazelcast.core.HazelcastInstance;

import jakarta.annotation.PostConstruct;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class TriggerEventHandlerCacheConfig {

    private final HazelcastInstance hazelcastInstance;
    private final EventHandlerTriggerManager eventHandlerTriggerManager;
    private final TriggerEventHandlerCacheCoreService triggerEventHandlerCacheCoreService;

    @PostConstruct
    public void init() {
        final var cache = hazelcastInstance.getMap("trigger-event-handler-cache");
        // Registering before reading the current values means no update falls into a gap between
        // the sync and the subscription.
        cache.addEntryListener(new TriggerEventHandlerEntryListener(eventHandlerTriggerManager), true);
        // The manager receives the full current list at once; values that are not
        // TriggerEventHandlerCache fail the cast.
        eventHandlerTriggerManager.syncCache(
                cache.values().stream().map(TriggerEventHandlerCache.class::cast).toList());

        triggerEventHandlerCacheCoreService.init();
    }
}
