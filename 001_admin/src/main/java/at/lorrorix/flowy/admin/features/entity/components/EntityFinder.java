/*
 * Looks up entities for callers that need both the entity and a usable process credential.
 * findEntity loads the entity through the repository's generation query, then resolves the
 * credential by the entity's credential name, and rejects the entity if that credential is missing
 * or inactive. findActiveEntity adds a check of the entity's own status on top of that. Failures
 * surface as HTTP-mapped exceptions: not found, bad request or inactive resource.
 */
package at.lorrorix.flowy.admin.features.entity.components;

import at.lorrorix.flowy.admin.features.entity.repositories.EntityRepository;
import at.lorrorix.flowy.core.entities.ProcessCredentialEntity;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.exceptions.InactiveResourceException;
import at.lorrorix.flowy.core.repositories.ProcessCredentialRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class EntityFinder {
  private final EntityRepository entityRepository;
  private final ProcessCredentialRepository processCredentialRepository;

  /**
   * findEntity's credential check runs first, so a missing or inactive credential is reported even
   * when the entity itself is inactive.
   */
  public FlowyEntity findActiveEntity(final long id) {
    FlowyEntity entity = findEntity(id);
    if (ActiveStatus.INACTIVE.equals(entity.getStatus())) {
      throw new InactiveResourceException(ResourceType.ENTITY, id);
    }

    return entity;
  }

  public FlowyEntity findEntity(final long id) {
    FlowyEntity entity = entityRepository.findForGenerationById(id)
      .orElseThrow(() -> new HttpNotFoundException(ResourceType.ENTITY, id));

    // Because every lookup passes through this check, an entity cannot be returned unless it has
    // an active credential.
    checkCredential(id, getCredential(entity));

    return entity;
  }

  /**
   * The entity holds its credential by name; null when no name is set or no credential has it.
   */
  public ProcessCredentialEntity getCredential(final FlowyEntity entity) {
    return entity.getCredentialName() == null ? null
      : processCredentialRepository.findByName(entity.getCredentialName()).orElse(null);
  }

  private void checkCredential(final long id, final ProcessCredentialEntity credential) {
    if (credential == null) {
      throw new HttpBadRequestException("PROCESS_CREDENTIAL is not set for ENTITY #" + id);
    }

    // An inactive credential is reported under the credential's id, not the entity id.
    if (ActiveStatus.INACTIVE.equals(credential.getStatus())) {
      throw new InactiveResourceException(ResourceType.PROCESS_CREDENTIAL, credential.getId());
    }
  }
}
