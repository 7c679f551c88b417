/*
 * Repository for instance rows, with lookup and existence checks by name and one bulk update of
 * the member field together with the heartbeat.
 */
package at.lorrorix.flowy.core.instance.repositories;

import at.lorrorix.flowy.core.instance.entities.InstanceEntity;
import at.lorrorix.flowy.core.repositories.BaseRepository;

import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface InstanceRepository extends BaseRepository<InstanceEntity> {

    Optional<InstanceEntity> findByName(String name);

    boolean existsByName(String name);

    /**
     * This bulk JPQL update writes straight to the database and takes the heartbeat from the
     * database clock. An InstanceEntity already loaded in the same persistence context keeps its
     * old field values.
     */
    @Transactional
    @Modifying
    @Query(
            value = """
            update InstanceEntity set hazelcastMember = ?1, heartbeat = current_timestamp where name = ?2
            """
    )
    void updateHazelcastMember(String hazelcastMember, String instanceName);

}
