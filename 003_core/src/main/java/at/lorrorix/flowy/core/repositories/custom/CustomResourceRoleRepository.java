/*
 * Declares role-based permission lookups on resources, each keyed by a resource id and resource
 * type. The implementation reaches a user through role and user-role links, while the system-role
 * check involves no user.
 */
package at.lorrorix.flowy.core.repositories.custom;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.SystemRole;

import java.util.List;
import java.util.Set;

public interface CustomResourceRoleRepository {

	/**
	 * True when any one of the given permission types is granted.
	 */
	boolean hasPermission(long userId, long resourceId, ResourceType resourceType, Set<PermissionType> permissions);

	boolean existBy(SystemRole systemRole, long resourceId, ResourceType resourceType);

	List<ResourceRoleEntity> findByUserIdAndResource(long userId, long resourceId, ResourceType resourceType);

	List<ResourceRoleEntity> findByUserIdAndResources(long userId, Set<Long> resourceIds, ResourceType resourceType,
			PermissionType permissionType);

}
