/*
 * Builds an export copy of a PluginEntity, turning its jar bytes into Base64 text and reading the
 * class name, actions, filename and size straight from the entity. Name and role entities go to
 * the parent constructor.
 */
package at.lorrorix.flowy.core.models.exports;

import at.lorrorix.flowy.core.entities.PluginEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.models.ResourceExport;

import jakarta.validation.constraints.NotNull;

import java.util.Base64;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public final class PluginExport extends ResourceExport {

  @NotNull
  private ActiveStatus status;
  private String jar;
  @NotNull
  private String className;
  private List<String> actions;
  private String filename;
  private Integer size;

  public PluginExport(final PluginEntity e, final List<ResourceRoleEntity> resourceRoleEntities) {
    super(e.getName(), resourceRoleEntities);
    this.status = e.getStatus();
    // A missing jar stays null; any byte array, including an empty one, is encoded with the
    // standard Base64 encoder.
    this.jar = e.getJar() == null ? null : Base64.getEncoder().encodeToString(e.getJar());
    this.className = e.getClassName();
    this.actions = e.getActions();
    this.filename = e.getFilename();
    this.size = e.getSize();
  }

}
