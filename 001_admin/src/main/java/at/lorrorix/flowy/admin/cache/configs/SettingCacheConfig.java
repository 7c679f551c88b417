/*
 * After construction, registers a SettingEntryListener on the Hazelcast "setting-cache" map, so
 * setting entries written by SettingCacheService drive this instance's setting synchronisation.
 */
package at.lorrorix.flowy.admin.cache.configs;

import at.lorrorix.flowy.core.components.InstanceSettingSynchronizer;
import at.lorrorix.flowy.core.instance.components.InstanceIdManager;

import com.hazelcast.core.HazelcastInstance;

import jakarta.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Configuration;

@Configuration
@RequiredArgsConstructor
class SettingCacheConfig {

    private final InstanceSettingSynchronizer instanceSettingSynchronizer;

    private final InstanceIdManager instanceIdManager;

    private final HazelcastInstance hazelcastInstance;

    @PostConstruct
    public void init() {
        // The true flag makes Hazelcast include entry values in events; the listener reads them,
        // and without the flag they would be null.
        hazelcastInstance.getMap("setting-cache")
                .addEntryListener(new SettingEntryListener(instanceSettingSynchronizer, instanceIdManager), true);
    }

}
