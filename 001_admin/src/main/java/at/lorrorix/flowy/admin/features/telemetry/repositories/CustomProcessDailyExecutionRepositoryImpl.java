/*
 * Builds JPA Criteria queries over per-process daily execution rows for admin telemetry: paged
 * lists of processes with their summed executions for a date range, a single day, a month or a
 * year, plus matching counts of processes and grand totals of executions. Every query gets its
 * filters from prepareRolesPredicates, which adds nothing for super users and otherwise an EXISTS
 * subquery tying each row to one of the user's roles. The range variants add date bounds through
 * prepareTelemetryPredicates. Month and year filters compare a to_char rendering of the day column
 * with the request string. Aggregating lists group by process id, sort by summed count descending
 * and page with a 1-based page number.
 */
package at.lorrorix.flowy.admin.features.telemetry.repositories;

import at.lorrorix.flowy.admin.features.telemetry.models.ProcessTelemetry;
import at.lorrorix.flowy.admin.features.telemetry.models.TelemetryCount;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryCountRequest;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryDailyRequest;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryMonthlyRequest;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryRequest;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryYearlyRequest;
import at.lorrorix.flowy.core.entities.BaseEntity_;
import at.lorrorix.flowy.core.entities.CreatableEntity_;
import at.lorrorix.flowy.core.entities.ProcessDailyExecutionEntity;
import at.lorrorix.flowy.core.entities.ProcessDailyExecutionEntity_;
import at.lorrorix.flowy.core.entities.ProcessEntity_;
import at.lorrorix.flowy.core.entities.ResourceEntity_;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity_;
import at.lorrorix.flowy.core.entities.RoleEntity_;
import at.lorrorix.flowy.core.entities.UpdatableEntity_;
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

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Repository;

/**
 * Repository fragment whose methods each build a fresh criteria query from the shared
 * EntityManager, so no query state is carried between calls.
 */
@Repository
@RequiredArgsConstructor
class CustomProcessDailyExecutionRepositoryImpl implements CustomDailyExecutionRepository<ProcessTelemetry> {
    /**
     * Database function passed through by name, so the month and year filters only run on a
     * database that offers to_char with these format patterns.
     */
    private static final String FUNCTION_TO_CHAR = "to_char";

    private final EntityManager entityManager;

    /**
     * Consulted once per query to decide whether the caller bypasses the role filter.
     */
    private final RoleCoreService roleCoreService;

    /**
     * Aggregates all matching daily rows per process over an optional date range, so each result
     * holds the process id and name, the total execution count, the earliest createdOn and the
     * latest modifiedOn among its rows.
     */
    @Override
    public List<ProcessTelemetry> telemetry(final long userId, @NonNull final TelemetryRequest request) {
        final var builder = entityManager.getCriteriaBuilder();
        final var query = builder.createQuery(ProcessTelemetry.class);
        final var root = query.from(ProcessDailyExecutionEntity.class);
        // Inner join drops execution rows without a process and supplies the id and name for the
        // projection and grouping.
        final var processJoin = root.join(ProcessDailyExecutionEntity_.process, JoinType.INNER);
        query.select(
                builder.construct(
                        ProcessTelemetry.class,
                        processJoin.get(BaseEntity_.id),
                        processJoin.get(ResourceEntity_.name),
                        builder.sum(root.get(ProcessDailyExecutionEntity_.count)),
                        builder.min(root.get("createdOn")),
                        builder.max(root.get("modifiedOn"))
                )
        );
        // The date bounds are applied to the day column before grouping, so the sums cover only
        // the days inside the range.
        query.where(prepareTelemetryPredicates(userId, request.getDateFrom(), request.getDateTill(), query, root, builder).toArray(new Predicate[0]));
        // Grouping by process id turns the sum, min and max in the select into per-process
        // aggregates.
        query.groupBy(processJoin.get(BaseEntity_.id));
        // Busiest processes come first; the process path is the tie-breaker so that pages stay
        // stable when totals are equal.
        query.orderBy(
                builder.desc(builder.sum(root.get(ProcessDailyExecutionEntity_.count))),
                builder.asc(root.get(ProcessDailyExecutionEntity_.process))
        );
        // Page is 1-based: page 1 with size 20 skips 0 rows, page 3 with size 20 skips 40. A page
        // of 0 gives a negative offset, which JPA rejects with an IllegalArgumentException.
        return entityManager.createQuery(query)
                .setMaxResults(request.getSize())
                .setFirstResult((request.getPage() - 1) * request.getSize())
                .getResultList();
    }

