/*
 * Export response with the same name, version, descriptions and resources as ModuleImport, plus
 * the ids of resources that were not exported.
 */
package at.lorrorix.flowy.admin.features.module.models;

import at.lorrorix.flowy.core.models.exports.ResourcesExport;
import at.lorrorix.flowy.core.models.ModuleDescription;
import at.lorrorix.flowy.core.models.ResourceId;

import java.util.List;

import lombok.Getter;

@Getter
public class ModuleExportResult extends ModuleImport {

  /**
   * Set once in the constructor; the superclass setters do not touch it.
   */
  private final List<ResourceId> notExported;

  public ModuleExportResult(final String name, final String version, final List<ModuleDescription> descriptions,
                            final ResourcesExport resources, final List<ResourceId> notExported) {
    super(name, version, descriptions, resources);
    this.notExported = notExported;
  }

}
