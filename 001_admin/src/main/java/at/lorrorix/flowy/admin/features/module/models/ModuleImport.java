/*
 * Module import payload checked by bean validation: name and version must be non-empty,
 * descriptions are optional, and resources must be non-null and are validated recursively through
 * @Valid.
 */
package at.lorrorix.flowy.admin.features.module.models;

import at.lorrorix.flowy.core.models.exports.ResourcesExport;
import at.lorrorix.flowy.core.models.ModuleDescription;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ModuleImport {

  @NotEmpty
  private String name;
  
  @NotEmpty
  private String version;

  private List<ModuleDescription> descriptions;

  @Valid
  @NotNull
  private ResourcesExport resources;

}
