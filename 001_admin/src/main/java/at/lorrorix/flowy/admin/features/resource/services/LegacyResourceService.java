/*
 * Generic create, update, list, export, validate and import logic for resources of any
 * ResourceType; each call picks the JPA repository for the type through ResourceRepositoryFactory.
 * Listing and exporting go through resourceRolesSpecification, which keeps only resources whose
 * resource-role rows grant one of the user's roles access, unless the user holds SUPER_USER. Role
 * assignments are separate ResourceRoleEntity rows keyed by resource id and type, so create and
 * import save the resource before writing those rows, because the rows need its id. Create, update
 * and import write HistoryService entries, and import also refreshes the per-type cache.
 */
package at.lorrorix.flowy.admin.features.resource.services;

import at.lorrorix.flowy.admin.cache.services.CacheService;
import at.lorrorix.flowy.admin.components.ResourceRepositoryFactory;
import at.lorrorix.flowy.admin.features.history.HistoryService;
import at.lorrorix.flowy.admin.features.resource.models.ResourcesExportResult;
import at.lorrorix.flowy.admin.features.resource.models.operations.ExportOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ImportOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.LegacyCreateOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.LegacyUpdateOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ListOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ResourceRoleSpecification;
import at.lorrorix.flowy.admin.features.resource.requests.ResourceRequest;
import at.lorrorix.flowy.admin.features.role.RoleService;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.models.ResourceImportResult;
import at.lorrorix.flowy.admin.requests.SearchByNameRequest;
import at.lorrorix.flowy.core.cache.models.Cache;
import at.lorrorix.flowy.core.entities.BaseEntity;
import at.lorrorix.flowy.core.entities.BaseEntity_;
import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.entities.ResourceEntity_;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity_;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.entities.RoleEntity_;
import at.lorrorix.flowy.core.entities.UserRoleEntity_;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.history.enums.HistoryAction;
import at.lorrorix.flowy.core.models.BaseExport;
import at.lorrorix.flowy.core.models.BaseResource;
import at.lorrorix.flowy.core.models.Resource;
import at.lorrorix.flowy.core.models.ResourceExport;
import at.lorrorix.flowy.core.models.ResourceId;
import at.lorrorix.flowy.core.repositories.ResourceRepository;
import at.lorrorix.flowy.core.repositories.RoleRepository;
import at.lorrorix.flowy.core.services.ResourceRoleService;
import at.lorrorix.flowy.core.services.RoleCoreService;

import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

import static at.lorrorix.flowy.core.enums.SystemRole.ROLE_CREATOR;
import static at.lorrorix.flowy.core.enums.SystemRole.SUPER_USER;
import static at.lorrorix.flowy.core.history.enums.HistoryAction.CREATE;

@Service
@RequiredArgsConstructor
public final class LegacyResourceService {

    private final ResourceRoleService resourceRoleService;
    private final RoleCoreService roleCoreService;
    private final RoleRepository roleRepository;
    private final RoleService roleService;
    private final HistoryService historyService;
    private final PageRequestService pageRequestService;
    private final ResourceRepositoryFactory resourceRepositoryFactory;
    /**
     * Cache services by resource type; only putCache uses them, during import.
     */
    private final Map<ResourceType, CacheService<? extends Cache>> cacheServices;

    /**
     * Plain lookup in the type's repository, without the role-based filter that list and export
     * apply.
     */
    @SuppressWarnings("java:S1452")
    public Optional<? extends ResourceEntity> findById(final ResourceType resourceType, final long id) {
        return resourceRepositoryFactory.getRepository(resourceType)
                .findById(id);
    }

    public boolean existsByName(final ResourceType resourceType, final String name) {
        return resourceRepositoryFactory.getRepository(resourceType)
                .existsByName(name);
    }

    @SuppressWarnings("java:S1452")
    public Optional<? extends ResourceEntity> findByName(final ResourceType resourceType, final String name) {
        return resourceRepositoryFactory.getRepository(resourceType)
                .findByName(name);
    }

