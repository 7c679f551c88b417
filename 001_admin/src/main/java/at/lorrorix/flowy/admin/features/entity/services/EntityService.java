/*
 * Manages user-defined data entities for the admin side: it validates create and update requests
 * against the chosen process credential, maps them onto the stored entity, and keeps the entity's
 * resource roles, system permission roles and relations to other entities in step. Create and
 * update share one path (validateRequest, then map, then roles and relations), and a relation
 * request may carry a nested entity request, which recurses into create or update. Export, import
 * validation and import wrap the generic resource services and add entity checks for relation
 * targets, credentials and roles. Enable, disable, delete and list are built as operation objects
 * and passed to the shared resource services.
 */
package at.lorrorix.flowy.admin.features.entity.services;

import at.lorrorix.flowy.admin.features.entity.models.CreatedEntityAndRoles;
import at.lorrorix.flowy.admin.features.entity.models.Entity;
import at.lorrorix.flowy.core.models.exports.EntityExport;
import at.lorrorix.flowy.admin.features.entity.models.EntityWithPermissionRoles;
import at.lorrorix.flowy.admin.features.entity.models.EntityWithUsages;
import at.lorrorix.flowy.admin.features.entity.models.PersistenceInfo;
import at.lorrorix.flowy.admin.features.entity.models.UpdatedEntity;
import at.lorrorix.flowy.admin.features.entity.persistance.EntityPersistence;
import at.lorrorix.flowy.admin.features.entity.persistance.SystemResourceService;
import at.lorrorix.flowy.admin.features.entity.repositories.EntityRepository;
import at.lorrorix.flowy.admin.features.entity.repositories.RelationEntityRepository;
import at.lorrorix.flowy.admin.features.entity.requests.EntityFieldRequest;
import at.lorrorix.flowy.admin.features.entity.requests.EntityRequest;
import at.lorrorix.flowy.admin.features.entity.requests.SystemPermissionSearchRequest;
import at.lorrorix.flowy.admin.features.history.HistoryService;
import at.lorrorix.flowy.admin.features.process_credential.ProcessCredentialAdminRepository;
import at.lorrorix.flowy.core.models.exports.ProcessCredentialExport;
import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.admin.features.resource.models.ResourcesExportResult;
import at.lorrorix.flowy.admin.features.resource.models.operations.DeleteOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.DisableOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.EnableOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ExportOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ListOperation;
import at.lorrorix.flowy.admin.features.resource.requests.ResourceSearchRequest;
import at.lorrorix.flowy.admin.features.resource.services.LegacyResourceService;
import at.lorrorix.flowy.admin.features.resource.services.PageRequestService;
import at.lorrorix.flowy.admin.features.resource.services.Resource;
import at.lorrorix.flowy.admin.features.resource.services.ResourceDeleterService;
import at.lorrorix.flowy.admin.features.resource.services.ResourceService;
import at.lorrorix.flowy.admin.features.validation_rule.ValidationRuleAdminRepository;
import at.lorrorix.flowy.admin.functions.ResourceRolesFactory;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.models.ResourceImportResult;
import at.lorrorix.flowy.admin.models.ResourceStatus;
import at.lorrorix.flowy.core.entities.ProcessCredentialEntity;
import at.lorrorix.flowy.core.entities.ProcessEntity;
import at.lorrorix.flowy.core.entities.ResourceEntity_;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity_;
import at.lorrorix.flowy.core.entities.ResourceStatusEntity_;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;
import at.lorrorix.flowy.core.entity.entities.FlowyRelationEntity;
import at.lorrorix.flowy.core.entity.enums.RelationType;
import at.lorrorix.flowy.core.entity.models.FlowyEntityField;
import at.lorrorix.flowy.core.entity.models.SystemPermissionRole;
import at.lorrorix.flowy.core.entity_system_permission_role.EntitySystemPermissionRoleEntity;
import at.lorrorix.flowy.core.entity_system_permission_role.EntitySystemPermissionRoleRepository;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.history.enums.HistoryAction;
import at.lorrorix.flowy.core.models.FlowyId;
import at.lorrorix.flowy.core.models.ResourceName;
import at.lorrorix.flowy.core.models.ResourceRelationUpdates;
import at.lorrorix.flowy.core.models.SystemPermissionRoleExport;
import at.lorrorix.flowy.core.repositories.ProcessRepository;
import at.lorrorix.flowy.core.repositories.RoleRepository;
import at.lorrorix.flowy.core.repositories.TriggerRestRepository;
import at.lorrorix.flowy.core.repositories.UserRoleRepository;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static at.lorrorix.flowy.core.entity.enums.EntityDataType.BIGINT;
import static at.lorrorix.flowy.core.entity.enums.EntityDataType.BOOLEAN;
import static at.lorrorix.flowy.core.entity.enums.EntityDataType.DOUBLE;
import static at.lorrorix.flowy.core.entity.enums.EntityDataType.FLOAT;
import static at.lorrorix.flowy.core.entity.enums.EntityDataType.INTEGER;
import static at.lorrorix.flowy.core.entity.enums.EntityDataType.JSON;
import static at.lorrorix.flowy.core.entity.enums.EntityDataType.TIMESTAMP;
import static at.lorrorix.flowy.core.entity.enums.EntityDataType.VARCHAR;
import static at.lorrorix.flowy.core.entity.enums.MatchingPattern.BETWEEN;
import static at.lorrorix.flowy.core.entity.enums.MatchingPattern.EXACT;
import static at.lorrorix.flowy.core.entity.enums.SearchType.NO;
import static at.lorrorix.flowy.core.enums.PermissionType.EDIT;
import static at.lorrorix.flowy.core.enums.PermissionType.USE;
import static at.lorrorix.flowy.core.enums.ProcessCredentialType.AWS;
import static at.lorrorix.flowy.core.enums.ProcessCredentialType.JDBC;
import static at.lorrorix.flowy.core.enums.ProcessCredentialType.MONGODB;
import static at.lorrorix.flowy.core.enums.ResourceType.PROCESS_CREDENTIAL;
import static at.lorrorix.flowy.core.enums.SystemRole.ROLE_CREATOR;
import static at.lorrorix.flowy.core.enums.SystemRole.SUPER_USER;
import static java.util.Objects.nonNull;

@Service
@Transactional
@RequiredArgsConstructor
public class EntityService implements Resource<EntityExport> {

    /**
     * Used as the type for role rows, history records, not-found errors and USE permission checks,
     * so every lookup in this class is scoped to entities.
     */
    private static final ResourceType RESOURCE_TYPE = ResourceType.ENTITY;

    private final EntityRepository entityRepository;

    private final RelationEntityRepository relationEntityRepository;

    private final ProcessCredentialAdminRepository processCredentialRepository;

    private final ProcessRepository processRepository;

    private final TriggerRestRepository triggerRestRepository;

    private final ValidationRuleAdminRepository validationRuleRepository;

    private final RoleRepository roleRepository;

    private final UserRoleRepository userRoleRepository;

    private final EntitySystemPermissionRoleRepository entitySystemPermissionRoleRepository;

    private final LegacyResourceService legacyResourceService;

    private final ResourceService resourceService;

    private final ResourceRoleService resourceRoleService;

    private final ResourceDeleterService resourceDeleterService;

    private final HistoryService historyService;

    private final SystemResourceService systemResourceService;

    private final PageRequestService pageRequestService;

    private final ObjectMapper objectMapper;

    /**
     * Persistence strategies keyed by credential type. findById and validateUpdateDataTypes pick
     * the one that matches a credential's type to ask whether the entity's storage exists, whether
     * it holds data, and whether stored values fit a narrower numeric type.
     */
    private final Map<ProcessCredentialType, EntityPersistence> persistence;

    /**
     * Saves the entity and its resource roles, links its relations (which may create or update
     * related entities recursively), and writes one CREATE history record. System permission roles
     * are written only when the request has a non-empty set; a null or empty set records none.
     */
    public ResourceStatus create(final EntityRequest entityRequest, final long userId) {
        var flowyEntity = createFlowyEntity(entityRequest);
        var roles = resourceRoleService.insert(flowyEntity.getId(), RESOURCE_TYPE, entityRequest.getRoles());
        var systemPermissionRole = entityRequest.getSystemPermissionRoles();

        // Relations are linked after the entity is saved because each relation row points at the
        // saved entity.
        createRelations(entityRequest, flowyEntity, userId);

        // The system permission rows are created while the history arguments are evaluated, so the
        // history snapshot holds the saved rows. A null or empty request set skips any database
        // write.
        saveHistory(
            flowyEntity,
            roles,
            systemPermissionRole == null || systemPermissionRole.isEmpty() ? List.of()
                : createEntityRoles(flowyEntity.getId(), systemPermissionRole),
            HistoryAction.CREATE
        );

        return new ResourceStatus(flowyEntity, roles);
    }

