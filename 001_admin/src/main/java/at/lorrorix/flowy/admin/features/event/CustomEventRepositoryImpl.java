/*
 * Runs Criteria API queries over EventEntity that list events, count them, group them by process,
 * and build report figures grouped by status, day, hour or receiving instance. Each public method
 * builds a new query and collects its WHERE conditions from one of three prepare helpers. All
 * three helpers call applyRolePredicates and applyDatePredicates, so every method except
 * find(processId) limits results to the user's processes and to the requested creation-time
 * window. The paged list methods and their count methods share the same predicate helper, so a
 * returned total always matches the filter used for the page.
 */
package at.lorrorix.flowy.admin.features.event;

import at.lorrorix.flowy.admin.features.event.models.Event;
import at.lorrorix.flowy.admin.features.event.models.EventPerInstance;
import at.lorrorix.flowy.admin.features.event.models.EventState;
import at.lorrorix.flowy.admin.features.event.models.EventStatusCount;
import at.lorrorix.flowy.admin.features.event.models.EventStatusDuration;
import at.lorrorix.flowy.admin.features.event.models.EventTotalState;
import at.lorrorix.flowy.admin.features.event.models.ProcessIdName;
import at.lorrorix.flowy.admin.features.event.requests.EventSearchByStatusAndProcessIdRequest;
import at.lorrorix.flowy.admin.features.event.requests.EventSearchByStatusRequest;
import at.lorrorix.flowy.admin.features.event.requests.EventSearchRequest;
import at.lorrorix.flowy.admin.features.event.requests.ProcessSearchByEventStatusAndProcessNameRequest;
import at.lorrorix.flowy.admin.features.event.requests.ReportRequest;
import at.lorrorix.flowy.admin.features.event.requests.ReportWithTypeRequest;
import at.lorrorix.flowy.core.entities.BaseEntity_;
import at.lorrorix.flowy.core.entities.CreatableEntity_;
import at.lorrorix.flowy.core.entities.EventEntity;
import at.lorrorix.flowy.core.entities.EventEntity_;
import at.lorrorix.flowy.core.entities.ProcessEntity_;
import at.lorrorix.flowy.core.entities.ResourceEntity_;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity_;
import at.lorrorix.flowy.core.entities.RoleEntity_;
import at.lorrorix.flowy.core.entities.UpdatableEntity_;
import at.lorrorix.flowy.core.entities.UserRoleEntity_;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.models.EventIdProcessId;
import at.lorrorix.flowy.core.services.RoleCoreService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.query.QueryUtils;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Repository;

/**
 * Spring Data combines this implementation with the repository interface through
 * CustomEventRepository, so callers reach these methods through that repository.
 */
@Repository
@RequiredArgsConstructor
public class CustomEventRepositoryImpl implements CustomEventRepository {

    /**
     * Name of an SQL function called through builder.function; the database itself must provide
     * it, because JPA passes the call through unchanged.
     */
    private static final String FUNCTION_DATE_TRUNC = "date_trunc";
    private static final String FUNCTION_DATE_PART = "date_part";

    /**
     * Only source of criteria builders and executable queries; each method takes a new builder
     * from it and keeps nothing between calls.
     */
    private final EntityManager entityManager;
    /**
     * Used only to decide whether a user skips the role-based process filter.
     */
    private final RoleCoreService roleCoreService;

    @Override
    public List<EventStatusCount> find(final long processId) {
        final var builder = entityManager.getCriteriaBuilder();
        final var query = builder.createQuery(EventStatusCount.class);
        final var root = query.from(EventEntity.class);

        query.select(
            builder.construct(
                EventStatusCount.class,
                builder.count(root.get(BaseEntity_.id)),
                root.get(EventEntity_.status)
            )
        );

        query.where(
            builder.equal(
                root.get(EventEntity_.process).get(BaseEntity_.id),
                processId
            )
        );

        // Required because status is selected next to an aggregate; without it the count would not
        // be split per status.
        query.groupBy(root.get(EventEntity_.status));

        return entityManager
            .createQuery(query)
            .getResultList();
    }

