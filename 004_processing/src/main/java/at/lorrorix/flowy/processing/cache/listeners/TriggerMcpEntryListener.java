/*
 * Starts and stops MCP triggers, addressed by URL, as entries of the shared Long-keyed trigger map
 * are added, updated or removed. Start takes the whole entry while stop takes only a URL, so an
 * update that moves an active trigger to a new URL first stops the old URL.
 */
package at.lorrorix.flowy.processing.cache.listeners;

import at.lorrorix.flowy.core.cache.models.TriggerMcpCache;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.processing.components.McpTriggerManager;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;

import java.util.Objects;

@RequiredArgsConstructor
public class TriggerMcpEntryListener implements
        EntryAddedListener<Long, TriggerMcpCache>,
        EntryUpdatedListener<Long, TriggerMcpCache>,
        EntryRemovedListener<Long, TriggerMcpCache> {

  private final McpTriggerManager mcpTriggerManager;

  @Override
  public void entryAdded(@NonNull final EntryEvent<Long, TriggerMcpCache> event) {
    final var triggerMcpCache = event.getValue();
    if (ActiveStatus.ACTIVE.equals(triggerMcpCache.getStatus())) {
      mcpTriggerManager.start(triggerMcpCache);
    }
  }

  @Override
  public void entryUpdated(@NonNull final EntryEvent<Long, TriggerMcpCache> event) {
    final var triggerMcpCache = event.getValue();
    final var oldTriggerMcpCache = event.getOldValue();
    // For example, an entry active at URL A updated to an active entry at URL B stops A, then
    // starts B; if the old entry was inactive or the URL is unchanged, no extra stop happens.
    if (oldTriggerMcpCache != null
        && ActiveStatus.ACTIVE.equals(oldTriggerMcpCache.getStatus())
        && !Objects.equals(oldTriggerMcpCache.getUrl(), triggerMcpCache.getUrl())) {
      mcpTriggerManager.stop(oldTriggerMcpCache.getUrl());
    }
    if (ActiveStatus.ACTIVE.equals(triggerMcpCache.getStatus())) {
      mcpTriggerManager.start(triggerMcpCache);
    } else {
      mcpTriggerManager.stop(triggerMcpCache.getUrl());
    }
  }

  @Override
  public void entryRemoved(@NonNull final EntryEvent<Long, TriggerMcpCache> event) {
    // removal events carry the removed entry as the old value
    final var triggerMcpCache = event.getValue() != null ? event.getValue() : event.getOldValue();
    // Stop uses the removed entry's URL, not the map key.
    mcpTriggerManager.stop(triggerMcpCache.getUrl());
  }
}
