/*
 * Export form of a static resource. Name and roles go to the ResourceExport base, status, type and
 * content type are copied, and the binary file is turned into text.
 */
package at.lorrorix.flowy.core.models.exports;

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

    public StaticResourceExport(@NotNull StaticResourceEntity entity, @NotNull List<ResourceRoleEntity> resourceRoleEntities) {
        super(
            entity.getName(),
            resourceRoleEntities
        );
        status = entity.getStatus();
        type = entity.getType();
        // Base64 makes the raw bytes representable as a string in a text export. For example,
        // bytes 1, 2, 3 become "AQID", and a missing file stays null instead of failing.
        file = entity.getFile() == null ? null : Base64.getEncoder().encodeToString(entity.getFile());
        contentType = entity.getContentType();
    }

}
