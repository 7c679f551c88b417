/*
 * Keeps role grants on a generated resource in line with the entity's system permission roles. The
 * entity action picks a permission type, and every stored role with that type is granted USE on
 * the resource. createSystemPermissionRoles inserts these grants for a new resource.
 * updateSystemPermissionRoles reconciles the existing grants: it removes the ones that no longer
 * match and adds the missing ones.
 */
package at.lorrorix.flowy.admin.features.entity.resources.generators;

import at.lorrorix.flowy.admin.features.entity.enums.EntityActionType;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;
import at.lorrorix.flowy.core.entity.enums.EntityPermissionType;
import at.lorrorix.flowy.core.entity_system_permission_role.EntitySystemPermissionRoleRepository;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.models.RoleIdPermission;
import at.lorrorix.flowy.core.repositories.ResourceRoleRepository;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class PermissionRoleGenerator {

    private final ResourceRoleService resourceRoleService;
    private final ResourceRoleRepository resourceRoleRepository;
    private final EntitySystemPermissionRoleRepository entitySystemPermissionRoleRepository;

    public void createSystemPermissionRoles(
            final FlowyEntity entity,
            final EntityActionType actionType,
            final ResourceType resourceType,
            final long resourceId
    ) {
        final var permissionType = getPermissionTypeByAction(actionType);
        // Only roles whose stored permission type matches the action are kept, and each becomes a
        // USE grant, whatever permission type it had.
        final var roles = entitySystemPermissionRoleRepository.findByEntityId(entity.getId()).stream()
                .filter(spr -> permissionType.equals(spr.getPermissionType()))
                .map(spt -> new RoleIdPermission(spt.getRole().getId(), PermissionType.USE))
                .toList();
        // If no role matches, the list passed to insert is empty.
        resourceRoleService.insert(resourceId, resourceType, roles);
    }

    public void updateSystemPermissionRoles(
            final FlowyEntity entity,
            final EntityActionType actionType,
            final ResourceType resourceType,
            final long resourceId
    ) {
        // The existing grants are read once, before any deletion, and the insert filter below
        // reuses this snapshot.
        final var existResourceRoles = resourceRoleService.findByResourceIdAndResourceType(resourceId, resourceType);
        final var permissionType = getPermissionTypeByAction(actionType);
        final var entityRoles = entitySystemPermissionRoleRepository.findByEntityId(entity.getId());

        // Deletes each existing grant whose role has no entity role entry with the action's
        // permission type. For example, with entity roles {A: READ, B: UPDATE}, the action
        // FIND_BY_ID (READ) and existing grants {A, C}, C is deleted and A is kept.
        existResourceRoles.stream()
                .filter(rr -> entityRoles.stream().noneMatch(er -> rr.getRole().equals(er.getRole()) && permissionType.equals(er.getPermissionType())))
                .forEach(resourceRoleRepository::delete);

        // Adds matching roles not already granted. The snapshot is compared by role only, not by
        // permission. In the example above, A is already present, so nothing is inserted.
        final var roles = entityRoles.stream()
                .filter(er -> permissionType.equals(er.getPermissionType())
                        && existResourceRoles.stream().noneMatch(rr -> rr.getRole().equals(er.getRole()))
                )
                .map(spt -> new RoleIdPermission(spt.getRole().getId(), PermissionType.USE))
                .toList();
        resourceRoleService.insert(resourceId, resourceType, roles);
    }

    /**
     * SEARCH and FIND_BY_ID both need READ; the switch has no default, so every action constant
     * must be mapped.
     */
    private EntityPermissionType getPermissionTypeByAction(final EntityActionType actionType) {
        return switch (actionType) {
            case SEARCH, FIND_BY_ID -> EntityPermissionType.READ;
            case CREATE -> EntityPermissionType.CREATE;
            case UPDATE -> EntityPermissionType.UPDATE;
            case DELETE -> EntityPermissionType.DELETE;
        };
    }

}