    /**
     * Returns an empty result when the id set is null or empty. Otherwise it loads the requested
     * entities the user may see, with their relations fetch-joined, and attaches each entity's
     * role rows. Every requested id that was not loaded, because it does not exist or the user
     * lacks access, goes into notExported. For example, ids {1, 2, 3} where only 1 and 3 are
     * visible give exported models for 1 and 3 and notExported {2}.
     */
    public <R extends ResourceExport, E extends ResourceEntity> ResourcesExportResult<R> export(
            final ExportOperation<R, E> operation) {
        final var result = new ResourcesExportResult<R>();

        if (operation.resourceIds() == null || operation.resourceIds().isEmpty()) {
            return result;
        }

        final ResourceRepository<E> resourceRepository = resourceRepositoryFactory.getRepository(operation.resourceType());
        final var specification = resourceRolesSpecification(new ResourceRoleSpecification<E>(operation.userId(), operation.entityClass()))
                .and(exportByIdsSpecification(operation.resourceIds()));
        final var entities = resourceRepository.findAll(specification);

        // Role rows for all requested ids come from one query and are then split per entity in
        // memory by comparing resourceId with the entity id.
        final var resourcesRoles = resourceRoleService.findByResourceIdInAndResourceType(operation.resourceIds(), operation.resourceType());
        entities.forEach(entity -> {
            final var resourceRoles = resourcesRoles.stream()
                    .filter(resourceRoleEntity -> resourceRoleEntity.getResourceId().equals(entity.getId()))
                    .collect(Collectors.toList());
            result.getExported().add(operation.resourceRolesFactory().create(entity, resourceRoles));
        });

        operation.resourceIds().forEach(id -> {
            if (entities.stream().noneMatch(e -> e.getId().equals(id))) {
                result.getNotExported().add(new ResourceId(id, operation.resourceType()));
            }
        });

        return result;
    }

    /**
     * Dry run for an import. For each resource it reports whether one with the same name exists,
     * whether the user may write it, and which unique keys clash with other stored resources. An
     * empty list returns an empty result without any repository call.
     */
    public <R extends ResourceExport, E extends ResourceEntity> List<ResourceImportResult> validate(
            final long userId, final List<R> resources, final ResourceType resourceType, final List<List<String>> uniqueKeys) {
        if (resources.isEmpty()) {
            return new ArrayList<>();
        }

        final ResourceRepository<E> resourceRepository = resourceRepositoryFactory.getRepository(resourceType);
        final var names = resources.stream().map(BaseExport::getName).collect(Collectors.toSet());
        // Existing entities are matched by name only. The role lookup below is skipped when none
        // exist, since an empty id set has nothing to match.
        final var entities = resourceRepository.findByNameIn(names);
        final var entitiesIds = entities.isEmpty() ? new HashSet<Long>() : entities.stream().map(BaseEntity::getId).collect(Collectors.toSet());
        // Loads the user's role rows for those entities, queried with PermissionType.EDIT. An
        // existing resource counts as writable only when one of these rows points at it.
        final var resourcesRoles = entitiesIds.isEmpty()
                ? new ArrayList<ResourceRoleEntity>()
                : resourceRoleService.findByUserIdAndResources(userId, entitiesIds, resourceType, PermissionType.EDIT);

        final var result = new ArrayList<ResourceImportResult>();
        // These checks depend only on the user and the type, so they run once per call rather than
        // once per resource.
        final var isSuperUser = roleCoreService.hasRole(userId, SUPER_USER);
        final var hasRoleCreator = roleCoreService.hasRole(userId, ROLE_CREATOR);
        final var canCreateResource = isSuperUser || roleService.canCreateResource(userId, resourceType);

        resources.forEach(resource -> {
            final var resourceEntityOptional = entities.stream()
                    .filter(r -> r.getName().equals(resource.getName()))
                    .findFirst();
            final var resourceImportResult = new ResourceImportResult();
            resourceImportResult.setName(resource.getName());
            resourceImportResult.setType(resourceType);

            // Role names come from the import data, and the set removes duplicates. canCreateRole
            // is true when every named role already exists or the user may create roles. For
            // example, names {A, B} with only A stored give 1 != 2, so it is false unless the user
            // has ROLE_CREATOR. This costs one role query per resource.
            final var roleNames = resource.getRoles().stream().map(resourceRole -> resourceRole.getRole().getName()).collect(Collectors.toSet());
            final var roleEntities = roleRepository.findByNameIn(roleNames);
            final var canCreateRole = roleEntities.size() == roleNames.size() || hasRoleCreator;

            // Super users may always import. Otherwise an existing resource needs an EDIT-queried
            // role row for the user, and a new one needs permission to create resources of this
            // type; both cases also need canCreateRole.
            if (resourceEntityOptional.isPresent()) {
                resourceImportResult.setIsExist(true);
                resourceImportResult.setHasPermission(
                        isSuperUser
                                || (canCreateRole && resourcesRoles.stream()
                                .anyMatch(rr -> rr.getResourceId().equals(resourceEntityOptional.get().getId())))
                );
            } else {
                resourceImportResult.setIsExist(false);
                resourceImportResult.setHasPermission(
                        isSuperUser
                                || (canCreateRole && canCreateResource)
                );
            }

            // Each unique key is a list of property names checked together, and an empty list is
            // skipped. A key is a conflict when any stored resource with a different name has
            // equal values for all of its properties. This runs one count query per key and
            // resource.
            uniqueKeys.forEach(uniqueKey -> {
                if (!uniqueKey.isEmpty() && resourceRepository.count(findByKeysSpecification(resource, uniqueKey)) > 0L) {
                    resourceImportResult.getConflicts().add(uniqueKey);
                }
            });

            result.add(resourceImportResult);
        });

        return result;
    }

