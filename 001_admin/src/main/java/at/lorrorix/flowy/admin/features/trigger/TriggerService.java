/*
 * Lists, page by page, what can fire a given process: its own triggers, whose type is the name of
 * the table each row lives in, and other processes whose steps name it, shown as EXECUTE_PROCESS.
 * A super user sees all of them; anyone else sees only those reached through a role of theirs.
 * Each listing runs a native query through the entity manager, mapped by BaseTriggerMapping, and a
 * second query that counts the same rows for the page total. An optional status narrows both.
 */
package at.lorrorix.flowy.admin.features.trigger;

import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.requests.SearchByStatusRequest;
import at.lorrorix.flowy.core.entities.ProcessEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.repositories.ProcessRepository;
import at.lorrorix.flowy.core.services.RoleCoreService;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public final class TriggerService {
  private final EntityManager entityManager;
  private final RoleCoreService roleCoreService;
  private final ProcessRepository processRepository;

  public PageResponse<BaseTrigger> getTriggersByProcessId(
    final long processId, final long userId, final SearchByStatusRequest request) {

    final Optional<ProcessEntity> process = processRepository.findById(processId);
    // An unknown process id yields an empty first page with no result list rather than an error.
    if (process.isEmpty()) {
      return new PageResponse<>(1, 0L, 0L, null);
    }

    // The super-user path skips the role joins entirely.
    if (roleCoreService.hasRole(userId, SystemRole.SUPER_USER)) {
      return getTriggersForSuperUser(process.get(), request);
    }

    return getTriggersByUserId(process.get(), userId, request);
  }

  private PageResponse<BaseTrigger> getTriggersForSuperUser(
    final ProcessEntity process, final SearchByStatusRequest request) {
    // Sorting by type, id gives a stable order for paging; pages are 1-based, so page 3 with size
    // 20 skips 40 rows and returns at most 20.
    final String queryString = getSuperUserTriggersQuery(process, request.getStatus()) + "ORDER BY type, id";
    //noinspection unchecked
    final List<BaseTrigger> result = entityManager.createNativeQuery(queryString, "BaseTriggerMapping")
      .setParameter("processNamePattern", getProcessNamePattern(process))
      .setFirstResult((request.getPage() - 1) * request.getSize()).setMaxResults(request.getSize())
      .getResultList();
    return new PageResponse<>(request.getPage(), request.getSize(),
      getTriggersCountForSuperUser(process, request.getStatus()), result);
  }

  private long getTriggersCountForSuperUser(
    final ProcessEntity process, final ActiveStatus status) {
    // Counts the rows of the super-user listing itself.
    final String queryString = "SELECT count(*) FROM (%s) x".formatted(getSuperUserTriggersQuery(process, status));
    return (Long) entityManager.createNativeQuery(queryString, Long.class)
      .setParameter("processNamePattern", getProcessNamePattern(process))
      .getSingleResult();
  }

  /**
   * The escaped colons keep Hibernate from reading ::regclass and ::text as named parameters.
   * tableoid::regclass gives the table a trigger row is stored in, upper-cased as its type, and
   * UNION drops rows repeated across both parts. The process id and status filters are written
   * into the text, while the step pattern stays a bound parameter.
   */
  private String getSuperUserTriggersQuery(final ProcessEntity process, final ActiveStatus status) {
    return """
      SELECT t.id                              as id,
             t.name                            as name,
             UPPER(t.tableoid\\:\\:regclass\\:\\:text) as type,
             t.status                          as status
      FROM trigger t
      WHERE t.process_id = %s
        %s
      UNION
      SELECT p.id              as id,
             p.name            as name,
             'EXECUTE_PROCESS' as type,
             p.status          as status
      FROM process p
      WHERE p.steps\\:\\:text like :processNamePattern
        %s
      """.formatted(process.getId(), getTriggerStatusQuery(status), getProcessStatusQuery(status));
  }

  /**
   * Process id, step pattern and user id are bound as parameters, and the status filters sit
   * inside the LEFT JOIN conditions, so a filtered-out match leaves a null side that the WHERE
   * clause then drops.
   */
  private PageResponse<BaseTrigger> getTriggersByUserId(
    final ProcessEntity process, final long userId, final SearchByStatusRequest request) {
    // Each role link resolves to a trigger or a process. For a trigger, resource_type must equal
    // the upper-cased table name. For a process, it must equal PROCESS. The WHERE clause drops
    // links that match neither. One reached by several links is listed once.
    final String queryString = """
      SELECT DISTINCT COALESCE(t.id, p.id)                                          as id,
             COALESCE(t.name, p.name)                                               as name,
             COALESCE(UPPER(t.tableoid\\:\\:regclass\\:\\:text), 'EXECUTE_PROCESS') as type,
             COALESCE(t.status, p.status)                                           as status
      FROM user_role ur
               JOIN resource_role rr ON ur.role_id = rr.role_id
               LEFT JOIN trigger t ON rr.resource_id = t.id
          AND rr.resource_type = UPPER(t.tableoid\\:\\:regclass\\:\\:text)
          AND t.process_id = :processId
          %s
               LEFT JOIN process p ON rr.resource_id = p.id
          AND rr.resource_type = 'PROCESS'
          AND p.steps\\:\\:text like :processNamePattern
          %s
      WHERE (p.id IS NOT NULL OR t.id IS NOT NULL)
        AND ur.user_id = :userId
      ORDER BY type, id
      """.formatted(getTriggerStatusQuery(request.getStatus()),
      getProcessStatusQuery(request.getStatus()));
    //noinspection unchecked
    final List<BaseTrigger> result = entityManager.createNativeQuery(queryString, "BaseTriggerMapping")
      .setParameter("processId", process.getId())
      .setParameter("processNamePattern", getProcessNamePattern(process))
      .setParameter("userId", userId)
      .setFirstResult((request.getPage() - 1) * request.getSize()).setMaxResults(request.getSize())
      .getResultList();
    return new PageResponse<>(request.getPage(), request.getSize(),
      getTriggersCountByUserId(process, userId, request.getStatus()), result);
  }

  private long getTriggersCountByUserId(
    final ProcessEntity process, final long userId, final ActiveStatus status) {
    // Counts distinct (trigger id, process id) pairs, so a trigger or process reached through
    // several roles counts once, as in the DISTINCT listing.
    final String queryString = """
      SELECT count(DISTINCT (t.id, p.id))
      FROM user_role ur
               JOIN resource_role rr ON ur.role_id = rr.role_id
               LEFT JOIN trigger t ON rr.resource_id = t.id
          AND rr.resource_type = UPPER(t.tableoid\\:\\:regclass\\:\\:text)
          AND t.process_id = :processId
          %s
               LEFT JOIN process p ON rr.resource_id = p.id
          AND rr.resource_type = 'PROCESS'
          AND p.steps\\:\\:text like :processNamePattern
          %s
      WHERE (p.id IS NOT NULL OR t.id IS NOT NULL)
        AND ur.user_id = :userId
      """.formatted(getTriggerStatusQuery(status), getProcessStatusQuery(status));
    return (Long) entityManager.createNativeQuery(queryString, Long.class)
      .setParameter("processId", process.getId())
      .setParameter("processNamePattern", getProcessNamePattern(process))
      .setParameter("userId", userId)
      .getSingleResult();
  }

  // LIKE pattern matching processes whose steps call the given process
  private static String getProcessNamePattern(final ProcessEntity process) {
    // Backslash is escaped first so the escapes added for % and _ are not doubled; LIKE in
    // PostgreSQL uses backslash as its default escape, so a name's % and _ match only themselves.
    final String name = process.getName().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    // Example: name a_b gives %"processName": "a\_b"%, which matches steps whose text contains
    // "processName": "a_b" anywhere.
    return "%\"processName\": \"" + name + "\"%";
  }

  /**
   * A null status adds no condition, so all statuses are listed; otherwise the enum's string form
   * is compared to t.status.
   */
  private String getTriggerStatusQuery(final ActiveStatus status) {
    return status == null ? "" : "AND t.status = '" + status + "'";
  }

  private String getProcessStatusQuery(final ActiveStatus status) {
    return status == null ? "" : "AND p.status = '" + status + "'";
  }
}
