package at.lorrorix.flowy.admin.features.module.models;

import at.lorrorix.flowy.core.entities.ModuleEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.enums.ModuleLoadDirection;
import at.lorrorix.flowy.core.models.BaseResource;
import at.lorrorix.flowy.core.models.ModuleDescription;
import at.lorrorix.flowy.core.models.ResourceId;

import java.util.List;
import java.util.Objects;

import lombok.Getter;

/**
 * Resources appear here as ids only, and the credential is reduced to its id.
 */
@Getter
public final class FlowyModule extends BaseResource {

  private List<ResourceId> resources;

  private List<ModuleDescription> descriptions;

  private Long loadCredentialId;

  private ModuleLoadDirection loadDirection;

  private Long remoteId;

  public FlowyModule(final ModuleEntity entity) {
    super(entity);
    init(entity);
  }

  public FlowyModule(final ModuleEntity entity, final List<ResourceRoleEntity> resourceRoleEntities) {
    super(entity, resourceRoleEntities);
    init(entity);
  }

  /**
   * Shared by both constructors. loadCredentialId stays null when the entity has no load
   * credential, so callers must allow a null id.
   */
  private void init(final ModuleEntity entity) {
    this.resources = entity.getResources();
    this.descriptions = entity.getDescriptions();
    if (Objects.nonNull(entity.getLoadCredential())) {
      this.loadCredentialId = entity.getLoadCredential().getId();
    }
    this.loadDirection = entity.getLoadDirection();
    this.remoteId = entity.getRemoteId();
  }

}