    @Override
    public List<Event> find(final long userId, final EventSearchRequest request) {
        final var builder = entityManager.getCriteriaBuilder();
        final var query = builder.createQuery(Event.class);
        final var root = query.from(EventEntity.class);

        query.select(
            builder.construct(
                Event.class,
                root.get(BaseEntity_.id),
                root.get(EventEntity_.process).get(BaseEntity_.id),
                root.get(EventEntity_.instanceId),
                root.get(EventEntity_.processingStartOn),
                root.get(CreatableEntity_.createdOn),
                root.get(UpdatableEntity_.modifiedOn),
                root.get(EventEntity_.threadId),
                root.get(EventEntity_.triggerId),
                root.get(EventEntity_.type),
                root.get(EventEntity_.status)
            )
        );

        final var predicates = prepareEventSearchPredicates(userId, request, query, root, builder);
        query.where(
            builder.and(predicates.toArray(new Predicate[0]))
        );

        // The caller's property name is resolved against the EventEntity root, and id ascending
        // breaks ties, so events sharing a value (for example the same createdOn) keep a stable
        // order across pages and are not repeated or skipped at a page boundary.
        query.orderBy(
            QueryUtils.toOrders(
                Sort.by(
                    new Sort.Order(
                        request.getOrderDirection(),
                        request.getOrderField()
                    ),
                    Sort.Order.asc("id")
                ),
                root,
                builder
            )
        );

        // Pages are 1-based: page 1 with size 20 starts at row 0, and page 3 with size 20 starts
        // at row 40.
        return entityManager
            .createQuery(query)
            .setMaxResults(request.getSize())
            .setFirstResult((request.getPage() - 1) * request.getSize())
            .getResultList();
    }

    @Override
    public long count(final long userId, final EventSearchRequest request) {
        final var builder = entityManager.getCriteriaBuilder();
        final var query = builder.createQuery(Long.class);
        final var root = query.from(EventEntity.class);

        query.select(builder.countDistinct(root.get(BaseEntity_.id)));

        final var predicates = prepareEventSearchPredicates(userId, request, query, root, builder);
        query.where(
            builder.and(predicates.toArray(new Predicate[0]))
        );

        return entityManager
            .createQuery(query)
            .getSingleResult();
    }

    @Override
    public List<EventIdProcessId> findEventsWithProcesses(final long userId, final EventSearchByStatusAndProcessIdRequest request) {
        final var builder = entityManager.getCriteriaBuilder();
        final var query = builder.createQuery(EventIdProcessId.class);
        final var root = query.from(EventEntity.class);

        query.select(
            builder.construct(
                EventIdProcessId.class,
                root.get(BaseEntity_.id),
                root.get(EventEntity_.process)
                    .get(BaseEntity_.id)
            )
        );

        final var predicates = prepareEventProcessesPredicates(userId, request, query, root, builder);

        // The process filter is added here and not in the shared helper, because
        // findProcessesNames and countProcessesNames use the same helper without it.
        if (request.getProcessId() != null) {
            predicates.add(
                builder.equal(
                    root.get(EventEntity_.process).get(BaseEntity_.id),
                    request.getProcessId()
                )
            );
        }

        query.where(
            builder.and(predicates.toArray(new Predicate[0]))
        );

        // Orders by id alone so paging stays deterministic, since these rows carry no other sort
        // key.
        query.orderBy(builder.asc(root.get(BaseEntity_.id)));

        return entityManager
            .createQuery(query)
            .setMaxResults(request.getSize())
            .setFirstResult((request.getPage() - 1) * request.getSize())
            .getResultList();
    }

    @Override
    public long countEventsWithProcesses(final long userId, final EventSearchByStatusAndProcessIdRequest request) {
        final var builder = entityManager.getCriteriaBuilder();
        final var query = builder.createQuery(Long.class);
        final var root = query.from(EventEntity.class);

        query.select(builder.countDistinct(root.get(BaseEntity_.id)));

        final var predicates = prepareEventProcessesPredicates(userId, request, query, root, builder);

        if (request.getProcessId() != null) {
            predicates.add(
                builder.equal(
                    root.get(EventEntity_.process).get(BaseEntity_.id),
                    request.getProcessId()
                )
            );
        }

        query.where(
            builder.and(predicates.toArray(new Predicate[0]))
        );

        return entityManager
            .createQuery(query)
            .getSingleResult();
    }

