package at.lorrorix.flowy.admin.features.resource.services;

import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.admin.features.resource.models.ResourcesExportResult;
import at.lorrorix.flowy.admin.models.ResourceImportResult;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.enums.ResourceType;

import java.util.List;
import java.util.Set;

/**
 * Operations one resource type with elements E offers for export, import and deletion; getType
 * names the ResourceType it serves.
 */
public interface Resource<E> {

  /**
   * Export resources with user id
   */
  ResourcesExportResult<E> export(long userId, Set<Long> resourceIds);

  /**
   * Validate import resources with user id
   */
  List<ResourceImportResult> validateImport(long userId, List<E> resources);

  /**
   * Import resources
   */
  void importResources(List<RoleEntity> roles, List<E> resources);

  /**
   * Delete resource by id
   */
  DeleteResourceResult delete(long resourceId, boolean force);

  /**
   * Get ResourceType
   */
  ResourceType getType();
}
