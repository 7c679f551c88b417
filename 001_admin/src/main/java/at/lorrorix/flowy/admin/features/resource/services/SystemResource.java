/*
 * Declares deletion of a resource by id, with a force flag, and the ResourceType an implementation
 * handles.
 */
package at.lorrorix.flowy.admin.features.resource.services;

import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.core.enums.ResourceType;

public interface SystemResource {

  /**
   * Delete resource by id
   */
  DeleteResourceResult delete(long resourceId, boolean force);

  /**
   * Get ResourceType
   */
  ResourceType getType();
}
