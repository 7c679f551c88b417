/*
 * Module view built from a ModuleEntity. It copies the entity's resources, descriptions, load
 * credential name, load direction and remote id on top of the base resource data. The two
 * constructors differ only in whether role entities are passed to BaseResource. Both then call
 * init, so a new field must be set in init to be filled by both.
 */
package at.lorrorix.flowy.admin.features.module.models;

import at.lorrorix.flowy.core.entities.ModuleEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.enums.ModuleLoadDirection;
import at.lorrorix.flowy.core.models.BaseResource;
import at.lorrorix.flowy.core.models.ModuleDescription;
import at.lorrorix.flowy.core.models.ResourceName;

import java.util.List;

import lombok.Getter;

@Getter
public final class FlowyModule extends BaseResource {

  private List<ResourceName> resources;

  private List<ModuleDescription> descriptions;

  private String loadCredentialName;

  private ModuleLoadDirection loadDirection;

  private Long remoteId;

  public FlowyModule(final ModuleEntity entity) {
    super(entity);
    init(entity);
  }

  /**
   * Variant that also hands role entities to BaseResource.
   */
  public FlowyModule(final ModuleEntity entity, final List<ResourceRoleEntity> resourceRoleEntities) {
    super(entity, resourceRoleEntities);
    init(entity);
  }

  /**
   * Shared by both constructors. loadCredentialName stays null when the entity has no load
   * credential, so callers must allow a null name.
   */
  private void init(final ModuleEntity entity) {
    this.resources = entity.getResources();
    this.descriptions = entity.getDescriptions();
    this.loadCredentialName = entity.getLoadCredentialName();
    this.loadDirection = entity.getLoadDirection();
    this.remoteId = entity.getRemoteId();
  }

}
