/*
 * Manages REST trigger resources: create, update, enable, disable, delete, list, lookup by id, a
 * URL-and-method existence check, and import/export. Create and update copy a request onto a
 * TriggerRestEntity and save it. They then attach instances, roles and validation-rule links,
 * record history and push a snapshot into the trigger cache through putInCache. Delete, enable,
 * disable, export, list and import each build an operation object carrying lambdas and pass it to
 * a shared resource service. Import is preceded by validate, which reports processes, entities and
 * validation rules the triggers depend on but that exist neither in the import batch nor in the
 * database. System triggers are rejected by delete, update, enable and disable.
 */
package at.lorrorix.flowy.admin.features.trigger.rest;

import at.lorrorix.flowy.admin.cache.services.TriggerRestCacheService;
import at.lorrorix.flowy.core.models.exports.EntityExport;
import at.lorrorix.flowy.admin.features.entity.repositories.EntityRepository;
import at.lorrorix.flowy.admin.features.event.EventAdminRepository;
import at.lorrorix.flowy.admin.features.history.HistoryService;
import at.lorrorix.flowy.core.models.exports.ProcessExport;
import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.admin.features.resource.models.ResourcesExportResult;
import at.lorrorix.flowy.admin.features.resource.models.operations.DeleteOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.DisableOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.EnableOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ExportOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ImportOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ListOperation;
import at.lorrorix.flowy.admin.features.resource.services.LegacyResourceService;
import at.lorrorix.flowy.admin.features.resource.services.Resource;
import at.lorrorix.flowy.admin.features.resource.services.ResourceDeleterService;
import at.lorrorix.flowy.admin.features.resource.services.ResourceService;
import at.lorrorix.flowy.admin.features.resource.services.SystemResource;
import at.lorrorix.flowy.admin.features.trigger.TriggerInstanceService;
import at.lorrorix.flowy.admin.features.trigger.rest.models.TriggerRest;
import at.lorrorix.flowy.admin.features.trigger.rest.models.TriggerRestExists;
import at.lorrorix.flowy.core.models.exports.TriggerRestExport;
import at.lorrorix.flowy.admin.features.trigger.rest.models.TriggerRestFull;
import at.lorrorix.flowy.admin.features.trigger.rest.requests.TriggerRestCheckRequest;
import at.lorrorix.flowy.admin.features.trigger.rest.requests.TriggerRestRequest;
import at.lorrorix.flowy.admin.features.trigger.rest.requests.TriggerRestSearchRequest;
import at.lorrorix.flowy.admin.features.validation_rule.ValidationRuleAdminRepository;
import at.lorrorix.flowy.core.models.exports.ValidationRuleExport;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.models.ResourceImportResult;
import at.lorrorix.flowy.core.cache.models.TriggerRestCache;
import at.lorrorix.flowy.core.entities.BaseEntity_;
import at.lorrorix.flowy.core.entities.ProcessEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.ResourceStatusEntity_;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.entities.TriggerBase_;
import at.lorrorix.flowy.core.entities.TriggerInstanceEntity;
import at.lorrorix.flowy.core.entities.TriggerRestEntity;
import at.lorrorix.flowy.core.entities.TriggerRestEntity_;
import at.lorrorix.flowy.core.entities.TriggerValidationRuleEntity;
import at.lorrorix.flowy.core.entities.ValidationRuleEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.history.enums.HistoryAction;
import at.lorrorix.flowy.core.models.FlowyId;
import at.lorrorix.flowy.core.models.ResourceIdName;
import at.lorrorix.flowy.core.models.ResourceName;
import at.lorrorix.flowy.core.models.ResourceRelationUpdates;
import at.lorrorix.flowy.core.repositories.ProcessRepository;
import at.lorrorix.flowy.core.repositories.TriggerDailyExecutionRepository;
import at.lorrorix.flowy.core.repositories.TriggerInstanceRepository;
import at.lorrorix.flowy.core.repositories.TriggerRestRepository;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static at.lorrorix.flowy.core.enums.ResourceType.ENTITY;
import static at.lorrorix.flowy.core.enums.ResourceType.PROCESS;
import static at.lorrorix.flowy.core.enums.ResourceType.TRIGGER_REST;
import static at.lorrorix.flowy.core.enums.ResourceType.VALIDATION_RULE;

