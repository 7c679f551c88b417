/*
 * Contract for mirroring one resource type into Hazelcast caches, keyed in the registry by the
 * type that getType reports.
 */
package at.lorrorix.flowy.admin.cache.services;

import at.lorrorix.flowy.core.cache.models.Cache;
import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.enums.ResourceType;

public interface CacheService<R extends Cache> {

    void put(final R cache);

    /**
     * Implementations cast the entity to their own entity class, so an entity of another class
     * throws ClassCastException.
     */
    void put(final ResourceEntity resourceEntity);

    void delete(final long id);

    ResourceType getType();

}
