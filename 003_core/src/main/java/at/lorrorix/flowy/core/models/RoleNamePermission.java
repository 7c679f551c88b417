/*
 * Pairs a role name with a permission type, filled through setters after default construction.
 */
package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.enums.PermissionType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class RoleNamePermission {

    private String roleName;

    private PermissionType permissionType;

}
