/*
 * Manages process resources on the admin side: export, import and import checks, create and
 * update, enable and disable, delete, lookup, paged listing and event statistics. Most operations
 * build an operation object and hand it to a shared resource service, giving it process-specific
 * callbacks for mapping, guards and cleanup. Create and update check the steps before saving, then
 * copy the saved result into the process cache so the cached view follows the database. Import
 * checks scan each process's step JSON for names of credentials, processes, settings and plugins.
 * They report every name that is neither in the import bundle nor already stored.
 */
package at.lorrorix.flowy.admin.features.process;

import at.lorrorix.flowy.admin.cache.services.ProcessCacheService;
import at.lorrorix.flowy.admin.enums.ResourceStepPropertyNameType;
import at.lorrorix.flowy.core.models.exports.EntityExport;
import at.lorrorix.flowy.admin.features.entity.repositories.EntityRepository;
import at.lorrorix.flowy.admin.features.event.CustomEventRepository;
import at.lorrorix.flowy.admin.features.event.EventAdminRepository;
import at.lorrorix.flowy.core.models.exports.PluginExport;
import at.lorrorix.flowy.admin.features.process.components.StepsValidatorContext;
import at.lorrorix.flowy.admin.features.process.models.FlowyProcess;
import at.lorrorix.flowy.admin.features.process.models.MissedResourcesArguments;
import at.lorrorix.flowy.core.models.exports.ProcessExport;
import at.lorrorix.flowy.admin.features.process.models.ProcessFull;
import at.lorrorix.flowy.admin.features.process.models.ProcessStatistics;
import at.lorrorix.flowy.admin.features.process.requests.ProcessRequest;
import at.lorrorix.flowy.admin.features.process.requests.SystemResourceSearchRequest;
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
import at.lorrorix.flowy.core.models.exports.SettingExport;
import at.lorrorix.flowy.admin.features.validation_rule.ValidationRuleAdminRepository;
import at.lorrorix.flowy.core.models.exports.ValidationRuleExport;
import at.lorrorix.flowy.admin.functions.ResourceMapper;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.models.ResourceImportResult;
import at.lorrorix.flowy.core.cache.models.ProcessCache;
import at.lorrorix.flowy.core.entities.ProcessEntity;
import at.lorrorix.flowy.core.entities.ProcessEntity_;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity_;
import at.lorrorix.flowy.core.entities.ResourceStatusEntity_;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.entities.ValidationRuleEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.models.FlowyId;
import at.lorrorix.flowy.core.models.ResourceIdName;
import at.lorrorix.flowy.core.models.ResourceName;
import at.lorrorix.flowy.core.process_step_log.ProcessStepLogRepository;
import at.lorrorix.flowy.core.repositories.PluginRepository;
import at.lorrorix.flowy.core.repositories.ProcessCredentialRepository;
import at.lorrorix.flowy.core.repositories.ProcessDailyExecutionRepository;
import at.lorrorix.flowy.core.repositories.ProcessRepository;
import at.lorrorix.flowy.core.repositories.SettingRepository;
import at.lorrorix.flowy.core.repositories.StorageRepository;
import at.lorrorix.flowy.core.repositories.TriggerEventHandlerRepository;
import at.lorrorix.flowy.core.repositories.TriggerRepository;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;

import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static at.lorrorix.flowy.admin.enums.ResourceStepPropertyNameType.CREDENTIAL_NAME;
import static at.lorrorix.flowy.admin.enums.ResourceStepPropertyNameType.PLUGIN_NAME;
import static at.lorrorix.flowy.admin.enums.ResourceStepPropertyNameType.PLUGIN_SETTING_NAME;
import static at.lorrorix.flowy.admin.enums.ResourceStepPropertyNameType.PROCESS_NAME;
import static at.lorrorix.flowy.admin.enums.ResourceStepPropertyNameType.PROCESS_SETTING_NAME;
import static at.lorrorix.flowy.core.enums.ResourceType.ENTITY;
import static at.lorrorix.flowy.core.enums.ResourceType.PLUGIN;
import static at.lorrorix.flowy.core.enums.ResourceType.PROCESS;
import static at.lorrorix.flowy.core.enums.ResourceType.PROCESS_CREDENTIAL;
import static at.lorrorix.flowy.core.enums.ResourceType.SETTING;
import static at.lorrorix.flowy.core.enums.ResourceType.VALIDATION_RULE;

