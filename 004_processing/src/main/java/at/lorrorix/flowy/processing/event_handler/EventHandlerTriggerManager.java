/*
 * Keeps an in-memory map of event handler triggers by id. In one transaction it runs each cached
 * trigger through EventHandler, then passes the collected source event ids to
 * EventProcessingRepository.handle. cache and remove change the map directly, while syncCache adds
 * only active triggers that are not yet present.
 */
package at.lorrorix.flowy.processing.event_handler;

import at.lorrorix.flowy.core.cache.models.TriggerEventHandlerCache;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.processing.repositories.EventProcessingRepository;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@RequiredArgsConstructor
@Slf4j
public class EventHandlerTriggerManager {

    private final EventHandler eventHandler;
    private final EventProcessingRepository eventProcessingRepository;

    /**
     * A ConcurrentHashMap lets cache and remove run while handle iterates the values, without a
     * ConcurrentModificationException.
     */
    private final Map<Long, TriggerEventHandlerCache> triggers = new ConcurrentHashMap<>();

    public void cache(@NonNull final TriggerEventHandlerCache trigger) {
        triggers.put(trigger.getId(), trigger);

        log.debug("EVENT HANDLER TRIGGER [{}] cached", trigger.getName());
    }

    public void remove(final long triggerId) {
        final var trigger = triggers.remove(triggerId);

        if (trigger != null) {
            log.debug("EVENT HANDLER TRIGGER [{}] deleted", trigger.getName());
        }
    }

    /**
     * Entries that already exist are never replaced or removed here, so a changed or deactivated
     * trigger stays as cached until cache or remove is called for it.
     */
    public void syncCache(@NonNull final List<TriggerEventHandlerCache> triggerCaches) {
        triggerCaches.stream()
                .filter(teh -> !triggers.containsKey(teh.getId()))
                .filter(teh -> teh.getStatus().equals(ActiveStatus.ACTIVE))
                .forEach(this::cache);
    }

    /**
     * The transaction keeps the row locks from every trigger's query until the new events are
     * saved and the ids are handled.
     */
    @Transactional
    public void handle() {
        final var handleEventIds = new HashSet<Long>();

        triggers.values().forEach(t -> eventHandler.handle(t, handleEventIds));

        if (!handleEventIds.isEmpty()) {
            eventProcessingRepository.handle(handleEventIds);
        }
    }
}
