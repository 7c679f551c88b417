/*
 * Lists and counts, page by page, the processes, entities and messaging triggers that use a
 * credential, matched on the credential's name. A second variant keeps only resources the given
 * user reaches through a role. Each package-level method runs an items query and a separate count
 * query with the same filter, then wraps both in a PageResponse with the request's page and size.
 * All queries are native PostgreSQL: process steps are searched with jsonb_path_exists, while
 * entity and trigger_messaging rows compare their credential_name column.
 */
package at.lorrorix.flowy.admin.features.process_credential;

import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.models.Usage;
import at.lorrorix.flowy.admin.requests.PageableRequest;
import at.lorrorix.flowy.core.projections.IdNameProj;

import jakarta.persistence.EntityManager;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;

import org.hibernate.query.NativeQuery;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
class ProcessCredentialCustomRepository {

  /**
   * The only state the class holds; it is used just to create native queries and does not load or
   * change entities.
   */
  private final EntityManager entityManager;

  /**
   * Returns one page of all usages of the credential. The page number is 1-based, and the total
   * comes from a separate count, so it does not depend on page or size.
   */
  PageResponse<Usage> findUsagesByIdNameProj(
      @NonNull final IdNameProj idNameProj,
      final PageableRequest request
  ) {
    final var items = findUsagesItemsByName(idNameProj, request);
    // The count uses the same filter without limits: 45 usages with size 20 give a total of 45,
    // enough for three pages.
    final var count = countUsagesItemsByName(idNameProj);

    return new PageResponse<>(
        request.getPage(),
        request.getSize(),
        count,
        items
    );
  }

  /**
   * Works like findUsagesByIdNameProj, but keeps only resources linked through resource_role to a
   * role that the user holds.
   */
  PageResponse<Usage> findUsagesByIdNameProjAndUserId(
      @NonNull final IdNameProj idNameProj,
      final long userId,
      final PageableRequest request
  ) {
    final var items = findUsagesItemsByNameAndUserId(idNameProj, userId, request);
    final var count = countUsagesItemsByNameAndUserId(idNameProj, userId);

    return new PageResponse<>(
        request.getPage(),
        request.getSize(),
        count,
        items
    );
  }

  // The credential name is bound as a jsonpath variable instead of being formatted into the query.
  private List<Usage> findUsagesItemsByName(
      @NonNull final IdNameProj idNameProj,
      final PageableRequest request
  ) {
    // Processes match by credential name anywhere in their steps JSON. Entities and messaging
    // triggers hold the credential by name as well. The order by
    // covers the whole union, which keeps paging stable by type and then id.
    final String query = """
        select p.id      as id,
               p.name    as name,
               'PROCESS' as type
        from process p
        where jsonb_path_exists(steps::jsonb, '$.**.properties.credentialName ? (@ == $credentialName)', jsonb_build_object('credentialName', cast(:credentialName as text)))
           or jsonb_path_exists(steps::jsonb, '$.** ? (@.type == "CREDENTIAL" && @.properties.fields.credentialName == $credentialName)', jsonb_build_object('credentialName', cast(:credentialName as text)))
        union all
        select e.id     as id,
               e.name   as name,
               'ENTITY' as type
        from entity e
        where e.credential_name = :credentialName
        union all
        select tm.id               as id,
               tm.name             as name,
               'TRIGGER_MESSAGING' as type
        from trigger_messaging tm
        where tm.credential_name = :credentialName
        order by type, id
        """.formatted(idNameProj.getId());

    // Passing Usage.class maps each row to Usage, and unwrapping yields Hibernate's generic
    // NativeQuery, so the result stream is typed.
    final NativeQuery<Usage> nativeQuery = entityManager.createNativeQuery(query, Usage.class).unwrap(NativeQuery.class);

    // The offset is (page - 1) × size and the limit is size: page 3 with size 20 skips 40 rows and
    // returns rows 41 to 60 of the ordered union.
    return nativeQuery
        .setParameter("credentialName", idNameProj.getName())
        .setMaxResults(request.getSize())
        .setFirstResult((request.getPage() - 1) * request.getSize())
        .getResultStream()
        .toList();
  }

  /**
   * Counts the same three branches as findUsagesItemsByName and adds them up. Each count(...)
   * always yields one row, so the sum is never null, even when nothing matches.
   */
  private long countUsagesItemsByName(@NonNull final IdNameProj idNameProj) {
    final String query = """
        select sum(count) from (
            select count(p.id) as count
            from process p
            where jsonb_path_exists(steps::jsonb, '$.**.properties.credentialName ? (@ == $credentialName)', jsonb_build_object('credentialName', cast(:credentialName as text)))
               or jsonb_path_exists(steps::jsonb, '$.** ? (@.type == "CREDENTIAL" && @.properties.fields.credentialName == $credentialName)', jsonb_build_object('credentialName', cast(:credentialName as text)))
            union all
            select count(e.id) as count
            from entity e
            where e.credential_name = :credentialName
            union all
            select count(tm.id) as count
            from trigger_messaging tm
            where tm.credential_name = :credentialName
        ) as count
        """.formatted(idNameProj.getId());

    // In PostgreSQL, sum over bigint counts returns numeric, which arrives as BigDecimal. For
    // example, 2 processes, 1 entity and 0 triggers give 3.
    return ((BigDecimal) entityManager
        .createNativeQuery(query)
        .setParameter("credentialName", idNameProj.getName())
        .getSingleResult())
        .longValue();
  }