/**
 * Serves as both the PROCESS-typed import/export resource and a system resource. The guards below
 * refuse to delete, enable, disable or modify any process whose entity is flagged as system.
 */
@Service
@RequiredArgsConstructor
@Transactional
public class ProcessService implements Resource<ProcessExport>, SystemResource {

    /**
     * Used only to turn a process's steps into a JsonNode, so the step tree can be scanned with
     * JsonPath during import checks.
     */
    private final ObjectMapper objectMapper;

    private final ProcessCredentialRepository processCredentialRepository;

    private final SettingRepository settingRepository;

    private final ProcessRepository processRepository;

    private final PluginRepository pluginRepository;

    private final ProcessStepLogRepository processStepLogRepository;

    /**
     * Rows in this repository are deleted, not unlinked, when their process is deleted.
     */
    private final ProcessDailyExecutionRepository processDailyExecutionRepository;

    /**
     * Supplies the last figure of the statistics, read by process id.
     */
    private final CustomEventRepository customEventRepository;

    private final TriggerRepository triggerRepository;

    private final TriggerEventHandlerRepository triggerEventHandlerRepository;

    /**
     * Looked up by name when importing or checking imports, and by id when mapping create and
     * update requests.
     */
    private final ValidationRuleAdminRepository validationRuleRepository;

    private final StorageRepository storageRepository;

    /**
     * Used both to resolve an imported process's entity by name and to check during validation
     * that such an entity exists.
     */
    private final EntityRepository entityRepository;

    private final LegacyResourceService legacyResourceService;

    private final ResourceService resourceService;

    private final ResourceRoleService resourceRoleService;

    private final ResourceDeleterService resourceDeleterService;

    private final EventAdminRepository eventAdminRepository;

    /**
     * Runs before create and update, so invalid steps throw before any entity is built or saved.
     */
    private final StepsValidatorContext stepsValidatorContext;

    /**
     * Written after create and update and cleared on delete. Enable and disable do not touch it.
     */
    private final ProcessCacheService processCacheService;

    @Override
    public ResourcesExportResult<ProcessExport> export(final long userId, final Set<Long> resourceIds) {
        // ProcessExport::new builds each exported record from a ProcessEntity loaded for the given
        // ids.
        return this.legacyResourceService.export(new ExportOperation<>(userId, resourceIds, PROCESS, ProcessExport::new, ProcessEntity.class));
    }

    @Override
    public List<ResourceImportResult> validateImport(final long userId, final List<ProcessExport> resources) {
        // Passes no extra dependency list. Cross-resource references for processes are checked in
        // the longer validate overload below.
        return this.legacyResourceService.validate(userId, resources, PROCESS, List.of());
    }

