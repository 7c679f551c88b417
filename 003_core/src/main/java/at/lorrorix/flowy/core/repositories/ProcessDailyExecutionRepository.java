/*
 * Keeps one execution counter per process and calendar day.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.ProcessDailyExecutionEntity;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface ProcessDailyExecutionRepository extends BaseRepository<ProcessDailyExecutionEntity> {

    /**
     * Removes every daily counter of one process.
     */
    void deleteByProcessId(final long processId);

    /**
     * PostgreSQL upsert that relies on a unique constraint over (process_id, day). The first call
     * of a day inserts count 1, and each later call hits the conflict and adds one; three calls
     * today leave count 3. The day comes from the database's current_date, not the application's
     * clock.
     */
    @Modifying
    @Transactional
    @Query(value = """
            insert into process_daily_execution (process_id, day, count, modified_on)
            values (:processId, current_date, 1, current_timestamp)
            on conflict (process_id, day)
            do update set count = process_daily_execution.count + 1, modified_on = current_timestamp""",
            nativeQuery = true)
    void increaseCount(
            final long processId
    );
}
