/*
 * Builds a bean that maps each ResourceType to the CacheService bean reporting that type, so
 * callers can pick a cache service by resource type.
 */
package at.lorrorix.flowy.admin.cache.configs;

import at.lorrorix.flowy.admin.cache.services.CacheService;
import at.lorrorix.flowy.core.cache.models.Cache;
import at.lorrorix.flowy.core.enums.ResourceType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
class ResourceCacheServicesConfig {

    @Bean
    Map<ResourceType, CacheService<? extends Cache>> configResourceCaches(final List<CacheService<? extends Cache>> cacheServices) {
        final var caches = new EnumMap<ResourceType, CacheService<? extends Cache>>(ResourceType.class);
        // If two services report the same type, the one later in the injected list replaces the
        // earlier.
        cacheServices.forEach(cs -> caches.put(cs.getType(), cs));
        return caches;
    }

}
