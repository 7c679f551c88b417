/*
 * Starts and stops messaging triggers to follow the shared Long-keyed trigger map. An active entry
 * is started when added or updated, an inactive update stops it by ID, and a removal stops it by
 * map key. An entry added as inactive is not started.
 */
package at.lorrorix.flowy.processing.cache.listeners;

import at.lorrorix.flowy.core.cache.models.TriggerMessagingCache;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.processing.components.MessagingTriggerManager;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;

@RequiredArgsConstructor
public class TriggerMessagingEntryListener implements
        EntryAddedListener<Long, TriggerMessagingCache>,
        EntryUpdatedListener<Long, TriggerMessagingCache>,
        EntryRemovedListener<Long, TriggerMessagingCache> {

  private final MessagingTriggerManager messagingTriggerManager;

  @Override
  public void entryAdded(@NonNull final EntryEvent<Long, TriggerMessagingCache> event) {
    final var triggerMessagingCache = event.getValue();
    if (ActiveStatus.ACTIVE.equals(triggerMessagingCache.getStatus())) {
      messagingTriggerManager.start(triggerMessagingCache);
    }
  }

  @Override
  public void entryUpdated(final EntryEvent<Long, TriggerMessagingCache> event) {
    final var triggerMessagingCache = event.getValue();
    // Start receives the full new value even when the trigger is already active, so changes to an
    // active trigger also go through start.
    if (ActiveStatus.ACTIVE.equals(triggerMessagingCache.getStatus())) {
      messagingTriggerManager.start(triggerMessagingCache);
    } else {
      messagingTriggerManager.stop(triggerMessagingCache.getId());
    }
  }

  @Override
  public void entryRemoved(final EntryEvent<Long, TriggerMessagingCache> event) {
    // The removed value is not read; only the key identifies the trigger to stop.
    messagingTriggerManager.stop(event.getKey());
  }
}
