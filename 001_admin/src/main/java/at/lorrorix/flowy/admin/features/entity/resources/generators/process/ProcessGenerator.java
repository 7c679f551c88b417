/*
 * Builds and maintains the process records behind an entity's actions, one process per action
 * type, in a user flavour and a system flavour. Each path first asks the JDBC resource validator
 * whether the resource may be created. It then builds an unsaved ProcessEntity in createProcess,
 * whose steps come from the StepsGenerator registered for the entity's credential type. User
 * processes are compared against a stored process of the same name and reported as ResourceDiffs;
 * new ones are saved, cached in the Hazelcast transaction context, given the entity's roles and
 * written to history. System processes are created, updated in place or deleted along with their
 * dependent records.
 */
package at.lorrorix.flowy.admin.features.entity.resources.generators.process;

import at.lorrorix.flowy.admin.cache.services.ProcessCacheService;
import at.lorrorix.flowy.admin.features.entity.components.EntityFinder;
import at.lorrorix.flowy.admin.features.entity.consts.EntityConst;
import at.lorrorix.flowy.admin.features.entity.enums.EntityActionType;
import at.lorrorix.flowy.admin.features.entity.enums.EntityResourceType;
import at.lorrorix.flowy.admin.features.entity.resources.components.EntityFieldProcessor;
import at.lorrorix.flowy.admin.features.entity.resources.components.JdbcResourceValidator;
import at.lorrorix.flowy.admin.features.entity.resources.generators.PermissionRoleGenerator;
import at.lorrorix.flowy.admin.features.entity.resources.generators.ResourceGenerator;
import at.lorrorix.flowy.admin.features.entity.resources.generators.validation_rule.ValidationRuleEntityType;
import at.lorrorix.flowy.admin.features.entity.resources.generators.validation_rule.ValidationRuleHelper;
import at.lorrorix.flowy.admin.features.entity.resources.models.BaseResource;
import at.lorrorix.flowy.admin.features.entity.resources.models.ProcessResource;
import at.lorrorix.flowy.admin.features.entity.resources.models.ResourceDiff;
import at.lorrorix.flowy.admin.features.event.EventAdminRepository;
import at.lorrorix.flowy.admin.features.history.HistoryService;
import at.lorrorix.flowy.admin.features.process.models.ProcessFull;
import at.lorrorix.flowy.core.entities.ProcessEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.ValidationRuleEntity;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.history.enums.HistoryAction;
import at.lorrorix.flowy.core.models.RoleIdPermission;
import at.lorrorix.flowy.core.models.steps.ProcessSteps;
import at.lorrorix.flowy.core.process_step_log.ProcessStepLogRepository;
import at.lorrorix.flowy.core.repositories.ProcessDailyExecutionRepository;
import at.lorrorix.flowy.core.repositories.ProcessRepository;
import at.lorrorix.flowy.core.repositories.StorageRepository;
import at.lorrorix.flowy.core.repositories.TriggerRepository;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import com.hazelcast.transaction.TransactionContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Service
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor
public final class ProcessGenerator implements ResourceGenerator {

  /**
   * 1000 * 60 * 30 = 1,800,000 ms, used as both the log and the error retention of every generated
   * process.
   */
  private static final long THIRTY_MINUTES_TTL = 1000 * 60 * 30;

  ProcessRepository processRepository;
  StorageRepository storageRepository;
  EventAdminRepository eventAdminRepository;
  ProcessStepLogRepository processStepLogRepository;
  TriggerRepository triggerRepository;
  ProcessDailyExecutionRepository processDailyExecutionRepository;
  ResourceRoleService resourceRoleService;
  HistoryService historyService;
  ProcessCacheService processCacheService;
  EntityFieldProcessor entityFieldProcessor;
  JdbcResourceValidator jdbcResourceValidator;
  /**
   * Built by StepGeneratorsConfig and keyed by each generator's getType; createProcess and
   * updateSystem pick a generator by the credential type found for the entity.
   */
  Map<ProcessCredentialType, StepsGenerator> stepGenerators;
  ValidationRuleHelper validationRuleHelper;
  PermissionRoleGenerator permissionRoleGenerator;
  EntityFinder entityFinder;

