/*
 * Fills the Hazelcast map "trigger-event-handler-cache" with the active event-handler triggers
 * that the repository returns for this instance's id, wrapping each entity in a
 * TriggerEventHandlerCache under its id. The ids already in the map are passed to the query so it
 * can leave them out, and each returned row replaces any entry under its id.
 */
package at.lorrorix.flowy.core.cache.services;

import at.lorrorix.flowy.core.cache.models.TriggerEventHandlerCache;
import at.lorrorix.flowy.core.instance.components.InstanceIdManager;
import at.lorrorix.flowy.core.repositories.TriggerEventHandlerRepository;

import com.hazelcast.core.HazelcastInstance;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
public class TriggerEventHandlerCacheCoreService {
    private final TriggerEventHandlerRepository triggerEventHandlerRepository;
    private final InstanceIdManager instanceIdManager;
    private final HazelcastInstance hazelcastInstance;

    public void init() {
        final var cache = hazelcastInstance.<Long, TriggerEventHandlerCache>getMap("trigger-event-handler-cache");
        final var triggerEventHandlers = triggerEventHandlerRepository.findActiveByInstanceIdAndNotInId(
                instanceIdManager.getInstanceId(),
                cache.keySet()
        );
        triggerEventHandlers.forEach(triggerEventHandler ->
                cache.put(triggerEventHandler.getId(), new TriggerEventHandlerCache(triggerEventHandler))
        );
    }
}
