/*
 * Deletes expired cache file rows that belong to a process but not to a step log, using each
 * process's own time-to-live.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.CacheFileEntity;

import java.time.OffsetDateTime;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface CacheFileRepository extends BaseRepository<CacheFileEntity> {

    /**
     * Native PostgreSQL delete: a file is removed once it was created before the cutoff minus its
     * process's logs_ttl_in_msec. For example, a cutoff of 12:00 and a TTL of 3600000 remove files
     * created before 11:00. Processes with a null or non-positive TTL keep all their files.
     */
    @Modifying
    @Query(value = """
            delete
            from cache_file cf
                using process p
            where cf.process_id is not null
              and p.id = cf.process_id
              and cf.process_step_log_id is null
              and p.logs_ttl_in_msec is not null
              and p.logs_ttl_in_msec > 0
              and cf.created_on < (?::timestamp - (p.logs_ttl_in_msec || ' milliseconds')::interval)""",
            nativeQuery = true)
    void cleanUp(final OffsetDateTime cutoff);
}
