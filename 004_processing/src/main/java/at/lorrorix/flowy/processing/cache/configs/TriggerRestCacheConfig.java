/*
 * Only runs the core REST trigger cache's initialisation after construction; unlike the other
 * trigger caches, no listener or manager sync is set up here.
 */
package at.lorrorix.flowy.processing.cache.configs;

import at.lorrorix.flowy.core.cache.services.TriggerRestCacheCoreService;

import jakarta.annotation.PostConstruct;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class TriggerRestCacheConfig {

    private final TriggerRestCacheCoreService triggerRestCacheCoreService;

    @PostConstruct
    public void init() {
        triggerRestCacheCoreService.init();
    }
}
