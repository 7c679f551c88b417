/*
 * Holds the portable form of one plugin, with its full role rows, for export. The archive is kept
 * as Base64 text so the bytes fit in a text document, and it is null when nothing was uploaded.
 * Status and class name carry `@NotNull` so that validation rejects an export missing either one.
 * The no-arg constructor and setters let an instance be created empty and filled in field by
 * field.
 */
package at.lorrorix.flowy.admin.features.plugin.models;

import at.lorrorix.flowy.core.entities.PluginEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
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
public final class PluginExport extends ResourceExport {

    @NotNull
    private ActiveStatus status;
    private String jar;
    @NotNull
    private String className;
    private List<String> actions;
    private String filename;
    private Integer size;

    public PluginExport(
        final PluginEntity entity,
        final List<ResourceRoleEntity> resourceRoleEntities
    ) {
        super(entity.getName(), resourceRoleEntities);
        status = entity.getStatus();
        jar = entity.getJar() == null ? null : Base64.getEncoder().encodeToString(entity.getJar());
        className = entity.getClassName();
        actions = entity.getActions();
        filename = entity.getFilename();
        size = entity.getSize();
    }

}
