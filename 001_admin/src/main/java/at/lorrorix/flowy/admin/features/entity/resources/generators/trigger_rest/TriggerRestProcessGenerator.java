/*
 * Builds the parent REST-trigger process for a Flowy entity and one action type. The process has
 * an inline EXECUTE_PROCESS step that maps REST request values into the input of the process named
 * by createName and maps its result back into the REST response. For every action except SEARCH, a
 * Groovy step follows that derives the HTTP status code. generate and validate build the process
 * and add a ResourceDiff that compares it with any stored process of the same name, but only
 * generate writes. generateSystem and updateSystem handle the system variant, which uses fixed
 * limits and priority and system permission roles, and they pass cache writes through the
 * Hazelcast TransactionContext.
 */
package at.lorrorix.flowy.admin.features.entity.resources.generators.trigger_rest;

import at.lorrorix.flowy.admin.cache.services.ProcessCacheService;
import at.lorrorix.flowy.admin.features.entity.consts.EntityConst;
import at.lorrorix.flowy.admin.features.entity.enums.EntityActionType;
import at.lorrorix.flowy.admin.features.entity.enums.EntityResourceType;
import at.lorrorix.flowy.admin.features.entity.resources.components.EntityFieldProcessor;
import at.lorrorix.flowy.admin.features.entity.resources.generators.PermissionRoleGenerator;
import at.lorrorix.flowy.admin.features.entity.resources.models.ProcessResource;
import at.lorrorix.flowy.admin.features.entity.resources.models.ResourceDiff;
import at.lorrorix.flowy.admin.features.history.HistoryService;
import at.lorrorix.flowy.admin.features.process.models.ProcessFull;
import at.lorrorix.flowy.core.entities.ProcessEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;
import at.lorrorix.flowy.core.entity.enums.MatchingPattern;
import at.lorrorix.flowy.core.entity.enums.SearchType;
import at.lorrorix.flowy.core.entity.models.FlowyEntityField;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.enums.steps.ExecuteProcessAction;
import at.lorrorix.flowy.core.history.enums.HistoryAction;
import at.lorrorix.flowy.core.models.RoleIdPermission;
import at.lorrorix.flowy.core.models.steps.ProcessSteps;
import at.lorrorix.flowy.core.models.steps.Step;
import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.core.models.steps.properties.ExecuteProcessStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.LanguageStepProperties;
import at.lorrorix.flowy.core.repositories.ProcessRepository;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import com.hazelcast.transaction.TransactionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

/**
 * Lombok's RequiredArgsConstructor generates a constructor for all six final collaborators, and
 * Spring injects them through it.
 */
@Service
@RequiredArgsConstructor
class TriggerRestProcessGenerator {

    /**
     * Prefix for search query-parameter paths. A field named "age" becomes
     * "$.restRequest.queryParameters.age".
     */
    private static final String QUERY_PARAMETERS = "$.restRequest.queryParameters.";
    /**
     * Path that every preparation step's Groovy expression assigns the status text such as 'OK'
     * to.
     */
    private static final String STATUS_CODE = "$.restResponse.statusCode";
    /**
     * Path of the inline process's result, used as the source in output mappings.
     */
    private static final String RESULT = "$.result";
    /**
     * 30 minutes × 60 s × 1000 ms = 1,800,000 ms, applied to both the log and error retention of
     * generated processes.
     */
    private static final long THIRTY_MINUTES_TTL = 1800000L;

    private final ProcessRepository processRepository;
    private final ResourceRoleService resourceRoleService;
    private final HistoryService historyService;
    private final ProcessCacheService processCacheService;
    private final EntityFieldProcessor entityFieldProcessor;
    private final PermissionRoleGenerator permissionRoleGenerator;

