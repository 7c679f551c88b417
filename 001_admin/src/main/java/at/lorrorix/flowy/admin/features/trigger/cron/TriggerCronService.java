/*
 * Manages cron triggers as a TRIGGER_CRON resource: create, update, enable/disable, list, lookup,
 * manual execution, delete, export and import. Most methods build an operation object and hand it
 * to a shared resource service. Trigger-specific steps go into that object as lambdas: entity
 * mapping, trigger-instance handling and delete cleanup. Create and update copy the saved result
 * into the cron trigger cache, and delete removes it from the cache. Import checks each trigger's
 * process by name, while create and update check it by id.
 */
package at.lorrorix.flowy.admin.features.trigger.cron;

import at.lorrorix.flowy.admin.cache.services.TriggerCronCacheService;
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
import at.lorrorix.flowy.admin.features.trigger.cron.models.TriggerCron;
import at.lorrorix.flowy.core.models.exports.TriggerCronExport;
import at.lorrorix.flowy.admin.features.trigger.cron.requests.TriggerCronRequest;
import at.lorrorix.flowy.admin.features.trigger.cron.requests.TriggerSearchRequest;
import at.lorrorix.flowy.admin.functions.ResourceMapper;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.models.ResourceImportResult;
import at.lorrorix.flowy.core.cache.models.TriggerCronCache;
import at.lorrorix.flowy.core.entities.BaseEntity_;
import at.lorrorix.flowy.core.entities.ProcessEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.ResourceStatusEntity_;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.entities.TriggerCronEntity_;
import at.lorrorix.flowy.core.entities.TriggerCronEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.models.EventIdResponse;
import at.lorrorix.flowy.core.models.FlowyId;
import at.lorrorix.flowy.core.models.ResourceName;
import at.lorrorix.flowy.core.repositories.ProcessRepository;
import at.lorrorix.flowy.core.repositories.TriggerCronRepository;
import at.lorrorix.flowy.core.repositories.TriggerDailyExecutionRepository;
import at.lorrorix.flowy.core.repositories.TriggerInstanceRepository;
import at.lorrorix.flowy.core.services.EventCoreService;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor
public class TriggerCronService implements Resource<TriggerCronExport> {

    private final EventCoreService eventCoreService;
    private final ResourceRoleService resourceRoleService;
    private final ProcessRepository processRepository;
    private final EventAdminRepository eventAdminRepository;
    private final TriggerCronRepository triggerCronRepository;
    private final TriggerInstanceRepository triggerInstanceRepository;
    private final TriggerDailyExecutionRepository triggerDailyExecutionRepository;
    private final LegacyResourceService legacyResourceService;
    private final ResourceService resourceService;
    private final ResourceDeleterService resourceDeleterService;
    private final TriggerInstanceService triggerInstanceService;
    /**
     * Holds the cached form of each trigger. putInCache writes to it after create and update, and
     * the delete cleanup removes the entry.
     */
    private final TriggerCronCacheService triggerCronCacheService;

    /**
     * Deletion itself is done by ResourceDeleterService. This method supplies the id, the force
     * flag, a history factory and a cleanup callback.
     */
    @Override
    public DeleteResourceResult delete(final long id, final boolean force) {
        final DeleteOperation<TriggerCron, TriggerCronEntity> operation = DeleteOperation
                .<TriggerCron, TriggerCronEntity>builder()
                .id(id)
                .force(force)
                .resourceType(ResourceType.TRIGGER_CRON)
                .deleteInstructions(() -> {
                    // Cleanup callback: it drops trigger instances, unsets this trigger on events,
                    // evicts the cache entry and removes daily execution records, all keyed by the
                    // trigger id.
                    triggerInstanceRepository.deleteByTriggerId(id);
                    eventAdminRepository.unsetTrigger(id);
                    triggerCronCacheService.delete(id);
                    triggerDailyExecutionRepository.deleteByTriggerId(id);
                })
                .historyFactory(TriggerCron::new)
                .build();
        return resourceDeleterService.delete(operation);
    }

    @Override
    public ResourceType getType() {
        return ResourceType.TRIGGER_CRON;
    }

    @Override
    public ResourcesExportResult<TriggerCronExport> export(final long userId, final Set<Long> resourceIds) {
        // Export is fully generic. It passes the user, the requested ids, the entity class and the
        // TriggerCronExport constructor used for mapping.
        return legacyResourceService.export(new ExportOperation<>(userId, resourceIds, ResourceType.TRIGGER_CRON, TriggerCronExport::new, TriggerCronEntity.class));
    }

    @Override
    public List<ResourceImportResult> validateImport(final long userId, final List<TriggerCronExport> resources) {
        // Runs the generic checks with an empty list for the last argument. The check for the
        // process each trigger needs is added by validate below.
        return legacyResourceService.validate(userId, resources, ResourceType.TRIGGER_CRON, List.of());
    }

