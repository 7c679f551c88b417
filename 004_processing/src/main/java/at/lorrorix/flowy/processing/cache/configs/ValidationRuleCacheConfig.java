/*
 * Triggers the core validation-rule cache's initialisation once, after this Spring bean is
 * constructed during application startup.
 */
package at.lorrorix.flowy.processing.cache.configs;

import at.lorrorix.flowy.core.cache.services.ValidationRuleCacheCoreService;

import jakarta.annotation.PostConstruct;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class ValidationRuleCacheConfig {

    private final ValidationRuleCacheCoreService validationRuleCacheCoreService;

    @PostConstruct
    public void init() {
        validationRuleCacheCoreService.init();
    }
}
