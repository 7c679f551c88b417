/*
 * Spring Data JPA repository for event rows that serves the processing side. It counts running
 * executions per instance and picks NEW events an instance may start; these are marked FETCHED
 * with the instance id. It records heartbeats and sent responses, fails or resets events that are
 * stuck, and deletes old rows in capped batches. Update queries that lack their own @Transactional
 * need a transaction from the caller, as Spring Data requires for @Modifying queries.
 */
package at.lorrorix.flowy.processing.repositories;

import at.lorrorix.flowy.core.entities.EventEntity;
import at.lorrorix.flowy.core.enums.EventStatus;
import at.lorrorix.flowy.core.projections.EventIdProcessIdProj;
import at.lorrorix.flowy.core.repositories.BaseRepository;
import at.lorrorix.flowy.processing.models.CurrentProcessExecutions;
import at.lorrorix.flowy.processing.models.EventMcpResponse;
import at.lorrorix.flowy.processing.models.EventRestResponse;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface EventProcessingRepository extends BaseRepository<EventEntity> {

    /**
     * Counts one process's events in IN_PROGRESS, ON_HOLD or INTERRUPT_REQUEST, grouped by
     * instanceId, so there is one row per instance. An empty list means nothing is running for
     * that process.
     */
    @Query("""
    select new at.lorrorix.flowy.processing.models.CurrentProcessExecutions(e.instanceId, count(e.id))
    from EventEntity e
    where e.process.id = ?1 and e.status in (
        at.lorrorix.flowy.core.enums.EventStatus.IN_PROGRESS,
        at.lorrorix.flowy.core.enums.EventStatus.ON_HOLD,
        at.lorrorix.flowy.core.enums.EventStatus.INTERRUPT_REQUEST
    )
    group by e.instanceId
    """)
    List<CurrentProcessExecutions> findRunningEvents(long id);

    /**
     * Runs in its own transaction and takes both timestamps from the database clock, not the JVM
     * clock. An unknown id updates no row and raises no error.
     */
    @Transactional
    @Modifying
    @Query("update EventEntity set heartbeat = current_timestamp, modifiedOn = current_timestamp where id = ?1")
    void updateHeartbeat(long id);

    /**
     * Fails IN_PROGRESS events whose shouldFinishBy has passed. A row with a null shouldFinishBy
     * never matches, because a comparison with null is not true.
     */
    @Modifying
    @Query("""
    update EventEntity
    set status           = 'FAILED',
        exceptionName    = 'StuckEventException',
        exceptionMessage = 'Event stuck with status IN_PROGRESS',
        modifiedOn       = current_timestamp
    where shouldFinishBy < current_timestamp
      and status = 'IN_PROGRESS'""")
    void fixInProgressEvents();

    /**
     * Works like fixInProgressEvents but for INTERRUPT_REQUEST, and it writes its own status text
     * into exceptionMessage.
     */
    @Modifying
    @Query("""
    update EventEntity
    set status           = 'FAILED',
        exceptionName    = 'StuckEventException',
        exceptionMessage = 'Event stuck with status INTERRUPT_REQUEST',
        modifiedOn       = current_timestamp
    where shouldFinishBy < current_timestamp
      and status = 'INTERRUPT_REQUEST'""")
    void fixInterruptEvents();

    /**
     * Puts FETCHED events back to NEW when their modifiedOn is older than the deadline, so
     * findNewEvents can pick them again. For example, a deadline of now minus five minutes
     * releases events that have stayed FETCHED for more than five minutes.
     */
    @Modifying
    @Query("""
    update EventEntity set status = 'NEW', modifiedOn = current_timestamp
    where modifiedOn < ?1 and status = 'FETCHED'
""")
    void fixFetchedEvents(OffsetDateTime deadline);

    @Modifying
    @Query("update EventEntity set status = 'FAILED', modifiedOn = current_timestamp where id = ?1")
    void setFailed(long id);

    /**
     * Records which instance took the event and moves it out of NEW, so findNewEvents no longer
     * returns it.
     */
    @Modifying
    @Query("update EventEntity set status = 'FETCHED', instanceId = ?2, modifiedOn = current_timestamp where id = ?1")
    void setFetched(long id, String instanceId);

    /**
     * Sets only the flag and leaves modifiedOn as it is.
     */
    @Modifying
    @Query("update EventEntity set isHandled = true where id in ?1")
    void handle(Set<Long> ids);

    /**
     * Spring Data returns null for this single-value query when no event has that id.
     */
    @Query("select status from EventEntity where id = ?1")
    EventStatus findStatusById(long id);

    /**
     * In SQL, AND binds tighter than OR. So events with no process are deleted whatever their
     * status or age. Other events are deleted only if they are FAILED and older than their
     * process's errors TTL, measured back from the threshold; a TTL of 0 turns this off. For
     * example, with a TTL of 86400000 ms and a threshold of noon, events created at or before noon
     * the day before qualify. At most limit rows go per call, and a result equal to limit means
     * more may remain.
     */
    @Transactional
    @Modifying
    @Query(value = """
    with ids_to_delete as (
        select e.id
        from event e left join process p on p.id = e.process_id
        where e.process_id is null
            or p.errors_ttl_in_msec > 0
            and e.created_on <= cast(?2 as timestamp) - p.errors_ttl_in_msec * interval '1 milliseconds'
            and e.status = 'FAILED'
        order by id
        limit ?1
    )
    delete from event
    using ids_to_delete
    where event.id = ids_to_delete.id
    """, nativeQuery = true)
    int deleteErrors(int limit, LocalDateTime threshold);

    /**
     * Uses the same shape and batching as deleteErrors, but with the logs TTL. It deletes every
     * status except IN_PROGRESS, FAILED and FETCHED, so NEW and ON_HOLD rows can also be deleted
     * once they are older than the TTL.
     */
    @Transactional
    @Modifying
    @Query(value = """
    with ids_to_delete as (
        select e.id
        from event e left join process p on p.id = e.process_id
        where e.process_id is null
            or p.logs_ttl_in_msec > 0
            and e.created_on <= cast(?2 as timestamp) - p.logs_ttl_in_msec * interval '1 milliseconds'
            and e.status != 'IN_PROGRESS' and e.status != 'FAILED' and e.status != 'FETCHED'
        order by id
        limit ?1
    )
    delete from event
    using ids_to_delete
    where event.id = ids_to_delete.id
    """, nativeQuery = true)
    int deleteCompleted(int limit, LocalDateTime threshold);

    /**
     * overall is summed across all instances by the window before the join narrows to this
     * instance's row. A NEW event qualifies when the overall limit of its process is still above the
     * overall count and, if this instance has a running row for the process, both the overall and
     * per-instance limits are still above the counts. Locked rows are
     * skipped, so concurrent instances take disjoint events, ordered by priority then id.
     */
    @Query(value = """
    with current_executions as (select p.id                                      as process_id,
                                       e.receiving_instance_id,
                                       p.simultaneous_executions_per_instance,
                                       p.overall_simultaneous_executions,
                                       count(p.id)                               as per_instance,
                                       sum(count(p.id)) over (partition by p.id) as overall
                                from event e
                                         join process p on e.process_id = p.id
                                where e.status in ('IN_PROGRESS', 'ON_HOLD', 'INTERRUPT_REQUEST')
                                group by p.id, e.receiving_instance_id, p.simultaneous_executions_per_instance,
                                         p.overall_simultaneous_executions)
    select e.id as eventId, e.process_id as processId
    from event e
             left join current_executions ce on e.process_id = ce.process_id and ce.receiving_instance_id = ?2
    where e.status = 'NEW'
      and (ce.process_id is null or
           ce.overall_simultaneous_executions > ce.overall and ce.simultaneous_executions_per_instance > ce.per_instance)
      and not exists (select 1 from current_executions o
                      where o.process_id = e.process_id and o.overall_simultaneous_executions <= o.overall)
    order by e.priority, e.id
    limit ?1 for no key update of e skip locked""", nativeQuery = true)
    List<EventIdProcessIdProj> findNewEvents(int limit, String receivingInstanceId);

    /**
     * Builds the response DTO in the query itself, and the Optional is empty when the id is
     * unknown.
     */
    @Query("""
    select new at.lorrorix.flowy.processing.models.EventRestResponse(e.id, e.status, e.output)
    from EventEntity e
    where e.id = ?1""")
    Optional<EventRestResponse> findEventRestResponse(long id);

    /**
     * Same as findEventRestResponse, but it also carries exceptionMessage.
     */
    @Query("""
    select new at.lorrorix.flowy.processing.models.EventMcpResponse(e.id, e.status, e.output, e.exceptionMessage)
    from EventEntity e
    where e.id = ?1""")
    Optional<EventMcpResponse> findEventMcpResponse(long id);

    /**
     * Marks the response as sent, using database-clock timestamps in its own transaction.
     */
    @Transactional
    @Modifying
    @Query("update EventEntity set sentOn = current_timestamp, respondSent = true, modifiedOn = current_timestamp where id = ?1")
    void updateSentFields(long id);

}
