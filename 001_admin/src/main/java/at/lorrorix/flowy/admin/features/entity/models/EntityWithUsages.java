/*
 * Entity view with system permission roles, plus usages from the entity and given persistence
 * info.
 */
package at.lorrorix.flowy.admin.features.entity.models;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;
import at.lorrorix.flowy.core.entity_system_permission_role.EntitySystemPermissionRoleEntity;

import java.util.List;

import lombok.Getter;

@Getter
public final class EntityWithUsages extends Entity {
    private final List<EntityUsage> usages;
    private final PersistenceInfo persistence;

    public EntityWithUsages(final FlowyEntity entity,
                            final List<ResourceRoleEntity> resourceRoleEntities,
                            final List<EntitySystemPermissionRoleEntity> systemPermissionRoles,
                            final PersistenceInfo persistence) {
        // The three-argument parent constructor is used, so systemPermissionRoles is filled here.
        super(entity, resourceRoleEntities, systemPermissionRoles);
        // Each usage keeps only the referring entity's id, the field and the relation type.
        this.usages = entity.getUsages().stream()
                .map(r -> new EntityUsage(r.getEntity().getId(), r.getField(), r.getType()))
                .toList();
        this.persistence = persistence;
    }
}
