/*
 * Runs the core global text-translation cache's initialisation once, after this Spring bean is
 * constructed, so it happens during application startup.
 */
package at.lorrorix.flowy.processing.cache.configs;

import at.lorrorix.flowy.core.cache.services.GlobalTextTranslationCacheCoreService;

import jakarta.annotation.PostConstruct;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class GlobalTextTranslationCacheConfig {

    private final GlobalTextTranslationCacheCoreService globalTextTranslationCacheCoreService;

    @PostConstruct
    public void init() {
        globalTextTranslationCacheCoreService.init();
    }

}