    /**
     * Writes each imported resource: an existing one with the same name is updated in place,
     * otherwise a new entity from the supplier is filled. The entity is flushed before any role
     * rows are written, so a new one already has its id. Role rows for the imported roles are
     * created or overwritten, while rows for roles absent from the import stay as they are.
     */
    public <R extends ResourceExport, E extends ResourceEntity, M extends Resource> void importResources(
            final ImportOperation<R, M, E> operation) {
        final ResourceRepository<E> resourceRepository = resourceRepositoryFactory.getRepository(operation.resourceType());

        operation.resources().forEach(resourceToImport -> {
            final var resourceEntityOptional = resourceRepository.findByName(resourceToImport.getName());
            // Keeps the stored modification time from before mapping. After the flush, a changed
            // value shows the entity itself was altered and an EDIT history entry is due.
            OffsetDateTime updatedOn = null;
            if (resourceEntityOptional.isPresent()) {
                updatedOn = resourceEntityOptional.get().getModifiedOn();
            }
            // The supplier is called only when no stored resource has this name.
            final var resourceEntity = resourceEntityOptional.orElseGet(operation.entitySupplier());
            operation.resourceMapper().map(resourceToImport, resourceEntity);
            resourceRepository.saveAndFlush(resourceEntity);
            putCache(operation.resourceType(), resourceEntity);

            // For an existing resource the list starts with its stored role rows; for a new one it
            // starts empty. Rows created below are added to it, so the history snapshot and the
            // user-role check see the final set.
            final List<ResourceRoleEntity> resourceRoleEntities = resourceEntityOptional.isPresent()
                    ? resourceRoleService.findByResourceIdAndResourceType(resourceEntity.getId(), operation.resourceType())
                    : new ArrayList<>();
            resourceToImport.getRoles().forEach(resourceRoleExport -> {
                RoleEntity roleEntity;
                // Roles are resolved by name. A missing role is created with only its name, and
                // since it cannot have a row on this resource yet, a new resource-role row
                // follows.
                Optional<RoleEntity> roleOptional = roleRepository.findByName(resourceRoleExport.getRole().getName());
                Optional<ResourceRoleEntity> resourceRoleOptional = Optional.empty();
                if (roleOptional.isEmpty()) {
                    roleEntity = new RoleEntity();
                    roleEntity.setName(resourceRoleExport.getRole().getName());
                    roleRepository.save(roleEntity);
                } else {
                    roleEntity = roleOptional.get();
                    // Stored rows are searched, by role id, only when the resource existed before.
                    if (resourceEntityOptional.isPresent()) {
                        resourceRoleOptional = resourceRoleEntities.stream().filter(r -> r.getRole().getId().equals(roleEntity.getId())).findFirst();
                    }
                }
                final ResourceRoleEntity resourceRoleEntity;
                if (resourceRoleOptional.isEmpty()) {
                    resourceRoleEntity = new ResourceRoleEntity();
                    resourceRoleEntities.add(resourceRoleEntity);
                } else {
                    resourceRoleEntity = resourceRoleOptional.get();
                }
                // New and matched rows alike get all four attributes overwritten, so an imported
                // permission replaces the stored one for the same role.
                resourceRoleEntity.setResourceId(resourceEntity.getId());
                resourceRoleEntity.setResourceType(operation.resourceType());
                resourceRoleEntity.setRole(roleEntity);
                resourceRoleEntity.setPermissionType(resourceRoleExport.getPermissionType());
                resourceRoleService.save(resourceRoleEntity);
            });

            // Newly created resources get edit access for the importing user's roles
            if (resourceEntityOptional.isEmpty()) {
                // A user role is skipped when any row in the list already names it, so a
                // permission the import gave that role is kept rather than replaced by EDIT.
                operation.userRoles().forEach(roleEntity -> {
                    if (resourceRoleEntities.stream()
                            .noneMatch(resourceRoleEntity1 -> roleEntity.getName().equals(resourceRoleEntity1.getRole().getName()))) {
                        final var resourceRoleEntity = new ResourceRoleEntity();
                        resourceRoleEntity.setResourceId(resourceEntity.getId());
                        resourceRoleEntity.setResourceType(operation.resourceType());
                        resourceRoleEntity.setRole(roleEntity);
                        resourceRoleEntity.setPermissionType(PermissionType.EDIT);
                        // The instance returned by the save is added to the list, so the history
                        // snapshot includes these rows.
                        resourceRoleEntities.add(resourceRoleService.save(resourceRoleEntity));
                    }
                });
            }

            // A new resource always gets a CREATE entry. An existing one gets EDIT only when the
            // flush changed modifiedOn, with the historyFactory snapshot built over the final role
            // rows.
            if (resourceEntityOptional.isEmpty() || !resourceEntityOptional.get().getModifiedOn().equals(updatedOn)) {
                historyService.save(
                        resourceEntityOptional.isEmpty() ? CREATE : HistoryAction.EDIT,
                        operation.historyFactory().create(resourceEntity, resourceRoleEntities),
                        resourceEntity.getId(),
                        operation.resourceType(),
                        resourceEntity.getName()
                );
            }
        });
    }