    /**
     * Returns the raw rows for one day without grouping, so count, createdOn and modifiedOn come
     * straight from each row rather than from aggregates.
     */
    @Override
    public List<ProcessTelemetry> daily(final long userId, final TelemetryDailyRequest request) {
        final var builder = entityManager.getCriteriaBuilder();
        final var query = builder.createQuery(ProcessTelemetry.class);
        final var root = query.from(ProcessDailyExecutionEntity.class);
        final var processJoin = root.join(ProcessDailyExecutionEntity_.process, JoinType.INNER);
        query.select(
                builder.construct(
                        ProcessTelemetry.class,
                        processJoin.get(BaseEntity_.id),
                        processJoin.get(ResourceEntity_.name),
                        root.get(ProcessDailyExecutionEntity_.count),
                        root.get(CreatableEntity_.createdOn),
                        root.get(UpdatableEntity_.modifiedOn)
                )
        );
        // The returned list is mutable, which lets the day equality be appended after the role
        // filter.
        final var predicates = prepareRolesPredicates(userId, query, root, builder);
        predicates.add(
                builder.equal(root.get(ProcessDailyExecutionEntity_.day), request.getDay())
        );
        query.where(predicates.toArray(new Predicate[0]));
        query.orderBy(
                builder.desc(root.get(ProcessDailyExecutionEntity_.count)),
                builder.asc(root.get(ProcessDailyExecutionEntity_.process))
        );
        return entityManager.createQuery(query)
                .setMaxResults(request.getSize())
                .setFirstResult((request.getPage() - 1) * request.getSize())
                .getResultList();
    }

    /**
     * Same per-process aggregation as the range query, but restricted to rows whose day falls in
     * the requested month.
     */
    @Override
    public List<ProcessTelemetry> monthly(final long userId, final TelemetryMonthlyRequest request) {
        final var builder = entityManager.getCriteriaBuilder();
        final var query = builder.createQuery(ProcessTelemetry.class);
        final var root = query.from(ProcessDailyExecutionEntity.class);
        final var processJoin = root.join(ProcessDailyExecutionEntity_.process, JoinType.INNER);
        // Renders the day as year, dash, two-digit month, so the request month must use exactly
        // that zero-padded form to match; a month like "3" matches no rows.
        final var monthExpression = builder.<String>function(
                FUNCTION_TO_CHAR,
                String.class,
                root.get(ProcessDailyExecutionEntity_.day),
                builder.literal("YYYY-MM")
        );
        query.select(
                builder.construct(
                        ProcessTelemetry.class,
                        processJoin.get(BaseEntity_.id),
                        processJoin.get(ResourceEntity_.name),
                        builder.sum(root.get(ProcessDailyExecutionEntity_.count)),
                        builder.min(root.get("createdOn")),
                        builder.max(root.get("modifiedOn"))
                )
        );
        final var predicates = prepareRolesPredicates(userId, query, root, builder);
        predicates.add(builder.equal(monthExpression, request.getMonth()));
        query.where(predicates.toArray(new Predicate[0]));
        query.groupBy(processJoin.get(BaseEntity_.id));
        query.orderBy(
                builder.desc(builder.sum(root.get(ProcessDailyExecutionEntity_.count))),
                builder.asc(root.get(ProcessDailyExecutionEntity_.process))
        );
        return entityManager.createQuery(query)
                .setMaxResults(request.getSize())
                .setFirstResult((request.getPage() - 1) * request.getSize())
                .getResultList();
    }

