/*
 * Indexes every SystemResource bean by the resource type it reports, giving a map from
 * ResourceType to service.
 */
package at.lorrorix.flowy.admin.features.entity.config;

import at.lorrorix.flowy.admin.features.resource.services.SystemResource;
import at.lorrorix.flowy.core.enums.ResourceType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
class SystemResourcesConfig {
  @Bean
  Map<ResourceType, SystemResource> systemResources(final List<SystemResource> resourceServices) {
    EnumMap<ResourceType, SystemResource> services = new EnumMap<>(ResourceType.class);
    // A repeated type keeps only the last bean in list order. A missing type yields null on
    // lookup.
    resourceServices.forEach(rs -> services.put(rs.getType(), rs));

    return services;
  }
}