  /**
   * Builds the role-filtered page. select distinct in each branch collapses the duplicate rows
   * that the joins produce when a resource is linked to several of the user's roles.
   */
  private List<Usage> findUsagesItemsByNameAndUserId(
      @NonNull final IdNameProj idNameProj,
      final long userId,
      final PageableRequest request
  ) {
    // %2$s is the user id. Each resource table joins resource_role with
    // its own resource_type literal, and only resources reachable through one of the user's roles
    // are kept.
    final String query = """
        select distinct p.id      as id,
               p.name    as name,
               'PROCESS' as type
        from process p
            join resource_role rr on p.id = rr.resource_id and rr.resource_type = 'PROCESS'
            join role r on r.id = rr.role_id
            join user_role ur on r.id = ur.role_id
        where ur.user_id = %2$s
            and (jsonb_path_exists(steps::jsonb, '$.**.properties.credentialName ? (@ == $credentialName)', jsonb_build_object('credentialName', cast(:credentialName as text)))
            or jsonb_path_exists(steps::jsonb, '$.** ? (@.type == "CREDENTIAL" && @.properties.fields.credentialName == $credentialName)', jsonb_build_object('credentialName', cast(:credentialName as text))))
        union all
        select distinct e.id     as id,
               e.name   as name,
               'ENTITY' as type
        from entity e
            join resource_role rr on e.id = rr.resource_id and rr.resource_type = 'ENTITY'
            join role r on r.id = rr.role_id
            join user_role ur on r.id = ur.role_id
        where ur.user_id = %2$s
            and e.credential_name = :credentialName
        union all
        select distinct tm.id               as id,
               tm.name             as name,
               'TRIGGER_MESSAGING' as type
        from trigger_messaging tm
            join resource_role rr on tm.id = rr.resource_id and rr.resource_type = 'TRIGGER_MESSAGING'
            join role r on r.id = rr.role_id
            join user_role ur on r.id = ur.role_id
        where ur.user_id = %2$s
            and tm.credential_name = :credentialName
        order by type, id
        """.formatted(idNameProj.getId(), userId);

    // Mapping, binding and paging match the unfiltered variant. The user id is formatted into the
    // text, while the credential name stays a bound parameter.
    final NativeQuery<Usage> nativeQuery = entityManager.createNativeQuery(query, Usage.class).unwrap(NativeQuery.class);

    return nativeQuery
        .setParameter("credentialName", idNameProj.getName())
        .setMaxResults(request.getSize())
        .setFirstResult((request.getPage() - 1) * request.getSize())
        .getResultStream()
        .toList();
  }

  /**
   * count(distinct ...) mirrors the distinct in the items query, so the total equals the number of
   * rows the pages can return. A plain count would add one for each matching role link.
   */
  private long countUsagesItemsByNameAndUserId(
      @NonNull final IdNameProj idNameProj,
      final long userId
  ) {
    final String query = """
        select sum(count) from (
            select count(distinct p.id) as count
            from process p
                join resource_role rr on p.id = rr.resource_id and rr.resource_type = 'PROCESS'
                join role r on r.id = rr.role_id
                join user_role ur on r.id = ur.role_id
            where ur.user_id = %2$s
                and (jsonb_path_exists(steps::jsonb, '$.**.properties.credentialName ? (@ == $credentialName)', jsonb_build_object('credentialName', cast(:credentialName as text)))
                or jsonb_path_exists(steps::jsonb, '$.** ? (@.type == "CREDENTIAL" && @.properties.fields.credentialName == $credentialName)', jsonb_build_object('credentialName', cast(:credentialName as text))))
            union all
            select count(distinct e.id) as count
            from entity e
                join resource_role rr on e.id = rr.resource_id and rr.resource_type = 'ENTITY'
                join role r on r.id = rr.role_id
                join user_role ur on r.id = ur.role_id
            where ur.user_id = %2$s
                and e.credential_name = :credentialName
            union all
            select count(distinct tm.id) as count
            from trigger_messaging tm
                join resource_role rr on tm.id = rr.resource_id and rr.resource_type = 'TRIGGER_MESSAGING'
                join role r on r.id = rr.role_id
                join user_role ur on r.id = ur.role_id
            where ur.user_id = %2$s
                and tm.credential_name = :credentialName
        ) as count
        """.formatted(idNameProj.getId(), userId);

    // As in countUsagesItemsByName, the numeric sum arrives as BigDecimal and is narrowed to long.
    return ((BigDecimal) entityManager
        .createNativeQuery(query)
        .setParameter("credentialName", idNameProj.getName())
        .getSingleResult())
        .longValue();
  }

}
