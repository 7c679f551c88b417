package at.lorrorix.flowy.admin.cache.services;

import at.lorrorix.flowy.core.cache.models.ValidationRuleCache;
import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.entities.ValidationRuleEntity;
import at.lorrorix.flowy.core.enums.ResourceType;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.transaction.TransactionContext;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

/**
 * Service for managing caching of validation rules.
 * This service provides methods to put, delete, and manage validation rules
 * in the cache, utilizing Hazelcast for distributed caching.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ValidationRuleCacheService implements CacheService<ValidationRuleCache> {

	private final HazelcastInstance hazelcastInstance;

	/**
	 * Puts a ValidationRuleCache into the cache.
	 *
	 * @param validationRuleCache the ValidationRuleCache to be put
	 */
	@Override
	public void put(@NonNull final ValidationRuleCache validationRuleCache) {
		// Entries are keyed by id, so a repeated id overwrites the previous entry.
		hazelcastInstance.getMap("validation-rule-cache").put(validationRuleCache.getId(), validationRuleCache);
	}

	/**
	 * Puts a validation rule entity into the cache.
	 *
	 * @param resourceEntity the validation rule entity to be cached
	 */
	@Override
	public void put(@NonNull final ResourceEntity resourceEntity) {
		// Throws ClassCastException unless the entity is a ValidationRuleEntity, the type reported
		// by getType.
		ValidationRuleEntity validationRule = (ValidationRuleEntity) resourceEntity;
		put(getValidationRuleCache(validationRule));
	}

	/**
	 * Puts a validation rule entity into the cache using provided {@link TransactionContext}.
	 *
	 * @param resourceEntity the validation rule entity to be cached
	 * @param context the {@link TransactionContext} to use for the operation
	 */
	public void put(@NonNull final ResourceEntity resourceEntity, @NonNull final TransactionContext context) {
		ValidationRuleEntity validationRule = (ValidationRuleEntity) resourceEntity;

		ValidationRuleCache cache = getValidationRuleCache(validationRule);

		// Written through the transaction's map view, so the entry becomes visible to others only
		// when the caller commits. The map name must stay identical to the one used by the
		// non-transactional put and delete.
		context
			.getMap("validation-rule-cache")
			.put(cache.getId(), cache);
	}

	/**
	 * Deletes a ValidationRuleCache from the cache by its ID.
	 *
	 * @param validationRuleId the ID of the ValidationRuleCache to be deleted
	 */
	@Override
	public void delete(final long validationRuleId) {
		// Deleting an id that is not cached has no effect.
		hazelcastInstance.getMap("validation-rule-cache").delete(validationRuleId);
	}

	@Override
	public ResourceType getType() {
		return ResourceType.VALIDATION_RULE;
	}

	/**Converts a ValidationRuleEntity to a ValidationRuleCache.
	 *
	 * @param validationRule the ValidationRuleEntity to be converted
	 * @return the converted ValidationRuleCache
	 */
	@NonNull
	private ValidationRuleCache getValidationRuleCache(@NonNull final ValidationRuleEntity validationRule) {
		// Both put paths build the cache here, so direct and transactional writes store the same
		// fields.
		return new ValidationRuleCache(
			validationRule.getId(),
			validationRule.getModifiedOn(),
			validationRule.getName(),
			validationRule.getFields(),
			validationRule.getIncludes()
		);
	}

}
