/*
 * Turns an MCP trigger entity into an export: the parent constructor handles the entity and its
 * resource roles, and this class adds the entity's URL and the tool exports the caller builds
 * beforehand.
 */
package at.lorrorix.flowy.core.models.exports;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.TriggerMcpEntity;
import at.lorrorix.flowy.core.models.TriggerMcpToolExport;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public final class TriggerMcpExport extends TriggerExport {

    @NotEmpty
    private String url;

    private List<TriggerMcpToolExport> tools;

    public TriggerMcpExport(
        final TriggerMcpEntity entity,
        final List<ResourceRoleEntity> resourceRoles,
        final List<TriggerMcpToolExport> tools
    ) {
        super(entity, resourceRoles);
        url = entity.getUrl();
        // Stores the caller's list reference as given, with no copy.
        this.tools = tools;
    }

}
