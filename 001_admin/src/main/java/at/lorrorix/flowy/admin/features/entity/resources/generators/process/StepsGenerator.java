/*
 * Builds the steps of a process for one credential type; each implementation is registered under
 * its getType.
 */
package at.lorrorix.flowy.admin.features.entity.resources.generators.process;

import at.lorrorix.flowy.admin.features.entity.enums.EntityActionType;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.models.steps.ProcessSteps;

interface StepsGenerator {
  ProcessSteps createSteps(FlowyEntity entity, EntityActionType actionType, boolean isSystem);

  /**
   * The key under which StepGeneratorsConfig registers this generator.
   */
  ProcessCredentialType getType();
}
