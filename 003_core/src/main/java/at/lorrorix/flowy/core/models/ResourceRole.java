/*
 * Copies a resource role entity into a plain model, converting its nested role entity into a Role
 * along with the permission type and timestamps.
 */
package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.enums.PermissionType;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ResourceRole {

	private Long id;
	private Role role;
	private PermissionType permissionType;
	private OffsetDateTime createdOn;
	private OffsetDateTime modifiedOn;

	public ResourceRole(final ResourceRoleEntity entity) {
		this.id = entity.getId();
		// Role's constructor reads the entity's fields directly, so a null role here throws a
		// NullPointerException.
		this.role = new Role(entity.getRole());
		this.permissionType = entity.getPermissionType();
		this.createdOn = entity.getCreatedOn();
		this.modifiedOn = entity.getModifiedOn();
	}
}
