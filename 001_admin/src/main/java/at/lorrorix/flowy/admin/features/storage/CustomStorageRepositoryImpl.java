/*
 * Builds JPA Criteria queries that list storage entries as Storage projections and count them.
 * Both queries use one predicate builder, so the page and the total share the same filters: role
 * visibility, a case-insensitive key match and an optional process id. Users without the
 * SUPER_USER role only see entries whose process is granted to one of their roles. Rows are
 * ordered by the requested field with id as a tiebreaker and paged from a one-based page number.
 */
package at.lorrorix.flowy.admin.features.storage;

import at.lorrorix.flowy.admin.features.storage.models.Storage;
import at.lorrorix.flowy.admin.features.storage.requests.StorageSearchRequest;
import at.lorrorix.flowy.core.entities.BaseEntity_;
import at.lorrorix.flowy.core.entities.CreatableEntity_;
import at.lorrorix.flowy.core.entities.UpdatableEntity_;
import at.lorrorix.flowy.core.entities.ProcessEntity;
import at.lorrorix.flowy.core.entities.ProcessEntity_;
import at.lorrorix.flowy.core.entities.ResourceEntity_;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity_;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.entities.RoleEntity_;
import at.lorrorix.flowy.core.entities.StorageEntity;
import at.lorrorix.flowy.core.entities.StorageEntity_;
import at.lorrorix.flowy.core.entities.UserRoleEntity;
import at.lorrorix.flowy.core.entities.UserRoleEntity_;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.services.RoleCoreService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.SetJoin;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
class CustomStorageRepositoryImpl implements CustomStorageRepository {

    public static final String PROCESS_NAME = "processName";
    public static final String PROCESS_NAME_ORDER_FILED = "processName";

    private final EntityManager entityManager;
    private final RoleCoreService roleCoreService;

    @Override
    public List<Storage> getStorages(final long userId, final StorageSearchRequest request) {
        final CriteriaBuilder builder = this.entityManager.getCriteriaBuilder();
        final CriteriaQuery<Storage> query = builder.createQuery(Storage.class);
        final Root<StorageEntity> root = query.from(StorageEntity.class);

        // Inner join, so an entry without a process does not appear in the list.
        final Join<StorageEntity, ProcessEntity> processJoin = root.join(StorageEntity_.process);

        query.select(builder.construct(
                Storage.class,
                root.get(BaseEntity_.id),
                processJoin.get(BaseEntity_.id),
                processJoin.get(ResourceEntity_.name),
                root.get(StorageEntity_.key),
                root.get(StorageEntity_.expireOn),
                root.get(CreatableEntity_.createdOn),
                root.get(UpdatableEntity_.modifiedOn)
        ));

        final List<Predicate> predicates = prepareEventSearchPredicates(userId, request, query, root, builder);
        query.where(builder.and(predicates.toArray(new Predicate[0])));

        // "processName" is not a storage attribute, so it maps to the joined process name. Any
        // other value is read from the root and must be a StorageEntity attribute; the service
        // runs PageRequestService.validationOrderField before this call.
        final Path<? extends Object> orderField = PROCESS_NAME_ORDER_FILED.equals(request.getOrderField())
                ? processJoin.get(ResourceEntity_.name)
                : root.get(request.getOrderField());
        final Order order = request.getOrderDirection().isAscending()
                ? builder.asc(orderField)
                : builder.desc(orderField);
        // Ordering by id second keeps rows with equal sort values in a fixed order, so pages
        // neither repeat nor skip them.
        query.orderBy(order, builder.asc(root.get(BaseEntity_.id)));

        // Pages are one-based: page 3 with size 20 skips (3 - 1) * 20 = 40 rows and returns at
        // most 20.
        return entityManager.createQuery(query)
                .setMaxResults(request.getSize())
                .setFirstResult((request.getPage() - 1) * request.getSize())
                .getResultList();
    }

    @Override
    public long count(final long userId, final StorageSearchRequest request) {
        final CriteriaBuilder builder = this.entityManager.getCriteriaBuilder();
        final CriteriaQuery<Long> query = builder.createQuery(Long.class);
        final Root<StorageEntity> root = query.from(StorageEntity.class);
        // countDistinct counts each entry once even when the role joins produce one row per
        // matching role.
        query.select(builder.countDistinct(root.get(BaseEntity_.id)));

        final List<Predicate> predicates = prepareEventSearchPredicates(userId, request, query, root, builder);
        query.where(builder.and(predicates.toArray(new Predicate[0])));

        return entityManager.createQuery(query).getSingleResult();
    }

    /**
     * Builds the filters shared by the list and count queries. The role joins are added to the
     * passed query, so call this once per query with that query's own root.
     */
    private List<Predicate> prepareEventSearchPredicates(
            final long userId,
            final StorageSearchRequest request,
            final CriteriaQuery<?> query,
            final Root<StorageEntity> root,
            final CriteriaBuilder builder
    ) {
        final List<Predicate> predicates = new ArrayList<>();

        applyRolePredicates(userId, query, root, builder, predicates);

        // Lower-cased substring match on both sides, so the key "Cart" matches "user_cart_items";
        // a null key skips the filter.
        if (request.getKey() != null) {
            predicates.add(
                    builder.like(builder.lower(root.get(StorageEntity_.key)), "%" + request.getKey().toLowerCase() + "%")
            );
        }

        // Compares the process foreign key; a null process id keeps entries of all processes.
        if (request.getProcessId() != null) {
            predicates.add(builder.equal(root.get(StorageEntity_.process).get(BaseEntity_.id), request.getProcessId()));
        }

        return predicates;
    }

    private void applyRolePredicates(
            final long userId,
            final CriteriaQuery<?> query,
            final Root<StorageEntity> root,
            final CriteriaBuilder builder,
            final List<Predicate> predicates
    ) {
        // Super users skip the joins and see every entry. For anyone else, the query walks from
        // storage to process, resource roles, role and user roles. A row survives only when a user
        // role belongs to this user, and the equality on the user id also drops rows where the
        // left joins found nothing. The distinct flag keeps one entry from appearing once per
        // matching role.
        if (!this.roleCoreService.hasRole(userId, SystemRole.SUPER_USER)) {
            query.distinct(true);
            final SetJoin<ProcessEntity, ResourceRoleEntity> resourceRoleJoin = root.join(
                    StorageEntity_.process,
                    JoinType.LEFT
            ).join(ProcessEntity_.resourceRoles, JoinType.LEFT);
            final SetJoin<RoleEntity, UserRoleEntity> userRoleJoin = resourceRoleJoin.join(
                    ResourceRoleEntity_.role,
                    JoinType.LEFT
            ).join(RoleEntity_.userRoles, JoinType.LEFT);

            predicates.add(builder.equal(userRoleJoin.get(UserRoleEntity_.user).get(BaseEntity_.id), userId));
        }
    }

}
