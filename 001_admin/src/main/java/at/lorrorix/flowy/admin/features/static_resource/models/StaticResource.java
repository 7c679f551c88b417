/*
 * Read model for a static resource. It takes the shared status and role data from ResourceStatus
 * and adds the resource type copied from the entity.
 */
package at.lorrorix.flowy.admin.features.static_resource.models;

import at.lorrorix.flowy.admin.models.ResourceStatus;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.StaticResourceEntity;
import at.lorrorix.flowy.core.enums.StaticResourceType;

import java.util.List;

import lombok.Getter;

import org.springframework.lang.NonNull;

@Getter
public class StaticResource extends ResourceStatus {

    private final StaticResourceType type;

    /**
     * Builds the view without role entities, so the parent constructor receives only the entity.
     */
    public StaticResource(@NonNull final StaticResourceEntity entity) {
        super(entity);
        this.type = entity.getType();
    }

    public StaticResource(
            @NonNull final StaticResourceEntity entity,
            @NonNull final List<ResourceRoleEntity> resourceRoleEntities
    ) {
        super(entity, resourceRoleEntities);
        this.type = entity.getType();
    }

}