    @Override
    public void importResources(final List<RoleEntity> userRoles, final List<ProcessExport> resources) {
        // The lambda copies one exported process onto a fresh entity. It is the import counterpart
        // of getResourceMapper, but it works on names instead of ids.
        final ImportOperation<ProcessExport, ProcessFull, ProcessEntity> operation = new ImportOperation<>(userRoles, resources, PROCESS, ProcessEntity::new, ProcessFull::new, (from, to) -> {
            // A rule name is copied only when a rule of that name exists now, and the stored value
            // is the name read back from the repository. If no such rule exists, the field is
            // simply left unset.
            if (from.getInputValidationRuleName() != null) {
                final Optional<ValidationRuleEntity> validationRuleOptional = this.validationRuleRepository.findByName(from.getInputValidationRuleName());
                validationRuleOptional.map(ValidationRuleEntity::getName).ifPresent(to::setInputValidationRuleName);
            }

            if (from.getOutputValidationRuleName() != null) {
                final Optional<ValidationRuleEntity> validationRuleOptional = this.validationRuleRepository.findByName(from.getOutputValidationRuleName());
                validationRuleOptional.map(ValidationRuleEntity::getName).ifPresent(to::setOutputValidationRuleName);
            }

            // The entity link is set through a reference looked up by name. A null name leaves the
            // process without an entity.
            if (from.getEntityName() != null) {
                to.setEntity(this.entityRepository.getReferenceByName(from.getEntityName()));
            }

            to.setName(from.getName());
            to.setStatus(from.getStatus());

            to.setOverallSimultaneousExecutions(from.getOverallSimultaneousExecutions());
            to.setSimultaneousExecutionsPerInstance(from.getSimultaneousExecutionsPerInstance());

            to.setMaxProcessingDurationInMSec(from.getMaxProcessingDurationInMSec());
            to.setLogsTtlInMSec(from.getLogsTtlInMSec());
            to.setErrorsTtlInMSec(from.getErrorsTtlInMSec());
            to.setSteps(from.getSteps());
            to.setIsGdprRelevant(from.getIsGdprRelevant());
            to.setStepLogsEnabled(from.getIsStepLogsEnabled());
            to.setDebugLogEnabled(from.getIsDebugLogEnabled());
            to.setCacheStepLogsEnabled(from.getIsCacheStepLogsEnabled());
            to.setComment(from.getComment());
            // A missing isSystem flag in the export counts as false, so only an explicit true
            // imports a system process.
            to.setSystem(from.getIsSystem() != null && from.getIsSystem());
        });

        this.legacyResourceService.importResources(operation);
    }

    /**
     * Extends the generic import check with the references a process makes to other resources.
     * Each reference is satisfied by a resource of the same name in the bundle being imported or
     * in the database. Anything else is appended to the missed required resources of that
     * process's result.
     */
    @SuppressWarnings("java:S3776")
    public List<ResourceImportResult> validate(final long userId, final List<ProcessExport> processesToImport,
                                               final List<ProcessCredentialExport> processCredentialsToImport, final List<SettingExport> settingsToImport,
                                               final List<PluginExport> pluginsToImport, final List<ValidationRuleExport> validationRulesToImport,
                                               final List<EntityExport> entityToImport) {
        final List<ResourceImportResult> resourcesImports = this.validateImport(userId, processesToImport);

        processesToImport.forEach(pti -> {
            // Pairs the export with its result by name, taking the first match. A process with no
            // result gets no reference checks at all.
            final Optional<ResourceImportResult> resourceImportOptional = resourcesImports.stream().filter(r -> pti.getName().equals(r.getName())).findFirst();

            if (resourceImportOptional.isPresent()) {
                final ResourceImportResult resourceImport = resourceImportOptional.get();
                // Turns the steps into a tree once, and all five scans below share it.
                final JsonNode jsonNode = this.objectMapper.valueToTree(pti.getSteps());

                // There are five scans. Both setting kinds, process setting and plugin setting,
                // are checked against the same settings list and repository. Processes are checked
                // against processesToImport, so a process may refer to another process in the same
                // bundle.
                Stream.of(
                                new MissedResourcesArguments(jsonNode, CREDENTIAL_NAME, PROCESS_CREDENTIAL, processCredentialsToImport, this.processCredentialRepository),
                                new MissedResourcesArguments(jsonNode, PROCESS_NAME, PROCESS, processesToImport, this.processRepository),
                                new MissedResourcesArguments(jsonNode, PROCESS_SETTING_NAME, SETTING, settingsToImport, this.settingRepository),
                                new MissedResourcesArguments(jsonNode, PLUGIN_SETTING_NAME, SETTING, settingsToImport, this.settingRepository),
                                new MissedResourcesArguments(jsonNode, PLUGIN_NAME, PLUGIN, pluginsToImport, this.pluginRepository))
                        .forEach(arguments -> this.addMissedResourcesToResult(resourceImport, arguments));

                // The rule counts as present if the bundle has a rule with that name or the
                // repository has one. Only when both are absent is it added as a VALIDATION_RULE.
                if (pti.getInputValidationRuleName() != null
                        && validationRulesToImport.stream().noneMatch(r -> r.getName().equals(pti.getInputValidationRuleName()))
                        && !this.validationRuleRepository.existsByName(pti.getInputValidationRuleName())) {
                    // This is added directly, without the name-and-type check that
                    // addMissedResourcesToResult applies.
                    resourceImport.getMissedRequiredResources().add(new ResourceName(pti.getInputValidationRuleName(), VALIDATION_RULE));
                }

                if (pti.getOutputValidationRuleName() != null
                        && validationRulesToImport.stream().noneMatch(r -> r.getName().equals(pti.getOutputValidationRuleName()))
                        && !this.validationRuleRepository.existsByName(pti.getOutputValidationRuleName())) {
                    resourceImport.getMissedRequiredResources().add(new ResourceName(pti.getOutputValidationRuleName(), VALIDATION_RULE));
                }

                // Same rule as for validation rules, applied to the entity the process is bound
                // to, with type ENTITY.
                if (pti.getEntityName() != null
                        && entityToImport.stream().noneMatch(e -> e.getName().equals(pti.getEntityName()))
                        && !this.entityRepository.existsByName(pti.getEntityName())) {
                    resourceImport.getMissedRequiredResources().add(new ResourceName(pti.getEntityName(), ENTITY));
                }
            }
        });

        return resourcesImports;
    }

