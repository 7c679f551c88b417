/*
 * Checks whether a user holds at least one of a set of role names. It counts the user's user-role
 * links whose joined role has a name in the set. Only names are compared, so a role counts
 * whatever its system flag.
 */
package at.lorrorix.flowy.core.repositories.custom.impl;

import at.lorrorix.flowy.core.entities.BaseEntity_;
import at.lorrorix.flowy.core.entities.RoleEntity_;
import at.lorrorix.flowy.core.entities.UserRoleEntity;
import at.lorrorix.flowy.core.entities.UserRoleEntity_;
import at.lorrorix.flowy.core.repositories.custom.CustomUserRoleRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.criteria.JoinType;

import java.util.Set;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class CustomUserRoleRepositoryImpl implements CustomUserRoleRepository {

	private final EntityManager entityManager;

	@Override
	public boolean hasRoles(final long userId, final Set<String> roles) {
		var builder = entityManager.getCriteriaBuilder();
		var criteriaQuery = builder.createQuery(Long.class);
		var root = criteriaQuery.from(UserRoleEntity.class);
		var roleJoin = root.join(UserRoleEntity_.role, JoinType.INNER);

		criteriaQuery.select(builder.count(root.get(BaseEntity_.id)));

		criteriaQuery.where(
				builder.equal(root.get(UserRoleEntity_.user).get(BaseEntity_.id), userId),
				roleJoin.get(RoleEntity_.name).in(roles));

		try {
			// The count arrives as one row even at zero, so the catch only covers a missing row.
			// Several matching roles give a count above one, which still yields true.
			return entityManager.createQuery(criteriaQuery).getSingleResult() > 0;
		} catch (NoResultException exception) {
			return false;
		}
	}

}
