/*
 * Loads the roles held by a user. Each query starts from the user-role link entity and selects the
 * joined role, so the user filter runs on the link's user id. One method keeps only roles whose
 * system flag is false; the other returns every linked role.
 */
package at.lorrorix.flowy.core.repositories.custom.impl;

import at.lorrorix.flowy.core.entities.BaseEntity_;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.entities.RoleEntity_;
import at.lorrorix.flowy.core.entities.UserRoleEntity;
import at.lorrorix.flowy.core.entities.UserRoleEntity_;
import at.lorrorix.flowy.core.repositories.custom.CustomRoleRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.criteria.JoinType;

import java.util.List;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class CustomRoleRepositoryImpl implements CustomRoleRepository {

	private final EntityManager entityManager;

	@Override
	public List<RoleEntity> findNotSystemRolesByUserId(final long userId) {
		var builder = entityManager.getCriteriaBuilder();
		var query = builder.createQuery(RoleEntity.class);
		var root = query.from(UserRoleEntity.class);
		var roleJoin = root.join(UserRoleEntity_.role, JoinType.INNER);

		// Selecting the join instead of the root turns each matching user-role row into its role
		// entity; a user with no links gets an empty list.
		query.select(roleJoin);

		query.where(
				builder.equal(root.get(UserRoleEntity_.user).get(BaseEntity_.id), userId),
				builder.equal(roleJoin.get(RoleEntity_.isSystem), false));

		return entityManager.createQuery(query).getResultList();
	}

	@Override
	public List<RoleEntity> findByUserId(final long userId) {
		var builder = entityManager.getCriteriaBuilder();
		var query = builder.createQuery(RoleEntity.class);
		var root = query.from(UserRoleEntity.class);
		var roleJoin = root.join(UserRoleEntity_.role, JoinType.INNER);

		query.select(roleJoin);
		query.where(builder.equal(root.get(UserRoleEntity_.user).get(BaseEntity_.id), userId));

		return entityManager.createQuery(query).getResultList();
	}

}
