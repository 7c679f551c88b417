/*
 * Builds native PostgreSQL queries over the history table for paged listing and counting. The
 * non-super-user queries only see rows whose resource JSON lists, under roles[].role.id, a role
 * the user holds in user_role. The super-user variants skip that match. Each list method has a
 * count partner with the same filters, so a caller can pair a page with its total. Each optional
 * filter appends a SQL clause and binds a parameter in two separate null checks, which must stay
 * in step or the query fails to bind.
 */
package at.lorrorix.flowy.admin.features.history;

import at.lorrorix.flowy.admin.features.history.models.History;
import at.lorrorix.flowy.admin.features.history.models.HistoryDelete;
import at.lorrorix.flowy.admin.features.history.requests.DeleteHistorySearchRequest;
import at.lorrorix.flowy.admin.features.history.requests.HistorySearchRequest;
import at.lorrorix.flowy.core.history.entities.HistoryEntity;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.hibernate.query.NativeQuery;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
class HistoryCustomRepository {

    /**
     * Injected entity manager; every query here is native SQL rather than JPQL.
     */
    private final EntityManager entityManager;

    /**
     * Pages the history rows a user may see through role membership, newest first. page is
     * 1-based: page 3 with size 20 skips 40 rows and returns up to 20.
     */
    List<History> findBy(final long userId, final HistorySearchRequest request) {
        // The lateral joins expand resource->'roles' into one row per role and read role.id as
        // bigint. A row matching several of the user's roles appears once per match, hence
        // distinct. A resource without a roles array yields no elements and so is never listed
        // here. The minus operator strips the file, artifact and jar keys from the returned
        // resource JSON.
        String query = """
                select distinct h.id                            as id,
                       h.user_id                                as userId,
                       h.action                                 as action,
                       h.resource_type                          as resourceType,
                       h.resource - 'file' - 'artifact' - 'jar' as resource,
                       h.created_on                             as createdOn
                from history h
                join lateral jsonb_array_elements(h.resource->'roles') role on true
                join lateral jsonb_to_record(role->'role') as r(id bigint) on true
                join user_role ur on ur.role_id = r.id
                where ur.user_id = :userId
                """;

        // Each added clause continues the fixed where, so it starts with and.
        if (request.getResourceId() != null) {
            query += " and h.resource_id = :resourceId ";
        }

        if (request.getResourceType() != null) {
            query += " and h.resource_type = :resourceType ";
        }

        // Appended after the filters so the order by closes the statement.
        query += " order by h.created_on DESC";

        // Unwrapped to Hibernate's NativeQuery to get a typed History result.
        final NativeQuery<History> nativeQuery = entityManager.createNativeQuery(query, History.class)
                .unwrap(NativeQuery.class)
                .setParameter("userId", userId);

        if (request.getResourceId() != null) {
            nativeQuery.setParameter("resourceId", request.getResourceId());
        }

        if (request.getResourceType() != null) {
            // The enum's name() is bound, so resource_type is compared as text.
            nativeQuery.setParameter("resourceType", request.getResourceType().name());
        }

        return nativeQuery.setMaxResults(request.getSize())
                .setFirstResult((request.getPage() - 1) * request.getSize())
                .getResultStream()
                .toList();
    }

    /**
     * Same listing without the role match, for a super user who sees every row; no distinct is
     * needed because no join multiplies rows.
     */
    List<History> findByForSuperUser(final HistorySearchRequest request) {
        String query = """
                select h.id                                     as id,
                       h.user_id                                as userId,
                       h.action                                 as action,
                       h.resource_type                          as resourceType,
                       h.resource - 'file' - 'artifact' - 'jar' as resource,
                       h.created_on                             as createdOn
                from history h
                """;

        // where is added only when a filter is present. With both set the text becomes "where
        // h.resource_id = :resourceId and h.resource_type = :resourceType"; with only one set the
        // and is left out.
        if (request.getResourceId() != null || request.getResourceType() != null) {
            query += " where";
        }

        if (request.getResourceId() != null) {
            query += " h.resource_id = :resourceId ";
        }

        if (request.getResourceId() != null && request.getResourceType() != null) {
            query += " and";
        }

        if (request.getResourceType() != null) {
            query += " h.resource_type = :resourceType ";
        }

        query += " order by h.created_on DESC";

        final NativeQuery<History> nativeQuery = entityManager.createNativeQuery(query, History.class)
                .unwrap(NativeQuery.class);

        if (request.getResourceId() != null) {
            nativeQuery.setParameter("resourceId", request.getResourceId());
        }

        if (request.getResourceType() != null) {
            nativeQuery.setParameter("resourceType", request.getResourceType().name());
        }

        return nativeQuery.setMaxResults(request.getSize())
                .setFirstResult((request.getPage() - 1) * request.getSize())
                .getResultStream()
                .toList();
    }

    /**
     * Totals the rows findBy pages over; count(distinct h.id) cancels the duplicates the role
     * joins create, so a row shared by two of the user's roles counts once.
     */
    long countBy(final long userId, final HistorySearchRequest request) {
        String query = """
                select count(distinct h.id)
                from history h
                join lateral jsonb_array_elements(h.resource->'roles') role on true
                join lateral jsonb_to_record(role->'role') as r(id bigint) on true
                join user_role ur on ur.role_id = r.id
                where ur.user_id = :userId
                """;

        if (request.getResourceId() != null) {
            query += " and h.resource_id = :resourceId ";
        }

        if (request.getResourceType() != null) {
            query += " and h.resource_type = :resourceType ";
        }

        final Query nativeQuery = entityManager.createNativeQuery(query)
                .setParameter("userId", userId);

        if (request.getResourceId() != null) {
            nativeQuery.setParameter("resourceId", request.getResourceId());
        }

        if (request.getResourceType() != null) {
            nativeQuery.setParameter("resourceType", request.getResourceType().name());
        }

        // PostgreSQL count returns bigint, which arrives as Long.
        return (Long) nativeQuery.getSingleResult();
    }

