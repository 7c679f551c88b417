/*
 * Abstract base for exports of resources with role-based access. On top of the name kept by the
 * parent export, it holds a list of role exports, either built from role entities or left empty.
 */
package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
public abstract class ResourceExport extends BaseExport {

  /** roles with access to the resource */
  @NotNull
  private List<ResourceRoleExport> roles = new ArrayList<>();

  protected ResourceExport(String name) {
    super(name);
  }

  protected ResourceExport(String name, List<ResourceRoleEntity> resourceRoleEntities) {
    super(name);
    // Each role entity is mapped through the ResourceRoleExport constructor, replacing the default
    // empty list.
    this.roles =
        resourceRoleEntities.stream().map(ResourceRoleExport::new).collect(Collectors.toList());
  }
}