    /**
     * Works like create, but it ignores any system permission roles in the request and returns the
     * saved entity with its resource roles rather than a status.
     */
    public CreatedEntityAndRoles createFromPersistence(final EntityRequest entityRequest, final long userId) {
        final var flowyEntity = createFlowyEntity(entityRequest);
        var roles = resourceRoleService.insert(flowyEntity.getId(), RESOURCE_TYPE, entityRequest.getRoles());

        createRelations(entityRequest, flowyEntity, userId);

        saveHistory(flowyEntity, roles, List.of(), HistoryAction.CREATE);

        return new CreatedEntityAndRoles(flowyEntity, roles);
    }

    /**
     * Rejects the request if it is invalid, if the entity is unknown, if a credential change would
     * break entities that relate to this one, or if a field type change does not fit the existing
     * storage. It then overwrites fields, roles, system permission roles and relations. History is
     * written and the version raised only when at least one of those actually changed.
     */
    public ResourceStatus update(final long id, final EntityRequest entityRequest, final long userId) {
        validateRequest(entityRequest);

        var flowyEntity = entityRepository.findById(id)
            .orElseThrow(() -> new HttpNotFoundException(RESOURCE_TYPE, id));

        // Must run before map, which replaces the credential name on the entity. The check
        // compares the new credential's type with the credentials of the entities that point at
        // this one.
        checkUpdateCredential(entityRequest.getCredentialId(), flowyEntity.getId());
        // Compares the requested field types with the stored fields, so it has to run while the
        // entity still holds its old field list, before map overwrites it.
        validateUpdateDataTypes(entityRequest, flowyEntity);
        map(entityRequest, flowyEntity);

        // Captured before the flush. If the value differs after saveAndFlush, the entity's own row
        // was written, and that is one of the four signals for an EDIT record.
        final var updatedOn = flowyEntity.getModifiedOn();
        final var resourceRoles = resourceRoleService.update(id, RESOURCE_TYPE, entityRequest.getRoles());
        // Left out (may be null), like on create, it means none.
        var entityRoles = updateEntityRoles(id, Objects.requireNonNullElse(entityRequest.getSystemPermissionRoles(), Set.of()));
        boolean isUpdateRelations = updateRelations(entityRequest, flowyEntity, userId);

        // The flush forces the row write now, so getModifiedOn below shows whether the entity's
        // columns changed.
        entityRepository.saveAndFlush(flowyEntity);

        // Any one source of change is enough. For example, if only a resource role was added,
        // resourceRoles.isUpdated() is true and an EDIT record is written even though modifiedOn
        // is unchanged.
        if (!flowyEntity.getModifiedOn().equals(updatedOn)
            || resourceRoles.isUpdated()
            || isUpdateRelations
            || entityRoles.isUpdated()
        ) {
            saveHistory(
                flowyEntity,
                resourceRoles.getResourceRelations(),
                entityRoles.getResourceRelations(),
                HistoryAction.EDIT
            );
            // This assignment comes after saveAndFlush, so it is not part of that flush.
            flowyEntity.setVersion(flowyEntity.getVersion() + 1);
        }

        // Only the resource roles go into the returned status; the system permission roles are
        // written but not returned.
        return new ResourceStatus(flowyEntity, resourceRoles.getResourceRelations());
    }

    /**
     * Status change is delegated to the shared resource service. Entity::new lets that service
     * build the history snapshot for this type.
     */
    public FlowyId enable(final long id, final long userId) {
        var operation = EnableOperation.<FlowyEntity>builder()
            .id(id)
            .userId(userId)
            .resourceType(RESOURCE_TYPE)
            .historyFactory(Entity::new)
            .build();

        return resourceService.updateStatus(operation);
    }

    /**
     * Mirrors enable, with a DisableOperation.
     */
    public FlowyId disable(final long id, final long userId) {
        var operation = DisableOperation.<FlowyEntity>builder()
            .id(id)
            .userId(userId)
            .resourceType(RESOURCE_TYPE)
            .historyFactory(Entity::new)
            .build();

        return resourceService.updateStatus(operation);
    }

    /**
     * The factory adds each exported entity's system permission roles, as role and permission type
     * pairs, next to the resource roles the shared export service supplies. This costs one
     * repository query per exported entity.
     */
    @Override
    public ResourcesExportResult<EntityExport> export(final long userId, final Set<Long> resourceIds) {
        ResourceRolesFactory<EntityExport, FlowyEntity> factory = (entity, resourceRoleEntities) -> {
            // Collected into a set, so two stored rows with the same role and permission type
            // appear once in the export.
            Set<SystemPermissionRoleExport> permissionRoles = entitySystemPermissionRoleRepository.findByEntityId(entity.getId())
                .stream()
                .map(entityRole -> new SystemPermissionRoleExport(entityRole.getRole(), entityRole.getPermissionType()))
                .collect(Collectors.toSet());

            return new EntityExport(entity, resourceRoleEntities, permissionRoles);
        };

        // FlowyEntity.class tells the shared export service which stored type to load for the
        // given ids.
        var operation = new ExportOperation<>(userId, resourceIds, RESOURCE_TYPE, factory, FlowyEntity.class);

        return legacyResourceService.export(operation);
    }

    /**
     * Runs the generic import validation, then for each entity records every relation target that
     * is neither part of this import batch nor already stored as a missing required resource.
     * Example: importing "order" with a relation to "customer", where "customer" is neither in the
     * list nor in the repository, adds ResourceName("customer", ENTITY) to the result for "order".
     */
    @Override
    public List<ResourceImportResult> validateImport(final long userId, final List<EntityExport> resources) {
        var entitiesImportResults = legacyResourceService.validate(userId, resources, RESOURCE_TYPE, List.of());

        // Results are matched back to exports by name. An export with no matching result is
        // skipped.
        resources.forEach(entityToImport -> {
            var resourceImportOptional = entitiesImportResults.stream()
                .filter(r -> entityToImport.getName().equals(r.getName()))
                .findFirst();

            if (resourceImportOptional.isEmpty()) {
                return;
            }

            var resourceImportResult = resourceImportOptional.get();
            if (entityToImport.getRelations() != null) {
                entityToImport.getRelations()
                    .forEach(r -> {
                        // The in-batch check runs first, so no repository query is made when the
                        // relation target is imported together with this entity.
                        if (
                            !resources.stream().anyMatch(e -> e.getName().equals(r.entityName()))
                            && !entityRepository.existsByName(r.entityName())
                        ) {
                            resourceImportResult.getMissedRequiredResources()
                                .add(new ResourceName(r.entityName(), RESOURCE_TYPE)
                            );
                        }
                    });
            }
        });

        return entitiesImportResults;
    }