    /**
     * Total for findByForSuperUser, built with the same where/and assembly and without order by,
     * which a count does not need.
     */
    long countByForSuperUser(final HistorySearchRequest request) {
        String query = """
                select count(h.id)
                from history h
                """;

        if (request.getResourceId() != null || request.getResourceType() != null) {
            query += " where";
        }

        if (request.getResourceId() != null) {
            query += " h.resource_id = :resourceId ";
        }

        if (request.getResourceId() != null && request.getResourceType() != null) {
            query += " and";
        }

        if (request.getResourceType() != null) {
            query += " h.resource_type = :resourceType ";
        }

        final Query nativeQuery = entityManager.createNativeQuery(query);

        if (request.getResourceId() != null) {
            nativeQuery.setParameter("resourceId", request.getResourceId());
        }

        if (request.getResourceType() != null) {
            nativeQuery.setParameter("resourceType", request.getResourceType().name());
        }

        return (Long) nativeQuery.getSingleResult();
    }

    /**
     * Pages the DELETE actions the user may see through roles, newest first, and wraps each
     * HistoryEntity in HistoryDelete. It selects whole rows (h.*) so the entity mapping gets every
     * column.
     */
    List<HistoryDelete> findDeletionsBy(final long userId, final DeleteHistorySearchRequest request) {
        // exists tests the role match without joining, so each row comes back once and h.* needs
        // no distinct.
        String query = """
                select h.*
                from history h
                where exists (select 1
                              from jsonb_array_elements(h.resource->'roles') role
                              join lateral jsonb_to_record(role->'role') as r(id bigint) on true
                              join user_role ur on ur.role_id = r.id
                              where ur.user_id = :userId)
                  and h.action = 'DELETE'
                """;

        // Case-insensitive substring match: the column is lowered here, and the input is lowered
        // and wrapped in % when bound. For example "Report" becomes "%report%" and matches "Q1
        // report draft".
        if (request.getResourceName() != null) {
            query += " and lower(h.resource_name) like :resourceName ";
        }

        if (request.getResourceType() != null) {
            query += " and h.resource_type = :resourceType ";
        }

        // Both date bounds are inclusive; either may be given alone for an open range.
        if (request.getDateFrom() != null) {
            query += " and h.created_on >= :dateFrom ";
        }

        if (request.getDateTill() != null) {
            query += " and h.created_on <= :dateTill ";
        }

        query += " order by h.created_on desc";

        final NativeQuery<HistoryEntity> nativeQuery = entityManager.createNativeQuery(query, HistoryEntity.class)
                .unwrap(NativeQuery.class)
                .setParameter("userId", userId);

        if (request.getResourceName() != null) {
            nativeQuery.setParameter("resourceName", "%" + request.getResourceName().toLowerCase() + "%");
        }

        if (request.getResourceType() != null) {
            nativeQuery.setParameter("resourceType", request.getResourceType().name());
        }

        if (request.getDateFrom() != null) {
            nativeQuery.setParameter("dateFrom", request.getDateFrom());
        }

        if (request.getDateTill() != null) {
            nativeQuery.setParameter("dateTill", request.getDateTill());
        }

        return nativeQuery.setMaxResults(request.getSize())
                .setFirstResult((request.getPage() - 1) * request.getSize())
                .getResultStream()
                .map(HistoryDelete::new)
                .toList();
    }

    /**
     * Keeps findDeletionsBy's role match and filters, so the total matches its pages.
     */
    long countDeletionsBy(final long userId, final DeleteHistorySearchRequest request) {
        // The join form with count(distinct h.id) selects the same rows as the exists test in
        // findDeletionsBy, each counted once.
        String query = """
                select count(distinct h.id)
                from history h
                join lateral jsonb_array_elements(h.resource->'roles') role on true
                join lateral jsonb_to_record(role->'role') as r(id bigint) on true
                join user_role ur on ur.role_id = r.id
                where ur.user_id = :userId and h.action = 'DELETE'
                """;

        if (request.getResourceName() != null) {
            query += " and lower(h.resource_name) like :resourceName ";
        }

        if (request.getResourceType() != null) {
            query += " and h.resource_type = :resourceType ";
        }

        if (request.getDateFrom() != null) {
            query += " and h.created_on >= :dateFrom ";
        }

        if (request.getDateTill() != null) {
            query += " and h.created_on <= :dateTill ";
        }

        final Query nativeQuery = entityManager.createNativeQuery(query)
                .setParameter("userId", userId);

        // Bound as in findDeletionsBy, lowered and wrapped in %, or the count would drift from the
        // page.
        if (request.getResourceName() != null) {
            nativeQuery.setParameter("resourceName", "%" + request.getResourceName().toLowerCase() + "%");
        }

        if (request.getResourceType() != null) {
            nativeQuery.setParameter("resourceType", request.getResourceType().name());
        }

        if (request.getDateFrom() != null) {
            nativeQuery.setParameter("dateFrom", request.getDateFrom());
        }

        if (request.getDateTill() != null) {
            nativeQuery.setParameter("dateTill", request.getDateTill());
        }

        return (Long) nativeQuery.getSingleResult();
    }
}