    @Override
    public DeleteResourceResult delete(final long id, final boolean force) {
        // Collects everything that still points at this process: triggers that run it and trigger
        // event handlers that listen to it. The list is built eagerly, before the delete operation
        // exists. Each row's type string must be an exact ResourceType constant name, because
        // valueOf throws IllegalArgumentException otherwise.
        final Set<ResourceIdName> triggers = Stream.concat(
                this.triggerRepository.findIdsByProcessId(id).stream().map(r -> new ResourceIdName(r.getId(), r.getName(), ResourceType.valueOf(r.getType()))),
                this.triggerEventHandlerRepository.findIdsByListenProcessId(id).stream().map(r -> new ResourceIdName(r.getId(), r.getName(), ResourceType.valueOf(r.getType()))))
                .collect(Collectors.toSet());

        final var operation = DeleteOperation.<ProcessFull, ProcessEntity>builder()
                .id(id)
                .force(force)
                .resourceType(PROCESS)
                .beforeDelete(e -> {
                    if (e.isSystem()) {
                        throw new HttpBadRequestException("System resource can't be deleted");
                    }
                })
                .deleteInstructions(() -> {
                    this.storageRepository.deleteByProcessId(id);

                    this.eventAdminRepository.unsetProcess(id);

                    this.processStepLogRepository.unsetProcess(id);

                    this.processDailyExecutionRepository.deleteByProcessId(id);

                    this.triggerRepository.unsetProcess(id);

                    this.processCacheService.delete(id);
                })
                .checkUsageInstructions(() -> triggers)
                .historyFactory(ProcessFull::new)
                .build();

        return this.resourceDeleterService.delete(operation);
    }

    @Override
    public ResourceType getType() {
        return PROCESS;
    }

    /**
     * Precondition: request.getSteps() must be non-null, because its inner step list is read for
     * validation before anything else.
     */
    ProcessFull create(final ProcessRequest request) {
        this.stepsValidatorContext.validateAndThrow(request.getSteps().getSteps());

        // A brand-new entity is passed in, so the system guard in validate(request, entity) sees a
        // fresh entity here, not a stored one.
        final var entity = new ProcessEntity();

        final var operation = LegacyCreateOperation.<ProcessRequest, ProcessFull, ProcessEntity>builder()
                .entity(entity)
                .resourceType(PROCESS)
                .request(request)
                .responseFactory(ProcessFull::new)
                .resourceMapper(getResourceMapper())
                .build();

        final ProcessFull result = this.legacyResourceService.create(operation);

        // The cache gets only the runtime-relevant subset of the saved process. It leaves out, for
        // example, TTLs, the GDPR flag, the comment and the entity link. It is built from the
        // returned result, so it reflects what was actually saved, including id and modifiedOn.
        this.processCacheService.put(new ProcessCache(
                result.getId(),
                result.getModifiedOn(),
                result.getName(),
                result.getStatus(),
                result.getMaxProcessingDurationInMSec(),
                result.getOverallSimultaneousExecutions(),
                result.getSimultaneousExecutionsPerInstance(),
                result.getInputValidationRuleName(),
                result.getOutputValidationRuleName(),
                result.getIsCacheStepLogsEnabled(),
                result.getIsStepLogsEnabled(),
                result.getIsDebugLogEnabled(),
                result.getSteps()));

        return result;
    }