    /**
     * Same per-process aggregation restricted to one calendar year, matched as the four-digit year
     * string produced by to_char.
     */
    @Override
    public List<ProcessTelemetry> yearly(final long userId, final TelemetryYearlyRequest request) {
        final var builder = entityManager.getCriteriaBuilder();
        final var query = builder.createQuery(ProcessTelemetry.class);
        final var root = query.from(ProcessDailyExecutionEntity.class);
        final var processJoin = root.join(ProcessDailyExecutionEntity_.process, JoinType.INNER);
        query.select(
                builder.construct(
                        ProcessTelemetry.class,
                        processJoin.get(BaseEntity_.id),
                        processJoin.get(ResourceEntity_.name),
                        builder.sum(root.get(ProcessDailyExecutionEntity_.count)),
                        builder.min(root.get("createdOn")),
                        builder.max(root.get("modifiedOn"))
                )
        );
        final var predicates = prepareRolesPredicates(userId, query, root, builder);
        // The year is compared as text, so the request year must be the four-digit form; a
        // different rendering matches nothing.
        final var yearExpression = builder.<String>function(
                FUNCTION_TO_CHAR,
                String.class,
                root.get(ProcessDailyExecutionEntity_.day),
                builder.literal("YYYY")
        );
        predicates.add(builder.equal(yearExpression, request.getYear()));
        query.where(predicates.toArray(new Predicate[0]));
        query.groupBy(processJoin.get(BaseEntity_.id));
        query.orderBy(
                builder.desc(builder.sum(root.get(ProcessDailyExecutionEntity_.count))),
                builder.asc(root.get(ProcessDailyExecutionEntity_.process))
        );
        return entityManager.createQuery(query)
                .setMaxResults(request.getSize())
                .setFirstResult((request.getPage() - 1) * request.getSize())
                .getResultList();
    }

    /**
     * Counts the distinct processes that telemetry would return over all pages, using the same
     * role and date predicates, so it can serve as the total for paging.
     */
    @Override
    public long telemetryCount(final long userId, @NonNull final TelemetryRequest request) {
        final var builder = entityManager.getCriteriaBuilder();
        final var query = builder.createQuery(Long.class);
        final var root = query.from(ProcessDailyExecutionEntity.class);
        // countDistinct on the process id matches the number of groups produced by grouping on
        // process id in telemetry; a plain count would count each day's row separately.
        query.select(builder.countDistinct(root.get(ProcessDailyExecutionEntity_.process).get(BaseEntity_.id)));
        query.where(prepareTelemetryPredicates(userId, request.getDateFrom(), request.getDateTill(), query, root, builder).toArray(new Predicate[0]));
        return entityManager.createQuery(query).getSingleResult();
    }

    /**
     * Unlike the month and year counts, this counts matching rows rather than distinct processes,
     * which fits daily because that list is not grouped either.
     */
    @Override
    public long dailyCount(final long userId, final LocalDate day) {
        final var builder = entityManager.getCriteriaBuilder();
        final var query = builder.createQuery(Long.class);
        final var root = query.from(ProcessDailyExecutionEntity.class);
        // Counting rows by their own id gives the number of entries that daily would page through
        // for the same day and user.
        query.select(builder.count(root.get(BaseEntity_.id)));
        final var predicates = prepareRolesPredicates(userId, query, root, builder);
        predicates.add(builder.equal(root.get(ProcessDailyExecutionEntity_.day), day));
        query.where(predicates.toArray(new Predicate[0]));
        return entityManager.createQuery(query).getSingleResult();
    }

    /**
     * Counts the distinct processes with at least one visible row in the month, matching the
     * number of groups monthly returns.
     */
    @Override
    public long monthlyCount(final long userId, final String month) {
        final var builder = entityManager.getCriteriaBuilder();
        final var query = builder.createQuery(Long.class);
        final var root = query.from(ProcessDailyExecutionEntity.class);
        // Distinct process ids, so a process executed on many days of the month still counts once.
        query.select(builder.countDistinct(root.get(ProcessDailyExecutionEntity_.process).get(BaseEntity_.id)));
        final var predicates = prepareRolesPredicates(userId, query, root, builder);
        final var monthExpression = builder.<String>function(
                FUNCTION_TO_CHAR,
                String.class,
                root.get(ProcessDailyExecutionEntity_.day),
                builder.literal("YYYY-MM")
        );
        predicates.add(builder.equal(monthExpression, month));
        query.where(predicates.toArray(new Predicate[0]));
        return entityManager.createQuery(query).getSingleResult();
    }