  @Override
  public EntityResourceType getType() {
    return EntityResourceType.PROCESS;
  }

  @Override
  public void save(
      @NonNull final FlowyEntity flowyEntity,
      @NonNull final EntityActionType actionType,
      @NonNull final Set<ResourceDiff> resourceDiffs,
      @NonNull final TransactionContext context
  ) {
    // When the validator refuses, the method returns before anything is built, so no diff is added
    // for this action.
    if (!this.jdbcResourceValidator.canCreateResource(flowyEntity, actionType, false)) {
      return;
    }
    ProcessEntity entity = createProcess(flowyEntity, actionType, false);
    // The lookup uses only the generated name; a non-null result means a process with that name
    // exists, and then nothing is written here.
    BaseResource existing = getExisting(entity.getName());

    // Rule names are set before the existence check so that both the saved entity and the reported
    // diff carry them; when no rule is found the name stays unset.
    findValidationRule(flowyEntity, actionType, false).map(ValidationRuleEntity::getName).ifPresent(entity::setInputValidationRuleName);
    findOutputValidationRule(flowyEntity, actionType, false).map(ValidationRuleEntity::getName).ifPresent(entity::setOutputValidationRuleName);

    if (existing == null) {
      // The returned entity replaces the local one, so the cache, the role insert and the history
      // entry all use the saved instance with its id.
      entity = this.processRepository.save(entity);
      this.processCacheService.put(entity, context);

      // the process inherits the role permissions of its entity
      List<RoleIdPermission> roles =
          this.resourceRoleService.findByResourceIdAndResourceType(flowyEntity.getId(), ResourceType.ENTITY)
              .stream()
              .map(r -> new RoleIdPermission(r.getRole().getId(), r.getPermissionType()))
              .toList();
      // The inserted role rows are kept so that the history snapshot built below records them
      // together with the process.
      List<ResourceRoleEntity> resourceRoles = this.resourceRoleService.insert(
          entity.getId(),
          ResourceType.PROCESS,
          roles
      );

      this.historyService.save(
          HistoryAction.CREATE,
          new ProcessFull(entity, resourceRoles),
          entity.getId(),
          ResourceType.PROCESS,
          entity.getName()
      );
    }
    // The diff is added in both branches: with existing null it describes a new process, otherwise
    // it pairs the freshly built state with the stored one.
    resourceDiffs.add(new ResourceDiff(EntityResourceType.PROCESS, new ProcessResource(entity), existing));
  }

  @Override
  public void generateSystem(
      @NonNull final FlowyEntity flowyEntity,
      @NonNull final EntityActionType actionType,
      @NonNull final TransactionContext context
  ) {
    if (!this.jdbcResourceValidator.canCreateResource(flowyEntity, actionType, true)) {
      return;
    }
    ProcessEntity processEntity = createProcess(flowyEntity, actionType, true);
    BaseResource existing = getExisting(processEntity.getName());

    findValidationRule(flowyEntity, actionType, true).map(ValidationRuleEntity::getName).ifPresent(processEntity::setInputValidationRuleName);
    findOutputValidationRule(flowyEntity, actionType, true).map(ValidationRuleEntity::getName).ifPresent(processEntity::setOutputValidationRuleName);

    // An existing system process is left as it is here; updateSystem is the path that rewrites
    // one.
    if (existing == null) {
      this.processRepository.save(processEntity);
      this.processCacheService.put(processEntity, context);
      // System processes get their roles from the permission role generator instead of copying the
      // entity's role rows, and no history entry is written for them.
      this.permissionRoleGenerator.createSystemPermissionRoles(
          flowyEntity,
          actionType,
          ResourceType.PROCESS,
          processEntity.getId()
      );
    }
  }