/**
 * Implements Resource and SystemResource so the generic resource machinery can export, validate,
 * import and delete REST triggers by the type returned from getType.
 */
@Service
@Transactional
@RequiredArgsConstructor
public class TriggerRestService implements Resource<TriggerRestExport>, SystemResource {

    private final ProcessRepository processRepository;
    private final ValidationRuleAdminRepository validationRuleRepository;
    private final TriggerRestRepository triggerRestRepository;
    private final EventAdminRepository eventAdminRepository;
    private final TriggerInstanceRepository triggerInstanceRepository;
    private final EntityRepository entityRepository;
    private final TriggerDailyExecutionRepository triggerDailyExecutionRepository;
    private final TriggerRestRequestValidator triggerRestRequestValidator;
    private final TriggerValidationRuleService triggerValidationRuleService;
    private final LegacyResourceService legacyResourceService;
    private final ResourceService resourceService;
    private final ResourceRoleService resourceRoleService;
    private final HistoryService historyService;
    private final ResourceDeleterService resourceDeleterService;
    private final TriggerInstanceService triggerInstanceService;
    /**
     * Trigger cache kept in step with writes here: create and update put a fresh TriggerRestCache,
     * and delete removes the entry by id.
     */
    private final TriggerRestCacheService triggerRestCacheService;

    /**
     * Only configures the deletion; resourceDeleterService performs it using the callbacks given
     * here, and force is passed through unchanged.
     */
    @Override
    public DeleteResourceResult delete(final long id, final boolean force) {
        final var operation = DeleteOperation.<TriggerRest, TriggerRestEntity>builder()
                .id(id)
                .force(force)
                .resourceType(ResourceType.TRIGGER_REST)
                .beforeDelete(e -> {
                    // System triggers are refused before any dependent rows are touched.
                    if (e.isSystem()) {
                        throw new HttpBadRequestException("System resource can't be deleted");
                    }
                })
                .checkUsageInstructions(() -> triggerValidationRuleService.findValidationRulesByTriggerId(id)
                        .stream()
                        .map(vr -> new ResourceIdName(vr.getId(), vr.getName(), ResourceType.VALIDATION_RULE))
                        .collect(Collectors.toSet()))
                .deleteInstructions(() -> {
                    // Removes dependent state by trigger id: instance rows, validation-rule links,
                    // the cache entry and daily execution counters are deleted, while events are
                    // kept and only lose their trigger reference.
                    triggerInstanceRepository.deleteByTriggerId(id);
                    eventAdminRepository.unsetTrigger(id);
                    triggerValidationRuleService.deleteByTriggerId(id);
                    triggerRestCacheService.delete(id);
                    triggerDailyExecutionRepository.deleteByTriggerId(id);
                })
                .historyFactory(TriggerRestFull::new)
                .build();

        return resourceDeleterService.delete(operation);
    }

    @Override
    public ResourceType getType() {
        return TRIGGER_REST;
    }

    @Override
    public ResourcesExportResult<TriggerRestExport> export(final long userId, final Set<Long> resourceIds) {
        // Bundles the requested ids with the export factory and entity class;
        // legacyResourceService does the loading and permission work.
        final ExportOperation<TriggerRestExport, TriggerRestEntity> operation = new ExportOperation<>(
                userId,
                resourceIds,
                ResourceType.TRIGGER_REST,
                TriggerRestExport::new,
                TriggerRestEntity.class);

        return legacyResourceService.export(operation);
    }

    @Override
    public List<ResourceImportResult> validateImport(final long userId, final List<TriggerRestExport> resources) {
        // Passes one field group, url together with method, the same pair that check() uses to
        // look up an existing trigger.
        return legacyResourceService.validate(userId, resources, TRIGGER_REST,
                List.of(List.of("url", "method")));
    }

