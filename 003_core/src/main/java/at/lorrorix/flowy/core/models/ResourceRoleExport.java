/*
 * Export form of a resource role: it keeps only the role, reduced to its name through RoleExport,
 * and the permission type. Ids and timestamps are dropped.
 */
package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.enums.PermissionType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ResourceRoleExport {

	private RoleExport role;
	private PermissionType permissionType;

	public ResourceRoleExport(final ResourceRoleEntity entity) {
		this.role = new RoleExport(entity.getRole());
		this.permissionType = entity.getPermissionType();
	}
}
