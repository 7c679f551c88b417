/*
 * Manages the links between roles and resources, each carrying a permission type, and checks a
 * user's access through those links. Writes go through getRole, so every stored link names an
 * existing role allowed for that resource type. Access checks let super users through, and
 * otherwise they expand the requested permission into the set of permissions that satisfy it
 * before asking the repository.
 */
package at.lorrorix.flowy.core.services;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.models.ResourceRelationUpdates;
import at.lorrorix.flowy.core.models.RoleIdPermission;
import at.lorrorix.flowy.core.repositories.ResourceRoleRepository;
import at.lorrorix.flowy.core.repositories.RoleRepository;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
@Service
@Transactional
public class ResourceRoleService {

    private final ResourceRoleRepository resourceRoleRepository;
    private final RoleCoreService roleCoreService;
    private final RoleRepository roleRepository;


    /**
     * Saves one link per entry without checking for existing links, so the same role can end up
     * linked twice.
     */
    public List<ResourceRoleEntity> insert(final long resourceId,
                                           final ResourceType resourceType,
                                           final List<RoleIdPermission> rolesPermissions) {
        return rolesPermissions.stream()
            .map(r -> saveResourceRole(resourceId, resourceType, r))
            .collect(Collectors.toList());
    }


    /**
     * Adds only roles not yet linked to the resource; existing links keep their permission even if
     * the request differs.
     */
    public void insertNewResourceRoles(final long resourceId,
                                       final ResourceType resourceType,
                                       final List<RoleIdPermission> rolesPermissions) {
        rolesPermissions.stream()
            .filter(r -> !resourceRoleRepository.existsByRoleIdAndResourceIdAndResourceType(r.getRoleId(), resourceId, resourceType))
            .forEach(r -> saveResourceRole(resourceId, resourceType, r));
    }


    /**
     * Syncs the stored links to the request: matching links take the requested permission, links
     * missing from the request are deleted, and requested roles without a link are created.
     * Example: stored {A:VIEW, B:EDIT}, request {A:EDIT, C:USE} gives A changed to EDIT, B deleted
     * and C created, with the updated flag set.
     */
    public ResourceRelationUpdates<ResourceRoleEntity> update(final long resourceId,
                                                              final ResourceType resourceType,
                                                              final List<RoleIdPermission> rolesRequest) {
        final ResourceRelationUpdates<ResourceRoleEntity> result = new ResourceRelationUpdates<>();
        final List<ResourceRoleEntity> entities = findByResourceIdAndResourceType(resourceId, resourceType);

        entities.forEach(
            resourceRoleEntity -> {
                final Optional<RoleIdPermission> resourceRoleOptional = rolesRequest.stream()
                    .filter(r -> r.getRoleId().equals(resourceRoleEntity.getRole().getId()))
                    .findFirst();

                if (resourceRoleOptional.isPresent()) {
                    final PermissionType permissionType = resourceRoleOptional.get().getPermissionType();
                    if (!resourceRoleEntity.getPermissionType().equals(permissionType)) {
                        resourceRoleEntity.setPermissionType(permissionType);
                        result.setUpdated(true);
                    }
                    // Kept links are saved and returned even when unchanged, so the result lists
                    // every surviving link.
                    result.getResourceRelations().add(resourceRoleRepository.save(resourceRoleEntity));
                } else {
                    resourceRoleRepository.delete(resourceRoleEntity);
                    result.setUpdated(true);
                }
            }
        );

        // Compares against the result list, which at this point holds only kept links, so roles
        // already linked are not inserted again.
        rolesRequest.forEach(roleIdPermission -> {
            final Optional<ResourceRoleEntity> processRoleOptional = result.getResourceRelations().stream()
                .filter(r -> r.getRole().getId().equals(roleIdPermission.getRoleId()))
                .findFirst();

            if (processRoleOptional.isEmpty()) {
                final ResourceRoleEntity resourceRoleEntity = new ResourceRoleEntity();
                resourceRoleEntity.setResourceId(resourceId);
                resourceRoleEntity.setResourceType(resourceType);
                resourceRoleEntity.setPermissionType(roleIdPermission.getPermissionType());
                resourceRoleEntity.setRole(getRole(resourceType, roleIdPermission.getRoleId()));

                result.getResourceRelations().add(resourceRoleRepository.save(resourceRoleEntity));
                result.setUpdated(true);
            }
        });

        return result;
    }


    public List<ResourceRoleEntity> findByUserIdAndResources(final long userId,
                                                             final Set<Long> resourceIds,
                                                             final ResourceType resourceType,
                                                             final PermissionType permissionType) {
        return resourceRoleRepository.findByUserIdAndResources(
                userId,
                resourceIds,
                resourceType,
                permissionType
        );
    }


    public List<ResourceRoleEntity> findByResourceIdAndResourceType(final long resourceId,
                                                                    final ResourceType resourceType) {
        return resourceRoleRepository.findByResourceIdAndResourceType(
                resourceId,
                resourceType
        );
    }


