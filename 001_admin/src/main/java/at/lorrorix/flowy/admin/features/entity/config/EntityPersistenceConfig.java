/*
 * Builds a map from each process credential type to the EntityPersistence bean that handles it,
 * drawing on all EntityPersistence beans Spring finds.
 */
package at.lorrorix.flowy.admin.features.entity.config;

import at.lorrorix.flowy.admin.features.entity.persistance.EntityPersistence;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
class EntityPersistenceConfig {
  @Bean
  Map<ProcessCredentialType, EntityPersistence> entityPersistence(
    final List<EntityPersistence> entityPersistence) {
    EnumMap<ProcessCredentialType, EntityPersistence> persistence = new EnumMap<>(ProcessCredentialType.class);
    // When two beans report the same type, the later one in the list replaces the earlier one.
    // Types with no bean stay absent, so a lookup for them returns null.
    entityPersistence.forEach(ep -> persistence.put(ep.getType(), ep));

    return persistence;
  }
}
