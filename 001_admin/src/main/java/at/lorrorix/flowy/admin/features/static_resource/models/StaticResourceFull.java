/*
 * Detailed static resource view that adds the stored content type to the StaticResource fields. It
 * has only the two-argument constructor, so role entities are always required.
 */
package at.lorrorix.flowy.admin.features.static_resource.models;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.StaticResourceEntity;

import java.util.List;

import lombok.Getter;

import org.springframework.lang.NonNull;

@Getter
public class StaticResourceFull extends StaticResource {

    private final String contentType;

    public StaticResourceFull(
            @NonNull final StaticResourceEntity entity,
            @NonNull final List<ResourceRoleEntity> resourceRoleEntities
    ) {
        super(entity, resourceRoleEntities);
        this.contentType = entity.getContentType();
    }

}
