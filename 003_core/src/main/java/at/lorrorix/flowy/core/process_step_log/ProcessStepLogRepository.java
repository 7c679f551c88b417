/*
 * Spring Data repository for process step logs: it reads failed-step exceptions per event, loads
 * single logs as narrow projections of cache, stack trace or debug log, and detaches logs from a
 * process in bulk.
 */
package at.lorrorix.flowy.core.process_step_log;

import at.lorrorix.flowy.core.entities.ProcessStepLogEntity;
import at.lorrorix.flowy.core.process_step_log.projections.ProcessStepLogCacheProj;
import at.lorrorix.flowy.core.process_step_log.projections.ProcessStepLogDebugLogProj;
import at.lorrorix.flowy.core.process_step_log.projections.ProcessStepLogExceptionProj;
import at.lorrorix.flowy.core.projections.StepExceptionProj;
import at.lorrorix.flowy.core.repositories.BaseRepository;

import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ProcessStepLogRepository extends BaseRepository<ProcessStepLogEntity> {

    /**
     * Aliases must match the StepExceptionProj getter names; only logs with status FAILED for the
     * given event id are returned.
     */
    @Query("""
            select l.stepId               as id,
                   l.exceptionMessage     as exceptionMessage,
                   l.exceptionStackTrace  as exceptionStackTrace,
                   l.exceptionName        as exceptionName
            from ProcessStepLogEntity l
            where l.status = 'FAILED'
                and l.event.id = ?1
            order by l.id""")
    Set<StepExceptionProj> findFailedLogExceptions(long eventId);

    /**
     * Derived projection queries: each selects only the projection's properties and returns an
     * empty Optional when no log has that id.
     */
    Optional<ProcessStepLogCacheProj> findCacheById(long id);

    Optional<ProcessStepLogExceptionProj> findStackTraceById(long id);

    Optional<ProcessStepLogDebugLogProj> findDebugLogById(long id);

    @Modifying
    @Query("update ProcessStepLogEntity set process = null where process.id = ?1")
    void unsetProcess(long processId);
}