    /**
     * Extends the generic validation with a check that each trigger's process can be resolved,
     * either from this import or from the database.
     */
    public List<ResourceImportResult> validate(final long userId, final List<TriggerCronExport> triggersToImport, final List<ProcessExport> processesToImport) {
        final List<ResourceImportResult> triggersImportResults = validateImport(userId, triggersToImport);
        triggersToImport.forEach(triggerToImport -> {
            // Pairs each imported trigger with its result by name and takes the first match. A
            // trigger with no result of the same name gets no process check.
            final Optional<ResourceImportResult> resourceImportOptional = triggersImportResults
                    .stream()
                    .filter(r -> triggerToImport.getName().equals(r.getName()))
                    .findFirst();
            if (resourceImportOptional.isPresent()) {
                final ResourceImportResult resourceImportResult = resourceImportOptional.get();
                // The database is only queried when the process is not in the same import.
                // Example: trigger "T" needs process "P"; if "P" is neither imported nor stored,
                // the PROCESS entry "P" is added to T's missed required resources.
                if (processesToImport.stream().noneMatch(p -> p.getName().equals(triggerToImport.getProcessName()))
                        && !processRepository.existsByName(triggerToImport.getProcessName())) {
                    resourceImportResult.getMissedRequiredResources().add(new ResourceName(triggerToImport.getProcessName(), ResourceType.PROCESS));
                }
            }
        });
        return triggersImportResults;
    }

    @Override
    public void importResources(final List<RoleEntity> userRoles, final List<TriggerCronExport> resources) {
        final ImportOperation<TriggerCronExport, TriggerCron, TriggerCronEntity> operation = new ImportOperation<>(
                userRoles, resources, ResourceType.TRIGGER_CRON, TriggerCronEntity::new, TriggerCron::new, (from, to) -> {
            final Optional<ProcessEntity> processOptional = processRepository.findByName(from.getProcessName());
            if (processOptional.isPresent()) {
                to.setName(from.getName());
                to.setProcess(processOptional.get());
                to.setStatus(from.getStatus());
                to.setIsGdprRelevant(from.getIsGdprRelevant());
                to.setComment(from.getComment());
                to.setPriority(from.getPriority());
                to.setTriggerCondition(from.getTriggerCondition());
            }
        });
        // Triggers are imported before their instances, so the instance import runs after the
        // generic trigger import has been handled.
        legacyResourceService.importResources(operation);
        triggerInstanceService.importResources(resources);
    }

    /**
     * validateRequest rejects system or unknown processes before anything is built. The entity is
     * created here so the instructions lambda can link the requested instance ids to the same
     * object the operation saves.
     */
    TriggerCron create(final TriggerCronRequest request) {
        validateRequest(request);
        final TriggerCronEntity entity = new TriggerCronEntity();
        final LegacyCreateOperation<TriggerCronRequest, TriggerCron, TriggerCronEntity> operation = LegacyCreateOperation
                .<TriggerCronRequest, TriggerCron, TriggerCronEntity>builder()
                .entity(entity)
                .resourceType(ResourceType.TRIGGER_CRON)
                .request(request)
                .responseFactory(TriggerCron::new)
                .resourceMapper(getResourceMapper())
                .instructions(() -> triggerInstanceService.create(request.getInstanceIds(), entity))
                .build();

        // The cache is filled from the returned response, so it holds values such as the id and
        // modification time as produced by the create operation.
        final var triggerCron = legacyResourceService.create(operation);
        putInCache(triggerCron);
        return triggerCron;
    }

    /**
     * Same checks and mapper as create. Here the instructions lambda updates instances by trigger
     * id, because the entity is loaded by the operation.
     */
    TriggerCron update(final long id, final TriggerCronRequest request) {
        validateRequest(request);
        final LegacyUpdateOperation<TriggerCronRequest, TriggerCron, TriggerCronEntity> operation = LegacyUpdateOperation
                .<TriggerCronRequest, TriggerCron, TriggerCronEntity>builder()
                .id(id)
                .resourceType(ResourceType.TRIGGER_CRON)
                .request(request)
                .responseFactory(TriggerCron::new)
                .resourceMapper(getResourceMapper())
                .instructions(() -> triggerInstanceService.update(id, request.getInstanceIds()))
                .build();

        final var triggerCron = legacyResourceService.update(operation);
        putInCache(triggerCron);
        return triggerCron;
    }

    /**
     * Only builds an EnableOperation with a history factory. ResourceService.updateStatus does the
     * status change and returns the id.
     */
    FlowyId enable(final long id, final long userId) {
        final EnableOperation<TriggerCronEntity> operation = EnableOperation.<TriggerCronEntity>builder()
                .id(id)
                .userId(userId)
                .resourceType(ResourceType.TRIGGER_CRON)
                .historyFactory(TriggerCron::new)
                .build();

        return resourceService.updateStatus(operation);
    }

