/*
 * Role id and permission type; record equality lets Entity remove repeated pairs in a set.
 */
package at.lorrorix.flowy.admin.features.entity.models;

import at.lorrorix.flowy.core.entity.enums.EntityPermissionType;

public record EntitySystemPermissionRole(
        long roleId,
        EntityPermissionType permissionType
) {
}