    /**
     * Counts the distinct processes with visible rows in the given year, the paging total for
     * yearly.
     */
    @Override
    public long yearlyCount(final long userId, final String year) {
        final var builder = entityManager.getCriteriaBuilder();
        final var query = builder.createQuery(Long.class);
        final var root = query.from(ProcessDailyExecutionEntity.class);
        query.select(builder.countDistinct(root.get(ProcessDailyExecutionEntity_.process).get(BaseEntity_.id)));
        final var predicates = prepareRolesPredicates(userId, query, root, builder);
        // Despite its name this expression renders only the four-digit year, which is what the
        // year parameter is compared against.
        final var monthExpression = builder.<String>function(
                FUNCTION_TO_CHAR,
                String.class,
                root.get(ProcessDailyExecutionEntity_.day),
                builder.literal("YYYY")
        );
        predicates.add(builder.equal(monthExpression, year));
        query.where(predicates.toArray(new Predicate[0]));
        return entityManager.createQuery(query).getSingleResult();
    }

    /**
     * Returns the grand total of executions across all visible processes in the date range as one
     * TelemetryCount.
     */
    @Override
    public TelemetryCount telemetryTotalCount(final long userId, @NonNull final TelemetryCountRequest request) {
        final var builder = entityManager.getCriteriaBuilder();
        final var query = builder.createQuery(TelemetryCount.class);
        final var root = query.from(ProcessDailyExecutionEntity.class);
        // With no matching rows SUM yields null; coalesce turns that into 0, so the constructor
        // always receives a number and the single-result query always returns one row.
        query.select(
                builder.construct(
                        TelemetryCount.class,
                        builder.coalesce(builder.sum(root.get(ProcessDailyExecutionEntity_.count)), 0L)
                )
        );
        query.where(prepareTelemetryPredicates(userId, request.getDateFrom(), request.getDateTill(), query, root, builder).toArray(new Predicate[0]));
        return entityManager.createQuery(query).getSingleResult();
    }

    /**
     * Grand total of executions on one day across the processes the user may see; a day with no
     * rows gives 0 through coalesce.
     */
    @Override
    public TelemetryCount dailyTotalCount(final long userId, @NonNull final LocalDate day) {
        final var builder = entityManager.getCriteriaBuilder();
        final var query = builder.createQuery(TelemetryCount.class);
        final var root = query.from(ProcessDailyExecutionEntity.class);
        query.select(
                builder.construct(
                        TelemetryCount.class,
                        builder.coalesce(builder.sum(root.get(ProcessDailyExecutionEntity_.count)), 0L)
                )
        );
        final var predicates = prepareRolesPredicates(userId, query, root, builder);
        predicates.add(builder.equal(root.get(ProcessDailyExecutionEntity_.day), day));
        query.where(predicates.toArray(new Predicate[0]));
        return entityManager.createQuery(query).getSingleResult();
    }

    /**
     * Grand total of executions within the month, using the same zero-padded year-month text match
     * as monthly.
     */
    @Override
    public TelemetryCount monthlyTotalCount(final long userId, @NonNull final String month) {
        final var builder = entityManager.getCriteriaBuilder();
        final var query = builder.createQuery(TelemetryCount.class);
        final var root = query.from(ProcessDailyExecutionEntity.class);
        final var monthExpression = builder.<String>function(
                FUNCTION_TO_CHAR,
                String.class,
                root.get(ProcessDailyExecutionEntity_.day),
                builder.literal("YYYY-MM")
        );
        query.select(
                builder.construct(
                        TelemetryCount.class,
                        builder.coalesce(builder.sum(root.get(ProcessDailyExecutionEntity_.count)), 0L)
                )
        );
        final var predicates = prepareRolesPredicates(userId, query, root, builder);
        predicates.add(builder.equal(monthExpression, month));
        query.where(predicates.toArray(new Predicate[0]));
        return entityManager.createQuery(query).getSingleResult();
    }

