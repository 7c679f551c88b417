/*
 * Keeps cron triggers enabled or disabled to match the shared Long-keyed trigger map. Active
 * entries are enabled, while entries that turn inactive or are removed are disabled.
 */
package at.lorrorix.flowy.processing.cache.listeners;

import at.lorrorix.flowy.core.cache.models.TriggerCronCache;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.processing.components.CronTriggerManager;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;

@RequiredArgsConstructor
public class TriggerCronEntryListener implements
        EntryAddedListener<Long, TriggerCronCache>,
        EntryUpdatedListener<Long, TriggerCronCache>,
        EntryRemovedListener<Long, TriggerCronCache> {

  private final CronTriggerManager cronTriggerManager;

  @Override
  public void entryAdded(@NonNull final EntryEvent<Long, TriggerCronCache> event) {
    final var triggerCronCache = event.getValue();
    // A trigger added as inactive is not passed to the manager at all.
    if (ActiveStatus.ACTIVE.equals(triggerCronCache.getStatus())) {
      cronTriggerManager.enable(triggerCronCache);
    }
  }

  @Override
  public void entryUpdated(final EntryEvent<Long, TriggerCronCache> event) {
    final var triggerCronCache = event.getValue();
    if (ActiveStatus.ACTIVE.equals(triggerCronCache.getStatus())) {
      // An update to a trigger that is already active calls enable again with the new value.
      cronTriggerManager.enable(triggerCronCache);
    } else {
      cronTriggerManager.disable(triggerCronCache.getId());
    }
  }

  @Override
  public void entryRemoved(final EntryEvent<Long, TriggerCronCache> event) {
    // Only the map key is used here; the removed value is not read.
    cronTriggerManager.disable(event.getKey());
  }
}
