/*
 * Export pair of a role and an entity permission type, with the role reduced to its name through
 * RoleExport. Equality and hash code use both fields, delegating to RoleExport's equals for the
 * role.
 */
package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.entity.enums.EntityPermissionType;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
public class SystemPermissionRoleExport {

	private RoleExport role;
	private EntityPermissionType permissionType;

	/**
	 * The permission type is passed in separately because it is not read from the role entity.
	 */
	public SystemPermissionRoleExport(final RoleEntity roleEntity, final EntityPermissionType permissionType) {
		this.role = new RoleExport(roleEntity);
		this.permissionType = permissionType;
	}
}
