/*
 * Snapshots a plugin for history, adding the archive as Base64 text to the `PluginRoles` data. The
 * jar is null when no archive was uploaded.
 */
package at.lorrorix.flowy.admin.features.plugin.models;

import at.lorrorix.flowy.core.entities.PluginEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;

import java.util.Base64;
import java.util.List;

import lombok.Getter;

@Getter
public final class PluginHistory extends PluginRoles {

    private final String jar;

    public PluginHistory(
        final PluginEntity plugin,
        final List<ResourceRoleEntity> resourceRoleEntities
    ) {
        super(plugin, resourceRoleEntities);
        jar = plugin.getJar() == null ? null : Base64.getEncoder().encodeToString(plugin.getJar());
    }

}
