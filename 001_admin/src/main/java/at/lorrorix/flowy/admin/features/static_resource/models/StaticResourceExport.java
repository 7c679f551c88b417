/*
 * Export form of a static resource. ResourceExport carries the name and the role entities, and
 * this class adds status, type, content type and the file bytes as a Base64 string so the binary
 * content fits in text formats. The no-args constructor and setters let a deserializer fill it
 * from incoming data.
 */
package at.lorrorix.flowy.admin.features.static_resource.models;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.StaticResourceEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.StaticResourceType;
import at.lorrorix.flowy.core.models.ResourceExport;

import jakarta.validation.constraints.NotNull;

import java.util.Base64;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public final class StaticResourceExport extends ResourceExport {

    @NotNull
    private ActiveStatus status;

    @NotNull
    private StaticResourceType type;

    private String file;

    private String contentType;

    public StaticResourceExport(
            @NotNull final StaticResourceEntity entity,
            @NotNull final List<ResourceRoleEntity> resourceRoleEntities
    ) {
        super(entity.getName(), resourceRoleEntities);
        this.status = entity.getStatus();
        this.type = entity.getType();
        // A null file stays null instead of being passed to the encoder; for example, the bytes
        // {1, 2, 3} become "AQID".
        this.file = entity.getFile() == null ? null : Base64.getEncoder().encodeToString(entity.getFile());
        this.contentType = entity.getContentType();
    }

}