    /**
     * Extends validateImport with two more checks. A credential name that is neither in the
     * credentials being imported nor stored is reported as missing. Where system permission roles
     * name roles that do not exist yet, the result loses permission unless the user is a super
     * user or role creator. Pass the credential exports of the same batch so credentials imported
     * together are not reported.
     */
    public List<ResourceImportResult> validate(
        final long userId,
        final List<EntityExport> entitiesToImport,
        final List<ProcessCredentialExport> processCredentialsToImport
    ) {
        var entitiesImportResults = validateImport(userId, entitiesToImport);
        // Both role flags are read once, before the loop, since they do not depend on the entity.
        boolean isSuperUser = userRoleRepository.existsByUserIdAndRoleName(userId, SUPER_USER.name());
        boolean hasRoleCreator = userRoleRepository.existsByUserIdAndRoleName(userId, ROLE_CREATOR.name());

        entitiesToImport.forEach(entityToImport -> {
            var resourceImportOptional = entitiesImportResults.stream()
                .filter(r -> entityToImport.getName().equals(r.getName()))
                .findFirst();

            if (resourceImportOptional.isEmpty()) {
                return;
            }

            var resourceImportResult = resourceImportOptional.get();

            // Credential checks short-circuit: an entity without a credential name, or one whose
            // credential is in the batch, needs no repository lookup.
            if (
                entityToImport.getCredentialName() != null
                && !processCredentialsToImport
                    .stream()
                    .anyMatch(pc -> pc.getName().equals(entityToImport.getCredentialName()))
                && !processCredentialRepository.existsByName(entityToImport.getCredentialName())
            ) {
                resourceImportResult.getMissedRequiredResources()
                    .add(new ResourceName(entityToImport.getCredentialName(), PROCESS_CREDENTIAL)
                );
            }

            // A null export list yields an empty name set, and the repository query below is
            // skipped.
            var roleNames = entityToImport.getSystemPermissionRoleExports() == null
                ? new HashSet<String>()
                : entityToImport.getSystemPermissionRoleExports()
                    .stream()
                    .map(pr -> pr.getRole().getName())
                    .collect(Collectors.toSet());
            var roleEntities = roleNames.isEmpty()
                ? Collections.emptySet()
                : roleRepository.findByNameIn(roleNames);
            // A count mismatch means at least one named role is not stored yet, and importing
            // would create it. Example: names {a, b} with only a stored gives 1 ≠ 2, so
            // hasPermission becomes false unless the user holds SUPER_USER or ROLE_CREATOR.
            if (roleEntities.size() != roleNames.size() && !isSuperUser && !hasRoleCreator) {
                resourceImportResult.setHasPermission(false);
            }
        });

        return entitiesImportResults;
    }

    /**
     * The order is fixed. All entities are saved first so relations can reference any entity of
     * the batch by name, then relations are applied, and history is written last so it reads the
     * roles as stored after both steps.
     */
    @Override
    public void importResources(final List<RoleEntity> userRoles, final List<EntityExport> resources) {
        var updatedEntities = importEntities(userRoles, resources);

        importRelations(resources, updatedEntities);

        saveEntitiesToHistory(updatedEntities);
    }

    /**
     * Entities relating to this one are looked up before the operation is built. They serve both
     * as the usage check the deleter service evaluates and as the trigger for deleting incoming
     * relations.
     */
    @Override
    public DeleteResourceResult delete(final long id, final boolean force) {
        // This lookup runs before any delete instruction, so it still sees the incoming relations
        // that the instructions remove.
        var entities = relationEntityRepository.findEntitiesByRelation(id);

        var operation = DeleteOperation.<Entity, FlowyEntity>builder()
            .id(id)
            .force(force)
            .resourceType(RESOURCE_TYPE)
            .deleteInstructions(() -> {
                entitySystemPermissionRoleRepository.deleteByEntityId(id);
                systemResourceService.delete(id);
                relationEntityRepository.deleteByEntityId(id);

                // The incoming-relation delete runs only when the lookup above found some entities
                // pointing here.
                if (!entities.isEmpty()) {
                    relationEntityRepository.deleteByRelationId(id);
                }

                // Processes, REST triggers and validation rules each have this entity's id removed
                // through their repositories, so no row there keeps pointing at the deleted
                // entity.
                processRepository.removeEntityId(id);
                triggerRestRepository.removeEntityId(id);
                validationRuleRepository.removeEntityId(id);
            })
            .checkUsageInstructions(() -> entities)
            .historyFactory(Entity::new)
            .build();

        return resourceDeleterService.delete(operation);
    }

    @Override
    public ResourceType getType() {
        return RESOURCE_TYPE;
    }

    /**
     * Paging and access filtering are done by the shared list service; this class only supplies
     * the status and permission-type filter from listSpecification.
     */
    public PageResponse<ResourceStatus> list(final long userId, final ResourceSearchRequest request) {
        return legacyResourceService.list(new ListOperation<>(
            userId,
            request,
            RESOURCE_TYPE,
            ResourceStatus.class,
            FlowyEntity.class,
            ResourceStatus::new,
            listSpecification(request)
        ));
    }

    /**
     * Super users page over all entities through a Specification and get the total from the page.
     * Other users go through two repository queries scoped to their id: one for the page and one
     * for the count.
     */
    public PageResponse<EntityWithPermissionRoles> getEntitiesWithSystemPermissionRoles(
        final long userId,
        final SystemPermissionSearchRequest request) {
        // The requested sort field is validated before either query, so an unknown field is
        // rejected for both kinds of user.
        pageRequestService.validationOrderField(EntityWithPermissionRoles.class, request);

        boolean isSuperUser = userRoleRepository.existsByUserIdAndRoleName(userId, SUPER_USER.name());
        List<EntityWithPermissionRoles> page;
        long count;

        // The super-user branch filters only by status and name, with no role constraint.
        if (isSuperUser) {
            Pageable pageRequest = pageRequestService.getPageRequest(FlowyEntity.class, request);
            Specification<FlowyEntity> specification = listSystemPermissionRolesSpecification(request);
            var entityPage = entityRepository.findAll(specification, pageRequest);
            page = entityPage.stream().map(EntityWithPermissionRoles::new).toList();
            count = entityPage.getTotalElements();
        } else {
            page = entityRepository.findWithSystemPermissionRole(userId, request);
            count = entityRepository.countWithSystemPermissionRole(userId, request);
        }

        return new PageResponse<>(request.getPage(), request.getSize(), count, page);
    }

    /**
     * Loads the entity with its usages and relations, its resource roles and system permission
     * roles. It then asks the persistence strategy for its credential type whether the entity's
     * storage exists and holds data.
     */
    public EntityWithUsages findById(final long id) {
        var flowyEntity = entityRepository.findWithUsagesAndRelationsById(id)
            .orElseThrow(() -> new HttpNotFoundException(RESOURCE_TYPE, id));
        var roles = resourceRoleService.findByResourceIdAndResourceType(id, RESOURCE_TYPE);
        var systemPermissionRoles = entitySystemPermissionRoleRepository.findByEntityId(id);

        // A missing credential name, or a name no longer stored, leaves credential null instead of
        // failing.
        var credential = flowyEntity.getCredentialName() == null ? null
            : processCredentialRepository.findByName(flowyEntity.getCredentialName()).orElse(null);
        // Without a credential the info is (false, false), meaning no storage and no data.
        var persistenceInfo = credential == null
            ? new PersistenceInfo(false, false)
            : persistence.get(credential.getType())
                .getPersistenceInfo(credential, flowyEntity.getName());

        return new EntityWithUsages(flowyEntity, roles, systemPermissionRoles, persistenceInfo);
    }

    /**
     * Imports by name. A stored entity with the export's name is updated; otherwise a new
     * FlowyEntity is filled and saved, and its null id before saving marks it as new. Each result
     * records the saved instance, whether modifiedOn moved during the flush, and whether the
     * entity is new, for importRelations and saveEntitiesToHistory.
     */
    private List<UpdatedEntity> importEntities(final List<RoleEntity> userRoles, final List<EntityExport> resources) {
        var updatedEntities = new ArrayList<UpdatedEntity>();

        resources.forEach(entityExport -> {
            // orElse builds the fallback FlowyEntity even when a stored one is found; only the
            // found one is used then.
            var entity = entityRepository.findByName(entityExport.getName())
                .orElse(new FlowyEntity());
            boolean isEntityExist = nonNull(entity.getId());
            final var updatedOn = entity.getModifiedOn();

            entity.setName(entityExport.getName());
            entity.setStatus(entityExport.getStatus());
            entity.setFields(entityExport.getFields());
            entity.setIsGdprRelevant(entityExport.getIsGdprRelevant());

            // The credential is resolved by name through the repository, and orElseThrow fails
            // with NoSuchElementException if it is not stored. validate reports such credentials
            // as missing before an import.
            if (entityExport.getCredentialName() != null) {
                entity.setCredentialName(processCredentialRepository
                    .findByName(entityExport.getCredentialName())
                    .orElseThrow().getName()
                );
            }

            // modifiedOn is compared after saveAndFlush. A new entity starts with whatever value a
            // fresh FlowyEntity holds.
            updatedEntities.add(new UpdatedEntity(
                entityRepository.saveAndFlush(entity),
                !entity.getModifiedOn().equals(updatedOn),
                !isEntityExist
            ));

            // These setters run after saveAndFlush, so they play no part in the updated flag
            // computed above.
            entity.setBasicAccessAuthentication(entityExport.isBasicAccessAuthentication());
            entity.setPriority(entityExport.getPriority());
            entity.setOverallSimultaneousExecutions(entityExport.getOverallSimultaneousExecutions());
            entity.setSimultaneousExecutionsPerInstance(entityExport.getSimultaneousExecutionsPerInstance());
            entity.setMaxRequestSize(entityExport.getMaxRequestSize());

            // Both role imports need the entity id, which exists only once the entity is saved.
            importSystemPermissionRoles(entityExport, entity.getId());
            importResourceRoles(userRoles, entityExport, isEntityExist, entity);
        });

        return updatedEntities;
    }

