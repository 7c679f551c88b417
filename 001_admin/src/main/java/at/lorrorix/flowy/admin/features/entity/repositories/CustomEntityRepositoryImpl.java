/*
 * Builds JPA Criteria queries that list and count the entities a user reaches through system
 * permission roles. Both queries join each entity to its permission-role rows, then to the role
 * and to the role's user assignments, keep only rows of the given user, and add the optional
 * permission-type and name filters through one shared helper. The listing groups by entity
 * columns, turns each permission type into a MAX-based flag, then sorts and pages. The count uses
 * a distinct id count so the join fan-out is not counted, and both apply the same filters so
 * totals match pages.
 */
package at.lorrorix.flowy.admin.features.entity.repositories;

import at.lorrorix.flowy.admin.features.entity.models.EntityWithPermissionRoles;
import at.lorrorix.flowy.admin.features.entity.requests.SystemPermissionSearchRequest;
import at.lorrorix.flowy.core.entities.BaseEntity_;
import at.lorrorix.flowy.core.entities.CreatableEntity_;
import at.lorrorix.flowy.core.entities.UpdatableEntity_;
import at.lorrorix.flowy.core.entities.ResourceEntity_;
import at.lorrorix.flowy.core.entities.ResourceStatusEntity_;
import at.lorrorix.flowy.core.entities.RoleEntity_;
import at.lorrorix.flowy.core.entities.UserRoleEntity_;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity_;
import at.lorrorix.flowy.core.entity.enums.EntityPermissionType;
import at.lorrorix.flowy.core.entity_system_permission_role.EntitySystemPermissionRoleEntity;
import at.lorrorix.flowy.core.entity_system_permission_role.EntitySystemPermissionRoleEntity_;

import jakarta.persistence.EntityManager;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.SetJoin;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Spring Data finds this class by the Impl suffix on the custom interface name that
 * EntityRepository extends; the entity manager arrives through the generated constructor.
 */
@RequiredArgsConstructor
public final class CustomEntityRepositoryImpl implements CustomEntityRepository {

  private final EntityManager entityManager;

  @Override
  public List<EntityWithPermissionRoles> findWithSystemPermissionRole(
      final long userId, final SystemPermissionSearchRequest request) {
    final var builder = entityManager.getCriteriaBuilder();
    final var query = builder.createQuery(EntityWithPermissionRoles.class);
    final var root = query.from(FlowyEntity.class);

    // Inner joins drop entities with no permission row, role or user assignment, and yield one row
    // per pairing of permission row and assignment.
    final var entityPermissionRoleJoin =
        root.join(FlowyEntity_.entitySystemPermissionRoles, JoinType.INNER);
    final var roleJoin =
        entityPermissionRoleJoin.join(EntitySystemPermissionRoleEntity_.role, JoinType.INNER);
    final var userRoleJoin = roleJoin.join(RoleEntity_.userRoles, JoinType.INNER);

    // Each flag is an aggregate over the grouped join rows, so it tells whether any of the user's
    // roles grants that type on the entity.
    final Predicate hasRead =
        getBooleanExpression(builder, entityPermissionRoleJoin, EntityPermissionType.READ);
    final Predicate hasCreate =
        getBooleanExpression(builder, entityPermissionRoleJoin, EntityPermissionType.CREATE);
    final Predicate hasUpdate =
        getBooleanExpression(builder, entityPermissionRoleJoin, EntityPermissionType.UPDATE);
    final Predicate hasDelete =
        getBooleanExpression(builder, entityPermissionRoleJoin, EntityPermissionType.DELETE);

    // Constructor arguments are passed by position, so their order must match an
    // EntityWithPermissionRoles constructor.
    query.select(
        builder.construct(
            EntityWithPermissionRoles.class,
            root.get(BaseEntity_.id),
            root.get(ResourceEntity_.name),
            root.get(CreatableEntity_.createdOn),
            root.get(UpdatableEntity_.modifiedOn),
            root.get(ResourceStatusEntity_.status),
            hasRead,
            hasCreate,
            hasUpdate,
            hasDelete));

    final var predicates = new ArrayList<Predicate>();
    // Keeps only join rows whose role is assigned to the given user.
    predicates.add(builder.equal(userRoleJoin.get(UserRoleEntity_.user).get("id"), userId));

    // A permission-type filter removes the other types' rows before grouping, so with READ
    // requested the other three flags come out false.
    addPredicates(predicates, request, builder, entityPermissionRoleJoin, root);

    query.where(builder.and(predicates.toArray(new Predicate[0])));
    final var order = getOrder(request, builder, hasRead, hasCreate, hasUpdate, hasDelete, root);
    // Ascending id breaks ties, so pages stay stable when the chosen sort value repeats across
    // entities.
    query.orderBy(order, builder.asc(root.get(BaseEntity_.id)));
    // Grouping by every non-aggregate selected column collapses the join rows to one row per
    // entity, which the MAX flags need.
    query.groupBy(
        root.get(BaseEntity_.id),
        root.get(ResourceEntity_.name),
        root.get(CreatableEntity_.createdOn),
        root.get(UpdatableEntity_.modifiedOn),
        root.get(ResourceStatusEntity_.status));

    // Page is 1-based: page 1 with size 20 gives offset 0, and page 3 gives offset 40. Paging
    // applies to the grouped rows, so it counts entities, not join rows.
    return entityManager
        .createQuery(query)
        .setMaxResults(request.getSize())
        .setFirstResult((request.getPage() - 1) * request.getSize())
        .getResultList();
  }

