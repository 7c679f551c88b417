/*
 * Mirrors the shared Long-keyed event-handler trigger map into the event-handler trigger manager.
 * Entries that are active when added or updated go to its cache method, and entries that become
 * inactive or are removed are taken out by ID. Inactive additions are ignored.
 */
package at.lorrorix.flowy.processing.cache.listeners;

import at.lorrorix.flowy.core.cache.models.TriggerEventHandlerCache;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.processing.event_handler.EventHandlerTriggerManager;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;

@RequiredArgsConstructor
public class TriggerEventHandlerEntryListener implements
        EntryAddedListener<Long, TriggerEventHandlerCache>,
        EntryUpdatedListener<Long, TriggerEventHandlerCache>,
        EntryRemovedListener<Long, TriggerEventHandlerCache> {

  private final EventHandlerTriggerManager eventHandlerTriggerManager;

  @Override
  public void entryAdded(@NonNull final EntryEvent<Long, TriggerEventHandlerCache> event) {
    final var triggerEventHandlerCache = event.getValue();
    if (ActiveStatus.ACTIVE.equals(triggerEventHandlerCache.getStatus())) {
      eventHandlerTriggerManager.cache(triggerEventHandlerCache);
    }
  }

  @Override
  public void entryUpdated(final EntryEvent<Long, TriggerEventHandlerCache> event) {
    final var triggerEventHandlerCache = event.getValue();
    if (ActiveStatus.ACTIVE.equals(triggerEventHandlerCache.getStatus())) {
      // An active update calls cache again with the new value, the same call an addition makes.
      eventHandlerTriggerManager.cache(triggerEventHandlerCache);
    } else {
      // The inactive case removes by the value's getId(), whereas removal below uses the event
      // key.
      eventHandlerTriggerManager.remove(triggerEventHandlerCache.getId());
    }
  }

  @Override
  public void entryRemoved(final EntryEvent<Long, TriggerEventHandlerCache> event) {
    eventHandlerTriggerManager.remove(event.getKey());
  }
}
