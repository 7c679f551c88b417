/*
 * Collects every IdentifierFieldPreparer bean into a map keyed by the process credential type that
 * each one reports for itself.
 */
package at.lorrorix.flowy.admin.features.entity.config;

import at.lorrorix.flowy.admin.features.entity.resources.components.IdentifierFieldPreparer;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
class IdentifierFieldPreparersConfig {
  @Bean
  Map<ProcessCredentialType, IdentifierFieldPreparer> identifierFieldPreparers(final List<IdentifierFieldPreparer> identifierFieldPreparers) {
    EnumMap<ProcessCredentialType, IdentifierFieldPreparer> preparers = new EnumMap<>(ProcessCredentialType.class);
    // Duplicate types keep the last bean in list order. A credential type with no preparer has no
    // entry, so a get returns null.
    identifierFieldPreparers.forEach(ifp -> preparers.put(ifp.getType(), ifp));

    return preparers;
  }
}