    @Override
    public List<ProcessIdName> findProcessesNames(final long userId, final ProcessSearchByEventStatusAndProcessNameRequest request) {
        final var builder = entityManager.getCriteriaBuilder();
        final var query = builder.createQuery(ProcessIdName.class);
        final var root = query.from(EventEntity.class);

        query.select(
            builder.construct(
                ProcessIdName.class,
                root.get(EventEntity_.process).get(BaseEntity_.id),
                root.get(EventEntity_.process).get(ResourceEntity_.name),
                builder.countDistinct(root.get(BaseEntity_.id))
            )
        );

        final var predicates = prepareEventProcessesPredicates(userId, request, query, root, builder);

        // Case-insensitive substring match: both the stored name and the search text are
        // lowercased, so "Import" becomes the pattern "%import%" and matches "Data import job".
        if (request.getProcessName() != null) {
            predicates.add(
                builder.like(
                    builder.lower(root.get(EventEntity_.process).get(ResourceEntity_.name)),
                    "%" + request.getProcessName().toLowerCase() + "%"
                )
            );
        }

        query.where(
            builder.and(predicates.toArray(new Predicate[0]))
        );

        query.orderBy(builder.asc(root.get(EventEntity_.process).get(BaseEntity_.id)));

        // Both id and name are selected without aggregation, so both must be grouped; the name
        // does not change the grouping because it follows from the id.
        query.groupBy(
            root.get(EventEntity_.process).get(BaseEntity_.id),
            root.get(EventEntity_.process).get(ResourceEntity_.name)
        );

        return entityManager
            .createQuery(query)
            .setMaxResults(request.getSize())
            .setFirstResult((request.getPage() - 1) * request.getSize())
            .getResultList();
    }

    @Override
    public long countProcessesNames(final long userId, final ProcessSearchByEventStatusAndProcessNameRequest request) {
        final var builder = entityManager.getCriteriaBuilder();
        final var query = builder.createQuery(Long.class);
        final var root = query.from(EventEntity.class);

        query.select(builder.countDistinct(root.get(EventEntity_.process).get(BaseEntity_.id)));

        final var predicates = prepareEventProcessesPredicates(userId, request, query, root, builder);

        if (request.getProcessName() != null) {
            predicates.add(
                builder.like(
                    builder.lower(root.get(EventEntity_.process).get(ResourceEntity_.name)),
                    "%" + request.getProcessName().toLowerCase() + "%"
                )
            );
        }

        query.where(
            builder.and(predicates.toArray(new Predicate[0]))
        );

        return entityManager
            .createQuery(query)
            .getSingleResult();
    }

    @NonNull
    @Override
    public List<EventState> getStates(final long userId, @NonNull final ReportWithTypeRequest request) {
        final var builder = entityManager.getCriteriaBuilder();
        final var query = builder.createQuery(EventState.class);
        final var root = query.from(EventEntity.class);

        // The enum name is passed as the unit, so "DAY" truncates processingStartOn to the start
        // of its day. Every other report type, null included, takes the date_part branch and
        // yields the hour of day (0 to 23). That groups across days: events at 09:15 one day and
        // 09:40 the next both fall into hour 9.
        final Expression<?> dateExpression = ReportType.DAY.equals(request.getReportType()) ? builder.function(
            FUNCTION_DATE_TRUNC,
            OffsetDateTime.class,
            builder.literal(ReportType.DAY.name()),
            root.get(EventEntity_.processingStartOn)
        )
                                                                                            :
            builder.function(
                FUNCTION_DATE_PART,
                String.class,
                builder.literal(ReportType.HOUR.name()),
                root.get(EventEntity_.processingStartOn)
            );

        query.select(
            builder.construct(
                EventState.class,
                dateExpression,
                root.get(EventEntity_.status),
                builder.countDistinct(root.get(BaseEntity_.id))
            )
        );

        final var predicates = prepareEventStateReportPredicates(userId, request, query, root, builder);

        // Events with no processingStartOn cannot be placed in a bucket, so they are left out.
        // Both arguments are combined with AND.
        query.where(
            builder.and(builder.isNotNull(root.get(EventEntity_.processingStartOn))),
            builder.and(predicates.toArray(Predicate[]::new))
        );

        // Grouping by the same expression object that is selected keeps the grouped column
        // identical to the selected bucket.
        query.groupBy(dateExpression, root.get(EventEntity_.status));

        return entityManager.createQuery(query).getResultList();
    }

    @NonNull
    @Override
    public List<EventTotalState> getStatesTotal(final long userId, @NonNull final ReportRequest request) {
        final var builder = entityManager.getCriteriaBuilder();
        final var query = builder.createQuery(EventTotalState.class);
        final var root = query.from(EventEntity.class);

        query.select(
            builder.construct(
                EventTotalState.class,
                root.get(EventEntity_.status),
                builder.countDistinct(root.get(BaseEntity_.id))
            )
        );

        final var predicates = prepareEventStateReportPredicates(userId, request, query, root, builder);

        query.where(builder.and(predicates.toArray(Predicate[]::new)));

        query.groupBy(root.get(EventEntity_.status));

        query.orderBy(builder.desc(root.get(EventEntity_.status)));

        return entityManager.createQuery(query).getResultList();
    }

