/*
 * Caches validation rules in two Hazelcast maps, one from rule id to ValidationRuleCache and one
 * from rule name to id. Name lookups read the name map first and then the id map. init bulk-loads
 * rules not yet cached, and getOrLoad fills either map from the repository on a miss. evictAll
 * empties both maps, so the next getOrLoad reloads from the repository.
 */
package at.lorrorix.flowy.core.cache.services;

import at.lorrorix.flowy.core.cache.models.ValidationRuleCache;
import at.lorrorix.flowy.core.entities.ValidationRuleEntity;
import at.lorrorix.flowy.core.projections.IdProj;
import at.lorrorix.flowy.core.repositories.ValidationRuleRepository;
import at.lorrorix.flowy.core.validation.ValidationRuleCacheReader;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ValidationRuleCacheCoreService implements ValidationRuleCacheReader {

	private final ValidationRuleRepository validationRuleRepository;
	private final HazelcastInstance hazelcastInstance;

	public void init() {
		final IMap<Long, ValidationRuleCache> cacheById = hazelcastInstance.getMap("validation-rule-cache");
		final IMap<String, Long> cacheByName = hazelcastInstance.getMap("validation-rule-name-cache");

		// Only rules whose ids are absent from the id map are read, so calling init again does not
		// reload rules already cached.
		final var validationRuleCaches = validationRuleRepository.findByIdNotIn(cacheById.keySet()).stream()
				.map(e -> new ValidationRuleCache(e.getId(), e.getModifiedOn(), e.getName(), e.getFields(),
						e.getIncludes()))
				.toList();

		validationRuleCaches.forEach(v -> {
			cacheById.put(v.getId(), v);
			cacheByName.put(v.getName(), v.getId());
		});
	}

	@Override
	public Optional<ValidationRuleCache> get(final String name) {
		final IMap<String, Long> cacheByName = hazelcastInstance.getMap("validation-rule-name-cache");

		// A name missing from the name map gives empty without asking the repository; getOrLoad is
		// the variant that loads.
		Long id = cacheByName.get(name);
		if (id == null) {
			return Optional.empty();
		}

		return get(id);
	}

	@Override
	public Optional<ValidationRuleCache> get(final long id) {
		final IMap<Long, ValidationRuleCache> cacheById = hazelcastInstance.getMap("validation-rule-cache");
		return Optional.ofNullable(cacheById.get(id));
	}

	@Override
	public Optional<ValidationRuleCache> getOrLoad(final String name) {
		final var cacheByName = hazelcastInstance.<String, Long>getMap("validation-rule-name-cache");

		Long id = cacheByName.get(name);

		// On a name miss only the id is queried, and the name map is filled before the full rule
		// is read.
		if (id == null) {
			final Optional<IdProj> idOpt = validationRuleRepository.findIdByName(name);
			if (idOpt.isEmpty()) {
				return Optional.empty();
			}

			id = idOpt.get().getId();
			cacheByName.put(name, id);
		}

		// A cached id does not guarantee a cached rule, so a miss here falls through to loading
		// the entity by id.
		final Optional<ValidationRuleCache> cached = get(id);
		if (cached.isPresent()) {
			return cached;
		}

		final Optional<ValidationRuleEntity> validationRuleOptional = validationRuleRepository.findById(id);
		if (validationRuleOptional.isEmpty()) {
			return Optional.empty();
		}

		final var e = validationRuleOptional.get();
		final var v = new ValidationRuleCache(e.getId(), e.getModifiedOn(), e.getName(), e.getFields(),
				e.getIncludes());

		// Both maps are written, so later get(name) and get(id) calls hit without the repository.
		hazelcastInstance.getMap("validation-rule-cache").put(v.getId(), v);
		cacheByName.put(v.getName(), v.getId());

		return Optional.of(v);
	}

	@Override
	public List<ValidationRuleCache> getAll(final List<String> names) {
		if (names == null || names.isEmpty()) {
			return List.of();
		}

		// Unknown names are dropped, so the result can be shorter than names while keeping their
		// order.
		return names.stream().map(this::getOrLoad)
				.flatMap(Optional::stream)
				.toList();
	}

	@Override
	public void evictAll() {
		hazelcastInstance.getMap("validation-rule-cache").clear();
		hazelcastInstance.getMap("validation-rule-name-cache").clear();
	}

}
