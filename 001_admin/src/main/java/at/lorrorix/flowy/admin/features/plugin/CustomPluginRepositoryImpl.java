/*
 * Builds Criteria API queries for the plugin list and its total count, sharing one predicate
 * builder so both apply identical filters. The filters are an optional permission-type restriction
 * on the plugin's resource roles, optional status equality, and an optional case-insensitive name
 * substring. Unless the user holds the SUPER_USER system role, rows are also restricted to
 * resource roles whose role is assigned to that user. Because these filters join a set of roles,
 * one plugin can match several rows, which the list removes by grouping and the count by counting
 * distinct ids.
 */
package at.lorrorix.flowy.admin.features.plugin;

import at.lorrorix.flowy.admin.features.plugin.models.Plugin;
import at.lorrorix.flowy.admin.features.resource.requests.ResourceSearchRequest;
import at.lorrorix.flowy.core.entities.BaseEntity_;
import at.lorrorix.flowy.core.entities.CreatableEntity_;
import at.lorrorix.flowy.core.entities.UpdatableEntity_;
import at.lorrorix.flowy.core.entities.PluginEntity;
import at.lorrorix.flowy.core.entities.PluginEntity_;
import at.lorrorix.flowy.core.entities.ResourceEntity_;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity_;
import at.lorrorix.flowy.core.entities.ResourceStatusEntity_;
import at.lorrorix.flowy.core.entities.RoleEntity_;
import at.lorrorix.flowy.core.entities.UserRoleEntity_;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.repositories.UserRoleRepository;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.criteria.AbstractQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.SetJoin;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.query.QueryUtils;
import org.springframework.stereotype.Repository;

@RequiredArgsConstructor
@Repository
class CustomPluginRepositoryImpl implements CustomPluginRepository {

	private final EntityManager entityManager;
	private final UserRoleRepository userRoleRepository;
	private final ResourceRoleService resourceRoleService;

	@Override
	public List<Plugin> getPlugins(final long userId, final ResourceSearchRequest request) {
		var builder = entityManager.getCriteriaBuilder();

		var query = builder.createQuery(Plugin.class);
		var root = query.from(PluginEntity.class);

		// Projects each row straight into the Plugin constructor, so the five selected columns
		// must stay in the order of its parameters.
		query.select(builder.construct(
				Plugin.class,
				root.get(BaseEntity_.id),
				root.get(ResourceEntity_.name),
				root.get(CreatableEntity_.createdOn),
				root.get(UpdatableEntity_.modifiedOn),
				root.get(ResourceStatusEntity_.status)
		));

		var predicates = prepareSearchPredicates(userId, query, request, root, builder);
		query.where(builder.and(predicates.toArray(new Predicate[0])));

		// Groups by every selected column, which collapses the duplicate rows produced by the
		// resource-role join. This also covers a super user filtering by permission type, where
		// distinct is never set.
		query.groupBy(
				root.get(BaseEntity_.id),
				root.get(ResourceEntity_.name),
				root.get(CreatableEntity_.createdOn),
				root.get(UpdatableEntity_.modifiedOn),
				root.get(ResourceStatusEntity_.status)
		);

		// Sorts by the requested field and direction, then by id ascending as a tie-breaker so
		// that page boundaries are stable when values repeat.
		var orders = QueryUtils.toOrders(Sort.by(
				new Sort.Order(request.getOrderDirection(), request.getOrderField()),
				Sort.Order.asc("id")),
				root,
				builder
		);
		query.orderBy(orders);

		// Pages are 1-based: page 3 with size 20 skips 40 rows and returns rows 41 to 60.
		return entityManager.createQuery(query).setMaxResults(request.getSize())
				.setFirstResult((request.getPage() - 1) * request.getSize()).getResultList();
	}

	@Override
	public long getPluginCount(final long userId, final ResourceSearchRequest request) {
		var builder = entityManager.getCriteriaBuilder();

		var query = builder.createQuery(Long.class);
		var root = query.from(PluginEntity.class);

		// Counts distinct ids, so a plugin matched through several role rows is counted once, in
		// line with the grouped list.
		query.select(builder.countDistinct(root.get(BaseEntity_.id)));

		var predicates = prepareSearchPredicates(userId, query, request, root, builder);
		query.where(builder.and(predicates.toArray(new Predicate[0])));

		return entityManager.createQuery(query).getSingleResult();
	}

	private <T> List<Predicate> prepareSearchPredicates(
			final long userId,
			final CriteriaQuery<T> query,
			final ResourceSearchRequest request,
			final Root<PluginEntity> root, final CriteriaBuilder builder
	) {
		var predicates = prepareRolesPredicates(userId, query, request, root, builder);

		if (request.getStatus() != null) {
			predicates.add(builder.equal(root.get(ResourceStatusEntity_.status), request.getStatus()));
		}

		if (request.getName() != null) {
			// Substring match on lower-cased values: the name "Mail" becomes the pattern "%mail%",
			// which also matches "Gmail Sender".
			predicates.add(builder.like(
					builder.lower(root.get(ResourceEntity_.name)),
					"%" + request.getName().toLowerCase() + "%")
			);
		}

		return predicates;
	}

	private <T> List<Predicate> prepareRolesPredicates(
			final long userId,
			final AbstractQuery<T> query,
			final ResourceSearchRequest request,
			final Root<PluginEntity> root,
			final CriteriaBuilder builder
	) {
		var predicates = new ArrayList<Predicate>();
		SetJoin<PluginEntity, ResourceRoleEntity> resourceRoleJoin = null;

		if (request.getPermissionType() != null) {
			// The join is kept in resourceRoleJoin so that a later user restriction applies to the
			// same role row as the permission filter.
			resourceRoleJoin = root.join(PluginEntity_.resourceRoles);
			predicates.add(
					resourceRoleJoin
							.get(ResourceRoleEntity_.permissionType)
							.in(resourceRoleService.preparePermissions(request.getPermissionType()))
			);
		}

		// Super users skip the following user restriction entirely and see every plugin that
		// passes the other filters.
		if (!userRoleRepository.existsByUserIdAndRoleName(
				userId,
				SystemRole.SUPER_USER.name()
		)) {
			query.distinct(true);

			// The permission join is reused rather than joined again. A second join would let the
			// permission and the user membership match different role rows of the same plugin.
			if (resourceRoleJoin == null) {
				resourceRoleJoin = root.join(PluginEntity_.resourceRoles);
			}

			// Both joins are inner joins, so plugins with no role assigned to the user are dropped
			// entirely.
			var processUserRoleJoin = resourceRoleJoin
					.join(ResourceRoleEntity_.role, JoinType.INNER)
					.join(RoleEntity_.userRoles, JoinType.INNER);
			predicates.add(builder.equal(processUserRoleJoin.get(UserRoleEntity_.user).get(BaseEntity_.id), userId));
		}

		return predicates;
	}
}