    @NonNull
    @Override
    public List<EventStatusDuration> getDuration(final long userId, @NonNull final ReportRequest request) {
        final var builder = entityManager.getCriteriaBuilder();
        final var query = builder.createQuery(EventStatusDuration.class);
        final var root = query.from(EventEntity.class);

        // Buckets by the day processing started, not by creation day, even though the date filter
        // applies to createdOn.
        final var dateExpression = builder.function(
            FUNCTION_DATE_TRUNC,
            OffsetDateTime.class,
            builder.literal(ReportType.DAY.name()),
            root.get(EventEntity_.processingStartOn)
        );

        // age gives the interval from processingStartOn to finishedOn, and date_part extracts its
        // total length in seconds ("epoch") as a double.
        final Expression<Double> durationExpression = builder.function(
            FUNCTION_DATE_PART,
            Double.class,
            builder.literal("epoch"),
            builder.function(
                "age",
                Duration.class,
                root.get(EventEntity_.finishedOn),
                root.get(EventEntity_.processingStartOn)
            )
        );

        // Example: three finished events with the same status and day that took 30, 60 and 150
        // seconds give an average of 80, a maximum of 150 and a minimum of 30.
        query.select(
            builder.construct(
                EventStatusDuration.class,
                root.get(EventEntity_.status),
                dateExpression,
                builder.avg(durationExpression),
                builder.max(durationExpression),
                builder.min(durationExpression)
            )
        );

        final var predicates = prepareEventStateReportPredicates(userId, request, query, root, builder);

        // Only events with both timestamps are kept, so every group reflects complete runs and no
        // group forms around a null day.
        query.where(
            builder.and(builder.isNotNull(root.get(EventEntity_.finishedOn))),
            builder.and(builder.isNotNull(root.get(EventEntity_.processingStartOn))),
            builder.and(predicates.toArray(Predicate[]::new))
        );

        query.groupBy(
            root.get(EventEntity_.status),
            dateExpression
        );

        return entityManager.createQuery(query).getResultList();
    }

    @NonNull
    @Override
    public List<EventPerInstance> getPerInstance(final long userId, @NonNull final ReportRequest request) {
        final var builder = entityManager.getCriteriaBuilder();
        final var query = builder.createQuery(EventPerInstance.class);
        final var root = query.from(EventEntity.class);

        final var dateExpression = builder.function(
            FUNCTION_DATE_TRUNC,
            OffsetDateTime.class,
            builder.literal(ReportType.DAY.name()),
            root.get(CreatableEntity_.createdOn)
        );

        query.select(
            builder.construct(
                EventPerInstance.class,
                dateExpression,
                root.get(EventEntity_.receivingInstanceId),
                builder.countDistinct(root.get(BaseEntity_.id))
            )
        );

        final var predicates = prepareEventStateReportPredicates(userId, request, query, root, builder);

        query.where(builder.and(predicates.toArray(Predicate[]::new)));
        // Groups by the day bucket and instance together, so an instance with events on three days
        // yields three rows.
        query.groupBy(dateExpression, root.get(EventEntity_.receivingInstanceId));

        return entityManager.createQuery(query).getResultList();
    }

    /**
     * Builds the filters shared by the report methods. Role and date filters come first, then one
     * equality filter for each of process, trigger, type and status that is not null; a null field
     * adds nothing. The type parameter lets the role filter call distinct on any query, whatever
     * its result type.
     */
    private <T> List<Predicate> prepareEventStateReportPredicates(
        final long userId,
        final ReportRequest request,
        final CriteriaQuery<T> query,
        final Root<EventEntity> root,
        final CriteriaBuilder builder
    ) {
        final List<Predicate> predicates = new ArrayList<>();

        applyRolePredicates(userId, query, root, builder, predicates);
        applyDatePredicates(request.getDateFrom(), request.getDateTill(), root, builder, predicates);

        if (request.getProcessId() != null) {
            predicates.add(
                builder.equal(
                    root.get(EventEntity_.process).get(BaseEntity_.id),
                    request.getProcessId()
                )
            );
        }
        if (request.getTriggerId() != null) {
            predicates.add(
                builder.equal(
                    root.get(EventEntity_.triggerId),
                    request.getTriggerId()
                )
            );
        }

        if (request.getType() != null) {
            predicates.add(
                builder.equal(
                    root.get(EventEntity_.type),
                    request.getType()
                )
            );
        }

        if (request.getStatus() != null) {
            predicates.add(
                builder.equal(
                    root.get(EventEntity_.status),
                    request.getStatus()
                )
            );
        }

        return predicates;
    }

