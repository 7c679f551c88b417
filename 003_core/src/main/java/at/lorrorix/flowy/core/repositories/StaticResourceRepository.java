/*
 * Repository for static resources that adds only the STATIC_RESOURCE type to the inherited
 * resource lookups.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.StaticResourceEntity;
import at.lorrorix.flowy.core.enums.ResourceType;

public interface StaticResourceRepository extends ResourceRepository<StaticResourceEntity> {

    @Override
    default ResourceType getType() {
        return ResourceType.STATIC_RESOURCE;
    }
}
