/*
 * Holds a plugin's detail view: the summary from `Plugin` plus class name, actions, filename and
 * size, together with its role rows. It can be built from a full entity or from a `PluginFull`
 * projection. Both constructors pass the role rows to the parent and then set the four detail
 * fields through the same `init` method. The jar bytes are not included here; `PluginHistory` adds
 * them.
 */
package at.lorrorix.flowy.admin.features.plugin.models;

import at.lorrorix.flowy.core.entities.PluginEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;

import java.util.List;

import lombok.Getter;

@Getter
public class PluginRoles extends Plugin {

    /**
     * These fields are not final because `init` assigns them after the superclass constructor has
     * run.
     */
    private String className;
    private List<String> actions;
    private String filename;
    private Integer size;

    public PluginRoles(
        final PluginEntity plugin,
        final List<ResourceRoleEntity> resourceRoleEntities
    ) {
        super(plugin, resourceRoleEntities);

        init(
            plugin.getClassName(),
            plugin.getActions(),
            plugin.getFilename(),
            plugin.getSize()
        );
    }

    public PluginRoles(
        final PluginFull plugin,
        final List<ResourceRoleEntity> resourceRoleEntities
    ) {
        super(plugin, resourceRoleEntities);

        init(
            plugin.className(),
            plugin.actions(),
            plugin.filename(),
            plugin.size()
        );
    }

    private void init(
        final String className,
        final List<String> actions,
        final String filename,
        final Integer size
    ) {
        this.className = className;
        this.actions = actions;
        this.filename = filename;
        this.size = size;
    }

}
