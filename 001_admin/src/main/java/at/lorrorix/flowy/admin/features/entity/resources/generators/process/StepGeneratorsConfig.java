/*
 * Collects every StepsGenerator bean into an EnumMap keyed by its credential type, which
 * ProcessGenerator uses to look up steps.
 */
package at.lorrorix.flowy.admin.features.entity.resources.generators.process;

import at.lorrorix.flowy.core.enums.ProcessCredentialType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
class StepGeneratorsConfig {

  @Bean
  Map<ProcessCredentialType, StepsGenerator> configStepGenerators(final List<StepsGenerator> stepsGenerators) {
    EnumMap<ProcessCredentialType, StepsGenerator> generators = new EnumMap<>(ProcessCredentialType.class);
    // If two generators report the same type, only the later one in the list stays in the map.
    stepsGenerators.forEach(sg -> generators.put(sg.getType(), sg));

    return generators;
  }
}
