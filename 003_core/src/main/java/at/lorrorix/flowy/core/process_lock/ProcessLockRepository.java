/*
 * Spring Data repository for process lock rows.
 */
package at.lorrorix.flowy.core.process_lock;

import jakarta.persistence.LockModeType;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;

public interface ProcessLockRepository extends JpaRepository<ProcessLockEntity, Long> {

    /**
     * Derived from process.id; the row found stays write-locked until the calling transaction
     * ends, so other callers for the same process wait.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    Optional<ProcessLockEntity> findByProcessId(long processId);
}
