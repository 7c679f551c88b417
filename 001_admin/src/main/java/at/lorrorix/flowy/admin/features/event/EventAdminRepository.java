/*
 * Spring Data repository for event data used by the admin features: one statistics query, bulk
 * JPQL updates and two derived lookups. The bulk updates run directly in the database and set
 * modifiedOn to current_timestamp; as with any JPA bulk update, entities already loaded in the
 * persistence context are not refreshed. The two interrupt updates act on disjoint status sets, so
 * the order in which they are called does not matter.
 */
package at.lorrorix.flowy.admin.features.event;

import at.lorrorix.flowy.admin.features.process.models.StatisticCount;
import at.lorrorix.flowy.core.entities.EventEntity;
import at.lorrorix.flowy.core.projections.IdProj;
import at.lorrorix.flowy.core.repositories.BaseRepository;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface EventAdminRepository extends BaseRepository<EventEntity> {

    /**
     * Returns the total and a per-type breakdown using conditional sums; coalesce turns the null
     * sum of an empty set into 0. Because p.id is compared in the WHERE clause, events without a
     * process are never counted. For example, three REST and two CRON events give (5, 3, 2, 0, 0,
     * 0, 0, 0).
     */
    @Query("""
        select new at.lorrorix.flowy.admin.features.process.models.StatisticCount(
                count(*),
                coalesce(sum(case when e.type = 'REST' then 1 else 0 end), 0),
                coalesce(sum(case when e.type = 'CRON' then 1 else 0 end), 0),
                coalesce(sum(case when e.type = 'PROCESS_SYNC' then 1 else 0 end), 0),
                coalesce(sum(case when e.type = 'PROCESS_ASYNC' then 1 else 0 end), 0),
                coalesce(sum(case when e.type = 'PROCESS_INLINE' then 1 else 0 end), 0),
                coalesce(sum(case when e.type = 'MESSAGING' then 1 else 0 end), 0),
                coalesce(sum(case when e.type = 'EVENT_HANDLER' then 1 else 0 end), 0)
            )
        from EventEntity e
        left join ProcessEntity p on p.id = e.process.id
        where e.createdOn >= ?1
          and p.id = ?2""")
    StatisticCount countByCreatedOnGreaterThanEqualAndProcessId(OffsetDateTime createdOn, long processId);

    /**
     * Detaches every event from the trigger, keeping the events.
     */
    @Modifying
    @Query("update EventEntity set triggerId = null, modifiedOn = current_timestamp where triggerId = ?1")
    void unsetTrigger(long triggerId);

    @Modifying
    @Query("update EventEntity set process = null, modifiedOn = current_timestamp where process.id = ?1")
    void unsetProcess(long processId);

    /**
     * Running or paused events are asked to stop, leaving them to acknowledge it themselves.
     */
    @Modifying
    @Query("""
        update EventEntity
        set status = 'INTERRUPT_REQUEST', modifiedOn = current_timestamp
        where process.id = ?1
        and status in (
            at.lorrorix.flowy.core.enums.EventStatus.IN_PROGRESS,
            at.lorrorix.flowy.core.enums.EventStatus.ON_HOLD
        )
        """)
    void setInterruptRequestStatus(long processId);

    /**
     * Events that have not started yet (NEW or FETCHED) go straight to acknowledged, since nothing
     * is running that could answer a request.
     */
    @Modifying
    @Query("""
        update EventEntity
        set status = 'INTERRUPT_ACKNOWLEDGED', modifiedOn = current_timestamp
        where process.id = ?1
        and status in (at.lorrorix.flowy.core.enums.EventStatus.NEW, at.lorrorix.flowy.core.enums.EventStatus.FETCHED)
        """)
    void setInterruptAcknowledgedStatus(long processId);

    /**
     * Returns only the id of the process's event with the highest id.
     */
    Optional<IdProj> findTopByProcessIdOrderByIdDesc(long processId);

    /**
     * The entity graph loads the process in the same query, so reading it later needs no lazy
     * load.
     */
    @EntityGraph(attributePaths = "process")
    Optional<EventEntity> findWithProcessById(long id);

}
