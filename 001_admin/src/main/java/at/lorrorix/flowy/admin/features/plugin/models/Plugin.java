/*
 * Holds a plugin's summary view: the base resource data plus its active status. The entity
 * constructor and the `PluginFull` constructor both pass role rows to the base class and are
 * protected for use by subclasses such as `PluginRoles`. The public field-by-field constructor
 * takes no role rows.
 */
package at.lorrorix.flowy.admin.features.plugin.models;

import at.lorrorix.flowy.core.entities.PluginEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.models.BaseResource;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Getter;

@Getter
public class Plugin extends BaseResource {

    private final ActiveStatus status;

    protected Plugin(
        final PluginEntity entity,
        final List<ResourceRoleEntity> resourceRoleEntities
    ) {
        super(entity, resourceRoleEntities);
        status = entity.getStatus();
    }

    protected Plugin(
        final PluginFull plugin,
        final List<ResourceRoleEntity> resourceRoleEntities
    ) {
        super(plugin.id(), plugin.name(), plugin.createdOn(), plugin.modifiedOn(), resourceRoleEntities);
        status = plugin.status();
    }

    public Plugin(
        final long id,
        final String name,
        final OffsetDateTime createdOn,
        final OffsetDateTime modifiedOn,
        final ActiveStatus status
    ) {
        super(id, name, createdOn, modifiedOn);
        this.status = status;
    }

}
