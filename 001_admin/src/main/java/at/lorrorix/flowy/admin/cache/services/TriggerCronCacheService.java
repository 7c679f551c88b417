package at.lorrorix.flowy.admin.cache.services;

import at.lorrorix.flowy.core.cache.models.TriggerCronCache;
import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.entities.TriggerCronEntity;
import at.lorrorix.flowy.core.enums.ResourceType;

import com.hazelcast.core.HazelcastInstance;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

/**
 * Service for managing caching of {@link TriggerCronCache} instances.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TriggerCronCacheService implements CacheService<TriggerCronCache> {

	private final HazelcastInstance hazelcastInstance;

	/**
	 * Puts a TriggerCronCache into the cache.
	 *
	 * @param triggerCronCache the TriggerCronCache to be put
	 */
	@Override
	public void put(@NonNull final TriggerCronCache triggerCronCache) {
		// Entries are keyed by id, so a cache with an existing id replaces the previous entry.
		hazelcastInstance.getMap("trigger-cron-cache").put(triggerCronCache.getId(), triggerCronCache);
	}

	/**
	 * Puts a trigger cron entity into the cache.
	 *
	 * @param resourceEntity the trigger cron entity to be cached
	 */
	@Override
	public void put(@NonNull final ResourceEntity resourceEntity) {
		// Throws ClassCastException unless the entity is a TriggerCronEntity, the type reported by
		// getType.
		TriggerCronEntity triggerCron = (TriggerCronEntity) resourceEntity;
		put(new TriggerCronCache(triggerCron));
	}

	/**
	 * Deletes a TriggerCronCache from the cache by its ID.
	 *
	 * @param id the ID of the TriggerCronCache to be deleted
	 */
	@Override
	public void delete(final long id) {
		// An id that is not cached is ignored.
		hazelcastInstance.getMap("trigger-cron-cache").delete(id);
	}

	@Override
	public ResourceType getType() {
		return ResourceType.TRIGGER_CRON;
	}

}
