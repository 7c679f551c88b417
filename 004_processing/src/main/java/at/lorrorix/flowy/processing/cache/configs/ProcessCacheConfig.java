/*
 * Triggers the core process cache's initialisation once, after this Spring bean is constructed
 * during application startup.
 */
package at.lorrorix.flowy.processing.cache.configs;

import at.lorrorix.flowy.core.cache.services.ProcessCoreCacheService;

import jakarta.annotation.PostConstruct;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class ProcessCacheConfig {

    private final ProcessCoreCacheService processCoreCacheService;

    @PostConstruct
    public void init() {
        processCoreCacheService.init();
    }
}