    /**
     * Resolves exported role names to stored roles, creating any that are missing, and syncs the
     * entity's system permission rows through updateEntityRoles, which adds missing pairs and
     * deletes the rest. A null or empty export list skips the sync and leaves stored rows as they
     * are. Stored roles are checked with checkAssignableRoleForResource; roles created here are
     * not.
     */
    private void importSystemPermissionRoles(
        final EntityExport entityExport,
        final long entityId
    ) {
        // The role query is made only once per entity, for all names in the export.
        if (nonNull(entityExport.getSystemPermissionRoleExports()) && !entityExport.getSystemPermissionRoleExports().isEmpty()) {
            var roleNames = entityExport.getSystemPermissionRoleExports().stream().map(pr -> pr.getRole().getName()).collect(Collectors.toSet());
            var roleEntities = roleRepository.findByNameIn(roleNames);
            var systemPermissionRoles = new HashSet<SystemPermissionRole>();

            entityExport.getSystemPermissionRoleExports().forEach(pr -> {
                Optional<RoleEntity> optionalRole = roleEntities.stream()
                    .filter(r -> r.getName().equals(pr.getRole().getName()))
                    .findFirst();
                if (optionalRole.isPresent()) {
                    checkAssignableRoleForResource(optionalRole.get().getName());
                    systemPermissionRoles.add(new SystemPermissionRole(optionalRole.get().getId(), pr.getPermissionType()));
                } else {
                    var roleEntity = new RoleEntity();
                    roleEntity.setName(pr.getRole().getName());
                    // The new role is added to the fetched list, so a later export entry with the
                    // same name in this loop finds it instead of creating a second role.
                    roleEntities.add(roleRepository.save(roleEntity));
                    systemPermissionRoles.add(new SystemPermissionRole(roleEntity.getId(), pr.getPermissionType()));
                }
            });

            // Only non-empty sets reach updateEntityRoles. An empty set there would delete every
            // stored row.
            if (!systemPermissionRoles.isEmpty()) {
                updateEntityRoles(entityId, systemPermissionRoles);
            }
        }

        var entityRoles = entitySystemPermissionRoleRepository.findByEntityId(entityId);

        if (!entityRoles.isEmpty() && nonNull(entityExport.getSystemPermissionRoleExports())) {
            entityRoles.removeIf(er ->
                entityExport.getSystemPermissionRoleExports().stream()
                .noneMatch(spr -> spr.getRole().getName().equals(er.getRole().getName())
                    && spr.getPermissionType().equals(er.getPermissionType())
                )
            );
        }
    }

    /**
     * For each exported resource role, an existing row for the same role id is reused when the
     * entity already existed; otherwise a new row is made. A role name not stored yet is created
     * first. Only new entities then get the importing user's own roles added through
     * importUserRoles.
     */
    private void importResourceRoles(
        final List<RoleEntity> userRoles,
        final EntityExport entityExport,
        final boolean isEntityExist,
        final FlowyEntity entity
    ) {
        // Only an existing entity has stored rows to reuse; a new one starts from an empty list.
        var resourceRoleEntities = isEntityExist
            ? resourceRoleService.findByResourceIdAndResourceType(entity.getId(), RESOURCE_TYPE)
            : new ArrayList<ResourceRoleEntity>();

        entityExport.getRoles().forEach(resourceRoleExport -> {
            var roleOptional = roleRepository.findByName(resourceRoleExport.getRole().getName());
            Optional<ResourceRoleEntity> resourceRoleOptional = Optional.empty();
            RoleEntity roleEntity;

            // A freshly created role cannot have a row for this entity yet, so it always leads to
            // a new row below.
            if (roleOptional.isEmpty()) {
                roleEntity = new RoleEntity();
                roleEntity.setName(resourceRoleExport.getRole().getName());
                roleRepository.save(roleEntity);
            } else {
                roleEntity = roleOptional.get();

                if (isEntityExist) {
                    resourceRoleOptional = resourceRoleEntities.stream()
                        .filter(r -> r.getRole().getId().equals(roleEntity.getId()))
                        .findFirst();
                }
            }

            ResourceRoleEntity resourceRoleEntity;

            // An empty optional covers both a new role and a stored role without a row for this
            // entity.
            if (resourceRoleOptional.isEmpty()) {
                resourceRoleEntity = new ResourceRoleEntity();
                // The new row is added to the list so importUserRoles sees it and does not add the
                // same role again.
                resourceRoleEntities.add(resourceRoleEntity);
            } else {
                resourceRoleEntity = resourceRoleOptional.get();
            }

            resourceRoleEntity.setResourceId(entity.getId());
            resourceRoleEntity.setResourceType(RESOURCE_TYPE);
            resourceRoleEntity.setRole(roleEntity);
            resourceRoleEntity.setPermissionType(resourceRoleExport.getPermissionType());

            resourceRoleService.save(resourceRoleEntity);
        });

        // Existing entities keep their stored role set, apart from the rows saved above.
        if (!isEntityExist) {
            importUserRoles(userRoles, entity, resourceRoleEntities);
        }
    }

    /**
     * Gives a newly imported entity EDIT for each role of the importing user that the export did
     * not already assign, compared by role name. Example: user roles [dev, ops] and an export
     * granting dev USE; ops gets a new EDIT row and dev keeps USE.
     */
    private void importUserRoles(
        final List<RoleEntity> userRoles,
        final FlowyEntity entity,
        final List<ResourceRoleEntity> resourceRoleEntities
    ) {
        userRoles.forEach(roleEntity -> {
            // The list grows inside the loop, so a user role listed twice is added only once.
            if (
                resourceRoleEntities.stream()
                    .noneMatch(rr -> roleEntity.getName().equals(rr.getRole().getName()))
            ) {
                var resourceRoleEntity = new ResourceRoleEntity();

                resourceRoleEntity.setResourceId(entity.getId());
                resourceRoleEntity.setResourceType(RESOURCE_TYPE);
                resourceRoleEntity.setRole(roleEntity);
                resourceRoleEntity.setPermissionType(EDIT);

                resourceRoleEntities.add(resourceRoleService.save(resourceRoleEntity));
            };
        });
    }

    /**
     * Runs after all entities of the batch are saved, so relation targets from the same batch can
     * be referenced by name. For each updated entity it removes relations whose field is no longer
     * among the exported fields, then rewrites or adds each exported relation. An export without
     * relations clears all of them. Any rewrite, addition or clearing marks the entity updated so
     * history records an EDIT.
     */
    private void importRelations(final List<EntityExport> resources, final List<UpdatedEntity> updatedEntities) {
        updatedEntities.forEach(updatedEntity -> {
            var entityExportOptional = resources.stream()
                .filter(r -> updatedEntity.getEntity().getName().equals(r.getName()))
                .findFirst();

            if (entityExportOptional.isPresent()) {
                var entityExport = entityExportOptional.get();

                // A relation is kept only while some exported field has the relation's field name,
                // compared exactly.
                updatedEntity.getEntity().getRelations()
                    .removeIf(relation -> entityExport.getFields().stream()
                        .noneMatch(field -> field.getName().equals(relation.getField())));

                // A null relation list means the entity should have none, which the else branch
                // enforces.
                if (entityExport.getRelations() != null) {
                    entityExport.getRelations().forEach(relationExport -> {
                        var entityRelationOptional = updatedEntity.getEntity().getRelations().stream()
                            .filter(relation -> relationExport.field().equals(relation.getField()))
                            .findFirst();

                        if (entityRelationOptional.isPresent()) {
                            var entityRelation = entityRelationOptional.get();
                            // Only a changed type or a changed target name rewrites the relation,
                            // so unchanged relations do not mark the entity updated.
                            if (!entityRelation.getType().equals(relationExport.type())
                                || !entityRelation.getRelation().getName().equals(relationExport.entityName())
                            ) {
                                // The target is referenced by name and may be an entity saved
                                // earlier in this import or one stored before it.
                                entityRelation.setRelation(entityRepository.getReferenceByName(relationExport.entityName()));
                                entityRelation.setType(relationExport.type());
                                updatedEntity.setUpdated(true);
                            }
                        } else {
                            var relationEntity = new FlowyRelationEntity();
                            relationEntity.setEntity(updatedEntity.getEntity());
                            relationEntity.setRelation(entityRepository.getReferenceByName(relationExport.entityName()));
                            relationEntity.setField(relationExport.field());
                            relationEntity.setType(relationExport.type());

                            updatedEntity.getEntity().getRelations().add(relationEntity);
                            updatedEntity.setUpdated(true);
                        }
                    });
                } else {
                    // The flag is set only when there was something to clear.
                    if (!updatedEntity.getEntity().getRelations().isEmpty()) {
                        updatedEntity.setUpdated(true);
                    }
                    updatedEntity.getEntity().getRelations().clear();
                }
            }
        });
    }