    /**
     * Same filters as the report helper plus an optional instanceId equality, used by the event
     * list and its count so both stay in step.
     */
    private <T> List<Predicate> prepareEventSearchPredicates(
        final long userId,
        final EventSearchRequest request,
        final CriteriaQuery<T> query,
        final Root<EventEntity> root,
        final CriteriaBuilder builder
    ) {
        final List<Predicate> predicates = new ArrayList<>();

        applyRolePredicates(userId, query, root, builder, predicates);
        applyDatePredicates(request.getDateFrom(), request.getDateTill(), root, builder, predicates);

        if (request.getProcessId() != null) {
            predicates.add(
                builder.equal(
                    root.get(EventEntity_.process).get(BaseEntity_.id),
                    request.getProcessId()
                )
            );
        }
        if (request.getTriggerId() != null) {
            predicates.add(
                builder.equal(
                    root.get(EventEntity_.triggerId),
                    request.getTriggerId()
                )
            );
        }

        if (request.getType() != null) {
            predicates.add(
                builder.equal(
                    root.get(EventEntity_.type),
                    request.getType()
                )
            );
        }

        if (request.getStatus() != null) {
            predicates.add(
                builder.equal(
                    root.get(EventEntity_.status),
                    request.getStatus()
                )
            );
        }

        if (request.getInstanceId() != null) {
            predicates.add(
                builder.equal(
                    root.get(EventEntity_.instanceId),
                    request.getInstanceId()
                )
            );
        }

        return predicates;
    }

    /**
     * Unlike the other helpers, this one always applies the request status. It returns a mutable
     * list so callers can append a process id or process name condition afterwards.
     */
    private <T> List<Predicate> prepareEventProcessesPredicates(
        final long userId,
        final EventSearchByStatusRequest request,
        final CriteriaQuery<T> query,
        final Root<EventEntity> root,
        final CriteriaBuilder builder
    ) {
        final List<Predicate> predicates = new ArrayList<>();

        predicates.add(builder.equal(root.get(EventEntity_.status), request.getStatus()));

        applyRolePredicates(userId, query, root, builder, predicates);
        applyDatePredicates(request.getDateFrom(), request.getDateTill(), root, builder, predicates);

        return predicates;
    }

    /**
     * Changes the query as well as the list: it turns on distinct and adds a join chain to root.
     * It must therefore be called once per query, on the root that query selects from.
     */
    private <T> void applyRolePredicates(
        final long userId,
        final CriteriaQuery<T> query,
        final Root<EventEntity> root,
        final CriteriaBuilder builder,
        final List<Predicate> predicates
    ) {
        // users without the super user role only see events of processes assigned to one of their roles
        if (!roleCoreService.hasRole(userId, SystemRole.SUPER_USER)) {
            // The join can multiply rows: an event whose process is linked to two of the user's
            // roles would otherwise be returned twice by find.
            query.distinct(true);

            // The joins are LEFT, but the equality on the user id drops rows where the chain ends
            // in nulls. Non-super users therefore never see events without a process, or events of
            // processes not linked to any of their roles.
            final var processUserRoleJoin = root
                .join(EventEntity_.process, JoinType.LEFT)
                .join(ProcessEntity_.resourceRoles, JoinType.LEFT)
                .join(ResourceRoleEntity_.role, JoinType.LEFT)
                .join(RoleEntity_.userRoles, JoinType.LEFT);

            predicates.add(
                builder.equal(
                    processUserRoleJoin.get(UserRoleEntity_.user).get(BaseEntity_.id),
                    userId
                )
            );
        }
    }

    /**
     * Filters on createdOn within the half-open range from dateFrom up to, but not including,
     * dateTill; each bound is optional. An event created exactly at dateTill falls outside this
     * range and belongs to the next one, so consecutive windows do not count any event twice.
     */
    private void applyDatePredicates(
        final OffsetDateTime dateFrom,
        final OffsetDateTime dateTill,
        final Root<EventEntity> root,
        final CriteriaBuilder builder,
        final List<Predicate> predicates
    ) {
        if (dateFrom != null) {
            predicates.add(
                builder.greaterThanOrEqualTo(
                    root.get(CreatableEntity_.createdOn),
                    dateFrom
                )
            );
        }
        if (dateTill != null) {
            predicates.add(
                builder.lessThan(
                    root.get(CreatableEntity_.createdOn),
                    dateTill
                )
            );
        }
    }
}
