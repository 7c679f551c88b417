/*
 * Builds JPA Criteria queries over ProcessStepLogEntity to search logs, count them and aggregate
 * failures, each limited to what the given user may see. find and count share
 * prepareSearchPredicates, so a page and its total use the same filters. findFailures uses
 * prepareFailuresPredicates plus a half-open date range. Both predicate builders start from
 * prepareRolesPredicates, which restricts non-super users through a role join.
 */
package at.lorrorix.flowy.admin.features.process_step_log;

import at.lorrorix.flowy.admin.features.process_step_log.models.ProcessStepFailure;
import at.lorrorix.flowy.admin.features.process_step_log.models.ProcessStepLog;
import at.lorrorix.flowy.admin.features.process_step_log.requests.ProcessStepLogSearchRequest;
import at.lorrorix.flowy.core.entities.BaseEntity_;
import at.lorrorix.flowy.core.entities.CreatableEntity_;
import at.lorrorix.flowy.core.entities.ProcessEntity_;
import at.lorrorix.flowy.core.entities.ProcessStepLogEntity;
import at.lorrorix.flowy.core.entities.ProcessStepLogEntity_;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity_;
import at.lorrorix.flowy.core.entities.RoleEntity_;
import at.lorrorix.flowy.core.entities.UserRoleEntity_;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.services.RoleCoreService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.criteria.AbstractQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.val;

import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.query.QueryUtils;
import org.springframework.stereotype.Repository;

@RequiredArgsConstructor
@Repository
class CustomProcessStepLogRepositoryImpl implements CustomProcessStepLogRepository {

    private final EntityManager entityManager;
    /**
     * Consulted on every query to decide whether the role join and user filter are applied.
     */
    private final RoleCoreService roleCoreService;


    @Override
    public List<ProcessStepLog> find(
        long userId,
        ProcessStepLogSearchRequest request
    ) {
        val builder = entityManager.getCriteriaBuilder();
        val query = builder.createQuery(ProcessStepLog.class);
        val root = query.from(ProcessStepLogEntity.class);
        // The argument order must match a ProcessStepLog constructor. The two trailing booleans
        // are computed in the query: the first is true when an exception message or a stack trace
        // is present, the second when a debug log exists. This means those text columns are not
        // selected for the list.
        query.select(builder.construct(
            ProcessStepLog.class,
            root.get(BaseEntity_.id),
            root.get(ProcessStepLogEntity_.process).get(BaseEntity_.id),
            root.get(ProcessStepLogEntity_.event).get(BaseEntity_.id),
            root.get(ProcessStepLogEntity_.childEventId),
            root.get(ProcessStepLogEntity_.instanceId),
            root.get(ProcessStepLogEntity_.stepId),
            root.get(ProcessStepLogEntity_.status),
            root.get(ProcessStepLogEntity_.stepType),
            root.get(ProcessStepLogEntity_.finishedOn),
            root.get(CreatableEntity_.createdOn),
            builder.or(
                builder.isNotNull(root.get(ProcessStepLogEntity_.exceptionMessage)),
                builder.isNotNull(root.get(ProcessStepLogEntity_.exceptionStackTrace))
            ),
            builder.isNotNull(root.get(ProcessStepLogEntity_.debugLog))
        ));

        val predicates = prepareSearchPredicates(userId, request, query, root, builder);
        // With no predicates, and() over an empty array is a conjunction that is always true, so a
        // super user with no filters matches every log.
        query.where(
            builder.and(predicates.toArray(new Predicate[0]))
        );
        // Sorting first by the requested field and then by id ascending gives rows with equal
        // values a fixed order, so consecutive pages neither overlap nor skip rows.
        query.orderBy(
            QueryUtils.toOrders(
                Sort.by(
                    new Sort.Order(request.getOrderDirection(), request.getOrderField()),
                    Sort.Order.asc("id")
                ),
                root,
                builder
            )
        );
        // Pages are numbered from 1: with page 3 and size 20 the offset is (3 - 1) * 20 = 40, and
        // at most 20 rows are returned.
        return entityManager.createQuery(query)
            .setMaxResults(request.getSize())
            .setFirstResult((request.getPage() - 1) * request.getSize())
            .getResultList();
    }


    @Override
    public long count(
        long userId,
        ProcessStepLogSearchRequest request
    ) {
        val builder = entityManager.getCriteriaBuilder();
        val query = builder.createQuery(Long.class);
        val root = query.from(ProcessStepLogEntity.class);
        // countDistinct on id keeps the total equal to the number of log rows even when the role
        // join repeats a row once per matching role.
        query.select(
            builder.countDistinct(root.get(BaseEntity_.id))
        );
        val predicates = prepareSearchPredicates(userId, request, query, root, builder);
        query.where(
            builder.and(predicates.toArray(new Predicate[0]))
        );
        return entityManager.createQuery(query).getSingleResult();
    }


