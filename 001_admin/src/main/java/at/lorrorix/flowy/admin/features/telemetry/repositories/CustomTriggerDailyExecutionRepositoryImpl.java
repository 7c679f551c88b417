/*
 * Serves trigger execution telemetry by building PostgreSQL native queries over per-day execution
 * rows and running them through the JPA EntityManager. Every public method first asks
 * UserRoleRepository whether the caller holds the SUPER_USER role. Super users query all rows.
 * Anyone else only sees triggers reachable through a resource_role of one of the four trigger
 * resource types, via a role they hold. The private builders return SQL templates with one %s slot
 * for a where clause. The public methods fill that slot, bind :month or :year where used, apply
 * paging and map results through named result-set mappings.
 */
package at.lorrorix.flowy.admin.features.telemetry.repositories;

import at.lorrorix.flowy.admin.features.telemetry.models.TelemetryCount;
import at.lorrorix.flowy.admin.features.telemetry.models.TriggerTelemetry;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryCountRequest;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryDailyRequest;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryMonthlyRequest;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryRequest;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryYearlyRequest;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.repositories.UserRoleRepository;

import jakarta.persistence.EntityManager;

import java.time.LocalDate;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Repository;

/**
 * Each public method builds its SQL string freshly per call and keeps no state between calls,
 * apart from the two injected collaborators.
 */
@Repository
@RequiredArgsConstructor
class CustomTriggerDailyExecutionRepositoryImpl implements CustomDailyExecutionRepository<TriggerTelemetry> {

  /**
   * Names the JPA result-set mapping used for list queries; the column aliases triggerId,
   * triggerName, triggerType, count, createdOn and modifiedOn in the select templates feed it.
   */
  private static final String TRIGGER_TELEMETRY_MAPPING_NAME = "TriggerTelemetryMapping";
  /**
   * Names the result-set mapping for total-count queries, which return a single aliased column
   * called count.
   */
  private static final String TELEMETRY_COUNT_MAPPING_NAME = "TelemetryCountMapping";

  private final EntityManager entityManager;
  private final UserRoleRepository userRoleRepository;

  @Override
  public List<TriggerTelemetry> telemetry(final long userId, final TelemetryRequest request) {
    // Decides which SQL family is used; a false result restricts every row to triggers linked to
    // the user's roles.
    final boolean isSuperUser = userRoleRepository.existsByUserIdAndRoleName(
            userId,
            SystemRole.SUPER_USER.name()
    );

    final String queryString;
    if (isSuperUser) {
      // The four branches cover each combination of present and absent bounds. dateFrom is
      // exclusive and dateTill inclusive, so from day 10 till day 12 selects days 11 and 12 only.
      if (request.getDateFrom() == null && request.getDateTill() == null) {
        queryString = getQueryStringForSuperUser("");
      } else if (request.getDateFrom() != null && request.getDateTill() != null) {
        queryString = getQueryStringForSuperUser("""
                where tde.day > '%s' and tde.day <= '%s'""".formatted(request.getDateFrom(), request.getDateTill()));
      } else if (request.getDateFrom() != null) {
        queryString = getQueryStringForSuperUser("where tde.day > '%s'".formatted(request.getDateFrom()));
      } else {
        queryString = getQueryStringForSuperUser("where tde.day <= '%s'".formatted(request.getDateTill()));
      }
    } else {
      // For non-super users the date bounds are appended to the user filter, which sits inside the
      // correlated exists subquery of getQueryString.
      queryString = getQueryString(getTelemetryCondition(userId, request.getDateFrom(), request.getDateTill()));
    }
    // Paging is 1-based: page 3 with size 20 skips 40 rows and returns at most 20. A page of 0
    // gives a negative first result, which JPA rejects with IllegalArgumentException.
    return entityManager.createNativeQuery(queryString, TRIGGER_TELEMETRY_MAPPING_NAME)
        .setMaxResults(request.getSize())
        .setFirstResult((request.getPage() - 1) * request.getSize())
        .getResultList();
  }

