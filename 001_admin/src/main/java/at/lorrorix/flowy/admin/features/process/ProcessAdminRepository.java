package at.lorrorix.flowy.admin.features.process;

import at.lorrorix.flowy.core.entities.ProcessEntity;
import at.lorrorix.flowy.core.repositories.BaseRepository;

import java.util.Optional;

import org.springframework.data.jpa.repository.Query;

public interface ProcessAdminRepository extends BaseRepository<ProcessEntity> {

    /**
     * Selects only the id, so no entity is loaded; empty when no process has this name.
     */
    @Query("select id from ProcessEntity where name = ?1")
    Optional<Long> findIdByName(String name);

}
