/*
 * Pairs a role id with a permission type. Bean Validation rejects the object when either field is
 * null, and it is Serializable.
 */
package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.enums.PermissionType;

import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class RoleIdPermission implements Serializable {

	@NotNull
	private Long roleId;

	@NotNull
	private PermissionType permissionType;

}
