package at.lorrorix.flowy.admin.cache.services;

import at.lorrorix.flowy.core.cache.models.TriggerMessagingCache;
import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.entities.TriggerMessagingEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.repositories.ProcessCredentialRepository;

import com.hazelcast.core.HazelcastInstance;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

/**
 * Service for managing caching of {@link TriggerMessagingCache} instances.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TriggerMessagingCacheService implements CacheService<TriggerMessagingCache> {

	private final HazelcastInstance hazelcastInstance;
	private final ProcessCredentialRepository processCredentialRepository;

	/**
	 * Puts a TriggerMessagingCache into the cache.
	 *
	 * @param triggerMessagingCache the TriggerMessagingCache to be put
	 */
	@Override
	public void put(@NonNull final TriggerMessagingCache triggerMessagingCache) {
		// Entries are keyed by id, so a repeated id overwrites the previous entry.
		hazelcastInstance.getMap("trigger-messaging-cache").put(triggerMessagingCache.getId(), triggerMessagingCache);
	}

	/**
	 * Puts a trigger messaging entity into the cache.
	 *
	 * @param resourceEntity the trigger messaging entity to be cached
	 */
	@Override
	public void put(@NonNull final ResourceEntity resourceEntity) {
		// Throws ClassCastException unless the entity is a TriggerMessagingEntity, the type
		// reported by getType.
		TriggerMessagingEntity triggerMessaging = (TriggerMessagingEntity) resourceEntity;
		put(new TriggerMessagingCache(triggerMessaging,
			processCredentialRepository.findByName(triggerMessaging.getCredentialName()).orElse(null)));
	}

	/**
	 * Deletes a TriggerMessagingCache from the cache by its ID.
	 *
	 * @param id the ID of the TriggerMessagingCache to be deleted
	 */
	@Override
	public void delete(final long id) {
		// An id that is not cached is ignored.
		hazelcastInstance.getMap("trigger-messaging-cache").delete(id);
	}

	@Override
	public ResourceType getType() {
		return ResourceType.TRIGGER_MESSAGING;
	}

}
