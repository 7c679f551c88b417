/*
 * Administers trigger event handlers, which fire on a process and listen to other processes. It
 * covers create, update, enable, disable, delete, list, lookup, export and import. Each action
 * builds an operation object with the resource type, factories and type-specific callbacks, then
 * hands it to the shared resource, legacy-resource or deleter service. Create and update run
 * validateRequest, then apply getResourceMapper to copy request fields and reconcile
 * listen-process links by id, and finally refresh the handler cache via putInCache. Import works
 * by process names instead of ids: validate reports processes that are neither stored nor in the
 * batch, and importResources maps each export and then imports trigger instances.
 */
package at.lorrorix.flowy.admin.features.trigger.event_handler;

import at.lorrorix.flowy.admin.cache.services.TriggerEventHandlerCacheService;
import at.lorrorix.flowy.admin.features.event.EventAdminRepository;
import at.lorrorix.flowy.core.models.exports.ProcessExport;
import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.admin.features.resource.models.ResourcesExportResult;
import at.lorrorix.flowy.admin.features.resource.models.operations.DeleteOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.DisableOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.EnableOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ExportOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ImportOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.LegacyCreateOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.LegacyUpdateOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ListOperation;
import at.lorrorix.flowy.admin.features.resource.services.LegacyResourceService;
import at.lorrorix.flowy.admin.features.resource.services.Resource;
import at.lorrorix.flowy.admin.features.resource.services.ResourceDeleterService;
import at.lorrorix.flowy.admin.features.resource.services.ResourceService;
import at.lorrorix.flowy.admin.features.trigger.TriggerInstanceService;
import at.lorrorix.flowy.admin.features.trigger.event_handler.models.TriggerEventHandler;
import at.lorrorix.flowy.core.models.exports.TriggerEventHandlerExport;
import at.lorrorix.flowy.admin.features.trigger.event_handler.models.TriggerEventHandlerFull;
import at.lorrorix.flowy.admin.features.trigger.event_handler.requests.TriggerEventHandlerRequest;
import at.lorrorix.flowy.admin.features.trigger.event_handler.requests.TriggerEventHandlerSearchRequest;
import at.lorrorix.flowy.admin.functions.ResourceMapper;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.models.ResourceImportResult;
import at.lorrorix.flowy.core.cache.models.TriggerEventHandlerCache;
import at.lorrorix.flowy.core.entities.BaseEntity_;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.ResourceStatusEntity_;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.entities.TriggerBase_;
import at.lorrorix.flowy.core.entities.TriggerEventHandlerEntity;
import at.lorrorix.flowy.core.entities.TriggerEventHandlerEntity_;
import at.lorrorix.flowy.core.entities.TriggerEventHandlerListenProcessEntity;
import at.lorrorix.flowy.core.entities.TriggerEventHandlerListenProcessEntity_;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.models.FlowyId;
import at.lorrorix.flowy.core.models.ResourceName;
import at.lorrorix.flowy.core.projections.IdProj;
import at.lorrorix.flowy.core.repositories.ProcessRepository;
import at.lorrorix.flowy.core.repositories.TriggerDailyExecutionRepository;
import at.lorrorix.flowy.core.repositories.TriggerEventHandlerListenProcessRepository;
import at.lorrorix.flowy.core.repositories.TriggerEventHandlerRepository;
import at.lorrorix.flowy.core.repositories.TriggerInstanceRepository;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@AllArgsConstructor
public class TriggerEventHandlerService implements Resource<TriggerEventHandlerExport> {

    private final ResourceRoleService resourceRoleService;
    private final ProcessRepository processRepository;
    private final EventAdminRepository eventAdminRepository;
    private final TriggerEventHandlerRepository triggerEventHandlerRepository;
    /**
     * Link rows between a handler and each process it listens to; read by handler id when pruning
     * links that a request or import no longer names.
     */
    private final TriggerEventHandlerListenProcessRepository triggerEventHandlerListenProcessRepository;
    private final TriggerInstanceRepository triggerInstanceRepository;
    private final TriggerDailyExecutionRepository triggerDailyExecutionRepository;
    private final LegacyResourceService legacyResourceService;
    private final ResourceService resourceService;
    private final ResourceDeleterService resourceDeleterService;
    private final TriggerInstanceService triggerInstanceService;
    /**
     * Kept in step with the database: putInCache after create and update, delete inside the delete
     * callback.
     */
    private final TriggerEventHandlerCacheService triggerEventHandlerCacheService;

