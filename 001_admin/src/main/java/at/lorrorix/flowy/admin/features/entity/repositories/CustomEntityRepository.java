/*
 * Contract for the user-scoped entity search: one call returns a page of entities with the user's
 * permission flags, the other counts the matching entities for the same filters.
 */
package at.lorrorix.flowy.admin.features.entity.repositories;

import at.lorrorix.flowy.admin.features.entity.models.EntityWithPermissionRoles;
import at.lorrorix.flowy.admin.features.entity.requests.SystemPermissionSearchRequest;

import java.util.List;

interface CustomEntityRepository {

  List<EntityWithPermissionRoles> findWithSystemPermissionRole(
      long userId, SystemPermissionSearchRequest request);

  long countWithSystemPermissionRole(long userId, SystemPermissionSearchRequest request);
}
