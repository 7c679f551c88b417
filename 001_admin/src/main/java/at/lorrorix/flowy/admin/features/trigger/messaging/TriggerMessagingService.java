/*
 * Administers messaging triggers: creating, updating, enabling, disabling, listing, fetching,
 * deleting, exporting and importing them. Most operations are assembled as operation objects and
 * handed to the generic resource services, with trigger-specific callbacks for mapping requests
 * onto entities, linking trigger instances and cleaning up dependents. Create and update both end
 * by writing the saved trigger, together with its credential's data, into the trigger messaging
 * cache, and delete removes that cache entry. Imports are validated against both the import batch
 * and the stored processes and credentials.
 */
package at.lorrorix.flowy.admin.features.trigger.messaging;

import at.lorrorix.flowy.admin.cache.services.TriggerMessagingCacheService;
import at.lorrorix.flowy.admin.features.event.EventAdminRepository;
import at.lorrorix.flowy.core.models.exports.ProcessExport;
import at.lorrorix.flowy.core.models.exports.ProcessCredentialExport;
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
import at.lorrorix.flowy.admin.features.resource.services.SystemResource;
import at.lorrorix.flowy.admin.features.trigger.TriggerInstanceService;
import at.lorrorix.flowy.admin.features.trigger.messaging.models.TriggerMessaging;
import at.lorrorix.flowy.core.models.exports.TriggerMessagingExport;
import at.lorrorix.flowy.admin.features.trigger.messaging.requests.TriggerMessagingRequest;
import at.lorrorix.flowy.admin.features.trigger.messaging.requests.TriggerMessagingSearchRequest;
import at.lorrorix.flowy.admin.functions.ResourceMapper;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.models.ResourceImportResult;
import at.lorrorix.flowy.core.cache.models.TriggerMessagingCache;
import at.lorrorix.flowy.core.entities.BaseEntity_;
import at.lorrorix.flowy.core.entities.ResourceStatusEntity_;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.entities.TriggerBase_;
import at.lorrorix.flowy.core.entities.TriggerMessagingEntity;
import at.lorrorix.flowy.core.entities.TriggerMessagingEntity_;
import at.lorrorix.flowy.core.enums.MessagingServiceType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.models.FlowyId;
import at.lorrorix.flowy.core.models.ResourceName;
import at.lorrorix.flowy.core.repositories.ProcessCredentialRepository;
import at.lorrorix.flowy.core.repositories.ProcessRepository;
import at.lorrorix.flowy.core.repositories.TriggerDailyExecutionRepository;
import at.lorrorix.flowy.core.repositories.TriggerInstanceRepository;
import at.lorrorix.flowy.core.repositories.TriggerMessagingRepository;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor
public class TriggerMessagingService implements Resource<TriggerMessagingExport>, SystemResource {

    private final ResourceRoleService resourceRoleService;
    private final ProcessRepository processRepository;
    private final EventAdminRepository eventAdminRepository;
    private final ProcessCredentialRepository processCredentialRepository;
    private final TriggerMessagingRepository triggerMessagingRepository;
    private final TriggerInstanceRepository triggerInstanceRepository;
    private final TriggerDailyExecutionRepository triggerDailyExecutionRepository;
    private final LegacyResourceService legacyResourceService;
    private final ResourceService resourceService;
    private final ResourceDeleterService resourceDeleterService;
    private final TriggerInstanceService triggerInstanceService;
    /**
     * Cache kept in step with stored triggers: filled by putInCache after create and update, and
     * emptied for a trigger inside the delete instructions.
     */
    private final TriggerMessagingCacheService triggerMessagingCacheService;


    /**
     * Builds a DeleteOperation and passes the force flag through unchanged; its effect, the
     * history entry made via TriggerMessaging::new, and when the cleanup callback runs are all
     * decided by resourceDeleterService.
     */
    @Override
    public DeleteResourceResult delete(final long id, final boolean force) {
        final var operation = DeleteOperation.<TriggerMessaging, TriggerMessagingEntity>builder()
                .id(id)
                .force(force)
                .resourceType(ResourceType.TRIGGER_MESSAGING)
                .deleteInstructions(() -> {
                    // The cleanup removes everything keyed by this trigger id: instance links, the
                    // trigger reference on events, the cached copy and the daily execution
                    // records.
                    triggerInstanceRepository.deleteByTriggerId(id);
                    eventAdminRepository.unsetTrigger(id);
                    triggerMessagingCacheService.delete(id);
                    triggerDailyExecutionRepository.deleteByTriggerId(id);
                })
                .historyFactory(TriggerMessaging::new)
                .build();

        return resourceDeleterService.delete(operation);
    }