    /**
     * The deleter service receives the id, force flag and a callback with the handler-specific
     * cleanup; how force is honoured is decided there.
     */
    @Override
    public DeleteResourceResult delete(final long id, final boolean force) {
        final var operation = DeleteOperation.<TriggerEventHandler, TriggerEventHandlerEntity>builder()
                .id(id)
                .force(force)
                .resourceType(ResourceType.TRIGGER_EVENT_HANDLER)
                .deleteInstructions(() -> {
                    // The cleanup covers the handler's trigger instances, its references in
                    // events, its cache entry and its daily execution rows, all keyed by the
                    // handler id.
                    triggerInstanceRepository.deleteByTriggerId(id);
                    eventAdminRepository.unsetTrigger(id);
                    triggerEventHandlerCacheService.delete(id);
                    triggerDailyExecutionRepository.deleteByTriggerId(id);
                })
                .historyFactory(TriggerEventHandler::new)
                .build();
        return resourceDeleterService.delete(operation);
    }

    @Override
    public ResourceType getType() {
        return ResourceType.TRIGGER_EVENT_HANDLER;
    }

    /**
     * Export is generic: the entity class tells the legacy service what to load for the given ids,
     * and the constructor reference turns each entity into an export record.
     */
    @Override
    public ResourcesExportResult<TriggerEventHandlerExport> export(final long userId, final Set<Long> resourceIds) {
        return legacyResourceService.export(new ExportOperation<>(
                userId,
                resourceIds,
                ResourceType.TRIGGER_EVENT_HANDLER,
                TriggerEventHandlerExport::new,
                TriggerEventHandlerEntity.class
        ));
    }

    /**
     * Passes an empty dependency list, so process dependencies are not checked here; validate adds
     * that check on top of this result.
     */
    @Override
    public List<ResourceImportResult> validateImport(final long userId, final List<TriggerEventHandlerExport> resources) {
        return legacyResourceService.validate(userId, resources, ResourceType.TRIGGER_EVENT_HANDLER, List.of());
    }

    /**
     * Extends validateImport by adding any referenced process that is neither already stored nor
     * in the same import batch to the matching result's missed required resources.
     */
    public List<ResourceImportResult> validate(final long userId, final List<TriggerEventHandlerExport> triggersToImport,
                                               final List<ProcessExport> processesToImport) {
        final var triggersImportResults = validateImport(userId, triggersToImport);
        triggersToImport.forEach(tti -> {
            // Results are matched to exports by name, taking the first match; an export with no
            // matching result gets no dependency check at all.
            final var resourceImportOptional = triggersImportResults.stream()
                    .filter(r -> tti.getName().equals(r.getName())).findFirst();
            if (resourceImportOptional.isPresent()) {
                final var resourceImportResult = resourceImportOptional.get();

                // The batch is checked before the repository, so a process imported alongside
                // counts as present. Example: processName "A" absent from the batch and from the
                // database adds ResourceName("A", PROCESS).
                if (processesToImport.stream().noneMatch(p -> p.getName().equals(tti.getProcessName()))
                        && !processRepository.existsByName(tti.getProcessName())) {
                    resourceImportResult.getMissedRequiredResources().add(new ResourceName(tti.getProcessName(), ResourceType.PROCESS));
                }
                // Each listen process name goes through the same two-step lookup as the trigger
                // process.
                tti.getListenProcessNames().forEach(listenProcessName -> {
                    if (processesToImport.stream().noneMatch(p -> p.getName().equals(listenProcessName))
                            && !processRepository.existsByName(listenProcessName)) {
                        resourceImportResult.getMissedRequiredResources().add(new ResourceName(listenProcessName, ResourceType.PROCESS));
                    }
                });
            }
        });
        return triggersImportResults;
    }