    @Override
    public List<ProcessStepFailure> findFailures(
        long userId,
        OffsetDateTime dateFrom,
        OffsetDateTime dateTill
    ) {
        val builder = entityManager.getCriteriaBuilder();
        val query = builder.createQuery(ProcessStepFailure.class);
        val root = query.from(ProcessStepLogEntity.class);
        // Held in a variable so the same aggregate appears both in the projection and in the
        // descending order.
        val count = builder.countDistinct(root.get(BaseEntity_.id));
        // Each group yields process id, exception message and name, the number of distinct logs
        // sharing them, and the earliest and latest finishedOn in the range; finishedOn is
        // referenced by string here rather than through the metamodel.
        query.select(
            builder.construct(
                ProcessStepFailure.class,
                root.get(ProcessStepLogEntity_.process).get(BaseEntity_.id),
                root.get(ProcessStepLogEntity_.exceptionMessage),
                root.get(ProcessStepLogEntity_.exceptionName),
                count,
                builder.min(root.get("finishedOn")),
                builder.max(root.get("finishedOn"))
            )
        );

        val predicates = prepareFailuresPredicates(userId, query, root, builder);
        // The range is half-open, with dateFrom included and dateTill excluded, so two adjacent
        // ranges sharing a boundary never both count the same log.
        predicates.add(builder.greaterThanOrEqualTo(root.get(ProcessStepLogEntity_.finishedOn), dateFrom));
        predicates.add(builder.lessThan(root.get(ProcessStepLogEntity_.finishedOn), dateTill));
        query.where(builder.and(predicates.toArray(new Predicate[0])));
        // Groups by the three non-aggregated projected columns, so identical messages from
        // different processes stay in separate groups.
        query.groupBy(
            root.get(ProcessStepLogEntity_.process).get(BaseEntity_.id),
            root.get(ProcessStepLogEntity_.exceptionMessage),
            root.get(ProcessStepLogEntity_.exceptionName)
        );
        query.orderBy(builder.desc(count));
        return entityManager.createQuery(query).getResultList();
    }


    /**
     * Adds an equality or range filter for each non-null request field on top of the role
     * predicates; null fields impose no restriction.
     */
    private <T> List<Predicate> prepareSearchPredicates(
        long userId,
        ProcessStepLogSearchRequest request,
        CriteriaQuery<T> query,
        Root<ProcessStepLogEntity> root,
        CriteriaBuilder builder
    ) {
        val predicates = prepareRolesPredicates(userId, query, root, builder);
        if (Objects.nonNull(request.getProcessId())) {
            predicates.add(
                builder.equal(root.get(ProcessStepLogEntity_.process).get(BaseEntity_.id), request.getProcessId())
            );
        }
        if (Objects.nonNull(request.getEventId())) {
            predicates.add(
                builder.equal(root.get(ProcessStepLogEntity_.event).get(BaseEntity_.id), request.getEventId())
            );
        }
        if (Objects.nonNull(request.getStepType())) {
            predicates.add(
                builder.equal(root.get(ProcessStepLogEntity_.stepType), request.getStepType())
            );
        }
        if (Objects.nonNull(request.getStepId())) {
            predicates.add(
                builder.equal(root.get(ProcessStepLogEntity_.stepId), request.getStepId())
            );
        }
        if (Objects.nonNull(request.getStatus())) {
            predicates.add(
                builder.equal(root.get(ProcessStepLogEntity_.status), request.getStatus())
            );
        }
        if (Objects.nonNull(request.getDateFrom())) {
            predicates.add(
                builder.greaterThanOrEqualTo(root.get(ProcessStepLogEntity_.finishedOn), request.getDateFrom())
            );
        }
        if (Objects.nonNull(request.getDateTill())) {
            predicates.add(
                builder.lessThan(root.get(ProcessStepLogEntity_.finishedOn), request.getDateTill())
            );
        }
        return predicates;
    }


    private <T> List<Predicate> prepareFailuresPredicates(
        long userId,
        AbstractQuery<T> query,
        Root<ProcessStepLogEntity> root,
        CriteriaBuilder builder
    ) {
        val predicates = prepareRolesPredicates(userId, query, root, builder);
        // Only logs with an exception message count as failures; a log that has only a stack trace
        // is excluded.
        predicates.add(builder.isNotNull(root.get(ProcessStepLogEntity_.exceptionMessage)));
        return predicates;
    }


    private <T> List<Predicate> prepareRolesPredicates(
        long userId,
        AbstractQuery<T> query,
        Root<ProcessStepLogEntity> root,
        CriteriaBuilder builder
    ) {
        val predicates = new ArrayList<Predicate>();
        // Super users get an empty list with no join, so every log is visible to them.
        val isSuperAdmin = roleCoreService.hasRole(userId, SystemRole.SUPER_USER);
        if (!isSuperAdmin) {
            // A user linked to a process through several roles would otherwise receive the same
            // log once per join path; distinct collapses those duplicates.
            query.distinct(true);

            // The inner joins drop logs whose process has no resource role with user roles, so a
            // non-super user sees only processes reachable through a role assigned to them.
            val processUserRoleJoin = root
                .join(ProcessStepLogEntity_.process, JoinType.INNER)
                .join(ProcessEntity_.resourceRoles, JoinType.INNER)
                .join(ResourceRoleEntity_.role, JoinType.INNER)
                .join(RoleEntity_.userRoles, JoinType.INNER);
            predicates.add(
                builder.equal(processUserRoleJoin.get(UserRoleEntity_.user).get(BaseEntity_.id), userId)
            );
        }
        return predicates;
    }

}
