/*
 * Queries and deletes grants, given only as method names, by entity id, permission type, or the
 * granted role's id.
 */
package at.lorrorix.flowy.core.entity_system_permission_role;

import at.lorrorix.flowy.core.entity.enums.EntityPermissionType;
import at.lorrorix.flowy.core.repositories.BaseRepository;

import java.util.List;

public interface EntitySystemPermissionRoleRepository extends BaseRepository<EntitySystemPermissionRoleEntity> {

    List<EntitySystemPermissionRoleEntity> findByEntityId(long entityId);

    List<EntitySystemPermissionRoleEntity> findByEntityIdAndPermissionType(long entityId, EntityPermissionType permission);

    /**
     * Reaches the id through the role association rather than a column on this entity.
     */
    void deleteByRoleId(long roleId);

    void deleteByEntityId(long entityId);

}
