/*
 * Builds a JPA Criteria query over events inner-joined to their process and projects each row into
 * an EventProcess record. Every query requires the event to be unhandled and created after the
 * listen start date. It can also limit results to certain process ids and event types, and to one
 * status or else to FAILED or TIMEOUT. The rows are write-locked, and at most count of them are
 * returned.
 */
package at.lorrorix.flowy.processing.event_handler;

import at.lorrorix.flowy.core.entities.BaseEntity_;
import at.lorrorix.flowy.core.entities.CreatableEntity_;
import at.lorrorix.flowy.core.entities.EventEntity;
import at.lorrorix.flowy.core.entities.EventEntity_;
import at.lorrorix.flowy.core.entities.ProcessEntity_;
import at.lorrorix.flowy.core.entities.ResourceStatusEntity_;
import at.lorrorix.flowy.core.enums.EventStatus;
import at.lorrorix.flowy.core.enums.EventType;

import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
class EventHandlerRepository {

    private final EntityManager entityManager;

    /**
     * processIds must not be null, and an empty set means all processes. For types, null means no
     * filter, but a null status means FAILED or TIMEOUT rather than any status.
     */
    public List<EventProcess> find(
            final Set<Long> processIds,
            final Set<EventType> types,
            final EventStatus status,
            @NonNull final OffsetDateTime listenStartDate,
            final int count
    ) {
        final var builder = entityManager.getCriteriaBuilder();
        final var query = builder.createQuery(EventProcess.class);
        final var root = query.from(EventEntity.class);
        // The inner join leaves out events that have no process.
        final var processJoin = root.join(EventEntity_.process, JoinType.INNER);

        // The argument order must match EventProcess's component order, because construct calls
        // its canonical constructor by position.
        query.select(builder.construct(
                EventProcess.class,
                root.get(BaseEntity_.id),
                processJoin.get(BaseEntity_.id),
                processJoin.get(ResourceStatusEntity_.status),
                root.get(EventEntity_.output),
                processJoin.get(ProcessEntity_.outputValidationRuleName),
                root.get(EventEntity_.exceptionMessage),
                root.get(EventEntity_.exceptionStackTrace),
                root.get(EventEntity_.exceptionName)
        ));

        final var predicates = new ArrayList<Predicate>();

        predicates.add(builder.isFalse(root.get(EventEntity_.isHandled)));

        if (!processIds.isEmpty()) {
            predicates.add(processJoin.get(BaseEntity_.id).in(processIds));
        }

        if (types != null) {
            predicates.add(root.get(EventEntity_.type).in(types));
        }

        if (status == null) {
            predicates.add(builder.or(
                    builder.equal(root.get(EventEntity_.status), EventStatus.FAILED),
                    builder.equal(root.get(EventEntity_.status), EventStatus.TIMEOUT)
            ));
        } else {
            predicates.add(builder.equal(root.get(EventEntity_.status), status));
        }

        // The comparison is strict, so an event created exactly at listenStartDate is excluded.
        predicates.add(builder.greaterThan(root.get(CreatableEntity_.createdOn), listenStartDate));

        // The predicates in the array are combined with AND. With no ORDER BY, the database
        // decides which events fill the count limit.
        query.where(predicates.toArray(new Predicate[0]));

        // lock timeout -2 skips rows already locked by another transaction
        return entityManager.createQuery(query)
                .setMaxResults(count)
                .setFirstResult(0)
                .setLockMode(LockModeType.PESSIMISTIC_WRITE)
                .setHint("jakarta.persistence.lock.timeout", "-2")
                .getResultList();
    }
}