    /**
     * Works like create, but loads the existing entity by id. A system process is rejected by the
     * mapper's validate call, because that entity carries the flag.
     */
    ProcessFull update(final long id, final ProcessRequest request) {
        this.stepsValidatorContext.validateAndThrow(request.getSteps().getSteps());

        final var operation = LegacyUpdateOperation.<ProcessRequest, ProcessFull, ProcessEntity>builder()
                .id(id)
                .resourceType(PROCESS)
                .request(request)
                .responseFactory(ProcessFull::new)
                .resourceMapper(getResourceMapper())
                .build();

        final ProcessFull result = this.legacyResourceService.update(operation);

        // Uses update rather than put, so the existing cache entry for this id is refreshed with
        // the saved values.
        this.processCacheService.update(new ProcessCache(
                result.getId(),
                result.getModifiedOn(),
                result.getName(),
                result.getStatus(),
                result.getMaxProcessingDurationInMSec(),
                result.getOverallSimultaneousExecutions(),
                result.getSimultaneousExecutionsPerInstance(),
                result.getInputValidationRuleName(),
                result.getOutputValidationRuleName(),
                result.getIsCacheStepLogsEnabled(),
                result.getIsStepLogsEnabled(),
                result.getIsDebugLogEnabled(),
                result.getSteps()));

        return result;
    }

    FlowyId enable(final long id, final long userId) {
        // The instructions callback gets the entity and refuses the status change for system
        // processes. updateStatus returns the id wrapped as a FlowyId.
        final var operation = EnableOperation.<ProcessEntity>builder()
                .id(id)
                .userId(userId)
                .resourceType(PROCESS)
                .historyFactory(ProcessFull::new)
                .instructions(e -> {
                    if (e.isSystem()) {
                        throw new HttpBadRequestException("System resource can't be enabled");
                    }
                })
                .build();

        return this.resourceService.updateStatus(operation);
    }

    FlowyId disable(final long id, final long userId) {
        // Mirrors enable with the same system guard and a different message.
        final var operation = DisableOperation.<ProcessEntity>builder()
                .id(id)
                .userId(userId)
                .resourceType(PROCESS)
                .historyFactory(ProcessFull::new)
                .instructions(e -> {
                    if (e.isSystem()) {
                        throw new HttpBadRequestException("System resource can't be disabled");
                    }
                })
                .build();

        return this.resourceService.updateStatus(operation);
    }

    ProcessFull findById(final long id) {
        // Throws HttpNotFoundException for an unknown id. Otherwise the result combines the entity
        // with the role assignments stored for this process id.
        final ProcessEntity processEntity = this.processRepository.findById(id)
                .orElseThrow(() -> new HttpNotFoundException(PROCESS, id));

        final List<ResourceRoleEntity> resourceRoleEntities = this.resourceRoleService.findByResourceIdAndResourceType(id, PROCESS);

        return new ProcessFull(processEntity, resourceRoleEntities);
    }

    PageResponse<FlowyProcess> list(final long userId, final SystemResourceSearchRequest request) {
        // Listing goes through the shared service, and listSpecification adds the process-specific
        // filters.
        return this.legacyResourceService.list(new ListOperation<>(userId, request, PROCESS, FlowyProcess.class, ProcessEntity.class, FlowyProcess::new, listSpecification(request)));
    }

    /**
     * Takes now once, so all windows share the same end instant. Example: at 14:30+01:00, the
     * counts start at 14:15, 13:30, 14:30 on the previous day, and 00:00 today.
     * with(LocalTime.MIN) keeps the +01:00 offset, so today means midnight in that offset.
     */
    ProcessStatistics statistics(final long id) {
        final OffsetDateTime offsetDateTime = OffsetDateTime.now();

        return new ProcessStatistics(
                this.eventAdminRepository.countByCreatedOnGreaterThanEqualAndProcessId(offsetDateTime.minusMinutes(15), id),
                this.eventAdminRepository.countByCreatedOnGreaterThanEqualAndProcessId(offsetDateTime.minusMinutes(60), id),
                this.eventAdminRepository.countByCreatedOnGreaterThanEqualAndProcessId(offsetDateTime.minusHours(24), id),
                this.eventAdminRepository.countByCreatedOnGreaterThanEqualAndProcessId(offsetDateTime.with(LocalTime.MIN), id),
                this.customEventRepository.find(id));
    }

