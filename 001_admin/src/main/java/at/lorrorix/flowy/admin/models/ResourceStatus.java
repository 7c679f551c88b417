/*
 * Resource model that adds an ActiveStatus to the common BaseResource fields. It is built either
 * from explicit values or from a ResourceStatusEntity, with or without its resource role entities.
 */
package at.lorrorix.flowy.admin.models;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.ResourceStatusEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.models.BaseResource;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Getter;

@Getter
public class ResourceStatus extends BaseResource {
    /**
     * Not final, because init assigns it in a method after super(...) returns rather than directly
     * in a constructor.
     */
    private ActiveStatus status;

    public ResourceStatus(
            final long id,
            final String name,
            final OffsetDateTime createdOn,
            final OffsetDateTime modifiedOn,
            final ActiveStatus status
    ) {
        super(id, name, createdOn, modifiedOn);
        this.status = status;
    }

    public ResourceStatus(final ResourceStatusEntity entity
    ) {
        super(entity);
        init(entity);
    }

    public ResourceStatus(final ResourceStatusEntity entity,
                          final List<ResourceRoleEntity> resourceRoleEntities) {
        super(entity, resourceRoleEntities);
        init(entity);
    }

    /**
     * Shared by both entity constructors, so the status is copied the same way after the base
     * class has filled its fields from the same entity.
     */
    private void init(final ResourceStatusEntity entity) {
        status = entity.getStatus();
    }
}