  @Override
  public void deleteSystem(final long entityId) {
    // Handles every system process of the entity, which may be none.
    this.processRepository
        .findIdByEntityIdAndIsSystem(entityId, true)
        .forEach(proj -> {
          // For each process, stored data and daily execution rows are deleted, while events, step
          // logs and triggers only lose their process reference; then come the role rows, the
          // process row and finally its cache entry.
          this.storageRepository.deleteByProcessId(proj.getId());
          this.eventAdminRepository.unsetProcess(proj.getId());
          this.processStepLogRepository.unsetProcess(proj.getId());
          this.processDailyExecutionRepository.deleteByProcessId(proj.getId());
          this.triggerRepository.unsetProcess(proj.getId());
          this.resourceRoleService.deleteByResourceIdAndResourceType(proj.getId(), ResourceType.PROCESS);
          this.processRepository.deleteById(proj.getId());
          this.processCacheService.delete(proj.getId());
        });
  }

  @Override
  public void updateSystem(
      @NonNull final FlowyEntity entity,
      @NonNull final EntityActionType actionType,
      @NonNull final TransactionContext context
  ) {
    if (!this.jdbcResourceValidator.canCreateResource(entity, actionType, true)) {
      return;
    }
    // The name is computed with the system flag, so it matches the one createProcess gave the
    // process when generateSystem created it.
    String processName = this.entityFieldProcessor.createName(
        entity.getName(),
        actionType,
        ResourceType.PROCESS,
        true
    );
    Optional<ProcessEntity> optionalProcessEntity = this.processRepository.findByName(processName);

    if (optionalProcessEntity.isPresent()) {
      ProcessEntity process = optionalProcessEntity.get();
      // Steps are rebuilt from the entity's current credential and fields, so the stored process
      // follows changes to the entity.
      ProcessSteps steps = this.stepGenerators
          .get(entityFinder.getCredential(entity).getType())
          .createSteps(entity, actionType, true);

      process.setSteps(steps);
      // Concurrency limits are reset to the system constants, overwriting any other value on the
      // stored process.
      process.setOverallSimultaneousExecutions(EntityConst.SYSTEM_ENTITY_OVERALL_SIMULTANEOUS_EXECUTIONS);
      process.setSimultaneousExecutionsPerInstance(EntityConst.SYSTEM_ENTITY_SIMULTANEOUS_EXECUTIONS_PER_INSTANCE);

      // A rule name found now replaces the stored one; when none is found, the previous name stays
      // on the process.
      findValidationRule(entity, actionType, true).map(ValidationRuleEntity::getName).ifPresent(process::setInputValidationRuleName);
      findOutputValidationRule(entity, actionType, true).map(ValidationRuleEntity::getName).ifPresent(process::setOutputValidationRuleName);

      this.permissionRoleGenerator.updateSystemPermissionRoles(
          entity,
          actionType,
          ResourceType.PROCESS,
          process.getId()
      );
      // The cache entry is updated within the same transaction context that generateSystem uses
      // when it creates one.
      this.processCacheService.update(process, context);
    } else {
      // No process with that name exists yet, so it is created as on first generation;
      // generateSystem runs the validator check again.
      generateSystem(entity, actionType, context);
    }
  }

  @Override
  public void validate(
      final FlowyEntity flowyEntity,
      final EntityActionType actionType,
      final Set<ResourceDiff> resourceDiffs
  ) {
    // Builds the same process as save and reports it against the stored one, without saving,
    // caching or looking up validation rules.
    ProcessEntity generate = createProcess(flowyEntity, actionType, false);
    resourceDiffs.add(new ResourceDiff(EntityResourceType.PROCESS, new ProcessResource(generate), getExisting(generate.getName())));
  }

  @Override
  @NonNull
  public List<String> getResourceNames(@NonNull final String entityName) {
    // Returns two non-system names for each action type, the process name and its parent process
    // name; with the five action types covered in findValidationRule this gives ten names, in
    // order of action type.
    return Arrays.stream(EntityActionType.values())
        .map(a ->
            List.of(
                this.entityFieldProcessor.createName(entityName, a, ResourceType.PROCESS, false),
                this.entityFieldProcessor.createParentProcessName(entityName, a, ResourceType.PROCESS, false)
            )
        ).flatMap(Collection::stream)
        .toList();
  }