    /**
     * Maps a create or update request onto the entity. It validates first, so a bad request or a
     * system entity throws before any field is changed. The mapper never touches the system flag
     * or the entity link, so neither can be changed through create or update.
     */
    private ResourceMapper<ProcessRequest, ProcessEntity> getResourceMapper() {
        return (from, to) -> {
            this.validate(from, to);

            // A null id clears the rule. A non-null id must exist; the process holds the rule's
            // name.
            if (from.getInputValidationRuleId() == null) {
                to.setInputValidationRuleName(null);
            } else {
                if (!this.validationRuleRepository.existsById(from.getInputValidationRuleId())) {
                    throw new HttpNotFoundException(VALIDATION_RULE, from.getInputValidationRuleId());
                }

                // The existence check comes first so a bad id gives a not-found error. Reading
                // getName from the reference then loads the rule.
                to.setInputValidationRuleName(this.validationRuleRepository.getReferenceById(from.getInputValidationRuleId()).getName());
            }

            // Follows the same clear-or-require-existing rule as the input rule above.
            if (from.getOutputValidationRuleId() == null) {
                to.setOutputValidationRuleName(null);
            } else {
                if (!this.validationRuleRepository.existsById(from.getOutputValidationRuleId())) {
                    throw new HttpNotFoundException(VALIDATION_RULE, from.getOutputValidationRuleId());
                }

                to.setOutputValidationRuleName(this.validationRuleRepository.getReferenceById(from.getOutputValidationRuleId()).getName());
            }

            to.setName(from.getName());
            to.setStatus(from.getStatus());

            to.setMaxProcessingDurationInMSec(from.getMaxProcessingDurationInMSec());

            to.setOverallSimultaneousExecutions(from.getOverallSimultaneousExecutions());
            to.setSimultaneousExecutionsPerInstance(from.getSimultaneousExecutionsPerInstance());

            to.setErrorsTtlInMSec(from.getErrorsTtlInMSec());
            to.setLogsTtlInMSec(from.getLogsTtlInMSec());

            to.setSteps(from.getSteps());

            to.setIsGdprRelevant(from.getIsGdprRelevant());
            to.setStepLogsEnabled(from.getIsStepLogsEnabled());
            to.setCacheStepLogsEnabled(from.getIsCacheStepLogsEnabled());
            to.setDebugLogEnabled(from.getIsDebugLogEnabled());
            to.setComment(from.getComment());
        };
    }

    /**
     * Equal values pass and only a per-instance limit above the overall limit fails. Example:
     * overall 4 with per instance 6 is rejected because 4 < 6, while 6 and 6 is accepted.
     */
    private void validate(final ProcessRequest request, final ProcessEntity entity) {
        if (request.getOverallSimultaneousExecutions() < request.getSimultaneousExecutionsPerInstance()) {
            throw new HttpBadRequestException("simultaneousExecutionsPerInstance can't be greater then overallSimultaneousExecutions");
        }

        // On update this sees the stored entity, so system processes cannot be edited through the
        // API.
        if (entity.isSystem()) {
            throw new HttpBadRequestException("System resource can't be modified");
        }
    }

