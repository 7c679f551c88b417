/*
 * Stores global setting cache models in the Hazelcast "global-setting-cache" map keyed by their
 * type, so each type holds at most one entry and a later put replaces it. It does not implement
 * CacheService, so it is absent from the type-keyed registry.
 */
package at.lorrorix.flowy.admin.cache.services;

import at.lorrorix.flowy.core.cache.models.GlobalSettingCache;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class GlobalSettingCacheService {

    private final HazelcastInstance hazelcastInstance;

    public void put(@NonNull final GlobalSettingCache cache) {
        final IMap<Object, GlobalSettingCache> values = hazelcastInstance.getMap("global-setting-cache");
        values.put(cache.getType(), cache);
    }

}
