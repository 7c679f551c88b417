/*
 * Snapshot of a static resource built on BaseResource. It copies status, type and content type and
 * encodes the file as Base64, so one object holds the full state, including the binary content, in
 * a text-friendly form. All fields are final and are set once in the constructor.
 */
package at.lorrorix.flowy.admin.features.static_resource.models;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.StaticResourceEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.StaticResourceType;
import at.lorrorix.flowy.core.models.BaseResource;

import java.util.Base64;
import java.util.List;

import lombok.Getter;

import org.springframework.lang.NonNull;

@Getter
public final class StaticResourceHistory extends BaseResource {

    private final ActiveStatus status;

    private final StaticResourceType type;

    private final String contentType;

    private final String file;

    public StaticResourceHistory(
            @NonNull final StaticResourceEntity entity,
            @NonNull final List<ResourceRoleEntity> resourceRoleEntities
    ) {
        super(entity, resourceRoleEntities);
        this.status = entity.getStatus();
        this.type = entity.getType();
        this.contentType = entity.getContentType();
        // Same null-safe Base64 encoding as the export form, so a resource without file content
        // yields a null file rather than an error.
        this.file = entity.getFile() == null ? null : Base64.getEncoder().encodeToString(entity.getFile());
    }

}