    /**
     * The callback maps one export onto a new or existing entity. Once all entities are imported,
     * the trigger instances in the same exports are imported by triggerInstanceService.
     */
    @Override
    public void importResources(final List<RoleEntity> userRoles,
                                final List<TriggerEventHandlerExport> resources) {
        final var importOperation = new ImportOperation<TriggerEventHandlerExport, TriggerEventHandler, TriggerEventHandlerEntity>(
                userRoles,
                resources,
                ResourceType.TRIGGER_EVENT_HANDLER,
                TriggerEventHandlerEntity::new,
                TriggerEventHandler::new,
                (from, to) -> {
                    // If no process has this name, setProcess is skipped: a new entity keeps no
                    // process and an existing one keeps its current process.
                    processRepository.findByName(from.getProcessName())
                            .ifPresent(to::setProcess);
                    to.setName(from.getName());
                    // The exported listenStartDate is copied as is here, unlike the request
                    // mapper, which derives it from a status change.
                    to.setStatus(from.getStatus());
                    to.setIsGdprRelevant(from.getIsGdprRelevant());
                    to.setComment(from.getComment());
                    to.setPriority(from.getPriority());
                    to.setListenType(from.getListenType());
                    to.setListenStatus(from.getListenStatus());
                    to.setListenStartDate(from.getListenStartDate());
                    // Only an already persisted entity (non-null id) can have stored links to
                    // prune; a new one starts with none.
                    if (to.getId() != null) {
                        cleanTriggerEventHandlerListenProcessesByNames(to.getId(), from.getListenProcessNames());
                    }
                    // A link is added only for names not yet in the entity's collection, so
                    // re-importing the same names creates no duplicate rows.
                    from.getListenProcessNames().forEach(processName -> {
                        if (to.getTriggerEventHandlerListenProcesses().stream()
                                .noneMatch(e -> e.getListenProcess().getName().equals(processName))) {
                            final var triggerEventHandlerListenProcessEntity = new TriggerEventHandlerListenProcessEntity();
                            triggerEventHandlerListenProcessEntity.setTriggerEventHandler(to);
                            // getReferenceByName supplies the process for the link without this
                            // code checking that the name exists; validate is what reports missing
                            // processes.
                            triggerEventHandlerListenProcessEntity.setListenProcess(processRepository.getReferenceByName(processName));
                            to.getTriggerEventHandlerListenProcesses().add(triggerEventHandlerListenProcessEntity);
                        }
                    });
                }
        );
        legacyResourceService.importResources(importOperation);
        // Runs after the handler entities are imported, so the instances can be attached to
        // handlers that now exist.
        triggerInstanceService.importResources(resources);
    }

    /**
     * validateRequest runs before anything is built, so an unknown, system or self-listening
     * process is rejected before any write.
     */
    TriggerEventHandlerFull create(final TriggerEventHandlerRequest request) {
        validateRequest(request);
        final var entity = new TriggerEventHandlerEntity();
        final var operation = LegacyCreateOperation.<TriggerEventHandlerRequest, TriggerEventHandlerFull, TriggerEventHandlerEntity>builder()
                .entity(entity)
                .resourceType(ResourceType.TRIGGER_EVENT_HANDLER)
                .request(request)
                .responseFactory(TriggerEventHandlerFull::new)
                .resourceMapper(getResourceMapper())
                .instructions(() -> triggerInstanceService.create(request.getInstanceIds(), entity))
                .build();
        final var triggerEventHandler = legacyResourceService.create(operation);
        // The cache is filled from the saved result, so it holds the id and modifiedOn that
        // persistence produced.
        putInCache(triggerEventHandler);
        return triggerEventHandler;
    }

    /**
     * Same flow as create, but the legacy service loads the entity by id; instance changes run in
     * the update callback and the refreshed result replaces the cache entry.
     */
    TriggerEventHandlerFull update(final long id, final TriggerEventHandlerRequest request) {
        validateRequest(request);
        final var operation = LegacyUpdateOperation.<TriggerEventHandlerRequest, TriggerEventHandlerFull, TriggerEventHandlerEntity>builder()
                .id(id)
                .resourceType(ResourceType.TRIGGER_EVENT_HANDLER)
                .request(request)
                .responseFactory(TriggerEventHandlerFull::new)
                .resourceMapper(getResourceMapper())
                .instructions(() -> triggerInstanceService.update(id, request.getInstanceIds()))
                .build();
        final var triggerEventHandler = legacyResourceService.update(operation);
        putInCache(triggerEventHandler);
        return triggerEventHandler;
    }

    /**
     * Enabling resets listenStartDate to now, so listening restarts from the moment of activation;
     * disable leaves that date untouched.
     */
    FlowyId enable(final long id, final long userId) {
        final var operation = EnableOperation.<TriggerEventHandlerEntity>builder()
                .id(id)
                .userId(userId)
                .resourceType(ResourceType.TRIGGER_EVENT_HANDLER)
                .historyFactory(TriggerEventHandler::new)
                .instructions(e -> e.setListenStartDate(OffsetDateTime.now()))
                .build();
        return resourceService.updateStatus(operation);
    }

    FlowyId disable(final long id, final long userId) {
        final var operation = DisableOperation.<TriggerEventHandlerEntity>builder()
                .id(id)
                .userId(userId)
                .resourceType(ResourceType.TRIGGER_EVENT_HANDLER)
                .historyFactory(TriggerEventHandler::new)
                .build();
        return resourceService.updateStatus(operation);
    }

