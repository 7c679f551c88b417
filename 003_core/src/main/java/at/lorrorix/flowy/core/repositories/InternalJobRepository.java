/*
 * Looks up internal job rows by type, either locked for claiming or bound to one instance id, and
 * bumps their heartbeat.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.InternalJobEntity;
import at.lorrorix.flowy.core.enums.InternalJobType;

import jakarta.persistence.LockModeType;

import java.util.Optional;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface InternalJobRepository extends BaseRepository<InternalJobEntity> {

    /**
     * Write-locks the job row until the transaction ends, so only one instance claims the job.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    Optional<InternalJobEntity> findWithLockByType(InternalJobType type);

    /**
     * Empty when no row has both values; more than one match makes Spring Data throw.
     */
    Optional<InternalJobEntity> findByTypeAndInstanceId(InternalJobType type, String instanceId);

    /**
     * Bulk JPQL update on the database clock. It needs a running transaction and leaves an already
     * loaded entity's heartbeat stale.
     */
    @Modifying
    @Query("update InternalJobEntity j set j.heartbeat = current_timestamp where j.id = ?1")
    void updateHeartbeat(long id);
}