    /**
     * Builds a snapshot of each entity with its current resource and system permission roles,
     * converts it to a Map through Jackson, and records CREATE for new entities and EDIT for
     * updated ones. Entities that neither are new nor changed get no record.
     */
    private void saveEntitiesToHistory(final List<UpdatedEntity> updatedEntities) {
        updatedEntities.forEach(updatedEntity -> {
            var roles = resourceRoleService.findByResourceIdAndResourceType(updatedEntity.getEntity().getId(), RESOURCE_TYPE);
            var systemPermissionRoles = entitySystemPermissionRoleRepository.findByEntityId(updatedEntity.getEntity().getId());

            var entity = new Entity(updatedEntity.getEntity(), roles, systemPermissionRoles);
            // The anonymous TypeReference subclass keeps the Map<String, Object> type at runtime
            // so Jackson builds a map rather than a bean.
            var mapEntity = objectMapper.convertValue(entity, new TypeReference<Map<String, Object>>() {});

            // isNewEntity wins: a new entity that relations also changed is recorded once, as
            // CREATE.
            if (updatedEntity.isNewEntity() || updatedEntity.isUpdated()) {
                historyService.save(
                    updatedEntity.isNewEntity() ? HistoryAction.CREATE : HistoryAction.EDIT,
                    mapEntity,
                    entity.getId(),
                    RESOURCE_TYPE,
                    entity.getName()
                );
            }
        });
    }

    /**
     * Copies the request onto the entity. Entity and field names, and old names, are lowercased,
     * and primary-key fields are always stored as required and unique. Example: field "Id" with
     * primaryKey true and required false is stored as name "id", required true, unique true,
     * primaryKey true.
     */
    private void map(@NonNull final EntityRequest request, @NonNull final FlowyEntity entity) {
        entity.setName(request.getName().toLowerCase());
        entity.setStatus(request.getStatus());
        // Each field passes validateJsonFields while being mapped, so a JSON rule failure aborts
        // before any field list is set.
        entity.setFields(request.getFields().stream().map(field -> {
            validateJsonFields(field);
            return new FlowyEntityField(
                field.getName().toLowerCase(),
                field.getOldName() == null ? null : field.getOldName().toLowerCase(),
                field.getDataType(),
                field.isPrimaryKey() || field.isRequired(),
                field.getSearchType(),
                field.isPrimaryKey() || field.isUnique(),
                field.isPrimaryKey(),
                field.isSortable(),
                field.getDefaultValue(),
                field.getMatchingPattern(),
                field.isVisibleOnDatabrowser()
            );
        }).toList());
        entity.setIsGdprRelevant(request.getIsGdprRelevant());
        // The entity holds the credential by name. validateRequest has already confirmed that it
        // exists with an allowed type.
        entity.setCredentialName(processCredentialRepository.getReferenceById(request.getCredentialId()).getName());
        entity.setBasicAccessAuthentication(request.isBasicAccessAuthentication());
        entity.setPriority(request.getPriority());
        entity.setOverallSimultaneousExecutions(request.getOverallSimultaneousExecutions());
        entity.setSimultaneousExecutionsPerInstance(request.getSimultaneousExecutionsPerInstance());
        entity.setMaxRequestSize(request.getMaxRequestSize());
    }

    private void validateJsonFields(@NonNull final EntityFieldRequest field) {
        if (
            JSON.equals(field.getDataType())
            && (field.isPrimaryKey() || field.isUnique() || field.getRelation() != null)
        ) {
            throw new HttpBadRequestException("The field with type JSON can't be: primary key, unique or has a relation.");
        }
    }

    /**
     * Loads the credential named in the request, not the entity's current one, and asks that
     * credential's persistence strategy about storage under the entity's current name. It then
     * checks each requested field's type change against it. An unknown credential id fails with a
     * not-found error.
     */
    private void validateUpdateDataTypes(@NonNull final EntityRequest entityRequest, @NonNull final FlowyEntity flowyEntity) {
        var credential = processCredentialRepository
            .findById(entityRequest.getCredentialId())
            .orElseThrow(() -> new HttpNotFoundException("PROCESS_CREDENTIAL #%s was not found"
                .formatted(entityRequest.getCredentialId())));

        // The storage info is fetched once and reused for every field.
        var persistenceInfo = persistence.get(credential.getType())
            .getPersistenceInfo(credential, flowyEntity.getName());
        entityRequest.getFields()
            .forEach(field -> validateUpdateJsonField(credential, field, flowyEntity, persistenceInfo));
    }

    /**
     * Checks the JSON rules for every field. Type changes are then judged only when the entity has
     * a stored field list and its storage exists. A field is matched to its stored counterpart by
     * current name or oldName, ignoring case; an unmatched field is new and passes.
     */
    private void validateUpdateJsonField(
        @NonNull final ProcessCredentialEntity credential,
        @NonNull final EntityFieldRequest field,
        @NonNull final FlowyEntity entity,
        @NonNull final PersistenceInfo persistenceInfo
    ) {
        validateJsonFields(field);

        // Without existing storage there is no column whose type could conflict, so any type
        // change is accepted.
        if (entity.getFields() == null || !persistenceInfo.exist()) {
            return;
        }

        // Matching on oldName lets a renamed field still be checked against the column it renames.
        Optional<FlowyEntityField> entityField = entity.getFields()
            .stream()
            .filter(f -> f.getName().equalsIgnoreCase(field.getName()) || f.getName().equalsIgnoreCase(field.getOldName()))
            .findFirst();

        if (entityField.isPresent()) {
            // Narrowing BIGINT or DOUBLE to INTEGER or FLOAT is checked against stored values, and
            // the storage query runs only when data exists. Example: a BIGINT column holding a
            // value beyond the INTEGER range cannot become INTEGER.
            if (
                persistenceInfo.withData()
                && (Set.of(BIGINT, DOUBLE).contains(entityField.get().getDataType()))
                && (Set.of(INTEGER, FLOAT).contains(field.getDataType()))
                && persistence.get(credential.getType())
                    .existMoreThanRange(credential, entity.getName(), entityField.get().getName(), field.getDataType())
            ) {
                throw new HttpBadRequestException("Column '%s' can't change the type to '%s', it has values out of range.".formatted(
                    entityField.get().getName(),
                    field.getDataType()
                ));
            }

            // The allowed transitions are as follows. VARCHAR stays VARCHAR. JSON may become
            // VARCHAR or JSON. BOOLEAN may become VARCHAR or BOOLEAN. TIMESTAMP may become VARCHAR
            // or TIMESTAMP. Numbers may not become BOOLEAN, JSON or TIMESTAMP. So INTEGER to
            // BIGINT passes, and BOOLEAN to INTEGER fails.
            boolean invalidVarchar = VARCHAR.equals(entityField.get().getDataType()) && !VARCHAR.equals(field.getDataType());
            boolean invalidJson = JSON.equals(entityField.get().getDataType()) && !Set.of(VARCHAR, JSON).contains(field.getDataType());
            boolean invalidBoolean = BOOLEAN.equals(entityField.get().getDataType()) && !Set.of(VARCHAR, BOOLEAN).contains(field.getDataType());
            boolean invalidNumber = Set.of(BIGINT, INTEGER, DOUBLE, FLOAT).contains(entityField.get().getDataType())
                && Set.of(BOOLEAN, JSON, TIMESTAMP).contains(field.getDataType());
            boolean invalidTimestamp = TIMESTAMP.equals(entityField.get().getDataType()) && !Set.of(VARCHAR, TIMESTAMP).contains(field.getDataType());

            if (invalidVarchar || invalidJson || invalidBoolean || invalidNumber || invalidTimestamp) {
                throw new HttpBadRequestException("The field with the type '%s' can't be updated to the '%s' type."
                    .formatted(entityField.get().getDataType(), field.getDataType()));
            }
        }
    }

