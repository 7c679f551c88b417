package at.lorrorix.flowy.admin.cache.services;

import at.lorrorix.flowy.core.cache.models.TriggerRestCache;
import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.entities.TriggerRestEntity;
import at.lorrorix.flowy.core.enums.ResourceType;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.transaction.TransactionContext;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

/**
 * Service for managing caching of {@link TriggerRestCache} instances.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TriggerRestCacheService implements CacheService<TriggerRestCache> {

	private final HazelcastInstance hazelcastInstance;

	/**
	 * Puts a TriggerRestCache into the cache.
	 *
	 * @param triggerRestCache the TriggerRestCache to be put
	 */
	@Override
	public void put(@NonNull final TriggerRestCache triggerRestCache) {
		// Entries are keyed by id, so a repeated id overwrites the previous entry.
		hazelcastInstance.getMap("trigger-rest-cache").put(triggerRestCache.getId(), triggerRestCache);
	}

	/**
	 * Puts a trigger rest entity into the cache.
	 *
	 * @param resourceEntity the trigger rest entity to be cached
	 */
	@Override
	public void put(@NonNull final ResourceEntity resourceEntity) {
		// Throws ClassCastException unless the entity is a TriggerRestEntity, the type reported by
		// getType.
		TriggerRestEntity triggerRest = (TriggerRestEntity) resourceEntity;

		put(new TriggerRestCache(triggerRest));
	}

	/**
	 * Puts a trigger rest entity into the cache using provided {@link TransactionContext}.
	 *
	 * @param resourceEntity the trigger rest entity to be cached
	 */
	public void put(@NonNull final ResourceEntity resourceEntity, final TransactionContext context) {
		TriggerRestEntity triggerRest = (TriggerRestEntity) resourceEntity;

		TriggerRestCache cache = new TriggerRestCache(triggerRest);

		// Written through the transaction's map view, so the entry becomes visible to others only
		// when the caller commits. The map name must match the one used by put and delete. A null
		// context throws NullPointerException here.
		context
			.getMap("trigger-rest-cache")
			.put(cache.getId(), cache);
	}

	/**
	 * Deletes a TriggerRestCache from the cache by its ID.
	 *
	 * @param id the ID of the TriggerRestCache to be deleted
	 */
	@Override
	public void delete(final long id) {
		hazelcastInstance.getMap("trigger-rest-cache").delete(id);
	}

	@Override
	public ResourceType getType() {
		return ResourceType.TRIGGER_REST;
	}

}