  /**
   * Returns null rather than an empty Optional, because the result goes straight into ResourceDiff
   * and save treats null as a new process.
   */
  private BaseResource getExisting(final String name) {
    return this.processRepository.findByName(name)
        .map(ProcessResource::new)
        .orElse(null);
  }

  private Optional<ValidationRuleEntity> findValidationRule(
      final FlowyEntity entity,
      final EntityActionType actionType,
      final boolean isSystem
  ) {
    // The switch expression has no default, so adding an action type without a case here stops
    // compilation. CREATE uses the request body rule, while DELETE and FIND_BY_ID share the ID
    // rule type.
    return switch (actionType) {
      case CREATE -> this.validationRuleHelper.findBodyValidationRule(
          entity,
          EntityActionType.CREATE,
          isSystem
      );
      case UPDATE -> this.validationRuleHelper.findValidationRule(
          entity.getName(),
          ValidationRuleEntityType.UPDATE,
          isSystem
      );
      case DELETE, FIND_BY_ID -> this.validationRuleHelper.findValidationRule(
          entity.getName(),
          ValidationRuleEntityType.ID,
          isSystem
      );
      case SEARCH -> this.validationRuleHelper.findValidationRule(
          entity.getName(),
          ValidationRuleEntityType.SEARCH,
          isSystem
      );
    };
  }

  private Optional<ValidationRuleEntity> findOutputValidationRule(
      final FlowyEntity entity,
      final EntityActionType actionType,
      final boolean isSystem
  ) {
    // Only searches get an output rule; every other action type returns empty and leaves the
    // output rule name unset.
    if (EntityActionType.SEARCH.equals(actionType)) {
      Optional<ValidationRuleEntity> validationRule = this.validationRuleHelper.findOutputValidationRule(
          entity.getName(),
          ValidationRuleEntityType.SEARCH,
          isSystem
      );
      if (validationRule.isPresent()) {
        return validationRule;
      }
    }
    return Optional.empty();
  }

  private ProcessEntity createProcess(
      final FlowyEntity entity,
      final EntityActionType actionType,
      final boolean isSystem
  ) {
    // Returns an unsaved entity with no id; callers save it only when no process of that name
    // exists.
    ProcessEntity processEntity = new ProcessEntity();
    final String processName = this.entityFieldProcessor.createName(
        entity.getName(),
        actionType,
        ResourceType.PROCESS,
        isSystem
    );

    processEntity.setName(processName);

    // System processes take fixed limits from EntityConst, while user processes copy the limits
    // set on the entity.
    processEntity.setOverallSimultaneousExecutions(isSystem ? EntityConst.SYSTEM_ENTITY_OVERALL_SIMULTANEOUS_EXECUTIONS : entity.getOverallSimultaneousExecutions());
    processEntity.setSimultaneousExecutionsPerInstance(isSystem ? EntityConst.SYSTEM_ENTITY_SIMULTANEOUS_EXECUTIONS_PER_INSTANCE : entity.getSimultaneousExecutionsPerInstance());
    // 60 * 1000 = 60,000 ms, a one-minute processing limit for every generated process, system or
    // not.
    processEntity.setMaxProcessingDurationInMSec(60 * 1000);

    // If no generator is registered for the credential type, the map lookup returns null and this
    // call throws a NullPointerException.
    processEntity.setSteps(this.stepGenerators
        .get(entityFinder.getCredential(entity).getType())
        .createSteps(entity, actionType, isSystem));
    processEntity.setSystem(isSystem);
    processEntity.setEntity(entity);
    processEntity.setLogsTtlInMSec(THIRTY_MINUTES_TTL);
    processEntity.setErrorsTtlInMSec(THIRTY_MINUTES_TTL);
    return processEntity;
  }

}
