/*
 * Repository for plugins that adds only the PLUGIN type to the inherited resource lookups.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.PluginEntity;
import at.lorrorix.flowy.core.enums.ResourceType;

public interface PluginRepository extends ResourceRepository<PluginEntity> {

    @Override
    default ResourceType getType() {
        return ResourceType.PLUGIN;
    }
}
