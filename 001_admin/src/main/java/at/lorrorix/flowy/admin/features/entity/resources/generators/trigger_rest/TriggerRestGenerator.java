/*
 * Builds, stores and removes the REST trigger that exposes one action of a FlowyEntity (create,
 * update, delete, find by id or search) as an HTTP route. createRestTrigger assembles an unsaved
 * trigger with its name, URL, method and flags, and getExisting checks whether a trigger with that
 * name, or the same URL and method, is already stored. save and generateSystem persist the trigger
 * only when no match exists, put it in the cache within the given TransactionContext, and attach
 * validation rules and roles. updateSystem refreshes a stored system trigger or falls back to
 * generateSystem. validate only records diffs, and deleteSystem removes a system trigger's
 * dependent rows along with it.
 */
package at.lorrorix.flowy.admin.features.entity.resources.generators.trigger_rest;

import at.lorrorix.flowy.admin.cache.services.TriggerRestCacheService;
import at.lorrorix.flowy.admin.features.entity.components.EntityFinder;
import at.lorrorix.flowy.admin.features.entity.consts.EntityConst;
import at.lorrorix.flowy.admin.features.entity.enums.EntityActionType;
import at.lorrorix.flowy.admin.features.entity.enums.EntityResourceType;
import at.lorrorix.flowy.admin.features.entity.resources.components.EntityFieldProcessor;
import at.lorrorix.flowy.admin.features.entity.resources.components.IdentifierFieldPreparer;
import at.lorrorix.flowy.admin.features.entity.resources.components.JdbcResourceValidator;
import at.lorrorix.flowy.admin.features.entity.resources.generators.PermissionRoleGenerator;
import at.lorrorix.flowy.admin.features.entity.resources.generators.ResourceGenerator;
import at.lorrorix.flowy.admin.features.entity.resources.generators.validation_rule.ValidationRuleEntityType;
import at.lorrorix.flowy.admin.features.entity.resources.generators.validation_rule.ValidationRuleHelper;
import at.lorrorix.flowy.admin.features.entity.resources.models.BaseResource;
import at.lorrorix.flowy.admin.features.entity.resources.models.ResourceDiff;
import at.lorrorix.flowy.admin.features.entity.resources.models.TriggerRestResource;
import at.lorrorix.flowy.admin.features.event.EventAdminRepository;
import at.lorrorix.flowy.admin.features.history.HistoryService;
import at.lorrorix.flowy.admin.features.trigger.rest.TriggerValidationRuleService;
import at.lorrorix.flowy.admin.features.trigger.rest.models.TriggerRestFull;
import at.lorrorix.flowy.core.entities.TriggerRestEntity;
import at.lorrorix.flowy.core.entities.TriggerValidationRuleEntity;
import at.lorrorix.flowy.core.entities.ValidationRuleEntity;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.RequestMethodType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.TriggerValidationType;
import at.lorrorix.flowy.core.history.enums.HistoryAction;
import at.lorrorix.flowy.core.models.RoleIdPermission;
import at.lorrorix.flowy.core.repositories.TriggerDailyExecutionRepository;
import at.lorrorix.flowy.core.repositories.TriggerInstanceRepository;
import at.lorrorix.flowy.core.repositories.TriggerRestRepository;
import at.lorrorix.flowy.core.repositories.TriggerValidationRuleRepository;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import com.hazelcast.transaction.TransactionContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public final class TriggerRestGenerator implements ResourceGenerator {

    private final ResourceRoleService resourceRoleService;
    private final TriggerValidationRuleService triggerValidationRuleService;
    private final TriggerRestCacheService triggerRestCacheService;
    private final EntityFieldProcessor entityFieldProcessor;
    private final HistoryService historyService;
    private final TriggerRestRepository triggerRestRepository;
    private final EventAdminRepository eventAdminRepository;
    private final TriggerInstanceRepository triggerInstanceRepository;
    private final JdbcResourceValidator jdbcResourceValidator;
    private final TriggerRestProcessGenerator triggerRestProcessGenerator;
    private final TriggerValidationRuleRepository triggerValidationRuleRepository;
    private final TriggerDailyExecutionRepository triggerDailyExecutionRepository;
    /**
     * Keyed by the credential type of the entity; createRestTrigger picks the helper that prepares
     * the URL path, and a type with no registered helper makes get return null, so the URL step
     * throws a NullPointerException.
     */
    private final Map<ProcessCredentialType, IdentifierFieldPreparer> identifierHelpers;
    private final ValidationRuleHelper validationRuleHelper;
    private final PermissionRoleGenerator permissionRoleGenerator;
    private final EntityFinder entityFinder;

    @Override
    public EntityResourceType getType() {
        return EntityResourceType.TRIGGER_REST;
    }

    @Override
    public void save(
            @NonNull final FlowyEntity flowyEntity,
            @NonNull final EntityActionType actionType,
            @NonNull final Set<ResourceDiff> resourceDiffs,
            @NonNull final TransactionContext context) {

        // The false flag asks about a user (non-system) trigger; when refused, nothing is stored
        // and no diff is added to resourceDiffs.
        if (!jdbcResourceValidator.canCreateResource(flowyEntity, actionType, false)) {
            return;
        }

        // The process is generated and attached whether or not a match exists, but the trigger
        // itself is only saved when getExisting finds nothing.
        var entity = createRestTrigger(flowyEntity, actionType, false);
        var existing = getExisting(entity);
        entity.setProcess(triggerRestProcessGenerator.generate(flowyEntity, actionType, resourceDiffs, context));

        if (existing == null) {
            // Reassigning to the saved instance gives the cache, role insert and history entry the
            // stored id.
            entity = triggerRestRepository.save(entity);

            triggerRestCacheService.put(entity, context);

            final var triggerValidationRules =
                    createTriggerValidationRules(flowyEntity, entity, actionType, false);

            // The trigger inherits the entity's own ENTITY-type roles, reduced to role id and
            // permission pairs.
            final var roles =
                    resourceRoleService
                            .findByResourceIdAndResourceType(flowyEntity.getId(), ResourceType.ENTITY)
                            .stream()
                            .map(r -> new RoleIdPermission(r.getRole().getId(), r.getPermissionType()))
                            .toList();

            final var resourceRoles = resourceRoleService.insert(entity.getId(), ResourceType.TRIGGER_REST, roles);

            // The history snapshot holds the trigger together with its new roles and validation
            // rules, so it must be written after both are created.
            historyService.save(
                    HistoryAction.CREATE,
                    new TriggerRestFull(entity, resourceRoles, triggerValidationRules),
                    entity.getId(),
                    ResourceType.TRIGGER_REST,
                    entity.getName());
        }

        // A diff is added in both branches; when a match was found it pairs the unsaved generated
        // trigger with the stored one, so callers can see the conflict.
        resourceDiffs.add(new ResourceDiff(EntityResourceType.TRIGGER_REST, new TriggerRestResource(entity), existing));
    }

    @Override
    public void generateSystem(
            @NonNull final FlowyEntity flowyEntity,
            @NonNull final EntityActionType actionType,
            @NonNull final TransactionContext context) {
        // System variant: the true flag marks system resources, and the URL gets the "/system"
        // prefix in createRestTrigger.
        if (!jdbcResourceValidator.canCreateResource(flowyEntity, actionType, true)) {
            return;
        }

        var triggerRestEntity = createRestTrigger(flowyEntity, actionType, true);
        var existing = getExisting(triggerRestEntity);
        triggerRestEntity.setProcess(triggerRestProcessGenerator.generateSystem(flowyEntity, actionType, context));

        // Unlike save, this path takes its roles from permissionRoleGenerator rather than copying
        // the entity's roles, writes no history entry and adds no diff; the returned rule list is
        // discarded.
        if (existing == null) {
            triggerRestRepository.save(triggerRestEntity);

            triggerRestCacheService.put(triggerRestEntity, context);

            permissionRoleGenerator.createSystemPermissionRoles(
                    flowyEntity, actionType, ResourceType.TRIGGER_REST, triggerRestEntity.getId());

            createTriggerValidationRules(flowyEntity, triggerRestEntity, actionType, true);
        }
    }

    @Override
    public void deleteSystem(final long entityId) {
        // Each system trigger of the entity is removed with its instances, event links, validation
        // rules and roles before its own row is deleted; the cache entry and daily execution rows
        // follow.
        triggerRestRepository.findIdByEntityIdAndIsSystem(entityId, true).forEach(proj -> {
            triggerInstanceRepository.deleteByTriggerId(proj.getId());
            eventAdminRepository.unsetTrigger(proj.getId());
            triggerValidationRuleService.deleteByTriggerId(proj.getId());
            resourceRoleService.deleteByResourceIdAndResourceType(proj.getId(), ResourceType.TRIGGER_REST);
            triggerRestRepository.deleteById(proj.getId());
            triggerRestCacheService.delete(proj.getId());
            triggerDailyExecutionRepository.deleteByTriggerId(proj.getId());
        });
    }

    @Override
    public void updateSystem(
            @NonNull final FlowyEntity entity,
            @NonNull final EntityActionType actionType,
            @NonNull final TransactionContext context) {
        if (!jdbcResourceValidator.canCreateResource(entity, actionType, true)) {
            return;
        }

        // The lookup here uses only the system name, unlike getExisting, which also falls back to
        // URL and method.
        final var triggerName = entityFieldProcessor.createName(entity.getName(), actionType, ResourceType.TRIGGER_REST, true);
        final var optionalTriggerRest = triggerRestRepository.findByName(triggerName);

        if (optionalTriggerRest.isPresent()) {
            final var triggerRest = optionalTriggerRest.get();
            final var processEntity = triggerRestProcessGenerator.updateSystem(entity, actionType, context);
            triggerRest.setProcess(processEntity);
            // Basic authentication and priority are reset to the same values createRestTrigger
            // uses for system triggers; URL, method and max request size are left as stored.
            triggerRest.setBasicAccessAuthentication(false);
            triggerRest.setPriority(EntityConst.SYSTEM_ENTITY_PRIORITY);
            permissionRoleGenerator.updateSystemPermissionRoles(
                    entity, actionType, ResourceType.TRIGGER_REST, triggerRest.getId());

            // Only adds validation rules that are missing; rules already linked to the trigger are
            // kept and none are removed.
            updateTriggerValidationRules(entity, triggerRest, actionType);

            triggerRestCacheService.put(triggerRest, context);
        } else {
            // With no trigger under that name, full generation runs, which checks
            // canCreateResource again and falls back to a URL and method match.
            generateSystem(entity, actionType, context);
        }
    }

    @Override
    public void validate(
            final FlowyEntity flowyEntity,
            final EntityActionType actionType,
            final Set<ResourceDiff> resourceDiffs) {
        // Builds the non-system trigger without saving it, records its diff against any stored
        // match, then lets the process generator add its own diffs.
        final var generate = createRestTrigger(flowyEntity, actionType, false);
        resourceDiffs.add(new ResourceDiff(EntityResourceType.TRIGGER_REST, new TriggerRestResource(generate), getExisting(generate)));

        triggerRestProcessGenerator.validate(flowyEntity, actionType, resourceDiffs);
    }

    @Override
    @NonNull
    public List<String> getResourceNames(@NonNull final String entityName) {
        // One non-system name per action type; with the five action types covered by
        // createRestTrigger's switch this yields five names.
        return Arrays.stream(EntityActionType.values())
                .map(a -> entityFieldProcessor.createName(entityName, a, ResourceType.TRIGGER_REST, false))
                .toList();
    }

    /**
     * Name is checked first; only when no trigger has that name is a trigger with the same URL and
     * method sought, since it would claim the same route. Returns null when neither exists.
     */
    private BaseResource getExisting(final TriggerRestEntity generated) {
        var result = triggerRestRepository.findByName(generated.getName());

        if (result.isEmpty()) {
            result = triggerRestRepository.findByUrlAndMethod(generated.getUrl(), generated.getMethod());
        }

        return result.map(TriggerRestResource::new).orElse(null);
    }

    private List<TriggerValidationRuleEntity> createTriggerValidationRules(
            final FlowyEntity entity,
            final TriggerRestEntity triggerRestEntity,
            final EntityActionType actionType,
            final boolean isSystem) {
        // Holds the saved link rows; it stays empty when the helper finds no matching rule for the
        // action.
        final var result = new ArrayList<TriggerValidationRuleEntity>();

        // Rule placement per action: CREATE checks the body, UPDATE checks the id path variable
        // and the body, DELETE and FIND_BY_ID check the id path variable, and SEARCH checks query
        // parameters.
        switch (actionType) {
            case CREATE ->
                validationRuleHelper
                        .findBodyValidationRule(entity, EntityActionType.CREATE, isSystem)
                        .ifPresent(vr -> result.add(createTriggerValidationRule(triggerRestEntity, vr, TriggerValidationType.BODY)));
            case UPDATE -> {
                validationRuleHelper
                        .findValidationRule(entity.getName(), ValidationRuleEntityType.ID, isSystem)
                        .ifPresent(vr -> result.add(createTriggerValidationRule(triggerRestEntity, vr, TriggerValidationType.PATH_VARIABLES)));

                validationRuleHelper
                        .findBodyValidationRule(entity, EntityActionType.UPDATE, isSystem)
                        .ifPresent(vr -> result.add(createTriggerValidationRule(triggerRestEntity, vr, TriggerValidationType.BODY)));
            }
            case DELETE, FIND_BY_ID ->
                validationRuleHelper
                        .findValidationRule(entity.getName(), ValidationRuleEntityType.ID, isSystem)
                        .ifPresent(vr -> result.add(createTriggerValidationRule(triggerRestEntity, vr, TriggerValidationType.PATH_VARIABLES)));
            case SEARCH ->
                validationRuleHelper
                        .findValidationRule(entity.getName(), ValidationRuleEntityType.SEARCH, isSystem)
                        .ifPresent(vr -> result.add(createTriggerValidationRule(triggerRestEntity, vr, TriggerValidationType.QUERY_PARAMS)));
            default -> {}
        }

        return result;
    }

    private void updateTriggerValidationRules(
            final FlowyEntity entity,
            final TriggerRestEntity triggerRestEntity,
            final EntityActionType actionType) {
        // Same mapping as createTriggerValidationRules but always for system rules, and each link
        // is saved only if none exists yet for this trigger, rule name and validation type, so
        // repeated updates do not duplicate rows.
        switch (actionType) {
            case CREATE ->
                validationRuleHelper.findBodyValidationRule(entity, EntityActionType.CREATE, true).ifPresent(vr -> {
                    if (!triggerValidationRuleRepository.existsByTriggerIdAndValidationRuleNameAndType(
                            triggerRestEntity.getId(), vr.getName(), TriggerValidationType.BODY)) {
                        createTriggerValidationRule(triggerRestEntity, vr, TriggerValidationType.BODY);
                    }
                });
            case UPDATE -> {
                validationRuleHelper
                        .findValidationRule(entity.getName(), ValidationRuleEntityType.ID, true)
                        .ifPresent(vr -> {
                            if (!triggerValidationRuleRepository.existsByTriggerIdAndValidationRuleNameAndType(
                                    triggerRestEntity.getId(), vr.getName(), TriggerValidationType.PATH_VARIABLES)) {
                                createTriggerValidationRule(triggerRestEntity, vr, TriggerValidationType.PATH_VARIABLES);
                            }
                        });

                validationRuleHelper.findBodyValidationRule(entity, EntityActionType.UPDATE, true).ifPresent(vr -> {
                    if (!triggerValidationRuleRepository.existsByTriggerIdAndValidationRuleNameAndType(
                            triggerRestEntity.getId(), vr.getName(), TriggerValidationType.BODY)) {
                        createTriggerValidationRule(triggerRestEntity, vr, TriggerValidationType.BODY);
                    }
                });
            }
            case DELETE, FIND_BY_ID ->
                validationRuleHelper
                        .findValidationRule(entity.getName(), ValidationRuleEntityType.ID, true)
                        .ifPresent(vr -> {
                            if (!triggerValidationRuleRepository.existsByTriggerIdAndValidationRuleNameAndType(
                                    triggerRestEntity.getId(), vr.getName(), TriggerValidationType.PATH_VARIABLES)) {
                                createTriggerValidationRule(triggerRestEntity, vr, TriggerValidationType.PATH_VARIABLES);
                            }
                        });
            case SEARCH ->
                validationRuleHelper
                        .findValidationRule(entity.getName(), ValidationRuleEntityType.SEARCH, true)
                        .ifPresent(vr -> {
                            if (!triggerValidationRuleRepository.existsByTriggerIdAndValidationRuleNameAndType(
                                    triggerRestEntity.getId(), vr.getName(), TriggerValidationType.QUERY_PARAMS)) {
                                createTriggerValidationRule(triggerRestEntity, vr, TriggerValidationType.QUERY_PARAMS);
                            }
                        });
            default -> {}
        }
    }

    /**
     * The link refers to the validation rule by its name rather than by entity reference; the
     * saved row is returned.
     */
    private TriggerValidationRuleEntity createTriggerValidationRule(
            final TriggerRestEntity triggerRestEntity,
            final ValidationRuleEntity validationRuleEntity,
            final TriggerValidationType validationType) {
        final var entity = new TriggerValidationRuleEntity();
        entity.setTrigger(triggerRestEntity);
        entity.setValidationRuleName(validationRuleEntity.getName());
        entity.setType(validationType);
        return triggerValidationRuleRepository.save(entity);
    }

    private TriggerRestEntity createRestTrigger(
            final FlowyEntity entity, final EntityActionType actionType, final boolean isSystem) {
        final var triggerRestEntity = new TriggerRestEntity();
        // The name depends on entity name, action and system flag, and must match the names that
        // updateSystem and getResourceNames compute for the same inputs.
        triggerRestEntity.setName(entityFieldProcessor.createName(entity.getName(), actionType, ResourceType.TRIGGER_REST, isSystem));
        // For example, a system trigger gets "/system" followed by the path prepared for the
        // entity's credential type, while a user trigger gets the bare path.
        final var url =
                (isSystem ? "/system" : "")
                        + identifierHelpers.get(entityFinder.getCredential(entity).getType()).prepareUrl(entity, actionType);
        triggerRestEntity.setUrl(url);
        // The switch expression covers every action type, so adding one to the enum fails
        // compilation here until it gets a method.
        final var method =
                switch (actionType) {
                    case CREATE -> RequestMethodType.POST;
                    case UPDATE -> RequestMethodType.PUT;
                    case DELETE -> RequestMethodType.DELETE;
                    case FIND_BY_ID, SEARCH -> RequestMethodType.GET;
                };

        triggerRestEntity.setMethod(method);
        triggerRestEntity.setMaxRequestSize(entity.getMaxRequestSize());
        triggerRestEntity.setEntity(entity);
        triggerRestEntity.setSystem(isSystem);
        // Basic authentication applies only to user triggers whose entity enables it; system
        // triggers always have it off.
        triggerRestEntity.setBasicAccessAuthentication(!isSystem && entity.isBasicAccessAuthentication());
        // System triggers get the fixed system priority; user triggers copy the entity's priority.
        triggerRestEntity.setPriority(isSystem ? EntityConst.SYSTEM_ENTITY_PRIORITY : entity.getPriority());
        return triggerRestEntity;
    }
}