    @Override
    public ResourceType getType() {
        return ResourceType.TRIGGER_MESSAGING;
    }

    /**
     * Exports only the requested ids for this user, converting each entity with
     * TriggerMessagingExport::new.
     */
    @Override
    public ResourcesExportResult<TriggerMessagingExport> export(final long userId, final Set<Long> resourceIds) {
        return legacyResourceService.export(new ExportOperation<>(
                userId,
                resourceIds,
                ResourceType.TRIGGER_MESSAGING,
                TriggerMessagingExport::new,
                TriggerMessagingEntity.class
        ));
    }

    @Override
    public List<ResourceImportResult> validateImport(final long userId, final List<TriggerMessagingExport> resources) {
        return legacyResourceService.validate(userId, resources, ResourceType.TRIGGER_MESSAGING, List.of());
    }

    /**
     * Extends the base import validation with a dependency check per trigger. A credential or
     * process counts as available when an item of the same name is in the import batch or a stored
     * one exists by name. Otherwise a ResourceName is added to that trigger's missed required
     * resources. Example: a trigger with credential "c1" and process "p1", where "p1" is in
     * processesToImport but "c1" is in neither list nor the repository, gets only
     * ResourceName("c1", PROCESS_CREDENTIAL) added.
     */
    public List<ResourceImportResult> validate(
            final long userId,
            final List<TriggerMessagingExport> triggersToImport,
            final List<ProcessExport> processesToImport,
            final List<ProcessCredentialExport> processCredentialsToImport
    ) {
        final var triggersImportResults = this.validateImport(userId, triggersToImport);
        // A credential or process is missing when it is neither part of the import nor already stored
        triggersToImport.forEach(tti -> {
            // Results are matched to triggers by name, taking the first match; a trigger with no
            // matching result from the base validation is skipped without any dependency check.
            final var resourceImportOptional = triggersImportResults.stream()
                    .filter(r -> tti.getName().equals(r.getName()))
                    .findFirst();

            if (resourceImportOptional.isEmpty()) {
                return;
            }
            final var resourceImportResult = resourceImportOptional.get();

            final var processCredentialToImport = processCredentialsToImport.stream()
                    .anyMatch(p -> p.getName().equals(tti.getCredentialName()));

            if (!processCredentialToImport) {
                // The repository is queried only when the batch does not already supply the
                // credential, and the same holds for the process check below.
                final var processCredentialExists = processCredentialRepository.existsByName(tti.getCredentialName());
                if (!processCredentialExists) {
                    resourceImportResult.getMissedRequiredResources().add(new ResourceName(tti.getCredentialName(), ResourceType.PROCESS_CREDENTIAL));
                }
            }

            final var processToImport = processesToImport.stream()
                    .anyMatch(p -> p.getName().equals(tti.getProcessName()));

            if (!processToImport) {
                final var processExists = processRepository.existsByName(tti.getProcessName());
                if (!processExists) {
                    resourceImportResult.getMissedRequiredResources().add(new ResourceName(tti.getProcessName(), ResourceType.PROCESS));
                }
            }
        });

        return triggersImportResults;
    }

    /**
     * Imports the trigger entities through the legacy import, then hands the same export list to
     * triggerInstanceService so the instance links are imported in a separate step.
     */
    @Override
    public void importResources(final List<RoleEntity> userRoles, final List<TriggerMessagingExport> resources) {
        final var operation = new ImportOperation<
                TriggerMessagingExport,
                TriggerMessaging,
                TriggerMessagingEntity>(
                userRoles,
                resources,
                ResourceType.TRIGGER_MESSAGING,
                TriggerMessagingEntity::new,
                TriggerMessaging::new,
                (from, to) -> {
                    // Process and credential are resolved by name, since exports carry names
                    // rather than ids.
                    final var processOptional = processRepository.findByName(from.getProcessName());
                    final var processCredentialOptional = processCredentialRepository.findByName(from.getCredentialName());
                    // Fields are copied only when both the process and the credential are found;
                    // if either is missing, this mapper leaves the target entity untouched.
                    if (processOptional.isPresent() && processCredentialOptional.isPresent()) {
                        to.setProcess(processOptional.get());
                        // The trigger stores the credential's name, taken from the stored
                        // credential, not a reference to it.
                        to.setCredentialName(processCredentialOptional.get().getName());
                        to.setName(from.getName());
                        to.setService(from.getService());
                        to.setStatus(from.getStatus());
                        to.setIsGdprRelevant(from.getIsGdprRelevant());
                        to.setComment(from.getComment());
                        to.setPriority(from.getPriority());
                    }
                }

        );
        legacyResourceService.importResources(operation);
        triggerInstanceService.importResources(resources);
    }