  @Override
  public List<TriggerTelemetry> daily(final long userId, final TelemetryDailyRequest request) {
    final boolean isSuperUser = userRoleRepository.existsByUserIdAndRoleName(
            userId,
            SystemRole.SUPER_USER.name()
    );

    final String queryString;

    if (isSuperUser) {
      // Selects single day rows rather than sums, so count, createdOn and modifiedOn come straight
      // from that day's row; ties in count are ordered by trigger id so that paging is stable.
      queryString = """
        select t.id                    as triggerId,
               t.name                  as triggerName,
               upper(pg_class.relname) as triggerType,
               tde.count               as count,
               tde.created_on          as createdOn,
               tde.modified_on         as modifiedOn
        from trigger_daily_execution tde
                 join trigger t on t.id = tde.trigger_id
                 join pg_class on pg_class.oid = t.tableoid
        where tde.day = '%s'
        order by tde.count desc, t.id""".formatted(request.getDay());
    } else {
      // The joins through resource_role, role and user_role can yield the same row once per
      // matching role; select distinct collapses those repeats so that a trigger is not listed
      // twice.
      queryString = """
        select distinct t.id                    as triggerId,
                        t.name                  as triggerName,
                        upper(pg_class.relname) as triggerType,
                        tde.count               as count,
                        tde.created_on          as createdOn,
                        tde.modified_on         as modifiedOn
        from trigger_daily_execution tde
                 join trigger t on t.id = tde.trigger_id
                 join resource_role rr on t.id = rr.resource_id
             and (rr.resource_type in ('TRIGGER_CRON', 'TRIGGER_EVENT_HANDLER', 'TRIGGER_MESSAGING', 'TRIGGER_REST'))
                 join role r on r.id = rr.role_id
                 join user_role ur on r.id = ur.role_id
                 join pg_class on pg_class.oid = t.tableoid
        where ur.user_id = %s
          and tde.day = '%s'
        order by tde.count desc, t.id""".formatted(userId, request.getDay());
    }
    // Uses the same 1-based paging as telemetry.
    return entityManager.createNativeQuery(queryString, TRIGGER_TELEMETRY_MAPPING_NAME)
        .setMaxResults(request.getSize())
        .setFirstResult((request.getPage() - 1) * request.getSize())
        .getResultList();
  }

  @Override
  public List<TriggerTelemetry> monthly(final long userId, final TelemetryMonthlyRequest request) {
    final boolean isSuperUser = userRoleRepository.existsByUserIdAndRoleName(
            userId,
            SystemRole.SUPER_USER.name()
    );

    final String queryString;
    if (isSuperUser) {
      // The month is bound as a parameter and compared with to_char(day, 'YYYY-MM'), so it must be
      // a four-digit year, a hyphen and a two-digit month; any other form matches nothing.
      queryString = getQueryStringForSuperUser("where to_char(tde.day, 'YYYY-MM') = :month");
    } else {
      // The user filter becomes the where clause of the exists subquery, and the month test is
      // evaluated there against the outer row's day.
      queryString = getQueryString("""
        where ur.user_id = %s
          and to_char(tde.day, 'YYYY-MM') = :month""".formatted(userId));
    }
    return entityManager.createNativeQuery(queryString, TRIGGER_TELEMETRY_MAPPING_NAME)
        .setParameter("month", request.getMonth())
        .setMaxResults(request.getSize())
        .setFirstResult((request.getPage() - 1) * request.getSize())
        .getResultList();
  }

  @Override
  public List<TriggerTelemetry> yearly(final long userId, final TelemetryYearlyRequest request) {
    final boolean isSuperUser = userRoleRepository.existsByUserIdAndRoleName(
            userId,
            SystemRole.SUPER_USER.name()
    );

    final String queryString;
    if (isSuperUser) {
      // Same structure as monthly, but matches on the four-digit year text produced by
      // to_char(day, 'YYYY').
      queryString = getQueryStringForSuperUser("where to_char(tde.day, 'YYYY') = :year");
    } else {
      queryString = getQueryString("""
              where ur.user_id = %s
                and to_char(tde.day, 'YYYY') = :year""".formatted(userId));
    }
    return entityManager.createNativeQuery(queryString, TRIGGER_TELEMETRY_MAPPING_NAME)
        .setParameter("year", request.getYear())
        .setMaxResults(request.getSize())
        .setFirstResult((request.getPage() - 1) * request.getSize())
        .getResultList();
  }

