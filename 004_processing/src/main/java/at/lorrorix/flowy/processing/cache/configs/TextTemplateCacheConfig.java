/*
 * Triggers the core text-template cache's initialisation once, after this Spring bean is
 * constructed during application startup.
 */
package at.lorrorix.flowy.processing.cache.configs;

import at.lorrorix.flowy.core.cache.services.TextTemplateCacheCoreService;

import jakarta.annotation.PostConstruct;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class TextTemplateCacheConfig {

    private final TextTemplateCacheCoreService textTemplateCacheCoreService;

    @PostConstruct
    public void init() {
        textTemplateCacheCoreService.init();
    }
}