    /**
     * Adds dependency checks on top of validateImport and returns the same result list, changed in
     * place. Example: a trigger "t1" with processName "p", where the batch holds no process named
     * "p" and the database has none either, gets ResourceName("p", PROCESS) added to its
     * missedRequiredResources.
     */
    public List<ResourceImportResult> validate(final long userId,
                                               final List<TriggerRestExport> triggersToImport,
                                               final List<ProcessExport> processesToImport,
                                               final List<ValidationRuleExport> validationRulesToImport,
                                               final List<EntityExport> entityToImport) {
        final List<ResourceImportResult> triggersImportResults = validateImport(userId, triggersToImport);

        // Each trigger is matched to its result by name with findFirst, so if two results share a
        // name only the first receives the missing dependencies; triggers with no matching result
        // are skipped.
        triggersToImport.forEach(triggerToImport -> {
            final Optional<ResourceImportResult> resourceImportOptional = triggersImportResults.stream()
                    .filter(r -> triggerToImport.getName().equals(r.getName()))
                    .findFirst();

            if (resourceImportOptional.isPresent()) {
                final var resourceImportResult = resourceImportOptional.get();

                // A dependency counts as present when it is either in the batch being imported or
                // already stored, so importing a process and its trigger together passes.
                if (processesToImport.stream().noneMatch(p -> p.getName().equals(triggerToImport.getProcessName()))
                        && !processRepository.existsByName(triggerToImport.getProcessName())) {
                    resourceImportResult.getMissedRequiredResources().add(new ResourceName(triggerToImport.getProcessName(), PROCESS));
                }

                // The entity is optional: a trigger without an entityName is never reported as
                // missing one.
                if (triggerToImport.getEntityName() != null
                        && entityToImport.stream().noneMatch(e -> e.getName().equals(triggerToImport.getEntityName()))
                        && !entityRepository.existsByName(triggerToImport.getEntityName())) {
                    resourceImportResult.getMissedRequiredResources().add(new ResourceName(triggerToImport.getEntityName(), ENTITY));
                }

                if (triggerToImport.getValidationRules() != null) {
                    triggerToImport.getValidationRules().forEach(vr -> {
                        // Each listed validation rule is checked separately, so several missing
                        // rules each add their own entry.
                        if (validationRulesToImport.stream().noneMatch(vri -> vri.getName().equals(vr.getName()))
                                && !validationRuleRepository.existsByName(vr.getName())) {
                            resourceImportResult.getMissedRequiredResources().add(new ResourceName(vr.getName(), VALIDATION_RULE));
                        }
                    });
                }
            }
        });

        return triggersImportResults;
    }