  @Override
  public long telemetryCount(final long userId, final TelemetryRequest request) {
    final boolean isSuperUser = userRoleRepository.existsByUserIdAndRoleName(
            userId,
            SystemRole.SUPER_USER.name()
    );

    final String queryString;
    // Mirrors the branch logic of telemetry so that the count lines up with the number of rows
    // that telemetry pages over.
    if (isSuperUser) {
      if (request.getDateFrom() == null && request.getDateTill() == null) {
        queryString = getCountQueryStringForSuperUser("");
      } else if (request.getDateFrom() != null && request.getDateTill() != null) {
        queryString = getCountQueryStringForSuperUser("""
            where tde.day > '%s' and tde.day <= '%s'""".formatted(request.getDateFrom(), request.getDateTill()));
      } else if (request.getDateFrom() != null) {
        queryString = getCountQueryStringForSuperUser("where tde.day > '%s'".formatted(request.getDateFrom()));
      } else {
        queryString = getCountQueryStringForSuperUser("where tde.day <= '%s'".formatted(request.getDateTill()));
      }
    } else {
      queryString = getCountQueryString(getTelemetryCondition(userId, request.getDateFrom(), request.getDateTill()));
    }
    // A PostgreSQL count yields bigint, which is read as Long here and then unboxed to long on
    // return.
    return (Long) entityManager.createNativeQuery(queryString, Long.class).getSingleResult();
  }

  @Override
  public long dailyCount(final long userId, final LocalDate day) {
    final boolean isSuperUser = userRoleRepository.existsByUserIdAndRoleName(
            userId,
            SystemRole.SUPER_USER.name()
    );

    final String queryString;
    if (isSuperUser) {
      // For super users this counts execution rows of the given day without joining trigger.
      queryString = """
        select count(tde.id)
        from trigger_daily_execution tde
        where tde.day = '%s'""".formatted(day);
    } else {
      // Counts distinct row ids so that a row reachable through several roles is counted once,
      // matching the distinct list returned by daily.
      queryString = """
        select count(distinct tde.id)
        from trigger_daily_execution tde
                 join trigger t on t.id = tde.trigger_id
                 join resource_role rr on t.id = rr.resource_id
             and (rr.resource_type in ('TRIGGER_CRON', 'TRIGGER_EVENT_HANDLER', 'TRIGGER_MESSAGING', 'TRIGGER_REST'))
                 join role r on r.id = rr.role_id
                 join user_role ur on r.id = ur.role_id
        where ur.user_id = %s
          and tde.day = '%s'""".formatted(userId, day);
    }
    return (Long) entityManager.createNativeQuery(queryString, Long.class).getSingleResult();
  }

  @Override
  public long monthlyCount(final long userId, final String month) {
    final boolean isSuperUser = userRoleRepository.existsByUserIdAndRoleName(
            userId,
            SystemRole.SUPER_USER.name()
    );

    final String queryString;

    // Counts distinct triggers with at least one row in the month, which equals the number of
    // grouped rows that monthly can return.
    if (isSuperUser) {
      queryString = getCountQueryStringForSuperUser("where to_char(tde.day, 'YYYY-MM') = :month");
    } else {
      queryString = getCountQueryString("""
              where ur.user_id = %s
                and to_char(tde.day, 'YYYY-MM') = :month""".formatted(userId));
    }
    return (Long) entityManager.createNativeQuery(queryString, Long.class)
        .setParameter("month", month)
        .getSingleResult();
  }

  @Override
  public long yearlyCount(final long userId, final String year) {
    final boolean isSuperUser = userRoleRepository.existsByUserIdAndRoleName(
            userId,
            SystemRole.SUPER_USER.name()
    );

    final String queryString;

    // Same pattern as monthlyCount, with the year compared against the four-digit text from
    // to_char.
    if (isSuperUser) {
      queryString = getCountQueryStringForSuperUser("where to_char(tde.day, 'YYYY') = :year");
    } else {
      queryString = getCountQueryString("""
              where ur.user_id = %s
                and to_char(tde.day, 'YYYY') = :year""".formatted(userId));
    }
    return (Long) entityManager.createNativeQuery(queryString, Long.class)
        .setParameter("year", year)
        .getSingleResult();
  }

  @Override
  public TelemetryCount telemetryTotalCount(final long userId, @NonNull final TelemetryCountRequest request) {
    final boolean isSuperUser = userRoleRepository.existsByUserIdAndRoleName(
            userId,
            SystemRole.SUPER_USER.name()
    );

    final String queryString;
    if (isSuperUser) {
      // Same bound handling as telemetry; here the result is the summed execution count rather
      // than rows.
      if (request.getDateFrom() == null && request.getDateTill() == null) {
        queryString = getTotalCountQueryStringForSuperUser("");
      } else if (request.getDateFrom() != null && request.getDateTill() != null) {
        queryString = getTotalCountQueryStringForSuperUser("""
              where tde.day > '%s' and tde.day <= '%s'""".formatted(request.getDateFrom(), request.getDateTill()));
      } else if (request.getDateFrom() != null) {
        queryString = getTotalCountQueryStringForSuperUser("where tde.day > '%s'".formatted(request.getDateFrom()));
      } else {
        queryString = getTotalCountQueryStringForSuperUser("where tde.day <= '%s'".formatted(request.getDateTill()));
      }
    } else {
      queryString = getTotalCountQueryString(getTelemetryCondition(userId, request.getDateFrom(), request.getDateTill()));
    }
    // The single count column is mapped into a TelemetryCount through the named mapping.
    return (TelemetryCount) entityManager.createNativeQuery(queryString, TELEMETRY_COUNT_MAPPING_NAME).getSingleResult();
  }