    /**
     * Paging and access filtering belong to the legacy service; this method only supplies the
     * handler-specific filter from listSpecification.
     */
    PageResponse<TriggerEventHandler> list(final long userId, final TriggerEventHandlerSearchRequest request) {
        return legacyResourceService.list(
                new ListOperation<>(
                        userId,
                        request,
                        ResourceType.TRIGGER_EVENT_HANDLER,
                        TriggerEventHandler.class,
                        TriggerEventHandlerEntity.class,
                        TriggerEventHandler::new,
                        listSpecification(request)
                )
        );
    }

    /**
     * A missing id raises HttpNotFoundException; the response bundles the entity with its resource
     * role rows.
     */
    TriggerEventHandlerFull getById(final long id) {
        // Get resource
        final var triggerEventHandlerEntity = triggerEventHandlerRepository.findById(id)
                .orElseThrow(() -> new HttpNotFoundException(ResourceType.TRIGGER_EVENT_HANDLER, id));
        // Get resource roles
        final List<ResourceRoleEntity> resourceRoleEntities = resourceRoleService
                .findByResourceIdAndResourceType(id, ResourceType.TRIGGER_EVENT_HANDLER);
        return new TriggerEventHandlerFull(triggerEventHandlerEntity, resourceRoleEntities);
    }

    /**
     * On update, links to processes no longer requested are deleted before the existence checks
     * run. Any later failure therefore depends on the transaction to undo that delete.
     */
    private ResourceMapper<TriggerEventHandlerRequest, TriggerEventHandlerEntity> getResourceMapper() {
        return (from, to) -> {
            if (to.getId() != null) {
                cleanTriggerEventHandlerListenProcesses(to, from.getListenProcessIds());
            }

            // Check if proposed process exists
            if (!processRepository.existsById(from.getProcessId())) {
                throw new HttpNotFoundException(ResourceType.PROCESS, from.getProcessId());
            }

            // Check if proposed listen processes exists
            from.getListenProcessIds().forEach(id -> {
                if (!processRepository.existsById(id)) {
                    throw new HttpNotFoundException(ResourceType.PROCESS, id);
                }
            });

            // Set listen start date
            if (ActiveStatus.INACTIVE.equals(to.getStatus()) && ActiveStatus.ACTIVE.equals(from.getStatus())) {
                to.setListenStartDate(OffsetDateTime.now());
            }

            // getReferenceById binds the process without loading it; existence was checked above.
            to.setProcess(processRepository.getReferenceById(from.getProcessId()));

            to.setName(from.getName());
            to.setStatus(from.getStatus());
            to.setIsGdprRelevant(from.getIsGdprRelevant());
            to.setComment(from.getComment());
            to.setPriority(from.getPriority());
            to.setListenType(from.getListenType());
            to.setListenStatus(from.getListenStatus());
            // Adds a link only for ids not already in the collection. modifiedOn is bumped only
            // when a link is added, not when scalar fields change.
            from.getListenProcessIds().forEach(listenProcessId -> {
                if (to.getTriggerEventHandlerListenProcesses().stream()
                        .noneMatch(e -> e.getListenProcess().getId().equals(listenProcessId))) {
                    final var triggerEventHandlerListenProcessEntity = new TriggerEventHandlerListenProcessEntity();
                    triggerEventHandlerListenProcessEntity.setTriggerEventHandler(to);
                    triggerEventHandlerListenProcessEntity.setListenProcess(processRepository.getReferenceById(listenProcessId));
                    to.setModifiedOn(OffsetDateTime.now());
                    to.getTriggerEventHandlerListenProcesses().add(triggerEventHandlerListenProcessEntity);
                }
            });
        };
    }

