/*
 * Immutable holder pairing a user id with an entity class and an optional permission type, with
 * getters from Lombok.
 */
package at.lorrorix.flowy.admin.features.resource.models.operations;

import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.enums.PermissionType;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public final class ResourceRoleSpecification<E extends ResourceEntity> {
    private final long userId;
    private final Class<E> entityClass;
    private final PermissionType permissionType;

    /**
     * Leaves permissionType null; Lombok's constructor supplies all three.
     */
    public ResourceRoleSpecification(final long userId, final Class<E> entityClass) {
        this.userId = userId;
        this.entityClass = entityClass;
        this.permissionType = null;
    }
}