  @Override
  public TelemetryCount dailyTotalCount(final long userId, @NonNull final LocalDate day) {
    final boolean isSuperUser = userRoleRepository.existsByUserIdAndRoleName(
            userId,
            SystemRole.SUPER_USER.name()
    );

    final String queryString;

    // coalesce turns the null sum over zero matching rows into 0, so a day without executions
    // reports a total of 0.
    if (isSuperUser) {
      queryString = """
              select coalesce(sum(tde.count), 0) as count
              from trigger_daily_execution tde
              where tde.day = '%s'
              """.formatted(day);
    } else {
      // Uses exists instead of joins so that sums are not multiplied. A trigger with count 5
      // reachable via two roles would add 10 through joins, but adds 5 here.
      queryString = """
              select coalesce(sum(tde.count), 0) as count
              from trigger_daily_execution tde
                       join trigger t on t.id = tde.trigger_id
              where exists (select 1
                            from resource_role rr
                                     join role r on r.id = rr.role_id
                                     join user_role ur on r.id = ur.role_id
                            where ur.user_id = %s
                              and rr.resource_id = t.id
                              and rr.resource_type in ('TRIGGER_CRON', 'TRIGGER_EVENT_HANDLER', 'TRIGGER_MESSAGING', 'TRIGGER_REST'))
                and tde.day = '%s'""".formatted(userId, day);
    }
    return (TelemetryCount) entityManager.createNativeQuery(queryString, TELEMETRY_COUNT_MAPPING_NAME).getSingleResult();
  }

  @Override
  public TelemetryCount monthlyTotalCount(final long userId, @NonNull final String month) {
    final boolean isSuperUser = userRoleRepository.existsByUserIdAndRoleName(
            userId,
            SystemRole.SUPER_USER.name()
    );

    final String queryString;

    if (isSuperUser) {
      // Builds the month-filtered total of executions; the :month parameter is bound just below.
      queryString = getTotalCountQueryStringForSuperUser("where to_char(tde.day, 'YYYY-MM') = :month");
    } else {
      queryString = getTotalCountQueryString("""
              where ur.user_id = %s
                and to_char(tde.day, 'YYYY-MM') = :month""".formatted(userId));
    }
    return (TelemetryCount) entityManager.createNativeQuery(queryString, TELEMETRY_COUNT_MAPPING_NAME)
        .setParameter("month", month)
        .getSingleResult();
  }

  @Override
  public TelemetryCount yearlyTotalCount(final long userId, @NonNull final String year) {
    final boolean isSuperUser = userRoleRepository.existsByUserIdAndRoleName(
            userId,
            SystemRole.SUPER_USER.name()
    );

    final String queryString;

    if (isSuperUser) {
      // Builds the year-filtered total of executions; the :year parameter is bound just below.
      queryString = getTotalCountQueryStringForSuperUser("where to_char(tde.day, 'YYYY') = :year");
    } else {
      queryString = getTotalCountQueryString("""
              where ur.user_id = %s
                and to_char(tde.day, 'YYYY') = :year""".formatted(userId));
    }
    return (TelemetryCount) entityManager.createNativeQuery(queryString, TELEMETRY_COUNT_MAPPING_NAME)
        .setParameter("year", year)
        .getSingleResult();
  }

  /**
   * Builds the non-super-user where clause used by the telemetry variants, leading with the user
   * filter so that every result begins with "where".
   */
  @NonNull
  private String getTelemetryCondition(final long userId, @Nullable LocalDate dateFrom, @Nullable LocalDate dateTill) {
    StringBuilder condition = new StringBuilder("where ur.user_id = %s ".formatted(userId));

    if (dateFrom != null) {
      // Exclusive lower bound, with a trailing space so that a following clause stays separated.
      condition.append("and tde.day > '%s' ".formatted(dateFrom));
    }

    if (dateTill != null) {
      // Inclusive upper bound; with both bounds null the clause contains only the user filter.
      condition.append("and tde.day <= '%s'".formatted(dateTill));
    }

    return condition.toString();
  }