    /**
     * Each non-null filter adds one predicate, and the predicates are combined with AND. With no
     * filters set, cb.and over an empty array is always true, so every process matches.
     */
    private Specification<ProcessEntity> listSpecification(final SystemResourceSearchRequest searchRequest) {
        return (root, criteriaQuery, cb) -> {
            final List<Predicate> predicates = new ArrayList<>();

            if (searchRequest.getStatus() != null) {
                predicates.add(cb.equal(root.get(ResourceStatusEntity_.status), searchRequest.getStatus()));
            }

            if (searchRequest.getPermissionType() != null) {
                // An inner join, so processes without any role rows drop out whenever a permission
                // filter is given. Matching uses whatever set of permission types
                // preparePermissions returns for the requested one.
                final Join<ProcessEntity, ResourceRoleEntity> resourceRolesJoin = root.join("resourceRoles", JoinType.INNER);

                predicates.add(resourceRolesJoin.get(ResourceRoleEntity_.permissionType)
                        .in(this.resourceRoleService.preparePermissions((searchRequest.getPermissionType()))));
            }

            // Filtering on the system flag is applied only when the request sets it, so null
            // returns both system and non-system processes.
            if (searchRequest.getIsSystem() != null) {
                predicates.add(cb.equal(root.get(ProcessEntity_.isSystem), searchRequest.getIsSystem()));
            }

            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Appends each missed name unless one with the same name and type is already recorded.
     * Example: two steps naming the same absent credential, or one name found as both a process
     * setting and a plugin setting (both SETTING), end up as a single entry.
     */
    private void addMissedResourcesToResult(final ResourceImportResult resourceImport, final MissedResourcesArguments missedResourcesArguments) {
        final List<ResourceName> resourceNames = getMissedRequiredProcessResources(missedResourcesArguments);

        resourceNames.forEach(resourceName -> {
            final boolean isNotExist = resourceImport.getMissedRequiredResources().stream()
                    .noneMatch(rn -> rn.getName().equals(resourceName.getName()) && rn.getType().equals(resourceName.getType()));

            if (isNotExist) {
                resourceImport.getMissedRequiredResources().add(resourceName);
            }
        });
    }

    private List<ResourceName> getMissedRequiredProcessResources(final @NonNull MissedResourcesArguments missedResourcesArguments) {
        // Steps that turned into a JSON null have nothing to scan, so no references are reported.
        if (missedResourcesArguments.stepsJsonNode().isNull()) {
            return List.of();
        }

        // Every search path for the kind is run over the serialized step tree. The "$.." deep scan
        // collects matches at any nesting depth. A path with no matches adds nothing, and the
        // matches of all paths are joined into one list.
        final List<String> resourceNames = getResourceSearchPaths(missedResourcesArguments.resourceFieldName())
                .stream()
                .flatMap(path -> {
                    final List<String> matches = JsonPath.read(missedResourcesArguments.stepsJsonNode().toPrettyString(), path);
                    return matches.stream();
                }).toList();

        // Null matches are skipped. A name counts as missed only if no related import has that
        // name and the repository has no row with it. Each missed name is tagged with the
        // arguments' resource type.
        return resourceNames.stream()
                .filter(resourceName -> resourceName != null && missedResourcesArguments.relatedResourcesToImport().stream()
                        .noneMatch(p -> p.getName().equals(resourceName)) && !missedResourcesArguments.resourceRepository().existsByName(resourceName))
                .map(resourceName -> new ResourceName(resourceName, missedResourcesArguments.resourceType()))
                .toList();
    }

    // JSON paths inside the process steps that reference a resource of the given kind by name
    private List<String> getResourceSearchPaths(final @NonNull ResourceStepPropertyNameType resourceType) {
        // This switch expression must cover every constant of the enum, so a new constant will not
        // compile until it gets a case here. Credential names are found both directly under
        // properties and under properties.fields. Text templates have three locations. The library
        // path is not anchored at properties, so it matches a libraryName anywhere. The text
        // template and library cases are not requested by validate.
        return switch (resourceType) {
            case CREDENTIAL_NAME -> List.of(
                    "$..properties.credentialName",
                    "$..properties.fields.credentialName"
            );
            case PROCESS_NAME -> List.of("$..properties.processName");
            case PROCESS_SETTING_NAME -> List.of("$..properties.processSettingName");
            case TEXT_TEMPLATE_NAME -> List.of(
                    "$..properties.fields.textTemplate",
                    "$..properties.bodyTemplate.textTemplate",
                    "$..properties.textTemplate"
            );
            case PLUGIN_NAME -> List.of("$..properties.pluginName");
            case LIBRARY_NAME -> List.of("$..libraryName");
            case PLUGIN_SETTING_NAME -> List.of("$..properties.pluginSettingName");
        };
    }
}