    /**
     * Returns the stored process unchanged when one with the derived name exists, so a changed
     * entity does not alter it here. The diff is added in both cases and pairs the freshly built
     * process with the stored one, or with null when none exists.
     */
    ProcessEntity generate(
            @NonNull final FlowyEntity entity,
            @NonNull final EntityActionType type,
            @NonNull final Set<ResourceDiff> resourceDiffs,
            @NonNull final TransactionContext context) {
        final String resourceName = entityFieldProcessor.createParentProcessName(
                entity.getName(),
                type,
                ResourceType.PROCESS,
                false);

        final var triggerRestProcess = createProcessForRest(entity, type, resourceName, false);

        final var existing = processRepository.findByName(resourceName);

        // orElseGet makes the save, the role copy and the history entry run only when no process
        // with this name is stored.
        final var result = existing
                .orElseGet(() -> save(entity.getId(), triggerRestProcess, context));

        resourceDiffs.add(new ResourceDiff(
                EntityResourceType.PROCESS,
                new ProcessResource(triggerRestProcess),
                existing.map(ProcessResource::new).orElse(null)));

        return result;
    }

    /**
     * The system name variant (last flag true) is looked up. When it is missing, the process is
     * saved directly without copying entity roles or writing history, then cached, and system
     * permission roles are created for its id. An existing process is returned as it is.
     */
    ProcessEntity generateSystem(
            @NonNull final FlowyEntity entity,
            @NonNull final EntityActionType type,
            @NonNull final TransactionContext context) {
        final String resourceName = entityFieldProcessor.createParentProcessName(
                entity.getName(),
                type,
                ResourceType.PROCESS,
                true);

        final var processEntity = createProcessForRest(entity, type, resourceName, true);

        final var existing = processRepository.findByName(resourceName);

        if (existing.isEmpty()) {
            processRepository.save(processEntity);
            processCacheService.put(processEntity, context);
            permissionRoleGenerator.createSystemPermissionRoles(
                    entity,
                    type,
                    ResourceType.PROCESS,
                    processEntity.getId());
        }

        return existing.orElse(processEntity);
    }

    /**
     * Unlike generateSystem, this requires the system process to exist and throws
     * IllegalStateException otherwise. It rebuilds the steps from the entity's current fields and
     * resets both concurrency limits to the system constants before refreshing permission roles
     * and the cache.
     */
    ProcessEntity updateSystem(
            @NonNull final FlowyEntity entity,
            @NonNull final EntityActionType actionType,
            @NonNull final TransactionContext context) {
        final String processName = entityFieldProcessor.createParentProcessName(
                entity.getName(),
                actionType,
                ResourceType.PROCESS,
                true);

        final var processEntity = processRepository.findByName(processName)
                .orElseThrow(() -> getProcessNotFoundException(processName));

        // Passing true keeps the system process name and system priority in the rebuilt execute
        // step.
        final ProcessSteps steps = createSteps(entity, actionType, true);
        processEntity.setSteps(steps);
        processEntity.setOverallSimultaneousExecutions(EntityConst.SYSTEM_ENTITY_OVERALL_SIMULTANEOUS_EXECUTIONS);
        processEntity.setSimultaneousExecutionsPerInstance(EntityConst.SYSTEM_ENTITY_SIMULTANEOUS_EXECUTIONS_PER_INSTANCE);

        permissionRoleGenerator.updateSystemPermissionRoles(
                entity,
                actionType,
                ResourceType.PROCESS,
                processEntity.getId());

        processCacheService.update(processEntity, context);

        return processEntity;
    }

    /**
     * Builds the exception lazily for orElseThrow, so the message is only formatted when the
     * lookup fails.
     */
    private IllegalStateException getProcessNotFoundException(final String processName) {
        return new IllegalStateException("System process %s was not found.".formatted(processName));
    }

