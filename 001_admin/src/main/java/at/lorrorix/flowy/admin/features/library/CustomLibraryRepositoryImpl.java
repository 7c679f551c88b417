/*
 * Implements the library list and count queries with the JPA Criteria API. Both methods build a
 * fresh query over LibraryEntity and use the same predicate builder, so a page and its total apply
 * identical status, type, name, permission and role filters. Users without the super user role are
 * limited to libraries linked through a resource role to a role they hold. That limit needs joins
 * and de-duplication; super users see all libraries.
 */
package at.lorrorix.flowy.admin.features.library;

import at.lorrorix.flowy.admin.features.library.models.Library;
import at.lorrorix.flowy.admin.features.library.requests.LibrariesRequest;
import at.lorrorix.flowy.core.entities.BaseEntity_;
import at.lorrorix.flowy.core.entities.CreatableEntity_;
import at.lorrorix.flowy.core.entities.UpdatableEntity_;
import at.lorrorix.flowy.core.entities.LibraryEntity;
import at.lorrorix.flowy.core.entities.LibraryEntity_;
import at.lorrorix.flowy.core.entities.ResourceEntity_;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity_;
import at.lorrorix.flowy.core.entities.ResourceStatusEntity_;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.entities.RoleEntity_;
import at.lorrorix.flowy.core.entities.UserRoleEntity;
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
import jakarta.persistence.criteria.Selection;
import jakarta.persistence.criteria.SetJoin;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.query.QueryUtils;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class CustomLibraryRepositoryImpl implements CustomLibraryRepository {
    private final EntityManager entityManager;
    /**
     * Checked on every query build to find out whether the user holds the super user role.
     */
    private final UserRoleRepository userRoleRepository;
    /**
     * Turns the requested permission type into the collection of permission types matched with IN.
     */
    private final ResourceRoleService resourceRoleService;

    /**
     * Returns one page of Library rows. It selects six columns through the Library constructor,
     * applies the filters and grouping, orders by the requested field and then id, and pages by
     * offset.
     */
    @Override
    public List<Library> getLibraries(
            final long userId,
            final LibrariesRequest request
    ) {
        final CriteriaBuilder builder = entityManager.getCriteriaBuilder();

        final CriteriaQuery<Library> query = builder.createQuery(Library.class);
        final Root<LibraryEntity> root = query.from(LibraryEntity.class);
        // Selection order must match a Library constructor taking id, name, created, modified,
        // status and type.
        query.select(builder.construct(
                Library.class,
                new Selection[]{
                        root.get(BaseEntity_.id),
                        root.get(ResourceEntity_.name),
                        root.get(CreatableEntity_.createdOn),
                        root.get(UpdatableEntity_.modifiedOn),
                        root.get(ResourceStatusEntity_.status),
                        root.get(LibraryEntity_.type)
                }
        ));
        final List<Predicate> predicates = prepareSearchPredicates(
                userId,
                query,
                request,
                root,
                builder
        );
        query.where(builder.and(predicates.toArray(new Predicate[0])));

        // Grouping by every selected column collapses the duplicate rows produced when the
        // resource role join matches several roles for one library.
        query.groupBy(
                root.get(BaseEntity_.id),
                root.get(ResourceEntity_.name),
                root.get(CreatableEntity_.createdOn),
                root.get(UpdatableEntity_.modifiedOn),
                root.get(ResourceStatusEntity_.status),
                root.get(LibraryEntity_.type));

        // The id tiebreaker keeps the order stable when the requested field has equal values, so
        // offset pages neither overlap nor skip rows. QueryUtils resolves the field name as a path
        // on the root.
        query.orderBy(QueryUtils.toOrders(Sort.by(
                                new org.springframework.data.domain.Sort.Order(request.getOrderDirection(), request.getOrderField()),
                                Sort.Order.asc("id")
                        ), root,
                        builder));
        // The page number is one-based: page 3 with size 20 gives first result 40 and at most 20
        // rows.
        return entityManager.createQuery(query)
                .setMaxResults(request.getSize())
                .setFirstResult((request.getPage() - 1) * request.getSize())
                .getResultList();
    }

    /**
     * Counts distinct library ids under the same predicates, so joined role rows do not inflate
     * the total.
     */
    @Override
    public long getLibraryCount(
            final long userId,
            final LibrariesRequest request
    ) {
        final CriteriaBuilder builder = entityManager.getCriteriaBuilder();
        final CriteriaQuery<Long> query = builder.createQuery(Long.class);
        final Root<LibraryEntity> root = query.from(LibraryEntity.class);
        query.select(builder.countDistinct(
                root.get(BaseEntity_.id)
        ));
        final List<Predicate> predicates = prepareSearchPredicates(
                userId,
                query,
                request,
                root,
                builder
        );
        query.where(builder.and(predicates.toArray(new Predicate[0])));
        return entityManager.createQuery(query).getSingleResult();
    }

    /**
     * Starts from the role predicates, which may add joins to root, then appends optional status,
     * type and name filters. A null field adds nothing.
     */
    private <T> List<Predicate> prepareSearchPredicates(
            final long userId,
            final CriteriaQuery<T> query,
            final LibrariesRequest request,
            final Root<LibraryEntity> root,
            final CriteriaBuilder builder) {
        final List<Predicate> predicates = prepareRolesPredicates(
                userId,
                query,
                request,
                root,
                builder
        );
        if (request.getStatus() != null) {
            predicates.add(builder.equal(root.get(ResourceStatusEntity_.STATUS), request.getStatus()));
        }
        if (request.getType() != null) {
            predicates.add(builder.equal(root.get(LibraryEntity_.TYPE), request.getType()));
        }
        if (request.getName() != null) {
            // Lowercases both sides and wraps the text in %, so "Core" matches "mycore-lib".
            predicates.add(builder.like(builder.lower(root.get(ResourceEntity_.NAME)),
                    "%" + request.getName().toLowerCase() + "%"
                            ));
        }
        return predicates;
    }

    /**
     * The resource role join is created at most once and then reused, so the permission filter and
     * the user filter apply to the same resource role row.
     */
    private <T> List<Predicate> prepareRolesPredicates(
            final long userId,
            final AbstractQuery<T> query,
            final LibrariesRequest request,
            final Root<LibraryEntity> root,
            final CriteriaBuilder builder
    ) {
        final ArrayList<Predicate> predicates = new ArrayList<>();
        SetJoin<LibraryEntity, ResourceRoleEntity> resourceRoleJoin = null;
        if (request.getPermissionType() != null) {
            // This is an inner join, so libraries with no resource roles drop out whenever a
            // permission type is requested.
            resourceRoleJoin = root.join(LibraryEntity_.resourceRoles);
            predicates.add(resourceRoleJoin.get(ResourceRoleEntity_.PERMISSION_TYPE)
                    .in(resourceRoleService.preparePermissions(request.getPermissionType())));
        }
        // non-super users only see libraries granted to one of their roles
        if (!userRoleRepository.existsByUserIdAndRoleName(userId, SystemRole.SUPER_USER.name())) {
            // Keeps a library from appearing once for each matching user role.
            query.distinct(true);
            if (resourceRoleJoin == null) {
                resourceRoleJoin = root.join(LibraryEntity_.resourceRoles);
            }
            // Walks from resource role to role to user role with inner joins and keeps only rows
            // whose user is the caller.
            SetJoin<RoleEntity, UserRoleEntity> processUserRoleJoin = resourceRoleJoin.join(ResourceRoleEntity_.role,
                            JoinType.INNER)
                    .join(RoleEntity_.userRoles, JoinType.INNER);
            predicates.add(builder.equal(processUserRoleJoin.get(UserRoleEntity_.user).get(BaseEntity_.id), userId));
        }
        return predicates;
    }
}
