/*
 * Plain model of a system permission role: a role with an entity permission type and timestamps.
 * It is built from the persistence entity by the static factory from().
 */
package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.entity.enums.EntityPermissionType;
import at.lorrorix.flowy.core.entity_system_permission_role.EntitySystemPermissionRoleEntity;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ResourceSystemRole {

	private Long id;
	private Role role;
	private EntityPermissionType permissionType;
	private OffsetDateTime createdOn;
	private OffsetDateTime modifiedOn;

	/**
	 * Builds the model through the no-arg constructor and setters, copying the id, role,
	 * permission type and creation time from the entity.
	 */
	public static ResourceSystemRole from(final EntitySystemPermissionRoleEntity e) {
		var r = new ResourceSystemRole();
		r.setId(e.getId());
		// Converts the nested role entity through Role's copying constructor.
		r.setRole(new Role(e.getRole()));
		r.setPermissionType(e.getPermissionType());
		r.setCreatedOn(e.getCreatedOn());
		return r;
	}
}