    /**
     * A dry run of generate: it builds the same non-system process and records the same diff, but
     * saves, caches and inserts nothing.
     */
    void validate(final FlowyEntity entity, final EntityActionType type, final Set<ResourceDiff> resourceDiffs) {
        final String resourceName = entityFieldProcessor.createParentProcessName(
                entity.getName(),
                type,
                ResourceType.PROCESS,
                false);

        final var triggerRestProcess = createProcessForRest(entity, type, resourceName, false);

        final var existing =
                processRepository.findByName(triggerRestProcess.getName()).map(ProcessResource::new).orElse(null);
        resourceDiffs.add(new ResourceDiff(
                EntityResourceType.PROCESS,
                new ProcessResource(triggerRestProcess),
                existing));
    }

    /**
     * The flowyEntityId parameter is the Flowy entity's id, while entity is the process about to
     * be stored. Every role and permission attached to the entity is copied onto the new process,
     * and the history entry records the process together with those inserted roles.
     */
    private ProcessEntity save(
            @NonNull final long flowyEntityId,
            @NonNull final ProcessEntity entity,
            @NonNull final TransactionContext context) {
        final ProcessEntity process = processRepository.save(entity);
        processCacheService.put(process, context);

        // Each role attachment of the entity becomes a role id plus permission type. An entity
        // with no roles yields an empty list, so the process gets no roles.
        final List<RoleIdPermission> roles = resourceRoleService
                .findByResourceIdAndResourceType(flowyEntityId, ResourceType.ENTITY)
                .stream()
                .map(r -> new RoleIdPermission(r.getRole().getId(), r.getPermissionType()))
                .toList();

        final List<ResourceRoleEntity> resourceRoles =
                resourceRoleService.insert(entity.getId(), ResourceType.PROCESS, roles);

        historyService.save(HistoryAction.CREATE, new ProcessFull(entity, resourceRoles),
                entity.getId().longValue(), ResourceType.PROCESS, entity.getName());
        return process;
    }

    /**
     * isSystem decides whether the concurrency limits come from EntityConst or from the entity's
     * own settings. Priority inside the execute step follows the same rule.
     */
    private ProcessEntity createProcessForRest(
            final FlowyEntity entity,
            final EntityActionType actionType,
            final String name,
            final boolean isSystem) {
        final var processEntity = new ProcessEntity();
        processEntity.setName(name);
        processEntity.setOverallSimultaneousExecutions(isSystem
                ? EntityConst.SYSTEM_ENTITY_OVERALL_SIMULTANEOUS_EXECUTIONS
                : entity.getOverallSimultaneousExecutions());
        processEntity.setSimultaneousExecutionsPerInstance(isSystem
                ? EntityConst.SYSTEM_ENTITY_SIMULTANEOUS_EXECUTIONS_PER_INSTANCE
                : entity.getSimultaneousExecutionsPerInstance());
        // 60,000 ms, so one minute of processing is allowed for every generated process.
        processEntity.setMaxProcessingDurationInMSec(60000);
        processEntity.setSteps(createSteps(entity, actionType, isSystem));
        processEntity.setEntity(entity);
        processEntity.setSystem(isSystem);
        processEntity.setLogsTtlInMSec(THIRTY_MINUTES_TTL);
        processEntity.setErrorsTtlInMSec(THIRTY_MINUTES_TTL);

        return processEntity;
    }

    /**
     * Step ids start at 1: the execute step gets 1 and the preparation step gets 2. SEARCH
     * produces only the execute step, so its response status is not set by a Groovy step.
     */
    private ProcessSteps createSteps(final FlowyEntity entity, final EntityActionType actionType,
            final boolean isSystem) {

        int id = 1;

        final ArrayList<Step<StepProperties>> steps = new ArrayList<>();
        // The post-increment passes 1 and leaves id at 2 for the optional preparation step.
        steps.add(getExecuteProcessStep(entity, actionType, id++, isSystem));

        if (!EntityActionType.SEARCH.equals(actionType)) {
            steps.add(getPreparationStep(entity.getName(), actionType, id));
        }

        final ProcessSteps processSteps = new ProcessSteps();
        processSteps.setSteps(steps);
        return processSteps;
    }

