/*
 * Mirrors settings into the Hazelcast "setting-cache" map keyed by setting id and acts as the
 * CacheService for SETTING. SettingEntryListener watches that same map, so each put or removal
 * here reaches the registered listeners.
 */
package at.lorrorix.flowy.admin.cache.services;

import at.lorrorix.flowy.core.cache.models.SettingCache;
import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.entities.SettingEntity;
import at.lorrorix.flowy.core.enums.ResourceType;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class SettingCacheService implements CacheService<SettingCache> {

    private final HazelcastInstance hazelcastInstance;

    @Override
    public void put(@NonNull final SettingCache cache) {
        final IMap<Long, SettingCache> settings = hazelcastInstance.getMap("setting-cache");
        // A new id fires entryAdded on the listeners, and an existing id fires entryUpdated.
        settings.put(cache.getId(), cache);
    }

    @Override
    public void put(@NonNull final ResourceEntity resourceEntity) {
        // Copies id, modification time, name, status, type and values; the listener later matches
        // on name, type and status.
        final var settingEntity = (SettingEntity) resourceEntity;
        put(new SettingCache(
                settingEntity.getId(),
                settingEntity.getModifiedOn(),
                settingEntity.getName(),
                settingEntity.getStatus(),
                settingEntity.getType(),
                settingEntity.getValues()
        ));
    }

    @Override
    public void delete(final long settingId) {
        final IMap<Long, SettingCache> settings = hazelcastInstance.getMap("setting-cache");
        // The removal fires entryRemoved, where the listener reads the removed entry as the
        // event's old value.
        settings.remove(settingId);
    }

    @Override
    public ResourceType getType() {
        return ResourceType.SETTING;
    }

}