    /**
     * The credential must exist with type JDBC, MONGODB or AWS. MongoDB requests get the document
     * rules; JDBC and AWS requests get the relational rules. The field-level checks then run in
     * order, and the first failing one throws.
     */
    private void validateRequest(final EntityRequest entityRequest) {
        var credential = getValidatedCredential(entityRequest.getCredentialId());

        // AWS credentials fall into the else branch and are held to the relational rules.
        if (ProcessCredentialType.MONGODB.equals(credential.getType())) {
            validateMongoRequest(entityRequest);
        } else {
            validateJdbcRequest(entityRequest);
        }

        validateUniqueNames(entityRequest.getFields());
        validatePaginationFields(entityRequest.getFields());
        validateMatchingPattern(entityRequest.getFields());
        validateOldNames(entityRequest);
    }

    /**
     * Names are compared ignoring case. If several duplicates exist, the error names the last one
     * found, spelled as in the request. Example: ["Name", "name"] reports "name".
     */
    private void validateUniqueNames(final List<EntityFieldRequest> fields) {
        String duplicate = null;
        var names = new HashSet<String>();

        for (EntityFieldRequest field : fields) {
            String name = field.getName();

            // HashSet.add returns false for a name already seen in lowercase form.
            if (!names.add(name.toLowerCase())) {
                duplicate = name;
            }
        }

        if (duplicate != null) {
            throw new HttpBadRequestException("Field #%s must be defined only once.".formatted(duplicate));
        }
    }

    /**
     * Fields named page or size, in any case, must have search type NO; any other search type is
     * rejected.
     */
    private void validatePaginationFields(final List<EntityFieldRequest> fields) {
        if (
            (
                fields.stream()
                    .anyMatch(f -> "size".equalsIgnoreCase(f.getName()) && !NO.equals(f.getSearchType()))
                || fields.stream()
                    .anyMatch(f -> "page".equalsIgnoreCase(f.getName()) && !NO.equals(f.getSearchType()))
            )
        ) {
            throw new HttpBadRequestException("Fields (%s, %s) cannot be searchable they are reserved for the system."
                .formatted("page", "size"));
        }
    }

    /**
     * BETWEEN is rejected for VARCHAR, JSON and BOOLEAN fields. A searchable JSON field may have
     * only EXACT or no matching pattern.
     */
    private void validateMatchingPattern(final List<EntityFieldRequest> fields) {
        if (fields.stream().anyMatch(f -> BETWEEN.equals(f.getMatchingPattern()) &&
            (
                VARCHAR.equals(f.getDataType())
                || JSON.equals(f.getDataType())
                || BOOLEAN.equals(f.getDataType())
            ))) {
            throw new HttpBadRequestException("Fields with matching pattern 'BETWEEN' can't be [VARCHAR, JSON, BOOLEAN].");
        }

        // Fields with search type NO are left alone here, whatever their pattern.
        if (fields.stream().anyMatch(f ->
            !NO.equals(f.getSearchType())
            && !EXACT.equals(f.getMatchingPattern())
            && f.getMatchingPattern() != null
            && JSON.equals(f.getDataType())
        )) {
            throw new HttpBadRequestException("Fields with type JSON can have matching pattern only 'EXACT'.");
        }
    }

    /**
     * Rejects the request when two or more fields share an oldName, compared ignoring case. Fields
     * without an oldName never clash. Example: two fields with oldName "title" are rejected, since
     * both would rename the same column.
     */
    private void validateOldNames(@NonNull final EntityRequest entityRequest) {
        if (entityRequest.getFields().stream().anyMatch(f ->
            entityRequest.getFields().stream().filter(field -> field.getOldName() != null)
                .filter(field -> field.getOldName().equalsIgnoreCase(f.getOldName())).count() > 1)) {
            throw new HttpBadRequestException("The oldName %s values must be unique."
                .formatted(
                    entityRequest.getFields().stream()
                        .map(EntityFieldRequest::getOldName)
                        .filter(Objects::nonNull)
                        .filter(f ->
                            entityRequest.getFields().stream().filter(field -> f.equals(field.getOldName()))
                                .count() > 1
                        )
                        .collect(Collectors.toSet()))
                    );
        }
    }

    /**
     * For MongoDB, relations are allowed only on VARCHAR fields and no field may be a primary key.
     * getPrimaryKeyCount also checks that every relation names an id or an entity.
     */
    private void validateMongoRequest(final EntityRequest entityRequest) {
        // Comparing with != works because enum constants are singletons.
        if (entityRequest.getFields().stream().anyMatch(f -> f.getDataType() != VARCHAR && f.getRelation() != null)) {
            throw new HttpBadRequestException("A relation to a non-varchar field cannot exist.");
        }

        long primaryKeysCount = getPrimaryKeyCount(entityRequest);

        if (primaryKeysCount > 0) {
            throw new HttpBadRequestException("Entity cannot have a primary key.");
        }
    }

    /**
     * For JDBC and AWS, exactly one primary key is required and it must be visible on the
     * databrowser. JSON fields may be neither sortable nor searchable, and the only field may not
     * be numeric.
     */
    private void validateJdbcRequest(final EntityRequest entityRequest) {
        var primaryKeysCount = getPrimaryKeyCount(entityRequest);

        if (primaryKeysCount == 0) {
            throw new HttpBadRequestException("At least one field should be a primary key.");
        }

        if (primaryKeysCount > 1) {
            throw new HttpBadRequestException("Only one primary key should be defined.");
        }

        // The primary key count was checked just before, so this applies to the single primary key
        // field.
        if (entityRequest.getFields().stream().anyMatch(f -> f.isPrimaryKey() && !f.isVisibleOnDatabrowser())) {
            throw new HttpBadRequestException("The primary key field must be visible on databrowser.");
        }

        if (entityRequest.getFields().stream().anyMatch(f -> f.isSortable() && JSON.equals(f.getDataType()))) {
            throw new HttpBadRequestException("The sortable field cannot be of JSON type.");
        }

        if (
            entityRequest.getFields().stream()
                .anyMatch(f -> JSON.equals(f.getDataType())
                    && !NO.equals(f.getSearchType())
                )
        ) {
            throw new HttpBadRequestException("The field with JSON type can't have a search type.");
        }

        // These numeric types are treated as auto-incremented when used as a key, so a lone field
        // of one of them leaves nothing to fill. Example: a single field "id" of type BIGINT is
        // rejected.
        var autoIncrementsPrimaryKeys = List.of(BIGINT, INTEGER, DOUBLE, FLOAT);

        // get(0) is safe here because at least one primary key field was confirmed above.
        if (entityRequest.getFields().size() == 1 && autoIncrementsPrimaryKeys.contains(entityRequest.getFields().get(0).getDataType())) {
            throw new HttpBadRequestException("Additional field(s) should be defined. Entity cannot have only an auto-incremented field.");
        }
    }

    private long getPrimaryKeyCount(final EntityRequest entityRequest) {
        // Counts primary-key fields and, as a side effect, rejects any relation without an id or a
        // nested entity. Because filter follows peek, count() cannot size the stream up front and
        // must walk every element, so the peek check runs for each field.
        return entityRequest.getFields().stream()
            .peek(f -> {
                if (
                    f.getRelation() != null &&
                    f.getRelation().getId() == null &&
                    f.getRelation().getEntity() == null
                ) {
                    throw new HttpBadRequestException(
                        String.format(
                            "The field '%s' has a relation, but both 'relation.id' and 'relation.entityRequest' were not defined.",
                            f.getName().toLowerCase()
                        )
                    );
                }
            })
            .filter(EntityFieldRequest::isPrimaryKey)
            .count();
    }