    @Override
    public void importResources(final List<RoleEntity> userRoles, final List<TriggerRestExport> resources) {
        // The mapper lambda copies an export onto a new or existing entity and also saves it and
        // its validation-rule links itself.
        final ImportOperation<TriggerRestExport, TriggerRestFull, TriggerRestEntity> operation = new ImportOperation<>(
                userRoles,
                resources,
                ResourceType.TRIGGER_REST,
                TriggerRestEntity::new,
                TriggerRestFull::new, (from, to) -> {
            // When the named process does not exist, nothing is copied and nothing is saved for
            // this trigger, because the whole body sits inside this check.
            final Optional<ProcessEntity> processOptional = processRepository.findByName(from.getProcessName());

            if (processOptional.isPresent()) {
                to.setName(from.getName());
                to.setProcess(processOptional.get());
                to.setStatus(from.getStatus());
                to.setIsGdprRelevant(from.getIsGdprRelevant());
                to.setComment(from.getComment());
                to.setUrl(from.getUrl());
                to.setMethod(from.getMethod());
                to.setMaxRequestSize(from.getMaxRequestSize());
                to.setBasicAccessAuthentication(from.getBasicAccessAuthentication());
                to.setPriority(from.getPriority());
                // Absent isSystem or isLogFaultyRequest flags in the export are stored as false
                // rather than null.
                to.setSystem(from.getIsSystem() != null && from.getIsSystem());
                to.setLogFaultyRequest(from.getIsLogFaultyRequest() != null && from.getIsLogFaultyRequest());

                if (from.getEntityName() != null) {
                    // Only linked when named; an export without entityName leaves any entity
                    // already set on the target unchanged.
                    to.setEntity(entityRepository.getReferenceByName(from.getEntityName()));
                }

                // Read before save, because saving a new entity can give it an id, after which
                // this would wrongly report an existing trigger.
                final boolean isTriggerExist = Objects.nonNull(to.getId());

                triggerRestRepository.save(to);

                if (from.getValidationRules() != null) {
                    if (isTriggerExist) {
                        // Existing links are loaded once and matched by rule name, so re-importing
                        // reuses a link row and only updates its type instead of adding a
                        // duplicate.
                        final List<TriggerValidationRuleEntity> triggerValidationRules = triggerValidationRuleService.findByTriggerId(
                                to.getId());

                        // if we have relevant validation rules, set to trigger if not set before
                        from.getValidationRules().forEach(validationRule -> {
                            final Optional<ValidationRuleEntity> validationRuleOptional = validationRuleRepository
                                    .findByName(validationRule.getName());

                            // Rules named in the export but absent from the database are skipped
                            // silently; links to rules not named in the export are left in place.
                            if (validationRuleOptional.isPresent()) {
                                final ValidationRuleEntity validationRuleEntity = validationRuleOptional.get();
                                final TriggerValidationRuleEntity triggerValidationRuleEntity = triggerValidationRules
                                        .stream()
                                        .filter(triggerValidationRule -> triggerValidationRule.getValidationRuleName()
                                                .equals(validationRuleEntity.getName()))
                                        .findFirst()
                                        .orElseGet(TriggerValidationRuleEntity::new);

                                // create or update relation
                                triggerValidationRuleEntity.setTrigger(to);
                                triggerValidationRuleEntity.setValidationRuleName(validationRuleEntity.getName());
                                triggerValidationRuleEntity.setType(validationRule.getType());

                                triggerValidationRuleService.save(triggerValidationRuleEntity);
                            }
                        });
                    } else {
                        // if we have relevant validation rules, set to trigger
                        from.getValidationRules().forEach(validationRule -> {
                            final Optional<ValidationRuleEntity> validationRuleOptional = validationRuleRepository
                                    .findByName(validationRule.getName());

                            if (validationRuleOptional.isPresent()) {
                                final ValidationRuleEntity validationRuleEntity = validationRuleOptional.get();
                                // A new trigger has no links yet, so every found rule gets a fresh
                                // link row.
                                final var triggerValidationRuleEntity = new TriggerValidationRuleEntity();

                                triggerValidationRuleEntity.setTrigger(to);
                                triggerValidationRuleEntity.setValidationRuleName(validationRuleEntity.getName());
                                triggerValidationRuleEntity.setType(validationRule.getType());

                                triggerValidationRuleService.save(triggerValidationRuleEntity);
                            }
                        });
                    }
                }
            }
        });
        // The operation runs first so that the triggers are stored before their instances are
        // imported from the same exports.
        legacyResourceService.importResources(operation);
        triggerInstanceService.importResources(resources);
    }

    TriggerRestFull create(final long userId, final TriggerRestRequest request) {
        // Validation happens before any mapping, so a rejected request leaves no partial entity.
        triggerRestRequestValidator.validateCreateRequest(request);
        final var triggerRestEntity = new TriggerRestEntity();

        mapTriggerRestEntity(triggerRestEntity, request);

        // Saved before the relations below, since instances, roles and validation-rule links all
        // need the trigger's id.
        triggerRestRepository.save(triggerRestEntity);

        triggerInstanceService.create(request.getInstanceIds(), triggerRestEntity);
        final List<ResourceRoleEntity> resourceRoles = resourceRoleService.insert(triggerRestEntity.getId(), ResourceType.TRIGGER_REST, request.getRoles());
        final List<TriggerValidationRuleEntity> validationRules = triggerValidationRuleService.insert(userId, triggerRestEntity, request.getValidationRules());
        final var triggerRest = new TriggerRestFull(triggerRestEntity, resourceRoles, validationRules);

        // History records the assembled TriggerRestFull, so roles and validation rules are part of
        // the saved snapshot.
        historyService.save(HistoryAction.CREATE, triggerRest, triggerRest.getId(), ResourceType.TRIGGER_REST, triggerRestEntity.getName());
        putInCache(triggerRestEntity);

        return triggerRest;
    }

