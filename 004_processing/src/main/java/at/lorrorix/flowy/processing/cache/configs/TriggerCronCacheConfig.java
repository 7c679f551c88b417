/*
 * Keeps the cron trigger manager in step with the cluster-wide cron trigger map. It first adds a
 * value-carrying listener for later changes, then hands the manager every entry already present,
 * and finally initialises the core cron trigger cache.
 */
package at.lorrorix.flowy.processing.cache.configs;

import at.lorrorix.flowy.core.cache.models.TriggerCronCache;
import at.lorrorix.flowy.core.cache.services.TriggerCronCacheCoreService;
import at.lorrorix.flowy.processing.cache.listeners.TriggerCronEntryListener;
import at.lorrorix.flowy.processing.components.CronTriggerManager;

import com.hazelcast.core.HazelcastInstance;

import jakarta.annotation.PostConstruct;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class TriggerCronCacheConfig {

    private final HazelcastInstance hazelcastInstance;
    private final CronTriggerManager cronTriggerManager;
    private final TriggerCronCacheCoreService triggerCronCacheCoreService;

    @PostConstruct
    public void init() {
        final var cache = hazelcastInstance.getMap("trigger-cron-cache");
        // The listener is added before the snapshot is taken, so a change made between the two
        // steps is still delivered; the reverse order could miss it.
        cache.addEntryListener(new TriggerCronEntryListener(cronTriggerManager), true);
        // Every map value is cast to TriggerCronCache, so any other value type in the map makes
        // startup throw.
        cronTriggerManager.syncCache(
                cache.values().stream().map(TriggerCronCache.class::cast).toList());

        triggerCronCacheCoreService.init();
    }
}
