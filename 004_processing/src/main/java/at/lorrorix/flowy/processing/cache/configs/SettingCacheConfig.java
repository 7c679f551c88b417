/*
 * Registers a listener on the Hazelcast setting map, then initialises the core setting cache. The
 * listener is given the instance-setting synchronizer, this node's instance-id manager and the
 * executors updater, so handling a changed setting entry has access to all three. Because the
 * listener is added first, any change made by the core init is also delivered to it.
 */
package at.lorrorix.flowy.processing.cache.configs;

import at.lorrorix.flowy.core.cache.services.SettingCoreCacheService;
import at.lorrorix.flowy.core.components.ExecutorsUpdater;
import at.lorrorix.flowy.core.components.InstanceSettingSynchronizer;
import at.lorrorix.flowy.core.instance.components.InstanceIdManager;
import at.lorrorix.flowy.processing.cache.listeners.SettingEntryListener;

import com.hazelcast.core.HazelcastInstance;

import jakarta.annotation.PostConstruct;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class SettingCacheConfig {

    private final SettingCoreCacheService settingCoreCacheService;
    private final InstanceSettingSynchronizer instanceSettingSynchronizer;
    private final InstanceIdManager instanceIdManager;
    private final HazelcastInstance hazelcastInstance;
    private final ExecutorsUpdater executorsUpdater;

    @PostConstruct
    public void init() {
        // Passing true includes the new setting value in each event.
        hazelcastInstance
                .getMap("setting-cache")
                .addEntryListener(new SettingEntryListener(instanceSettingSynchronizer, instanceIdManager, executorsUpdater), true);

        settingCoreCacheService.init();
    }
}
