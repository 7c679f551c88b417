/*
 * Looks up static resource entities by name, giving an empty Optional when no stored resource has
 * that name.
 */
package at.lorrorix.flowy.processing.statistic_resource;

import at.lorrorix.flowy.core.entities.StaticResourceEntity;
import at.lorrorix.flowy.core.repositories.BaseRepository;

import java.util.Optional;

public interface StaticResourceProcessingRepository extends BaseRepository<StaticResourceEntity> {

    Optional<StaticResourceEntity> findByName(String name);

}
