/*
 * Supplies the role list shared by exported resources on top of the name held by BaseExport. Roles
 * start as an empty list, so objects made without role entities still pass the not-null check. The
 * second constructor replaces that list with one ResourceRoleExport per given role entity.
 */
package at.lorrorix.flowy.core.models.exports;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.models.ResourceRoleExport;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public abstract class ResourceExport extends BaseExport {

  @NotNull
  private List<ResourceRoleExport> roles = new ArrayList<>();

  protected ResourceExport(final String name) {
    super(name);
  }

  protected ResourceExport(final String name, final List<ResourceRoleEntity> resourceRoleEntities) {
    super(name);
    // Order follows the input list; a null list throws a NullPointerException, and an empty one
    // yields an empty roles list.
    roles = resourceRoleEntities.stream()
                                .map(ResourceRoleExport::new)
                                .collect(Collectors.toList());
  }

}