    /**
     * Only credentials of the listed types are found. Any other type, or an unknown id, gives a
     * not-found error that lists the allowed types.
     */
    private ProcessCredentialEntity getValidatedCredential(final long credentialId) {
        List<ProcessCredentialType> allowedCredentialTypes =  List.of(JDBC, MONGODB, AWS);
        var processCredential = processCredentialRepository.findByIdAndTypeIn(credentialId, allowedCredentialTypes);
        if (processCredential.isEmpty()) {
            throw new HttpNotFoundException(
                "PROCESS_CREDENTIAL #%s with types %s was not found".formatted(
                    credentialId,
                    allowedCredentialTypes.stream().map(Enum::name).collect(Collectors.joining(", "))));
        }

        return processCredential.get();
    }

    /**
     * Handles only fields with a relation. With an id, the user needs USE permission on the
     * target, an optional nested request updates the target first, and the field is then linked.
     * Without an id, the nested request creates the target recursively, and the field is linked to
     * it. Field names are lowercased to match the names map stores.
     */
    private void createRelations(@NonNull final EntityRequest entityRequest, @NonNull final FlowyEntity entity, final long userId) {
        entityRequest.getFields().forEach(field -> {
            if (field.getRelation() == null) {
                return;
            }

            if (field.getRelation().getId() != null) {
                // The permission check comes before the nested update, so a user without USE
                // cannot change the target through this path.
                resourceRoleService.checkPermission(userId, field.getRelation().getId(), RESOURCE_TYPE, USE);

                if (field.getRelation().getEntity() != null) {
                    // updating the relation
                    update(field.getRelation().getId(), field.getRelation().getEntity(), userId);
                }

                entity.getRelations().add(createRelation(entity, field.getRelation().getId(), field.getRelation().getType(), field.getName().toLowerCase()));
            } else if (field.getRelation().getEntity() != null) {
                // The recursive create runs the full create path, including validation, roles,
                // relations and history, for the nested entity.
                var relation = create(field.getRelation().getEntity(), userId);

                entity.getRelations().add(createRelation(entity, relation.getId(), field.getRelation().getType(), field.getName().toLowerCase()));
            }
        });
    }

    /**
     * Starts from deleteUnusedRelations and returns true if any relation was removed, re-targeted
     * or added. For each field with a relation id, an identical existing relation is skipped.
     * Otherwise the relation on that field is re-targeted, or a new one is added. Fields with a
     * nested request but no id get a new entity created recursively.
     */
    private boolean updateRelations(final EntityRequest entityRequest, final FlowyEntity entity, final long userId) {
        // AtomicBoolean lets the forEach lambda record a change, since a plain local variable
        // cannot be assigned from inside it.
        AtomicBoolean isUpdate = new AtomicBoolean(deleteUnusedRelations(entityRequest, entity));

        entityRequest.getFields().forEach(field -> {
            if (field.getRelation() == null) {
                return;
            }

            if (field.getRelation().getId() != null) {
                resourceRoleService.checkPermission(userId, field.getRelation().getId(), RESOURCE_TYPE, USE);

                if (field.getRelation().getEntity() != null) {
                    // updating the relation
                     update(field.getRelation().getId(), field.getRelation().getEntity(), userId);
                }

                // The permission check and nested update above still run for an unchanged
                // relation; only the relation rewrite is skipped.
                if (isRelationExist(entity, field)) {
                    return;
                }

                // Relations are matched by field name ignoring case; names are stored lowercased.
                var relationOptional = entity.getRelations().stream()
                    .filter(r -> field.getName().equalsIgnoreCase(r.getField()))
                    .findFirst();

                if (relationOptional.isPresent()) {
                    // A re-target bypasses createRelation, so the credential type match has to be
                    // checked here.
                    checkProcessCredentialTypes(entity, field.getRelation().getId());

                    relationOptional.get().setRelation(
                        entityRepository.getReferenceById(field.getRelation().getId())
                    );
                    relationOptional.get().setType(field.getRelation().getType());
                } else {
                    entity.getRelations().add(
                        createRelation(
                            entity,
                            field.getRelation().getId(),
                            field.getRelation().getType(),
                            field.getName().toLowerCase()
                        )
                    );
                }

                isUpdate.set(true);
            } else if (field.getRelation().getEntity() != null) {
                var relation = create(field.getRelation().getEntity(), userId);

                entity.getRelations().add(
                    createRelation(
                        entity,
                        relation.getId(),
                        field.getRelation().getType(),
                        field.getName().toLowerCase()
                    )
                );
                isUpdate.set(true);
            }
        });

        return isUpdate.get();
    }

    /**
     * Runs only when other entities have relations pointing at this one. For each of them, the
     * type of its credential is compared with the type of the requested credential, and any
     * difference rejects the request. Example: entity A with JDBC, referenced by B with JDBC;
     * switching A to a MongoDB credential fails.
     */
    private void checkUpdateCredential(final long credentialId, final long entityId) {
        // With no incoming relations, any allowed credential may be chosen without further
        // queries.
        if (relationEntityRepository.existsByRelationId(entityId)) {
            var newCredentialType = processCredentialRepository.findIdAndTypeById(credentialId)
                .orElseThrow(() -> new HttpNotFoundException("PROCESS_CREDENTIAL #%s was not found".formatted(credentialId)));
            var relationIds = relationEntityRepository.findEntitiesByRelation(entityId);

            // A related entity without a credential, or whose credential is not found, is not
            // counted as a conflict.
            var isBadCredentialType = relationIds.stream().filter(r -> {
                var relationCredentialId = entityRepository.findCredentialIdById(r.getResourceId());

                if (relationCredentialId.isEmpty()) {
                    return false;
                }

                var relationPermissionType = processCredentialRepository.findIdAndTypeById(relationCredentialId.get().getId());

                return relationPermissionType.isPresent()
                    && !relationPermissionType.get().type().equals(newCredentialType.type());
            }).findAny();

            if (isBadCredentialType.isPresent()) {
                throw new HttpBadRequestException("Entity #%s cannot change permission type, it is linked to another entity".formatted(entityId));
            }
        }
    }

    /**
     * Removes relations whose field is gone from the request or whose field no longer declares a
     * relation, comparing names ignoring case, and reports whether any were removed.
     */
    private boolean deleteUnusedRelations(final EntityRequest entityRequest, final FlowyEntity entity) {
        var relationsForDelete = entity.getRelations()
            .stream()
            .filter(relation ->
                entityRequest.getFields()
                    .stream()
                    .noneMatch(field -> field.getName().equalsIgnoreCase(relation.getField()))
                || entityRequest.getFields()
                    .stream()
                    .anyMatch(field -> field.getName().equalsIgnoreCase(relation.getField())
                        && field.getRelation() == null
                    )
            ).toList();

        // The candidates are collected into a list first, so removing them does not change the
        // collection while it is being streamed.
        if (!relationsForDelete.isEmpty()) {
            relationsForDelete.forEach(entity.getRelations()::remove);

            return true;
        }

        return false;
    }

    /**
     * A relation counts as existing only when field name (ignoring case), owner, target id and
     * relation type all match; a change in any of them leads to a rewrite.
     */
    private boolean isRelationExist(final FlowyEntity entity, final EntityFieldRequest field) {
        return entity.getRelations().stream()
            .anyMatch(r ->
                r.getField().equalsIgnoreCase(field.getName())
                && r.getEntity().getId().equals(entity.getId())
                && r.getRelation().getId().equals(field.getRelation().getId())
                && r.getType().equals(field.getRelation().getType())
            );
    }

    /**
     * Builds an unsaved relation row after confirming that the target exists and that its
     * credential type equals the owner's. The row is saved through the owner's relation list.
     */
    private FlowyRelationEntity createRelation(
        @NonNull final FlowyEntity entity,
        final long relationId,
        @NonNull final RelationType type,
        @NonNull final String field) {
        // Checking existence first gives a proper not-found error instead of failing later on an
        // unresolved reference.
        if (!entityRepository.existsById(relationId)) {
            throw new HttpNotFoundException(RESOURCE_TYPE, relationId);
        }

        // The owner must already have its credential name set, which map ensures before relations
        // are built.
        checkProcessCredentialTypes(entity, relationId);

        var entityRelation = new FlowyRelationEntity();

        entityRelation.setEntity(entity);
        entityRelation.setRelation(entityRepository.getReferenceById(relationId));
        entityRelation.setField(field);
        entityRelation.setType(type);

        return entityRelation;
    }