    private Step<StepProperties> getExecuteProcessStep(
            final FlowyEntity entity,
            final EntityActionType actionType,
            final int id,
            final boolean isSystem) {

        final Step<StepProperties> step = new Step<>();
        step.setId(id);
        step.setName("Execute " + actionType + " process");
        step.setType(StepType.EXECUTE_PROCESS);

        final ExecuteProcessStepProperties properties = new ExecuteProcessStepProperties();
        properties.setAction(ExecuteProcessAction.INLINE);
        // The input mapping depends on the action, because each action reads different parts of
        // the request (see generateInput).
        properties.setInput(generateInput(entity.getFields(), actionType));
        properties.setProcessName(entityFieldProcessor.createName(
                entity.getName(),
                actionType,
                ResourceType.PROCESS,
                isSystem));
        properties.setOutput(getOutput(actionType));
        // Non-system processes inherit the entity's priority, and system ones use the shared
        // constant.
        properties.setPriority(isSystem ? EntityConst.SYSTEM_ENTITY_PRIORITY : entity.getPriority());

        step.setProperties(properties);

        return step;
    }

    /**
     * Keys are response paths and values are paths of the inline result. An exception message
     * always goes to statusText. SEARCH splits the result into body.items and body.meta. DELETE
     * copies $.result onto itself so the DELETE preparation step can read it. Every other action
     * puts the result in the body.
     */
    private HashMap<String, Object> getOutput(final EntityActionType actionType) {
        final HashMap<String, Object> output = new HashMap<>();
        output.put("$.restResponse.statusText", "$.exceptionMessage");

        if (EntityActionType.SEARCH.equals(actionType)) {
            output.put("$.restResponse.body.items", RESULT);
            output.put("$.restResponse.body.meta", "$.meta");
        } else if (EntityActionType.DELETE.equals(actionType)) {
            output.put(RESULT, RESULT);
        } else {
            output.put("$.restResponse.body", RESULT);
        }

        return output;
    }

    /**
     * Chooses the Groovy expression that sets the status code. DELETE maps null to BAD_REQUEST, 1
     * to OK and anything else to NOT_FOUND. FIND_BY_ID maps a body to OK and no body to NOT_FOUND.
     * UPDATE gives BAD_REQUEST when an exception message was mapped, otherwise it decides between
     * OK and NOT_FOUND by the body. Any other action (CREATE) decides between OK and BAD_REQUEST.
     */
    private Step<StepProperties> getPreparationStep(
            final String name,
            final EntityActionType actionType,
            final int id) {

        final Step<StepProperties> preparationStep = new Step<>();
        preparationStep.setId(id);
        preparationStep.setName("Prepare " + name + " response");
        preparationStep.setType(StepType.GROOVY);
        final LanguageStepProperties preparationProperties = new LanguageStepProperties();

        if (EntityActionType.DELETE.equals(actionType)) {
            // The positional specifier %1$s lets one "$." argument fill both places, giving
            // "if($.result == null)…$.result == 1…".
            preparationProperties.setSet(
                    Map.of(STATUS_CODE, "if(%1$sresult == null){return 'BAD_REQUEST'} else {return %1$sresult == 1 ? 'OK' : 'NOT_FOUND'}"
                            .formatted("$.")));
        } else if (EntityActionType.FIND_BY_ID.equals(actionType)) {
            preparationProperties.setSet(Map.of(STATUS_CODE, "$.restResponse.body != null ? 'OK' : 'NOT_FOUND'"));
        } else if (EntityActionType.UPDATE.equals(actionType)) {
            preparationProperties.setSet(
                    Map.of(STATUS_CODE, "if(%1$srestResponse.statusText != null){return 'BAD_REQUEST'} else {return %1$srestResponse.body != null ? 'OK' : 'NOT_FOUND'}"
                            .formatted("$.")));
        } else {
            preparationProperties.setSet(Map.of(STATUS_CODE, "$.restResponse.body != null ? 'OK' : 'BAD_REQUEST'"));
        }

        preparationStep.setProperties(preparationProperties);

        return preparationStep;
    }

