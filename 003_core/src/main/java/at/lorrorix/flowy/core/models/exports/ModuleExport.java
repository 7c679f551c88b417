/*
 * Builds an export copy of a ModuleEntity from the entity plus a resource name list that the
 * caller supplies. The load direction and load credential are exported only when the module
 * downloads, so every other direction leaves both null in the export. Name and role entities go to
 * the parent constructor.
 */
package at.lorrorix.flowy.core.models.exports;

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
  @NotNull
  private List<ResourceName> resources;
  private List<ModuleDescription> descriptions;
  private String loadCredentialName;
  private ModuleLoadDirection loadDirection;
  private Long remoteId;

  public ModuleExport(
      final ModuleEntity e,
      final List<ResourceRoleEntity> resourceRoleEntities,
      final List<ResourceName> resources
  ) {
    super(e.getName(), resourceRoleEntities);
    this.resources = resources;
    this.descriptions = e.getDescriptions();
    // Version goes through the Lombok-generated setter, with the same effect as assigning the
    // field directly.
    this.setVersion(e.getVersion());
    // Calling equals on the constant keeps a null direction from throwing; a null or any
    // non-DOWNLOAD direction skips the whole block.
    if (ModuleLoadDirection.DOWNLOAD.equals(e.getLoadDirection())) {
      // When the credential name is null the field keeps its default null, so this check changes
      // nothing about the result.
      if (Objects.nonNull(e.getLoadCredentialName())) {
        this.loadCredentialName = e.getLoadCredentialName();
      }
      this.loadDirection = e.getLoadDirection();
    }
    // Copied regardless of load direction.
    this.remoteId = e.getRemoteId();
  }
}