    /**
     * Creates a trigger after checking that its process is a non-system one, then caches the saved
     * result.
     */
    TriggerMessaging create(final TriggerMessagingRequest request) {
        this.validateRequest(request);

        // The entity is created here, not inside the operation, so that the instructions callback
        // can link the requested instance ids to this same entity.
        final var entity = new TriggerMessagingEntity();

        final var operation = LegacyCreateOperation.<TriggerMessagingRequest, TriggerMessaging, TriggerMessagingEntity>builder()
                .entity(entity)
                .resourceType(ResourceType.TRIGGER_MESSAGING)
                .request(request)
                .responseFactory(TriggerMessaging::new)
                .resourceMapper(this.getResourceMapper())
                .instructions(() -> triggerInstanceService.create(request.getInstanceIds(), entity))
                .build();

        final var triggerMessaging = legacyResourceService.create(operation);
        // putInCache looks up the credential by name and throws HttpNotFoundException if it is
        // absent, which only happens after legacyResourceService.create has returned.
        this.putInCache(triggerMessaging);
        return triggerMessaging;
    }

    /**
     * Same flow as create, but the operation addresses the existing trigger by id, and instance
     * links are replaced through triggerInstanceService.update with that id.
     */
    TriggerMessaging update(final long id, final TriggerMessagingRequest request) {
        this.validateRequest(request);

        final var operation = LegacyUpdateOperation.<TriggerMessagingRequest, TriggerMessaging, TriggerMessagingEntity>builder()
                .id(id)
                .resourceType(ResourceType.TRIGGER_MESSAGING)
                .request(request)
                .responseFactory(TriggerMessaging::new)
                .resourceMapper(this.getResourceMapper())
                .instructions(() -> triggerInstanceService.update(id, request.getInstanceIds()))
                .build();

        final var triggerMessaging = legacyResourceService.update(operation);
        this.putInCache(triggerMessaging);
        return triggerMessaging;
    }

    /**
     * Status changes go through resourceService.updateStatus with the acting user id and a
     * TriggerMessaging history factory; the returned FlowyId comes from that service.
     */
    FlowyId enable(final long id, final long userId) {
        final var operation = EnableOperation.<TriggerMessagingEntity>builder()
                .id(id)
                .userId(userId)
                .resourceType(ResourceType.TRIGGER_MESSAGING)
                .historyFactory(TriggerMessaging::new)
                .build();

        return resourceService.updateStatus(operation);
    }

    FlowyId disable(final long id, final long userId) {
        final var operation = DisableOperation.<TriggerMessagingEntity>builder()
                .id(id)
                .userId(userId)
                .resourceType(ResourceType.TRIGGER_MESSAGING)
                .historyFactory(TriggerMessaging::new)
                .build();

        return resourceService.updateStatus(operation);
    }

    /**
     * Paged listing for the user, filtered by the criteria built in listSpecification from the
     * same request.
     */
    PageResponse<TriggerMessaging> list(final long userId, final TriggerMessagingSearchRequest request) {
        return legacyResourceService.list(
                new ListOperation<>(
                        userId,
                        request,
                        ResourceType.TRIGGER_MESSAGING,
                        TriggerMessaging.class,
                        TriggerMessagingEntity.class,
                        TriggerMessaging::new,
                        this.listSpecification(request)
                )
        );
    }

    /**
     * Throws HttpNotFoundException when no trigger has this id; otherwise combines the entity with
     * the role entries stored for it under TRIGGER_MESSAGING.
     */
    TriggerMessaging getById(final long id) {
        final var triggerMessagingEntity = triggerMessagingRepository.findById(id)
                .orElseThrow(() -> new HttpNotFoundException(ResourceType.TRIGGER_MESSAGING, id));

        final var resourceRoleEntities = resourceRoleService.findByResourceIdAndResourceType(id, ResourceType.TRIGGER_MESSAGING);

        return new TriggerMessaging(triggerMessagingEntity, resourceRoleEntities);
    }