    /**
     * Both entities must use credentials of the same type. Example: a JDBC entity cannot relate to
     * an entity stored through MongoDB. If the target has no credential, the not-found error names
     * the target entity.
     */
    private void checkProcessCredentialTypes(
        @NonNull final FlowyEntity entity,
        final long relationId
    ) {
        var relationCredentialType = processCredentialRepository.findIdAndTypeByEntityId(relationId)
            .orElseThrow(
                () -> new HttpNotFoundException("PROCESS_CREDENTIAL for ENTITY '%s' was not found".formatted(entityRepository.findNameById(relationId).orElseThrow().getName()))
            );

        // The owner's credential type is found by name; the target's is found through its entity
        // id.
        if (!relationCredentialType.type().equals(processCredentialRepository.findIdAndTypeByName(entity.getCredentialName()).orElseThrow().type())) {
            throw new HttpBadRequestException(
                "Entity '%s' with permission type '%s' can't have relation to entity '%s' with permission type '%s'"
                    .formatted(
                        entity.getName(),
                        processCredentialRepository.findIdAndTypeByName(entity.getCredentialName()).orElseThrow().type(),
                        entityRepository.findNameById(relationId).orElseThrow().getName(),
                        relationCredentialType.type())
            );
        }
    }

    /**
     * The status filter is an equality match. A permission type filter inner-joins the entity's
     * resource roles and keeps rows whose permission type is among those preparePermissions
     * returns for the request.
     */
    private Specification<FlowyEntity> listSpecification(final ResourceSearchRequest searchRequest) {
        return (root, criteriaQuery, criteriaBuilder) -> {
            List<Predicate> predicates = new ArrayList<>();

            if (searchRequest.getStatus() != null) {
                predicates.add(
                    criteriaBuilder.equal(root.get(ResourceStatusEntity_.status), searchRequest.getStatus())
                );
            }

            if (searchRequest.getPermissionType() != null) {
                // distinct avoids returning one entity several times when more than one of its
                // role rows matches.
                criteriaQuery.distinct(true);
                Join<ProcessEntity, ResourceRoleEntity> resourceRolesJoin = root.join("resourceRoles", JoinType.INNER);

                predicates.add(resourceRolesJoin.get(ResourceRoleEntity_.permissionType).in(resourceRoleService.preparePermissions(searchRequest.getPermissionType())));
            }

            // With no filters, and() of zero predicates is a true conjunction, so every entity
            // matches.
            return criteriaBuilder.and(predicates.toArray(Predicate[]::new));
        };
    }

    /**
     * Filters by status and by a case-insensitive substring match on the name, which covers both
     * the field and the search text lowercased.
     */
    private Specification<FlowyEntity> listSystemPermissionRolesSpecification(final SystemPermissionSearchRequest searchRequest) {
        return (root, criteriaQuery, criteriaBuilder) -> {
            List<Predicate> predicates = new ArrayList<>();

            if (searchRequest.getStatus() != null) {
                predicates.add(
                    criteriaBuilder.equal(root.get(ResourceStatusEntity_.status), searchRequest.getStatus())
                );
            }

            // The text goes into LIKE unescaped, so % and _ typed by the user act as wildcards.
            if (searchRequest.getName() != null) {
                predicates.add(
                    criteriaBuilder.like(
                        criteriaBuilder.lower(root.get(ResourceEntity_.name)),
                        "%" + searchRequest.getName().toLowerCase() + "%"
                    )
                );
            }

            return criteriaBuilder.and(predicates.toArray(Predicate[]::new));
        };
    }

    /**
     * Validation comes before any write, so an invalid request leaves nothing saved.
     */
    private FlowyEntity createFlowyEntity(final EntityRequest entityRequest) {
        validateRequest(entityRequest);

        var flowyEntity = new FlowyEntity();
        map(entityRequest, flowyEntity);

        // Saving assigns the id that the role and relation steps in create and
        // createFromPersistence depend on.
        return entityRepository.save(flowyEntity);
    }

    /**
     * Stores a snapshot of the entity with both kinds of roles, so the history shows the access
     * state at the time of the action.
     */
    private void saveHistory(
        final FlowyEntity flowyEntity,
        final List<ResourceRoleEntity> resourceRoles,
        final List<EntitySystemPermissionRoleEntity> entitySystemPermissionRoles,
        final HistoryAction action
    ) {
        var entity = new Entity(flowyEntity, resourceRoles, entitySystemPermissionRoles);

        historyService.save(action, entity, flowyEntity.getId(), RESOURCE_TYPE, entity.getName());
    }

    /**
     * Saves one row per role and permission pair. getRole fails if the role id is unknown or if
     * the role is AUTHENTICATED or UNAUTHENTICATED.
     */
    private List<EntitySystemPermissionRoleEntity> createEntityRoles(final long entityId, final Set<SystemPermissionRole> systemPermissionRoles) {
        return systemPermissionRoles.stream().map(spr -> {
            var systemPermissionRole = new EntitySystemPermissionRoleEntity();

            systemPermissionRole.setEntityId(entityId);
            systemPermissionRole.setRole(getRole(spr.getRoleId()));
            systemPermissionRole.setPermissionType(spr.getPermissionType());

            return entitySystemPermissionRoleRepository.save(systemPermissionRole);
        }).toList();
    }

    /**
     * Diffs stored rows against the requested set by (role id, permission type): missing pairs are
     * created and extra rows deleted. Only created rows are returned, and the result is flagged
     * updated if anything changed. Example: stored {(1, USE)} and requested {(1, EDIT)} creates
     * (1, EDIT), deletes (1, USE), and sets the flag. An empty request set deletes all rows.
     */
    private ResourceRelationUpdates<EntitySystemPermissionRoleEntity> updateEntityRoles(final long entityId, final Set<SystemPermissionRole> systemPermissionRoles) {
        var result = new ResourceRelationUpdates<EntitySystemPermissionRoleEntity>();
        var entities = entitySystemPermissionRoleRepository.findByEntityId(entityId);

        // Collected into a set before any write, so the create and delete sets are both computed
        // from the rows as first loaded.
        var systemPermissionRolesForCreate = systemPermissionRoles.stream()
            .filter(spr -> entities.stream()
                .noneMatch(e -> e.getRole().getId().equals(spr.getRoleId())
                    && e.getPermissionType().equals(spr.getPermissionType()))
            ).collect(Collectors.toSet());

        if (!systemPermissionRolesForCreate.isEmpty()) {
            result.setUpdated(true);
            result.getResourceRelations().addAll(createEntityRoles(entityId, systemPermissionRolesForCreate));
        }

        // The delete set is compared against the requested pairs, not against rows just created,
        // so new rows are never deleted here.
        var systemPermissionRolesForDelete = entities.stream()
            .filter(e -> systemPermissionRoles.stream()
                .noneMatch(spr -> e.getRole().getId().equals(spr.getRoleId())
                    && e.getPermissionType().equals(spr.getPermissionType()))
            ).collect(Collectors.toSet());

        if (!systemPermissionRolesForDelete.isEmpty()) {
            result.setUpdated(true);
            entitySystemPermissionRoleRepository.deleteAll(systemPermissionRolesForDelete);
        }

        return result;
    }

    /**
     * Loads a role by id and applies the same assignability check used in import.
     */
    private RoleEntity getRole(final long roleId) {
        var role = roleRepository.findById(roleId)
            .orElseThrow(() -> new HttpNotFoundException("Role #%s was not found".formatted(roleId)));

        checkAssignableRoleForResource(role.getName());

        return role;
    }

    /**
     * Rejects the AUTHENTICATED and UNAUTHENTICATED system roles by name; every other role name
     * passes.
     */
    private void checkAssignableRoleForResource(final String name) {
        var assignableRoles = List.of(SystemRole.AUTHENTICATED.name(), SystemRole.UNAUTHENTICATED.name());

        if (assignableRoles.contains(name)) {
            throw new HttpBadRequestException("Role %s can't be used for ENTITY".formatted(name));
        }
    }
}