    TriggerRestFull update(final long userId, final long id, final TriggerRestRequest request) {
        final var triggerRestEntity = triggerRestRepository.findById(id)
                .orElseThrow(() -> new HttpNotFoundException(ResourceType.TRIGGER_REST, id));

        // System triggers are refused before the request is validated or copied.
        if (triggerRestEntity.isSystem()) {
            throw new HttpBadRequestException("System resource can't be modified");
        }

        triggerRestRequestValidator.validateUpdateRequest(request, id);
        mapTriggerRestEntity(triggerRestEntity, request);

        // Snapshot of the modification time before the write; it is compared after saveAndFlush to
        // tell whether the basic fields changed.
        final OffsetDateTime updatedOn = triggerRestEntity.getModifiedOn();

        // Instance links are updated before the flush so that the entity and its instances are
        // written together.
        triggerInstanceService.update(triggerRestEntity.getId(), request.getInstanceIds());
        triggerRestRepository.saveAndFlush(triggerRestEntity);

        final ResourceRelationUpdates<ResourceRoleEntity> resourceRoles = resourceRoleService.update(id,
                ResourceType.TRIGGER_REST,
                request.getRoles());
        final ResourceRelationUpdates<TriggerValidationRuleEntity> validationRules = triggerValidationRuleService.update(userId,
                triggerRestEntity,
                request.getValidationRules() == null ? new ArrayList<>() : request.getValidationRules());
        final var triggerRest = new TriggerRestFull(triggerRestEntity, resourceRoles.getResourceRelations(),
                validationRules.getResourceRelations());

        // add history only when basic data, roles or validation rules are updated
        if (!triggerRestEntity.getModifiedOn().equals(updatedOn) || resourceRoles.isUpdated() || validationRules.isUpdated()) {
            historyService.save(HistoryAction.EDIT, triggerRest, id, ResourceType.TRIGGER_REST, triggerRestEntity.getName());
            putInCache(triggerRestEntity);
        }

        return triggerRest;
    }

    FlowyId enable(final long id, final long userId) {
        // resourceService.updateStatus performs the status change and history entry; the
        // instructions callback only adds the system-trigger refusal.
        final var operation = EnableOperation.<TriggerRestEntity>builder()
                .id(id)
                .userId(userId)
                .resourceType(ResourceType.TRIGGER_REST)
                .historyFactory(TriggerRestFull::new)
                .instructions(e -> {
                    if (e.isSystem()) {
                        throw new HttpBadRequestException("System resource can't be enabled");
                    }
                })
                .build();

        return resourceService.updateStatus(operation);
    }

    FlowyId disable(final long id, final long userId) {
        // Same as enable but for the disabled status, with the same refusal for system triggers.
        final var operation = DisableOperation.<TriggerRestEntity>builder()
                .id(id)
                .userId(userId)
                .resourceType(ResourceType.TRIGGER_REST)
                .historyFactory(TriggerRestFull::new)
                .instructions(e -> {
                    if (e.isSystem()) {
                        throw new HttpBadRequestException("System resource can't be disabled");
                    }
                })
                .build();

        return resourceService.updateStatus(operation);
    }

    PageResponse<TriggerRest> list(final long userId, final TriggerRestSearchRequest request) {
        // Paging, permission filtering and mapping to TriggerRest are done by
        // legacyResourceService; this class only adds the filter from listSpecification.
        final var operation = new ListOperation<>(
                userId,
                request,
                TRIGGER_REST,
                TriggerRest.class,
                TriggerRestEntity.class,
                TriggerRest::new,
                listSpecification(request));
        return legacyResourceService.list(operation);
    }

    TriggerRestFull getById(final long userId, final long id) {
        final var triggerRestEntity = triggerRestRepository.findById(id)
                .orElseThrow(() -> new HttpNotFoundException(TRIGGER_REST, id));
        // Roles are loaded by resource id and type, and validation-rule links go through a
        // user-aware lookup, so the result can differ between users.
        final List<ResourceRoleEntity> resourceRoleEntities = resourceRoleService.findByResourceIdAndResourceType(id,
                TRIGGER_REST);
        final List<TriggerValidationRuleEntity> triggerValidationRules = triggerValidationRuleService.findByUserIdAndTriggerId(
                userId,
                id);

        return new TriggerRestFull(triggerRestEntity, resourceRoleEntities, triggerValidationRules);
    }