    /**
     * Each non-null filter adds one equality predicate, and all predicates are combined with AND.
     */
    private Specification<TriggerEventHandlerEntity> listSpecification(final TriggerEventHandlerSearchRequest request) {
        // The intersection cast makes the lambda Serializable as well as a Specification.
        return (Specification<TriggerEventHandlerEntity> & Serializable) (root, query, criteriaBuilder) -> {
            final List<Predicate> predicates = new ArrayList<>();
            if (request.getStatus() != null) {
                predicates.add(criteriaBuilder.equal(root.get(ResourceStatusEntity_.status), request.getStatus()));
            }
            if (request.getProcessId() != null) {
                predicates.add(criteriaBuilder.equal(root.get(TriggerEventHandlerEntity_.process).get(BaseEntity_.id), request.getProcessId()));
            }
            if (request.getListenType() != null) {
                predicates.add(criteriaBuilder.equal(root.get(TriggerEventHandlerEntity_.listenType), request.getListenType()));
            }
            if (request.getListenStatus() != null) {
                predicates.add(criteriaBuilder.equal(root.get(TriggerEventHandlerEntity_.listenStatus), request.getListenStatus()));
            }
            // A left join with a null link id selects handlers with no listen-process rows at all.
            // This flag takes precedence, so listenProcessId is ignored when it is set.
            if (request.isListenAllProcesses()) {
                Join<TriggerEventHandlerEntity, TriggerEventHandlerListenProcessEntity> resourceRolesJoin = root.join("triggerEventHandlerListenProcesses", JoinType.LEFT);
                predicates.add(criteriaBuilder.isNull(resourceRolesJoin.get(BaseEntity_.id)));
            } else if (request.getListenProcessId() != null) {
                // An inner join keeps only handlers with a link to the given process; one row per
                // matching link.
                Join<TriggerEventHandlerEntity, TriggerEventHandlerListenProcessEntity> resourceRolesJoin = root.join("triggerEventHandlerListenProcesses", JoinType.INNER);
                predicates.add(criteriaBuilder.equal(resourceRolesJoin.get(TriggerEventHandlerListenProcessEntity_.listenProcess).get(BaseEntity_.id), request.getListenProcessId()));
            }
            // With no filters set, and() over an empty array is an always-true conjunction, so
            // every handler matches.
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * The trigger process must exist and must not be a system process. It also may not appear
     * among the listen processes. Example: processId 5 with listenProcessIds {3, 5} gives a bad
     * request.
     */
    private void validateRequest(final TriggerEventHandlerRequest request) {
        if (!processRepository.existsByIdAndIsSystem(request.getProcessId(), false)) {
            throw new HttpNotFoundException(ResourceType.PROCESS, request.getProcessId());
        }
        if (request.getListenProcessIds().contains(request.getProcessId())) {
            throw new HttpBadRequestException("Listen process cannot be equal to the trigger process.");
        }
    }

    /**
     * Copies the fields of the returned view into a TriggerEventHandlerCache record, replacing any
     * earlier entry for that handler.
     */
    private void putInCache(@NonNull final TriggerEventHandlerFull triggerEventHandler) {
        triggerEventHandlerCacheService.put(new TriggerEventHandlerCache(
                triggerEventHandler.getId(),
                triggerEventHandler.getModifiedOn(),
                triggerEventHandler.getName(),
                triggerEventHandler.getStatus(),
                triggerEventHandler.getComment(),
                triggerEventHandler.getProcessId(),
                triggerEventHandler.getPriority(),
                triggerEventHandler.getInstanceIds(),
                triggerEventHandler.getListenType(),
                triggerEventHandler.getListenStatus(),
                triggerEventHandler.getListenProcessIds(),
                triggerEventHandler.getListenStartDate()
        ));
    }

    /**
     * Deletes stored link rows whose process id is not in the requested set. Example: stored links
     * to processes {2, 3, 4} and a request for {3, 7} delete the rows for 2 and 4; 7 is added
     * later by the mapper.
     */
    private void cleanTriggerEventHandlerListenProcesses(@NonNull final TriggerEventHandlerEntity entity, @NonNull final Set<Long> listenProcessIds) {
        final var triggerEventHandlerListenProcessIdsForDelete = triggerEventHandlerListenProcessRepository
                .findByTriggerEventHandlerId(entity.getId())
                .stream()
                .filter(e -> !listenProcessIds.contains(e.getProcessId()))
                .map(IdProj::getId)
                .collect(Collectors.toSet());
        // modifiedOn is touched and the batch delete issued only when at least one link is
        // removed.
        if (!triggerEventHandlerListenProcessIdsForDelete.isEmpty()) {
            entity.setModifiedOn(OffsetDateTime.now());
            triggerEventHandlerListenProcessRepository.deleteAllByIdInBatch(triggerEventHandlerListenProcessIdsForDelete);
        }
    }

    /**
     * Name-based counterpart used by import. It compares process names instead of ids, always
     * issues the batch delete and leaves modifiedOn unchanged.
     */
    private void cleanTriggerEventHandlerListenProcessesByNames(final long id, @NonNull final Set<String> listenProcessNames) {
        final var triggerEventHandlerListenProcessIdsForDelete = triggerEventHandlerListenProcessRepository
                .findByTriggerEventHandlerId(id)
                .stream()
                .filter(e -> !listenProcessNames.contains(e.getProcessName()))
                .map(IdProj::getId)
                .collect(Collectors.toSet());
        triggerEventHandlerListenProcessRepository.deleteAllByIdInBatch(triggerEventHandlerListenProcessIdsForDelete);
    }

}