    public void deleteByResourceIdAndResourceType(final long resourceId,
                                                  final ResourceType resourceType) {
        resourceRoleRepository.deleteByResourceIdAndResourceType(resourceId, resourceType);
    }


    public List<ResourceRoleEntity> findByResourceIdInAndResourceType(final Set<Long> resourceIds,
                                                                      final ResourceType resourceType) {
        return resourceRoleRepository.findByResourceIdInAndResourceType(resourceIds, resourceType);
    }


    /**
     * Super users skip the check. Otherwise the user needs a link with any permission that implies
     * the requested one, or an AccessDeniedException naming the permission, resource type and id
     * is thrown.
     */
    public void checkPermission(final long userId,
                                final long resourceId,
                                final ResourceType resourceType,
                                final PermissionType permissionType) {
        if (!roleCoreService.hasRole(userId, SystemRole.SUPER_USER)) {
            final Set<PermissionType> permissionTypes = preparePermissions(permissionType);

            if (!resourceRoleRepository.hasPermission(
                    userId,
                    resourceId,
                    resourceType,
                    permissionTypes
            )) {
                throw new AccessDeniedException("Missed permission to %s resource: %s #%s".formatted(
                        permissionType,
                        resourceType,
                        resourceId
                    )
                );
            }
        }
    }


    /**
     * Same super-user bypass; any link with any permission counts as access.
     */
    public boolean hasAnyPermission(final long userId, final long resourceId, final ResourceType resourceType) {
        if (roleCoreService.hasRole(userId, SystemRole.SUPER_USER)) {
            return true;
        }

        return resourceRoleRepository.hasPermission(
            userId,
            resourceId,
            resourceType,
            getAllPermissions()
        );
    }


    public List<ResourceRoleEntity> findByUserIdAndResource(final long userId,
                                                            final long resourceId,
                                                            final ResourceType resourceType) {
        return resourceRoleRepository.findByUserIdAndResource(userId, resourceId, resourceType);
    }


    public ResourceRoleEntity save(final ResourceRoleEntity entity) {
        return resourceRoleRepository.save(entity);
    }


    /**
     * Returns the permissions that satisfy the requested one: VIEW accepts all three, USE accepts
     * EDIT or USE, and EDIT accepts only EDIT. The switch has no default, so a new PermissionType
     * constant stops it from compiling.
     */
    public Set<PermissionType> preparePermissions(final PermissionType permissionType) {
        return switch (permissionType) {
            case VIEW -> getAllPermissions();
            case USE -> Set.of(PermissionType.EDIT, PermissionType.USE);
            case EDIT -> Set.of(PermissionType.EDIT);
        };
    }


    public Set<PermissionType> getAllPermissions() {
        return Set.of(
            PermissionType.EDIT,
            PermissionType.USE,
            PermissionType.VIEW
        );
    }


    /**
     * Builds a new link and validates its role before saving.
     */
    private ResourceRoleEntity saveResourceRole(final long resourceId,
                                                final ResourceType resourceType,
                                                final RoleIdPermission roleIdPermission) {
        final ResourceRoleEntity resourceRoleEntity = new ResourceRoleEntity();
        resourceRoleEntity.setResourceId(resourceId);
        resourceRoleEntity.setResourceType(resourceType);
        resourceRoleEntity.setPermissionType(roleIdPermission.getPermissionType());
        resourceRoleEntity.setRole(getRole(resourceType, roleIdPermission.getRoleId()));

        return resourceRoleRepository.save(resourceRoleEntity);
    }


    /**
     * Throws HttpNotFoundException for an unknown role id, and otherwise checks that the role may
     * be used on this resource type.
     */
    private RoleEntity getRole(final ResourceType resourceType, final long roleId) {
        final RoleEntity role = roleRepository.findById(roleId)
            .orElseThrow(() -> new HttpNotFoundException("Role #%s was not found".formatted(roleId)));

        checkAssignableRoleForResource(role.getName(), resourceType);

        return role;
    }


    /**
     * The AUTHENTICATED and UNAUTHENTICATED roles may only be linked to REST and MCP triggers and
     * static resources; all other roles pass for any type.
     */
    private void checkAssignableRoleForResource(final String name, final ResourceType resourceType) {
        final List<String> assignableRoles = List.of(SystemRole.AUTHENTICATED.name(), SystemRole.UNAUTHENTICATED.name());

        if (assignableRoles.contains(name)) {
            if (!ResourceType.TRIGGER_REST.equals(resourceType)
                && !ResourceType.TRIGGER_MCP.equals(resourceType)
                && !ResourceType.STATIC_RESOURCE.equals(resourceType)
            ) {
                throw new HttpBadRequestException("Role %s can't be used for %s".formatted(name, resourceType));
            }
        }
    }

}
