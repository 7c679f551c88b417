/*
 * Gathers all ResourceGenerator beans into a map keyed by entity resource type, so that callers
 * can pick a generator by type.
 */
package at.lorrorix.flowy.admin.features.entity.config;

import at.lorrorix.flowy.admin.features.entity.enums.EntityResourceType;
import at.lorrorix.flowy.admin.features.entity.resources.generators.ResourceGenerator;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
class ResourceGeneratorsConfig {
  @Bean
  Map<EntityResourceType, ResourceGenerator> configResourceGenerators(final List<ResourceGenerator> resourceGenerators) {
    EnumMap<EntityResourceType, ResourceGenerator> generators = new EnumMap<>(EntityResourceType.class);
    // Each generator's getType decides its key. If two generators share a type, the one later in
    // the list overwrites the first, and types without a generator map to nothing.
    resourceGenerators.forEach(rg -> generators.put(rg.getType(), rg));

    return generators;
  }
}
