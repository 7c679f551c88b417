package at.lorrorix.flowy.admin.cache.services;

import at.lorrorix.flowy.core.cache.models.TriggerEventHandlerCache;
import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.entities.TriggerEventHandlerEntity;
import at.lorrorix.flowy.core.enums.ResourceType;

import com.hazelcast.core.HazelcastInstance;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

/**
 * Service for managing caching of {@link TriggerEventHandlerCache} instances.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TriggerEventHandlerCacheService implements CacheService<TriggerEventHandlerCache> {

	private final HazelcastInstance hazelcastInstance;

	/**
	 * Puts a TriggerEventHandlerCache into the cache.
	 *
	 * @param triggerEventHandlerCache the TriggerEventHandlerCache to be put
	 */
	@Override
	public void put(@NonNull final TriggerEventHandlerCache triggerEventHandlerCache) {
		// Entries are keyed by id. Putting a cache whose id is already present overwrites the
		// earlier entry.
		hazelcastInstance.getMap("trigger-event-handler-cache").put(triggerEventHandlerCache.getId(), triggerEventHandlerCache);
	}

	/**
	 * Puts a trigger event handler entity into the cache.
	 *
	 * @param resourceEntity the trigger event handler entity to be cached
	 */
	@Override
	public void put(@NonNull final ResourceEntity resourceEntity) {
		// Throws ClassCastException unless the entity is a TriggerEventHandlerEntity, the type
		// reported by getType.
		TriggerEventHandlerEntity triggerEventHandler = (TriggerEventHandlerEntity) resourceEntity;
		put(new TriggerEventHandlerCache(triggerEventHandler));
	}

	/**
	 * Deletes a TriggerEventHandlerCache from the cache by its ID.
	 *
	 * @param id the ID of the TriggerEventHandlerCache to be deleted
	 */
	@Override
	public void delete(final long id) {
		// Deleting an id that is not cached has no effect.
		hazelcastInstance.getMap("trigger-event-handler-cache").delete(id);
	}

	@Override
	public ResourceType getType() {
		return ResourceType.TRIGGER_EVENT_HANDLER;
	}

}
