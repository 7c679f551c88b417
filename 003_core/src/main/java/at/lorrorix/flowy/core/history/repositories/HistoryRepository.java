package at.lorrorix.flowy.core.history.repositories;

import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.history.entities.HistoryEntity;
import at.lorrorix.flowy.core.projections.IdProj;
import at.lorrorix.flowy.core.repositories.BaseRepository;

import java.util.Optional;

public interface HistoryRepository extends BaseRepository<HistoryEntity> {

    /**
     * The newest history entry of a resource, read as its id only.
     */
    Optional<IdProj> findFirstByResourceTypeAndResourceIdOrderByIdDesc(ResourceType resourceType, long resourceId);
}