  /**
   * Aggregates per trigger across the filtered days. It sums counts, takes the earliest created_on
   * and the latest modified_on, and orders by total descending, then by id. The condition may be
   * empty for no filter.
   */
  @NonNull
  private String getQueryStringForSuperUser(@NonNull final String condition) {
    return """
        select t.id                    as triggerId,
               t.name                  as triggerName,
               upper(pg_class.relname) as triggerType,
               sum(tde.count)          as count,
               min(tde.created_on)     as createdOn,
               max(tde.modified_on)    as modifiedOn
        from trigger_daily_execution tde
                 join trigger t on t.id = tde.trigger_id
                 join pg_class on pg_class.oid = t.tableoid
        %s
        group by t.id, relname
        order by sum(tde.count) desc, t.id""".formatted(condition);
  }

  /**
   * Sums executions over all triggers and yields 0 when no rows match; the condition may be an
   * empty string.
   */
  @NonNull
  private String getTotalCountQueryStringForSuperUser(@NonNull final String condition) {
    return """
        select coalesce(sum(tde.count), 0) as count
        from trigger_daily_execution tde
        %s
        """.formatted(condition);
  }

  /**
   * The condition must start with "where" and filter ur, because the template follows it with
   * "and" clauses inside the subquery. The exists test keeps one row per execution regardless of
   * how many roles grant access.
   */
  @NonNull
  private String getQueryString(@NonNull final String condition) {
    return """
        select t.id                    as triggerId,
               t.name                  as triggerName,
               upper(pg_class.relname) as triggerType,
               sum(tde.count)          as count,
               min(tde.created_on)     as createdOn,
               max(tde.modified_on)    as modifiedOn
        from trigger_daily_execution tde
                 join trigger t on t.id = tde.trigger_id
                 join pg_class on pg_class.oid = t.tableoid
        where exists (select 1
                      from resource_role rr
                               join role r on r.id = rr.role_id
                               join user_role ur on r.id = ur.role_id
                      %s
                        and rr.resource_id = t.id
                        and rr.resource_type in ('TRIGGER_CRON', 'TRIGGER_EVENT_HANDLER', 'TRIGGER_MESSAGING', 'TRIGGER_REST'))
        group by t.id, relname
        order by sum(tde.count) desc, t.id""".formatted(condition);
  }

  /**
   * Same correlated exists filter as getQueryString, without grouping, so it yields one summed
   * total for everything the user can see.
   */
  @NonNull
  private String getTotalCountQueryString(@NonNull final String condition) {
    return """
        select coalesce(sum(tde.count), 0) as count
        from trigger_daily_execution tde
                 join trigger t on t.id = tde.trigger_id
        where exists (select 1
                      from resource_role rr
                               join role r on r.id = rr.role_id
                               join user_role ur on r.id = ur.role_id
                      %s
                        and rr.resource_id = t.id
                        and rr.resource_type in ('TRIGGER_CRON', 'TRIGGER_EVENT_HANDLER', 'TRIGGER_MESSAGING', 'TRIGGER_REST'))
        """.formatted(condition);
  }

  /**
   * Counts distinct triggers rather than rows, which matches the per-trigger grouping of
   * getQueryStringForSuperUser.
   */
  @NonNull
  private String getCountQueryStringForSuperUser(@NonNull final String condition) {
    return """
        select count(distinct tde.trigger_id)
        from trigger_daily_execution tde
        %s""".formatted(condition);
  }

  /**
   * The joins may repeat a trigger once per role, and count(distinct trigger_id) removes those
   * repeats. The condition must supply the where clause, as getTelemetryCondition and the month
   * and year callers do.
   */
  @NonNull
  private String getCountQueryString(@NonNull final String condition) {
    return """
        select distinct count(distinct tde.trigger_id)
        from trigger_daily_execution tde
                 join trigger t on t.id = tde.trigger_id
                 join resource_role rr on t.id = rr.resource_id
            and (rr.resource_type in ('TRIGGER_CRON', 'TRIGGER_EVENT_HANDLER', 'TRIGGER_MESSAGING', 'TRIGGER_REST'))
                 join role r on r.id = rr.role_id
                 join user_role ur on r.id = ur.role_id
        %s""".formatted(condition);
  }

}
