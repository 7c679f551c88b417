/*
 * Caches settings in the Hazelcast map "setting-cache", keyed by id. init loads the settings whose
 * ids are not cached yet. getByNameAndType searches the cached values for a matching name and type
 * and, failing that, loads the row from SettingRepository and adds it to the map.
 */
package at.lorrorix.flowy.core.cache.services;

import at.lorrorix.flowy.core.cache.models.SettingCache;
import at.lorrorix.flowy.core.enums.SettingType;
import at.lorrorix.flowy.core.repositories.SettingRepository;

import com.hazelcast.core.HazelcastInstance;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
public class SettingCoreCacheService {
    private final SettingRepository settingRepository;
    private final HazelcastInstance hazelcastInstance;

    public void init() {
        final var cache = hazelcastInstance.<Long, SettingCache>getMap("setting-cache");
        settingRepository.findNotInIds(cache.keySet()).forEach(setting -> cache.put(setting.getId(), setting));
    }

    @NonNull
    public Optional<SettingCache> getByNameAndType(
            @NonNull final String settingName,
            @NonNull final SettingType type
    ) {
        final var cache = hazelcastInstance.<Long, SettingCache>getMap("setting-cache");
        // The map is keyed by id, so a lookup by name and type scans all cached values on every
        // call; if several match, findFirst returns whichever the map's unordered value collection
        // yields first.
        final var result = cache.values()
                .stream()
                .filter(s -> s.getName().equals(settingName) && s.getType().equals(type))
                .findFirst();

        if (result.isPresent()) {
            return result;
        }

        // A setting absent from both the map and the database is not recorded, so it is queried
        // again on the next call.
        final var settingOptional = settingRepository.findByNameAndType(settingName, type);
        if (settingOptional.isEmpty()) {
            return Optional.empty();
        }

        final var settingEntity = settingOptional.get();
        final var settingCache = new SettingCache(
                settingEntity.getId(),
                settingEntity.getModifiedOn(),
                settingEntity.getName(),
                settingEntity.getStatus(),
                settingEntity.getType(),
                settingEntity.getValues()
        );
        cache.put(settingEntity.getId(), settingCache);

        return Optional.of(settingCache);
    }
}