    TriggerRestExists check(final long userId, final TriggerRestCheckRequest request) {
        // A result with no trigger found is returned as constructed, with nothing set.
        final var result = new TriggerRestExists();

        // Lookup is by exact URL and method, the same pair grouped in validateImport.
        triggerRestRepository.findByUrlAndMethod(request.getUrl(), request.getMethod()).ifPresent(triggerRest -> {
            final var triggerId = triggerRest.getId();

            if (resourceRoleService.hasAnyPermission(userId, triggerId, TRIGGER_REST)) {
                result.setTriggerId(triggerId);
            } else {
                // A trigger the user may not see is reported as existing with id 0, so the caller
                // learns of the clash without getting the real id.
                result.setTriggerId(0L);
            }

            result.setIsExist(true);
        });

        return result;
    }

    private Specification<TriggerRestEntity> listSpecification(final TriggerRestSearchRequest request) {
        // Each non-null search field adds one predicate, and all are combined with AND; with every
        // field null, and() gets no predicates and matches all rows.
        return (root, query, criteriaBuilder) -> {
            final var predicates = new ArrayList<Predicate>();

            if (request.getStatus() != null) {
                predicates.add(criteriaBuilder.equal(root.get(ResourceStatusEntity_.status), request.getStatus()));
            }
            if (request.getProcessId() != null) {
                predicates.add(criteriaBuilder.equal(root.get(TriggerRestEntity_.process).get(BaseEntity_.id), request.getProcessId()));
            }
            if (request.getUrl() != null) {
                // URL matching is a case-insensitive substring search, so "Orders" matches
                // "/api/orders/1".
                predicates.add(criteriaBuilder.like(criteriaBuilder.lower(root.get(TriggerRestEntity_.url)),
                        "%" + request.getUrl().toLowerCase() + "%"));
            }
            if (request.getMethod() != null) {
                predicates.add(criteriaBuilder.equal(root.get(TriggerRestEntity_.method), request.getMethod()));
            }
            if (request.getIsSystem() != null) {
                predicates.add(criteriaBuilder.equal(root.get(TriggerRestEntity_.isSystem), request.getIsSystem()));
            }

            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
    }

    private void mapTriggerRestEntity(final TriggerRestEntity triggerRestEntity, final TriggerRestRequest request) {
        // getReferenceById attaches the process by id without loading it. The isSystem flag and
        // the entity are not copied from the request, so these calls cannot change them.
        triggerRestEntity.setProcess(processRepository.getReferenceById(request.getProcessId()));
        triggerRestEntity.setName(request.getName());
        triggerRestEntity.setStatus(request.getStatus());
        triggerRestEntity.setIsGdprRelevant(request.getIsGdprRelevant());
        triggerRestEntity.setComment(request.getComment());
        triggerRestEntity.setUrl(request.getUrl());
        triggerRestEntity.setMethod(request.getMethod());
        triggerRestEntity.setMaxRequestSize(request.getMaxRequestSize());
        triggerRestEntity.setBasicAccessAuthentication(request.getBasicAccessAuthentication());
        triggerRestEntity.setPriority(request.getPriority());
        triggerRestEntity.setLogFaultyRequest(request.getIsLogFaultyRequest());
    }

    private void putInCache(TriggerRestEntity triggerRestEntity) {
        // Process id is null-safe, and instance ids are collected into a set, so duplicate
        // instance rows give one id.
        final var triggerRestCache = new TriggerRestCache(
                triggerRestEntity.getId(),
                triggerRestEntity.getName(),
                triggerRestEntity.getStatus(),
                triggerRestEntity.getProcess() == null ? null : triggerRestEntity.getProcess().getId(),
                triggerRestEntity.getPriority(),
                triggerRestEntity.getInstances().stream()
                        .map(TriggerInstanceEntity::getInstanceId)
                        .collect(Collectors.toSet()),

                triggerRestEntity.getUrl(),
                triggerRestEntity.getMethod(),
                triggerRestEntity.getMaxRequestSize(),
                triggerRestEntity.getBasicAccessAuthentication(),
                triggerRestEntity.isLogFaultyRequest()
        );
        triggerRestCacheService.put(triggerRestCache);
    }

}