    /**
     * Builds an id filter that also left-fetch-joins every field annotated OneToMany, ManyToOne or
     * OneToOne, including fields declared in superclasses, so the export factories can read
     * relations from the loaded entities. The join uses the Java field name, so each such field
     * name must also be the JPA attribute name.
     */
    public <E extends ResourceEntity> Specification<E> exportByIdsSpecification(final Set<Long> ids) {
        return (root, query, builder) -> {
            // Eagerly fetch all relations of the entity hierarchy for the export
            final var fields = getAllEntityFields(new ArrayList<>(), root.getJavaType());
            fields.forEach(field -> {
                if (field.isAnnotationPresent(OneToMany.class)
                        || field.isAnnotationPresent(ManyToOne.class)
                        || field.isAnnotationPresent(OneToOne.class)) {
                    root.fetch(field.getName(), JoinType.LEFT);
                }
            });
            return builder.and(root.get(BaseEntity_.ID).in(ids));
        };
    }

    /**
     * Access filter shared by list and export. For a SUPER_USER it adds no predicate, and and()
     * over an empty array is an always-true conjunction. For other users it inner-joins the
     * resource roles to their role and to that role's user assignments, and requires the
     * assignment's user id to equal the caller. The SUPER_USER check runs each time the
     * specification is turned into a query.
     */
    @SuppressWarnings({"ReassignedVariable", "PMD.UselessParentheses"})
    public <E extends ResourceEntity> Specification<E> resourceRolesSpecification(
            final ResourceRoleSpecification<E> resourceRoleSpecification) {
        return (root, query, builder) -> {
            final var predicates = new ArrayList<Predicate>();

            if (!roleCoreService.hasRole(resourceRoleSpecification.getUserId(), SUPER_USER)) {
                final var resourceRolesJoin = root.join("resourceRoles", JoinType.INNER);
                final var userRoleJoin = resourceRolesJoin.join(ResourceRoleEntity_.ROLE, JoinType.INNER)
                        .join(RoleEntity_.USER_ROLES, JoinType.INNER);

                predicates.add(
                        builder.equal(userRoleJoin.get(UserRoleEntity_.USER).get(BaseEntity_.ID), resourceRoleSpecification.getUserId())
                );

                // When a permission type is set, the row's permission must equal any value
                // returned by preparePermissions for that type. Without one, any permission on a
                // matching role grants access.
                if (Objects.nonNull(resourceRoleSpecification.getPermissionType())) {
                    final var orPredicates = new ArrayList<Predicate>();
                    resourceRoleService.preparePermissions(resourceRoleSpecification.getPermissionType())
                            .forEach(permission -> orPredicates.add(
                                            builder.equal(resourceRolesJoin.get(ResourceRoleEntity_.PERMISSION_TYPE), permission)
                                    )
                            );
                    predicates.add(builder.or(orPredicates.toArray(new Predicate[0])));
                }
            }

            return builder.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Pages the resources the user may see by combining the access filter, the name filter and an
     * optional extra specification with and. The page request is derived from the model class and
     * the request, and each entity is mapped through the operation's factory.
     */
    public <M extends BaseResource, E extends ResourceEntity> PageResponse<M> list(final ListOperation<M, E> listOperation) {
        final var pageRequest = pageRequestService.getPageRequest(listOperation.getModelClass(), listOperation.getRequest());

        final var baseSpecification = resourceRolesSpecification(new ResourceRoleSpecification<E>(listOperation.getUserId(),
                listOperation.getEntityClass()))
                .and(listSpecification(listOperation.getRequest()));

        final var specification = listOperation.getAdditionalSpecification() == null
                ? baseSpecification
                : baseSpecification.and(listOperation.getAdditionalSpecification());

        final ResourceRepository<E> resourceRepository = resourceRepositoryFactory.getRepository(listOperation.getResourceType());
        final var page = resourceRepository.findAll(specification, pageRequest);

        return new PageResponse<>(
                page.map(e -> listOperation.getResourceFactory().create(e))
        );
    }

    /**
     * Loads the entity or throws HttpNotFoundException, applies the request to it, updates the
     * role rows from the request's roles, and runs the optional instructions before the flush. An
     * EDIT history entry is written when modifiedOn changed on flush or the role update reports a
     * change. The entry holds the historyFactory snapshot if one is set, otherwise the returned
     * model.
     */
    public <R extends ResourceRequest, M extends BaseResource, E extends ResourceEntity> M update(
            final LegacyUpdateOperation<R, M, E> operation) {

        final ResourceRepository<E> resourceRepository = resourceRepositoryFactory.getRepository(operation.getResourceType());
        final var resourceEntity = resourceRepository
                .findById(operation.getId())
                .orElseThrow(() -> new HttpNotFoundException(operation.getResourceType(), operation.getId()));

        // Captured before mapping, to be compared once the flush has run.
        final var updatedOn = resourceEntity.getModifiedOn();
        operation.getResourceMapper().map(operation.getRequest(), resourceEntity);

        final var resourceRelationUpdates =
                resourceRoleService.update(operation.getId(), operation.getResourceType(), operation.getRequest().getRoles());

        if (operation.getInstructions() != null) {
            operation.getInstructions().execute();
        }

        resourceRepository.saveAndFlush(resourceEntity);

        final var resource = operation.getResponseFactory().create(resourceEntity, resourceRelationUpdates.getResourceRelations());
        if (!resourceEntity.getModifiedOn().equals(updatedOn) || resourceRelationUpdates.isUpdated()) {
            final var history = operation.getHistoryFactory() == null
                    ? resource
                    : operation.getHistoryFactory().create(resourceEntity, resourceRelationUpdates.getResourceRelations());

            historyService.save(HistoryAction.EDIT, history, operation.getId(), operation.getResourceType(), resourceEntity.getName());
        }

        return resource;
    }

    /**
     * Maps the request onto the operation's new entity and saves it first, so its id exists for
     * the role rows inserted next. The optional instructions run after the roles are inserted. A
     * CREATE history entry is always written, using the historyFactory snapshot or, without one,
     * the returned model.
     */
    public <R extends ResourceRequest, M extends BaseResource, E extends ResourceEntity> M create(
            final LegacyCreateOperation<R, M, E> operation) {
        operation.getResourceMapper().map(operation.getRequest(), operation.getEntity());

        final ResourceRepository<E> resourceRepository = resourceRepositoryFactory.getRepository(operation.getResourceType());
        resourceRepository.save(operation.getEntity());

        final var resourceRoles = resourceRoleService.insert(
                operation.getEntity().getId(),
                operation.getResourceType(),
                operation.getRequest().getRoles()
        );

        if (operation.getInstructions() != null) {
            operation.getInstructions().execute();
        }

        final var resource = operation.getResponseFactory().create(operation.getEntity(), resourceRoles);
        final var history = operation.getHistoryFactory() == null
                ? resource
                : operation.getHistoryFactory().create(operation.getEntity(), resourceRoles);

        historyService.save(CREATE, history, operation.getEntity().getId(), operation.getResourceType(), operation.getEntity().getName());

        return resource;
    }

    /**
     * Case-insensitive substring match on name: a search for "Foo" becomes lower(name) like
     * '%foo%'. A null name adds no predicate, so every row passes.
     */
    private <E extends ResourceEntity> Specification<E> listSpecification(final SearchByNameRequest searchRequest) {
        return (root, criteriaQuery, criteriaBuilder) -> {
            final var predicates = new ArrayList<Predicate>();

            if (searchRequest.getName() != null) {
                predicates.add(
                        criteriaBuilder.like(criteriaBuilder.lower(root.get(ResourceEntity_.NAME)),
                                "%" + searchRequest.getName().toLowerCase() + "%")
                );
            }

            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Appends the declared fields of the class, then of each superclass, to the given list and
     * returns that same list. The recursion stops when getSuperclass returns null after Object.
     */
    private List<Field> getAllEntityFields(final List<Field> fields, final Class<?> entityClass) {
        fields.addAll(Arrays.asList(entityClass.getDeclaredFields()));
        if (entityClass.getSuperclass() != null) {
            getAllEntityFields(fields, entityClass.getSuperclass());
        }
        return fields;
    }

    // Matches other resources (by a different name) sharing the same values for all given unique key fields
    private <M extends ResourceExport, E extends ResourceEntity> Specification<E> findByKeysSpecification(
            final M resource, final List<String> uniqueKey) {
        // Each property name is used both as an entity attribute path and as a bean property read
        // from the export object, so it must exist on both. The name inequality keeps a resource
        // from conflicting with its own stored copy. For example, key [code] for resource X with
        // code C1 matches stored rows with code C1 and any name other than X.
        return (root, query, builder) -> {
            final var uniqueKeyPredicates = new ArrayList<Predicate>();
            uniqueKey.forEach(field -> uniqueKeyPredicates.add(builder.equal(root.get(field), readProperty(field, resource))));

            return builder.and(
                    builder.notEqual(root.get(ResourceEntity_.NAME), readProperty("name", resource)),
                    builder.and(uniqueKeyPredicates.toArray(new Predicate[0]))
            );
        };
    }

    /**
     * Reads a bean property through its getter. The two-argument PropertyDescriptor constructor
     * needs both a standard getter and setter and throws IntrospectionException otherwise;
     * SneakyThrows rethrows that, and any invocation failure, without declaring them.
     */
    @SneakyThrows
    private Object readProperty(final String property, final Object instance) {
        final var propertyDescriptor = new PropertyDescriptor(property, instance.getClass());
        final var readMethod = propertyDescriptor.getReadMethod();
        return readMethod.invoke(instance);
    }

    /**
     * A type with no registered cache service is skipped without error.
     */
    private <E extends ResourceEntity> void putCache(@NonNull final ResourceType resourceType, @NonNull final E entity) {
        final var cacheService = cacheServices.get(resourceType);

        if (cacheService != null) {
            cacheService.put(entity);
        }
    }
}