    /**
     * The switch expression has no default, so it must name every EntityActionType constant. A new
     * constant needs a case here before this compiles.
     */
    private Map<String, Object> generateInput(final List<FlowyEntityField> fields, final EntityActionType actionType) {
        return switch (actionType) {
            case CREATE -> getBodyInput(fields, entityFieldProcessor::notPrimaryAutoIncrementedKey);
            case UPDATE -> {
                // Non-key fields come from the request body and key fields from the path, so the
                // two maps share no "$." key and putAll adds to the map rather than overwriting.
                final Map<String, Object> input = getBodyInput(fields, f -> !f.isPrimaryKey());
                input.putAll(getIdInput(fields));
                yield input;
            }
            case SEARCH -> getSearchInput(fields);
            case DELETE, FIND_BY_ID -> getIdInput(fields);
        };
    }

    /**
     * Each field that passes the filter maps "$.name" to "$.restRequest.requestBody.name". Two
     * fields with the same name would make Collectors.toMap throw IllegalStateException.
     */
    private Map<String, Object> getBodyInput(
            final List<FlowyEntityField> fields,
            final Predicate<FlowyEntityField> filter) {
        return fields.stream()
                .filter(filter)
                .collect(Collectors.toMap(
                        field -> "$." + field.getName(),
                        field -> "$.restRequest.requestBody.%s".formatted(field.getName())));
    }

    /**
     * Every primary-key field is read from a path parameter of the same name, so a composite key
     * gives several entries.
     */
    private Map<String, Object> getIdInput(final List<FlowyEntityField> fields) {
        if (fields.stream().anyMatch(FlowyEntityField::isPrimaryKey)) {
            return fields.stream()
                    .filter(FlowyEntityField::isPrimaryKey)
                    .collect(Collectors.toMap(
                            field -> "$." + field.getName(),
                            field -> "$.restRequest.pathParameters.%s".formatted(field.getName())));
        }
        // With no primary-key field, the id is taken from the "_id" path parameter instead.
        return Map.of("$._id", "$.restRequest.pathParameters._id");
    }

    /**
     * Fields whose search type is NO are skipped, and the search type must not be null because
     * equals is called on it. A BETWEEN field "price" yields two bounds, $.priceFrom and
     * $.priceTill, each read from the query parameter of the same name.
     */
    private Map<String, Object> getSearchInput(final List<FlowyEntityField> fields) {
        final HashMap<String, Object> result = new HashMap<>();

        fields.stream()
                .filter(f -> !f.getSearchType().equals(SearchType.NO))
                .forEach(field -> {
                    if (MatchingPattern.BETWEEN.equals(field.getMatchingPattern())) {
                        result.put(
                                "$." + field.getName() + "From",
                                QUERY_PARAMETERS + field.getName() + "From");
                        result.put("$." + field.getName() + "Till",
                                QUERY_PARAMETERS + field.getName() + "Till");
                    } else {
                    result.put("$." + field.getName(), QUERY_PARAMETERS + field.getName());
                }
            });

        setQueryParametersInput(result, fields);

        return result;
    }

    /**
     * Paging parameters are always mapped. Order direction and field are mapped only when at least
     * one field is sortable.
     */
    private void setQueryParametersInput(final HashMap<String, Object> result, final List<FlowyEntityField> fields) {
        result.put("$.size", QUERY_PARAMETERS + "size");
        result.put("$.page", QUERY_PARAMETERS + "page");

        if (fields.stream().anyMatch(FlowyEntityField::isSortable)) {
            result.put("$.orderDirection", QUERY_PARAMETERS + "orderDirection");
            result.put("$.orderField", QUERY_PARAMETERS + "orderField");
        }
    }

}
