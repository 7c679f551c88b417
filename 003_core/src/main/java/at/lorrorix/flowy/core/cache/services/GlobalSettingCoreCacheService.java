/*
 * Looks up a global setting by its GlobalSettingType, reading the shared Hazelcast map
 * "global-setting-cache" first and falling back to GlobalSettingRepository on a miss. A value
 * loaded from the repository is copied into a GlobalSettingCache and written to the map, so later
 * calls on any cluster member are served from the map.
 */
package at.lorrorix.flowy.core.cache.services;

import at.lorrorix.flowy.core.cache.models.GlobalSettingCache;
import at.lorrorix.flowy.core.enums.GlobalSettingType;
import at.lorrorix.flowy.core.globalsettings.repositories.GlobalSettingRepository;

import com.hazelcast.core.HazelcastInstance;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
public class GlobalSettingCoreCacheService {
    private final GlobalSettingRepository globalSettingRepository;
    private final HazelcastInstance hazelcastInstance;

    @NonNull
    public Optional<GlobalSettingCache> get(@NonNull final GlobalSettingType type) {
        // getMap returns the same distributed map for the same name, so every call and every
        // member sees the entries written here.
        final var cache = hazelcastInstance.<GlobalSettingType, GlobalSettingCache>getMap("global-setting-cache");
        final var result = cache.get(type);
        if (result != null) {
            return Optional.of(result);
        }

        // Misses are not remembered: a type with no row queries the repository on every call.
        final var globalSettingOptional = globalSettingRepository.findByType(type);
        if (globalSettingOptional.isEmpty()) {
            return Optional.empty();
        }

        final var globalSettingEntity = globalSettingOptional.get();

        final var globalSettingCache = new GlobalSettingCache(
                globalSettingEntity.getId(),
                globalSettingEntity.getModifiedOn(),
                globalSettingEntity.getType(),
                globalSettingEntity.getValues()
        );
        // The entry is keyed by the entity's type, which is the key the map lookup above uses.
        cache.put(globalSettingEntity.getType(), globalSettingCache);

        return Optional.of(globalSettingCache);
    }
}
