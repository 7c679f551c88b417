/*
 * Exportable form of a module. It is built from an entity plus a resource list supplied by the
 * caller, and it also has a no-arg constructor and setters so it can be filled field by field.
 */
package at.lorrorix.flowy.admin.features.module.models;

import at.lorrorix.flowy.core.entities.ModuleEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.enums.ModuleLoadDirection;
import at.lorrorix.flowy.core.models.ModuleDescription;
import at.lorrorix.flowy.core.models.ResourceExport;
import at.lorrorix.flowy.core.models.ResourceName;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public final class ModuleExport extends ResourceExport {

  private String version;

  /**
   * Resources must be present for bean validation, though an empty list passes.
   */
  @NotNull
  private List<ResourceName> resources;

  private List<ModuleDescription> descriptions;

  private String loadCredentialName;

  private ModuleLoadDirection loadDirection;

  private Long remoteId;

  public ModuleExport(final ModuleEntity entity,
                      final List<ResourceRoleEntity> resourceRoleEntities,
                      final List<ResourceName> resources) {
    super(entity.getName(), resourceRoleEntities);
    this.resources = resources;
    this.descriptions = entity.getDescriptions();
    setVersion(entity.getVersion());

    // Credential name and direction are exported only for DOWNLOAD modules, so for any other
    // direction both stay null. A DOWNLOAD module without a credential exports its direction with
    // a null name.
    if (ModuleLoadDirection.DOWNLOAD.equals(entity.getLoadDirection())) {
      if (Objects.nonNull(entity.getLoadCredential())) {
        this.loadCredentialName = entity.getLoadCredential().getName();
      }
      this.loadDirection = entity.getLoadDirection();
    }

    // remoteId is copied whatever the load direction.
    this.remoteId = entity.getRemoteId();
  }

}