    /**
     * Same as enable, but with a DisableOperation.
     */
    FlowyId disable(final long id, final long userId) {
        final DisableOperation<TriggerCronEntity> operation = DisableOperation.<TriggerCronEntity>builder()
                .id(id)
                .userId(userId)
                .resourceType(ResourceType.TRIGGER_CRON)
                .historyFactory(TriggerCron::new)
                .build();

        return resourceService.updateStatus(operation);
    }

    /**
     * Uses the generic paged listing, narrowed by the status and process filters from
     * listSpecification.
     */
    PageResponse<TriggerCron> list(final long userId, final TriggerSearchRequest request) {
        return legacyResourceService.list(new ListOperation<>(userId, request, ResourceType.TRIGGER_CRON, TriggerCron.class, TriggerCronEntity.class, TriggerCron::new, listSpecification(request)));
    }

    /**
     * Returns 404 for an unknown id. Otherwise it loads the trigger's resource roles separately
     * and merges them into the response.
     */
    TriggerCron getById(final long id) {
        final TriggerCronEntity triggerCronEntity = triggerCronRepository.findById(id)
                .orElseThrow(() -> new HttpNotFoundException(ResourceType.TRIGGER_CRON, id));
        final List<ResourceRoleEntity> resourceRoleEntities = resourceRoleService.findByResourceIdAndResourceType(id, ResourceType.TRIGGER_CRON);
        return new TriggerCron(triggerCronEntity, resourceRoleEntities);
    }

    /**
     * Existence is checked first so a missing trigger gives 404. An empty Optional from
     * createCronEvent is turned into a 400 response.
     */
    EventIdResponse execute(final long id) {
        if (!triggerCronRepository.existsById(id)) {
            throw new HttpNotFoundException(ResourceType.TRIGGER_CRON, id);
        }
        final Long eventId = eventCoreService.createCronEvent(id)
                .orElseThrow(HttpBadRequestException::new);
        return new EventIdResponse(eventId);
    }

    /**
     * Shared by create and update. The explicit existsById check is needed because
     * getReferenceById returns a reference without querying, so an unknown process id would
     * otherwise not be caught here.
     */
    private ResourceMapper<TriggerCronRequest, TriggerCronEntity> getResourceMapper() {
        return (from, to) -> {
            if (!processRepository.existsById(from.getProcessId())) {
                throw new HttpNotFoundException(ResourceType.PROCESS, from.getProcessId());
            }
            to.setProcess(processRepository.getReferenceById(from.getProcessId()));
            to.setName(from.getName());
            to.setStatus(from.getStatus());
            to.setIsGdprRelevant(from.getIsGdprRelevant());
            to.setComment(from.getComment());
            to.setTriggerCondition(from.getTriggerCondition());
            to.setPriority(from.getPriority());
        };
    }

    /**
     * The lambda is cast to Specification and Serializable together. Each null filter is skipped.
     * With status set and processId 5, both equality conditions are ANDed; with neither set, and()
     * gets no predicates and matches every row.
     */
    private Specification<TriggerCronEntity> listSpecification(final TriggerSearchRequest request) {
        return (Specification<TriggerCronEntity> & Serializable) (root, query, criteriaBuilder) -> {
            final List<Predicate> predicates = new ArrayList<>();

            if (Objects.nonNull(request.getStatus())) {
                predicates.add(
                        criteriaBuilder.equal(
                                root.get(ResourceStatusEntity_.status),
                                request.getStatus()
                        )
                );
            }

            if (Objects.nonNull(request.getProcessId())) {
                predicates.add(
                        criteriaBuilder.equal(
                                root.get(TriggerCronEntity_.process).get(BaseEntity_.id),
                                request.getProcessId()
                        )
                );
            }

            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Accepts only a process that exists with isSystem false. Both unknown and system processes
     * give the same 404 for the PROCESS id.
     */
    private void validateRequest(TriggerCronRequest request) {
        if (!processRepository.existsByIdAndIsSystem(request.getProcessId(), false)) {
            throw new HttpNotFoundException(ResourceType.PROCESS, request.getProcessId());
        }
    }

    /**
     * Builds the cache record from the saved response instead of the request, so the id,
     * modification time and instance ids match what the operation returned.
     */
    private void putInCache(@NonNull final TriggerCron triggerCron) {
        triggerCronCacheService.put(new TriggerCronCache(
                triggerCron.getId(),
                triggerCron.getModifiedOn(),
                triggerCron.getName(),
                triggerCron.getStatus(),
                triggerCron.getComment(),
                triggerCron.getProcessId(),
                triggerCron.getPriority(),
                triggerCron.getInstanceIds(),
                triggerCron.getTriggerCondition()
        ));
    }
}
