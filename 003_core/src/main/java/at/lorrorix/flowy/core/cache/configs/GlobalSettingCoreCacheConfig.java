/*
 * Once this bean is built, registers an update listener on the global-setting-cache map. Changes
 * made anywhere in the cluster then reach this instance's frontend setting manager and instance
 * setting synchronizer.
 */
package at.lorrorix.flowy.core.cache.configs;

import at.lorrorix.flowy.core.cache.listeners.GlobalSettingCoreEntryListener;
import at.lorrorix.flowy.core.globalsettings.InstanceGlobalSettingSynchronizer;
import at.lorrorix.flowy.core.globalsettings.components.FrontendGlobalSettingManager;

import com.hazelcast.core.HazelcastInstance;

import jakarta.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Configuration;

@Configuration
@RequiredArgsConstructor
class GlobalSettingCoreCacheConfig {

    private final FrontendGlobalSettingManager frontendGlobalSettingManager;
    private final InstanceGlobalSettingSynchronizer instanceGlobalSettingSynchronizer;
    private final HazelcastInstance hazelcastInstance;

    /**
     * Runs after constructor injection, so the Hazelcast instance and both targets exist. Passing
     * true asks Hazelcast to put the new value in each event, which the listener reads.
     */
    @PostConstruct
    public void init() {
        // Get the map and add listener
        hazelcastInstance.getMap("global-setting-cache")
                .addEntryListener(
                        new GlobalSettingCoreEntryListener(
                                frontendGlobalSettingManager,
                                instanceGlobalSettingSynchronizer
                        ),
                        true
                );
    }
}