  /**
   * Sorts by one of the four computed flags when the field names it, otherwise by the entity
   * attribute of that name on the root.
   */
  private Order getOrder(
      final SystemPermissionSearchRequest request,
      final CriteriaBuilder builder,
      final Predicate hasRead,
      final Predicate hasCreate,
      final Predicate hasUpdate,
      final Predicate hasDelete,
      final Root<FlowyEntity> root) {
    return switch (request.getOrderField()) {
      case "hasRead" ->
          request.getOrderDirection().isAscending() ? builder.asc(hasRead) : builder.desc(hasRead);
      case "hasCreate" ->
          request.getOrderDirection().isAscending()
              ? builder.asc(hasCreate)
              : builder.desc(hasCreate);
      case "hasUpdate" ->
          request.getOrderDirection().isAscending()
              ? builder.asc(hasUpdate)
              : builder.desc(hasUpdate);
      case "hasDelete" ->
          request.getOrderDirection().isAscending()
              ? builder.asc(hasDelete)
              : builder.desc(hasDelete);
      // Any other field is resolved as a root attribute path, so it must name a FlowyEntity
      // attribute.
      default ->
          request.getOrderDirection().isAscending()
              ? builder.asc(root.get(request.getOrderField()))
              : builder.desc(root.get(request.getOrderField()));
    };
  }

  @Override
  public long countWithSystemPermissionRole(
      final long userId, final SystemPermissionSearchRequest request) {
    final var builder = entityManager.getCriteriaBuilder();
    final var query = builder.createQuery(Long.class);
    final var root = query.from(FlowyEntity.class);

    final var entityPermissionRoleJoin =
        root.join(FlowyEntity_.entitySystemPermissionRoles, JoinType.INNER);
    final var roleJoin =
        entityPermissionRoleJoin.join(EntitySystemPermissionRoleEntity_.role, JoinType.INNER);
    final var userRoleJoin = roleJoin.join(RoleEntity_.userRoles, JoinType.INNER);
    // Distinct id count, since each entity appears once per matching permission row and user
    // assignment; an entity with three such rows still counts as one.
    query.select(builder.countDistinct(root.get(BaseEntity_.id)));

    final var predicates = new ArrayList<Predicate>();
    predicates.add(builder.equal(userRoleJoin.get(UserRoleEntity_.user).get("id"), userId));

    addPredicates(predicates, request, builder, entityPermissionRoleJoin, root);

    query.where(builder.and(predicates.toArray(new Predicate[0])));

    return entityManager.createQuery(query).getSingleResult();
  }

  // True when any grouped permission row of the entity has the given permission type.
  private Predicate getBooleanExpression(
      final CriteriaBuilder builder,
      final SetJoin<FlowyEntity, EntitySystemPermissionRoleEntity> entityPermissionRoleJoin,
      final EntityPermissionType permissionType) {
    // Example: rows READ and UPDATE give case values 1 and 0 for READ, so MAX is 1 and the flag is
    // true; for DELETE both are 0, MAX is 0, false.
    return builder.greaterThan(
        builder.max(
            builder
                .<Integer>selectCase()
                .when(
                    builder.equal(
                        entityPermissionRoleJoin.get(
                            EntitySystemPermissionRoleEntity_.permissionType),
                        permissionType),
                    1)
                .otherwise(0)),
        0);
  }

  /**
   * Appends the optional filters shared by the listing and the count; a null request field adds
   * nothing.
   */
  private void addPredicates(
      final List<Predicate> predicates,
      final SystemPermissionSearchRequest request,
      final CriteriaBuilder builder,
      final SetJoin<FlowyEntity, EntitySystemPermissionRoleEntity>
          entitySystemPermissionRoleJoin,
      final Root<FlowyEntity> root) {
    if (request.getPermissionType() != null) {
      predicates.add(
          builder.equal(
              entitySystemPermissionRoleJoin.get(EntitySystemPermissionRoleEntity_.permissionType),
              request.getPermissionType()));
    }
    // Case-insensitive substring match: both sides are lowercased, so 'Inv' matches
    // 'INVOICE_data'.
    if (request.getName() != null) {
      predicates.add(
          builder.like(
              builder.lower(root.get(ResourceEntity_.name)),
              "%" + request.getName().toLowerCase() + "%"));
    }
  }
}