    /**
     * Returns every MessagingServiceType constant in declaration order.
     */
    MessagingServiceType[] getServices() {
        return MessagingServiceType.values();
    }

    /**
     * Mapper shared by create and update. Process and credential ids are first checked with
     * existsById, and the first missing one raises HttpNotFoundException naming its type.
     * getReferenceById is called only after these checks because it does not itself verify that
     * the row exists.
     */
    private ResourceMapper<TriggerMessagingRequest, TriggerMessagingEntity> getResourceMapper() {
        return (from, to) -> {
            if (!processRepository.existsById(from.getProcessId())) {
                throw new HttpNotFoundException(ResourceType.PROCESS, from.getProcessId());
            }
            if (!processCredentialRepository.existsById(from.getCredentialId())) {
                throw new HttpNotFoundException(ResourceType.PROCESS_CREDENTIAL, from.getCredentialId());
            }

            to.setProcess(processRepository.getReferenceById(from.getProcessId()));
            // Reading getName from the credential reference loads the credential, and only its
            // name is kept on the trigger.
            to.setCredentialName(processCredentialRepository.getReferenceById(from.getCredentialId()).getName());
            to.setName(from.getName());
            to.setStatus(from.getStatus());
            to.setIsGdprRelevant(from.getIsGdprRelevant());
            to.setComment(from.getComment());
            to.setService(from.getService());
            to.setPriority(from.getPriority());
        };
    }

    /**
     * Each non-null filter in the request adds one equality predicate, and all predicates are
     * joined with AND. Example: status set and processId 7 gives status = that value AND
     * process.id = 7. With no filters set, the conjunction is empty and matches every row.
     */
    private Specification<TriggerMessagingEntity> listSpecification(final TriggerMessagingSearchRequest request) {
        // The intersection cast makes the lambda Serializable as well as a Specification.
        return (Specification<TriggerMessagingEntity> & Serializable) (root, query, criteriaBuilder) -> {
            final var predicates = new ArrayList<Predicate>();

            if (Objects.nonNull(request.getStatus())) {
                predicates.add(criteriaBuilder.equal(root.get(ResourceStatusEntity_.status), request.getStatus()));
            }

            if (Objects.nonNull(request.getService())) {
                predicates.add(criteriaBuilder.equal(root.get(TriggerMessagingEntity_.service), request.getService()));
            }

            if (Objects.nonNull(request.getProcessId())) {
                // Filters on the id of the joined process, so only triggers attached to that
                // process remain.
                predicates.add(criteriaBuilder.equal(root.get(TriggerMessagingEntity_.process).get(BaseEntity_.id), request.getProcessId()));
            }

            return criteriaBuilder.and(predicates.toArray(Predicate[]::new));
        };
    }

    /**
     * Requires the process to exist and have isSystem false. A missing process and a system
     * process are both reported the same way, as HttpNotFoundException for PROCESS with the
     * requested id.
     */
    private void validateRequest(final TriggerMessagingRequest request) {
        if (!processRepository.existsByIdAndIsSystem(request.getProcessId(), false)) {
            throw new HttpNotFoundException(ResourceType.PROCESS, request.getProcessId());
        }
    }

    /**
     * Builds the cache entry from the saved trigger plus the credential found by the trigger's
     * credential name, so the entry carries the credential's values and encrypted field list
     * itself. Throws HttpNotFoundException for PROCESS_CREDENTIAL if no credential has that name,
     * and in that case nothing is put in the cache.
     */
    private void putInCache(@NonNull final TriggerMessaging triggerMessaging) {
        final var credential = processCredentialRepository.findByName(triggerMessaging.getCredentialName())
                .orElseThrow(() -> new HttpNotFoundException(ResourceType.PROCESS_CREDENTIAL, triggerMessaging.getCredentialName()));
        triggerMessagingCacheService.put(new TriggerMessagingCache(
                triggerMessaging.getId(),
                triggerMessaging.getModifiedOn(),
                triggerMessaging.getName(),
                triggerMessaging.getStatus(),
                triggerMessaging.getComment(),
                triggerMessaging.getProcessId(),
                triggerMessaging.getPriority(),
                triggerMessaging.getInstanceIds(),
                triggerMessaging.getService(),
                credential.getName(),
                credential.getValues(),
                credential.getEncryptedFields()
        ));
    }

}
