/*
 * Answers permission questions over resource roles with JPA criteria queries. A resource role ties
 * a role to one resource, given by id and type, together with a permission type. The user-based
 * methods reach users by joining the resource role to its role and then to that role's user-role
 * links, and filter on the linked user's id. The two boolean checks count matching rows instead of
 * loading entities, while the two finders return the resource-role rows themselves.
 */
package at.lorrorix.flowy.core.repositories.custom.impl;

import at.lorrorix.flowy.core.entities.BaseEntity_;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity_;
import at.lorrorix.flowy.core.entities.RoleEntity_;
import at.lorrorix.flowy.core.entities.UserRoleEntity_;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.repositories.custom.CustomResourceRoleRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class CustomResourceRoleRepositoryImpl implements CustomResourceRoleRepository {

	private final EntityManager entityManager;

	@Override
	public boolean hasPermission(final long userId, final long resourceId, final ResourceType resourceType,
			final Set<PermissionType> permissions) {
		var builder = entityManager.getCriteriaBuilder();
		var query = builder.createQuery(Long.class);
		var root = query.from(ResourceRoleEntity.class);
		// Inner joins drop resource roles whose role has no user links; a role linked to several
		// users yields one row per link until the user filter narrows it.
		var userRoleJoin = root.join(ResourceRoleEntity_.role, JoinType.INNER).join(RoleEntity_.userRoles, JoinType.INNER);

		// A count returns a single row even when nothing matches, so the result is zero rather
		// than an empty list.
		query.select(builder.count(root.get(BaseEntity_.id)));

		var predicates = new ArrayList<Predicate>();
		predicates.add(builder.equal(root.get(ResourceRoleEntity_.resourceId), resourceId));
		predicates.add(builder.equal(root.get(ResourceRoleEntity_.resourceType), resourceType));
		predicates.add(builder.equal(userRoleJoin.get(UserRoleEntity_.user).get(BaseEntity_.id), userId));

		var orPredicates = new ArrayList<Predicate>();
		// Each requested permission type adds one equality test, and the disjunction below makes a
		// single match enough.
		permissions.forEach(permissionType
				-> orPredicates.add(builder.equal(root.get(ResourceRoleEntity_.permissionType), permissionType)));

		// A disjunction of zero predicates is false, so an empty permission set makes the method
		// return false.
		predicates.add(builder.or(orPredicates.toArray(new Predicate[0])));

		query.where(predicates.toArray(new Predicate[0]));

		// The count can exceed one when several roles or permission types match, so the test is
		// greater than zero; the catch only covers a missing row.
		try {
			return entityManager.createQuery(query).getSingleResult() > 0;
		} catch (NoResultException exception) {
			return false;
		}
	}

	/**
	 * Checks whether the resource has any role whose name equals the enum constant's name. No user
	 * join is made, so the check covers all users.
	 */
	@Override
	public boolean existBy(final SystemRole systemRole, final long resourceId, final ResourceType resourceType) {
		var builder = entityManager.getCriteriaBuilder();
		var query = builder.createQuery(Long.class);
		var root = query.from(ResourceRoleEntity.class);
		var roleJoin = root.join(ResourceRoleEntity_.role, JoinType.INNER);

		query.select(builder.count(root.get(BaseEntity_.id)));

		query.where(
				builder.equal(root.get(ResourceRoleEntity_.resourceId), resourceId),
				builder.equal(root.get(ResourceRoleEntity_.resourceType), resourceType),
				builder.equal(roleJoin.get(RoleEntity_.name), systemRole.name()));

		try {
			return entityManager.createQuery(query).getSingleResult() > 0;
		} catch (NoResultException exception) {
			return false;
		}
	}

	@Override
	public List<ResourceRoleEntity> findByUserIdAndResource(final long userId, final long resourceId,
			final ResourceType resourceType) {
		var builder = entityManager.getCriteriaBuilder();
		var query = builder.createQuery(ResourceRoleEntity.class);
		var root = query.from(ResourceRoleEntity.class);
		// Same role-to-user join as hasPermission but with no permission filter, so every
		// permission the user holds on the resource comes back, one row per matching link.
		var userRoleJoin = root.join(ResourceRoleEntity_.role, JoinType.INNER).join(RoleEntity_.userRoles, JoinType.INNER);

		query.select(root);

		query.where(
				builder.equal(root.get(ResourceRoleEntity_.resourceId), resourceId),
				builder.equal(root.get(ResourceRoleEntity_.resourceType), resourceType),
				builder.equal(userRoleJoin.get(UserRoleEntity_.user).get(BaseEntity_.id), userId));

		return entityManager.createQuery(query).getResultList();
	}

	@Override
	public List<ResourceRoleEntity> findByUserIdAndResources(final long userId, final Set<Long> resourceIds,
			final ResourceType resourceType, final PermissionType permissionType) {
		var builder = entityManager.getCriteriaBuilder();
		var query = builder.createQuery(ResourceRoleEntity.class);
		var root = query.from(ResourceRoleEntity.class);
		var userRoleJoin = root.join(ResourceRoleEntity_.role, JoinType.INNER).join(RoleEntity_.userRoles, JoinType.INNER);

		query.select(root);

		// Narrows to one permission type across many resources; the resourceId of each returned
		// row shows which of the given ids the user holds it on.
		query.where(
				root.get(ResourceRoleEntity_.resourceId).in(resourceIds),
				builder.equal(root.get(ResourceRoleEntity_.resourceType), resourceType),
				builder.equal(userRoleJoin.get(UserRoleEntity_.user).get(BaseEntity_.id), userId),
				builder.equal(root.get(ResourceRoleEntity_.permissionType), permissionType));

		return entityManager.createQuery(query).getResultList();
	}

}