    /**
     * Grand total of executions within the year, matched on the four-digit year text.
     */
    @Override
    public TelemetryCount yearlyTotalCount(final long userId, @NonNull final String year) {
        final var builder = entityManager.getCriteriaBuilder();
        final var query = builder.createQuery(TelemetryCount.class);
        final var root = query.from(ProcessDailyExecutionEntity.class);
        query.select(
                builder.construct(
                        TelemetryCount.class,
                        builder.coalesce(builder.sum(root.get(ProcessDailyExecutionEntity_.count)), 0L)
                )
        );
        final var predicates = prepareRolesPredicates(userId, query, root, builder);
        final var yearExpression = builder.<String>function(
                FUNCTION_TO_CHAR,
                String.class,
                root.get(ProcessDailyExecutionEntity_.day),
                builder.literal("YYYY")
        );
        predicates.add(builder.equal(yearExpression, year));
        query.where(predicates.toArray(new Predicate[0]));
        return entityManager.createQuery(query).getSingleResult();
    }

    /**
     * Combines the role filter with optional date bounds; a null bound is left out, so two nulls
     * filter by role only.
     */
    private <T> List<Predicate> prepareTelemetryPredicates(
            final long userId,
            @Nullable
            final LocalDate dateFrom,
            @Nullable
            final LocalDate dateTill,
            @NonNull
            final CriteriaQuery<T> query,
            @NonNull
            final Root<ProcessDailyExecutionEntity> root,
            @NonNull
            final CriteriaBuilder builder
    ) {
        final var predicates = prepareRolesPredicates(userId, query, root, builder);
        // The lower bound is exclusive: a row whose day equals dateFrom is left out, while days
        // after it are kept.
        if (dateFrom != null) {
            predicates.add(
                    builder.greaterThan(root.get(ProcessDailyExecutionEntity_.day), dateFrom)
            );
        }
        // The upper bound is inclusive, so a row on dateTill is counted. With dateFrom one day
        // before dateTill, only dateTill itself matches.
        if (dateTill != null) {
            predicates.add(
                    builder.lessThanOrEqualTo(root.get(ProcessDailyExecutionEntity_.day), dateTill)
            );
        }
        return predicates;
    }

    /**
     * Returns a fresh mutable list for the caller to extend; it is empty for super users and
     * otherwise holds one EXISTS predicate. Taking AbstractQuery lets it serve both the list
     * queries and the count queries.
     */
    private <T> List<Predicate> prepareRolesPredicates(
            final long userId,
            final AbstractQuery<T> query,
            final Root<ProcessDailyExecutionEntity> root,
            final CriteriaBuilder builder
    ) {
        final var predicates = new ArrayList<Predicate>();
        // Super users get no role restriction, so every execution row is visible to them.
        if (!roleCoreService.hasRole(userId, SystemRole.SUPER_USER)) {
            // Non-super users only see processes reachable through one of their roles
            query.distinct(true);
            // The role check runs in a separate subquery, independent of any process join the caller
            // made, so the caller's select and group by are unaffected by it and rows are not repeated.
            final var subquery = query.subquery(Integer.class);
            // A second root over the same entity, correlated to the outer row by id below, so the
            // join chain through roles never touches the outer query's joins.
            final var subRoot = subquery.from(ProcessDailyExecutionEntity.class);
            final var processUserRoleJoin = subRoot.join(ProcessDailyExecutionEntity_.process, JoinType.INNER)
                    .join(ProcessEntity_.resourceRoles, JoinType.INNER)
                    .join(ResourceRoleEntity_.role, JoinType.INNER)
                    .join(RoleEntity_.userRoles, JoinType.INNER);
            // The subquery finds the outer row itself, then requires its process to have a
            // resource role whose role holds a user-role entry for this user; the selected literal
            // is irrelevant because only existence is tested.
            subquery.select(builder.literal(1)).where(
                    builder.equal(subRoot.get(BaseEntity_.id), root.get(BaseEntity_.id)),
                    builder.equal(
                            processUserRoleJoin.get(UserRoleEntity_.user).get(BaseEntity_.id),
                            userId
                    )
            );
            // EXISTS keeps an outer row when at least one such role path exists, however many
            // paths match, so a user holding several qualifying roles does not inflate sums or
            // counts.
            predicates.add(builder.exists(subquery));
        }
        return predicates;
    }
}
