/*
 * Derives the validation rules an entity needs for each action, names them from the entity name,
 * and either previews them as diffs or stores them with role grants. validate is a dry run: it
 * builds the rules, compares each with the stored rule of the same name, and records a
 * ResourceDiff without writing anything. generate builds the same rules and saves the missing ones
 * to the repository, to the cache under the caller's Hazelcast TransactionContext and, for user
 * rules, to history. updateSystem refreshes stored system rules and falls back to generate for
 * absent ones. deleteSystem clears every reference before deleting. Stored rules are matched only
 * by their derived names.
 */
package at.lorrorix.flowy.admin.features.entity.resources.generators.validation_rule;

import at.lorrorix.flowy.admin.cache.services.ValidationRuleCacheService;
import at.lorrorix.flowy.admin.features.entity.components.EntityFinder;
import at.lorrorix.flowy.admin.features.entity.enums.EntityActionType;
import at.lorrorix.flowy.admin.features.entity.enums.EntityResourceType;
import at.lorrorix.flowy.admin.features.entity.resources.components.DataTypeConverter;
import at.lorrorix.flowy.admin.features.entity.resources.components.EntityFieldProcessor;
import at.lorrorix.flowy.admin.features.entity.resources.components.IdentifierFieldPreparer;
import at.lorrorix.flowy.admin.features.entity.resources.components.JdbcResourceValidator;
import at.lorrorix.flowy.admin.features.entity.resources.models.ResourceDiff;
import at.lorrorix.flowy.admin.features.entity.resources.models.ValidationRuleResource;
import at.lorrorix.flowy.admin.features.history.HistoryService;
import at.lorrorix.flowy.admin.features.validation_rule.ValidationRuleAdminRepository;
import at.lorrorix.flowy.admin.features.validation_rule.models.ValidationRule;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.ValidationRuleEntity;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;
import at.lorrorix.flowy.core.entity.enums.EntityDataType;
import at.lorrorix.flowy.core.entity.enums.EntityPermissionType;
import at.lorrorix.flowy.core.entity.enums.MatchingPattern;
import at.lorrorix.flowy.core.entity.enums.SearchType;
import at.lorrorix.flowy.core.entity.models.FlowyEntityField;
import at.lorrorix.flowy.core.entity_system_permission_role.EntitySystemPermissionRoleEntity;
import at.lorrorix.flowy.core.entity_system_permission_role.EntitySystemPermissionRoleRepository;
import at.lorrorix.flowy.core.enums.DataType;
import at.lorrorix.flowy.core.enums.GenericSubType;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.RuleType;
import at.lorrorix.flowy.core.history.enums.HistoryAction;
import at.lorrorix.flowy.core.models.RoleIdPermission;
import at.lorrorix.flowy.core.models.RuleField;
import at.lorrorix.flowy.core.models.RuleValue;
import at.lorrorix.flowy.core.repositories.ProcessRepository;
import at.lorrorix.flowy.core.repositories.ResourceRoleRepository;
import at.lorrorix.flowy.core.repositories.TriggerValidationRuleRepository;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import com.hazelcast.transaction.TransactionContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class ValidationRuleHelper {
	private final ValidationRuleAdminRepository validationRuleRepository;
	/**
	 * Every save or field change is also put here with the caller's TransactionContext, so cache
	 * writes are tied to that context rather than to the repository.
	 */
	private final ValidationRuleCacheService validationRuleCacheService;
	private final TriggerValidationRuleRepository triggerValidationRuleRepository;
	private final ProcessRepository processRepository;
	private final ResourceRoleRepository resourceRoleRepository;
	/**
	 * Supplies the roles configured per permission type for an entity; system rules take their USE
	 * grants from here instead of from the entity's own resource roles.
	 */
	private final EntitySystemPermissionRoleRepository entitySystemPermissionRoleRepository;
	private final JdbcResourceValidator jdbcResourceValidator;
	private final ResourceRoleService resourceRoleService;
	private final HistoryService historyService;
	private final EntityFieldProcessor entityFieldProcessor;
	/**
	 * Keyed by the credential type that entityFinder reports for an entity; the id rule paths call
	 * get and then prepareIdentifierFields straight away, so every credential type an entity can
	 * have needs an entry here.
	 */
	private final Map<ProcessCredentialType, IdentifierFieldPreparer> identifierHelpers;
	private final DataTypeConverter dataTypeConverter;
	private final EntityFinder entityFinder;

	/**
	 * Fills resourceDiffs with one entry per rule the action would need, pairing the freshly built
	 * rule with the stored rule of the same name, or with null when none is stored; nothing is
	 * saved or cached. UPDATE adds three diffs (body, id, update) and SEARCH adds four (input,
	 * then the main, meta and fields output rules).
	 */
	public void validate(final FlowyEntity flowyEntity, final EntityActionType actionType, final Set<ResourceDiff> resourceDiffs) {
		switch (actionType) {
			case CREATE -> getValidateBodyValidationRule(flowyEntity, resourceDiffs, actionType);
			case UPDATE -> {
				// Body and id rules are built first because the update rule refers to them by
				// name.
				final var bodyValidationRule = getValidateBodyValidationRule(flowyEntity, resourceDiffs, actionType);
				final var idValidationRule = getValidateIdValidationRule(flowyEntity, resourceDiffs);
				// As in generate, the update rule includes the names of the body and id rules that
				// generate saves, which are those not stored yet; the rules built here are never
				// saved and have no id. When neither is saved, includes stays null.
				final boolean isBodySaved = getExisting(bodyValidationRule.getName()) == null;
				final boolean isIdSaved = getExisting(idValidationRule.getName()) == null;
				List<String> includes = null;
				if (isBodySaved && isIdSaved) {
					includes = List.of(bodyValidationRule.getName(), idValidationRule.getName());
				} else if (isBodySaved) {
					includes = List.of(bodyValidationRule.getName());
				} else if (isIdSaved) {
					includes = List.of(idValidationRule.getName());
				}
				validateUpdateValidationRule(flowyEntity, includes, resourceDiffs);
			}
			// Find by id and delete share the id-only rule, so both actions produce the same name
			// and one diff.
			case FIND_BY_ID, DELETE -> getValidateIdValidationRule(flowyEntity, resourceDiffs);
			case SEARCH -> {
				validateSearchValidationRule(flowyEntity, resourceDiffs);
				validateSearchOutputValidationRule(flowyEntity, resourceDiffs);
			}
			default -> { /*Do nothing*/ }
		}
	}

	/**
	 * Unlike validate, this writes: a rule whose name is not stored yet is saved and cached and,
	 * for user rules, given roles and a history entry, while a stored user rule is left as it is.
	 * canCreateResource is asked with false here even when reached through generateSystem, which
	 * has already asked with true.
	 */
	public void generate(
			@NonNull final FlowyEntity flowyEntity,
			@NonNull final EntityActionType actionType,
			@NonNull final Set<ResourceDiff> resourceDiffs,
			final boolean isSystem,
			@NonNull final TransactionContext context) {
		// When the validator refuses, nothing is built and resourceDiffs stays untouched.
		if (!jdbcResourceValidator.canCreateResource(flowyEntity, actionType, false)) {
			return;
		}

		switch (actionType) {
			case CREATE -> getBodyValidationRule(
					flowyEntity,
					resourceDiffs,
					actionType,
					isSystem,
					context);
			case UPDATE -> {
				final var bodyValidationRule = getBodyValidationRule(
						flowyEntity,
						resourceDiffs,
						actionType,
						isSystem,
						context);
				final var idValidationRule = getIdValidationRule(
						flowyEntity,
						resourceDiffs,
						actionType,
						isSystem,
						context);
				List<String> includes = null;
				// saveValidationRule returns a rule with an id when it has just saved it or hands
				// back the stored one; it returns the unsaved build, which was never given an id
				// here, only when a differing user rule is already stored. Example: body stored
				// and equal, id rule new, so both have ids and includes holds both names.
				if (bodyValidationRule.getId() != null && idValidationRule.getId() != null) {
					includes = List.of(bodyValidationRule.getName(), idValidationRule.getName());
				} else if (bodyValidationRule.getId() != null) {
					includes = List.of(bodyValidationRule.getName());
				} else if (idValidationRule.getId() != null) {
					includes = List.of(idValidationRule.getName());
				}
				getUpdateValidationRule(
						flowyEntity,
						includes,
						resourceDiffs,
						isSystem,
						context);
			}
			case FIND_BY_ID, DELETE -> getIdValidationRule(
					flowyEntity,
					resourceDiffs,
					actionType,
					isSystem,
					context);
			// Both the query input rule and the output rule are generated, and neither reads the
			// other's result.
			case SEARCH -> {
				getSearchValidationRule(
						flowyEntity,
						resourceDiffs,
						isSystem,
						context);
				getSearchOutputValidationRule(
						flowyEntity,
						resourceDiffs,
						isSystem,
						context);
			}
			default -> { /*Do nothing*/ }
		}
	}

	/**
	 * Passes a fresh diff set that is dropped afterwards, so callers get no diff list; system
	 * rules get grants from the entity's system permission roles instead of a history entry.
	 */
	public void generateSystem(
			@NonNull final FlowyEntity flowyEntity,
			@NonNull final EntityActionType actionType,
			@NonNull final TransactionContext context) {
		if (!jdbcResourceValidator.canCreateResource(flowyEntity, actionType, true)) {
			return;
		}

		final var resourceDiffs = new HashSet<ResourceDiff>();

		generate(
				flowyEntity,
				actionType,
				resourceDiffs,
				true,
				context);
	}

	/**
	 * Works on each stored system rule id of the entity: it first removes the id from other rules'
	 * includes, trigger links, process input and output slots and resource roles, and only then
	 * deletes the row, so nothing still points at it when it goes. Non-system rules of the entity
	 * are not touched.
	 */
	public void deleteSystem(final long entityId) {
		validationRuleRepository.findIdByEntityIdAndIsSystem(entityId, true)
				.forEach(proj -> {
					validationRuleRepository.removeInclusionId(proj.getId());
					triggerValidationRuleRepository.deleteByValidationRuleId(proj.getId());
					processRepository.unsetInputValidationRule(proj.getId());
					processRepository.unsetOutputValidationRule(proj.getId());
					resourceRoleService.deleteByResourceIdAndResourceType(proj.getId(), ResourceType.VALIDATION_RULE);
					validationRuleRepository.deleteById(proj.getId());
				});
	}

	/**
	 * Same action dispatch as generate, but for system rules only: each helper looks the rule up
	 * by its SYSTEM name, rewrites it from the entity's current fields, re-syncs its role grants
	 * where it calls updateSystemPermissionRoles, and delegates to the generate path with a
	 * throwaway diff set when the name is not stored.
	 */
	public void updateSystem(
			@NonNull final FlowyEntity entity,
			@NonNull final EntityActionType actionType,
			@NonNull final TransactionContext context) {
		if (!jdbcResourceValidator.canCreateResource(entity, actionType, true)) {
			return;
		}

		switch (actionType) {
			case CREATE -> updateSystemBodyValidationRule(
					entity,
					actionType,
					context);
			case UPDATE -> {
				final var bodyValidationRule = updateSystemBodyValidationRule(
						entity,
						actionType,
						context);
				final var idValidationRule = updateSystemIdValidationRule(
						entity,
						actionType,
						context);
				// Same include selection as generate; on this path each returned rule was either
				// found stored or just saved, so both names normally end up in includes.
				List<String> includes = null;
				if (bodyValidationRule.getId() != null && idValidationRule.getId() != null) {
					includes = List.of(bodyValidationRule.getName(), idValidationRule.getName());
				} else if (bodyValidationRule.getId() != null) {
					includes = List.of(bodyValidationRule.getName());
				} else if (idValidationRule.getId() != null) {
					includes = List.of(idValidationRule.getName());
				}
				updateSystemUpdateValidationRule(entity, includes, context);
			}
			case FIND_BY_ID, DELETE -> updateSystemIdValidationRule(
					entity,
					actionType,
					context);
			case SEARCH -> {
				updateSystemSearchValidationRule(entity, context);
				updateSystemSearchOutputValidationRule(entity, context);
			}
			default -> { /*Do nothing*/ }
		}
	}

	/**
	 * Matches by derived name only, so entityName and isSystem must match how the rule was
	 * created. A body rule stored under its per-action name is not found through the BODY type
	 * here, whereas findBodyValidationRule resolves that name.
	 */
	public Optional<ValidationRuleEntity> findValidationRule(
			final String entityName,
			final ValidationRuleEntityType type,
			final boolean isSystem) {
		final var validationRuleName = createValidationRuleName(
				entityName,
				type,
				isSystem);
		return validationRuleRepository.findByName(validationRuleName);
	}

	/**
	 * Finds only the main output rule; the nested fields and meta output rules use their own name
	 * builders and have no finder here.
	 */
	public Optional<ValidationRuleEntity> findOutputValidationRule(
			final String entityName,
			final ValidationRuleEntityType type,
			final boolean isSystem) {
		final var validationRuleName = createOutputValidationRuleName(
				entityName,
				type,
				isSystem);
		return validationRuleRepository.findByName(validationRuleName);
	}

	/**
	 * Resolves the name the way getBodyValidationRuleName does, so the result depends on whether
	 * the entity's first primary key passes notPrimaryAutoIncrementedKey.
	 */
	public Optional<ValidationRuleEntity> findBodyValidationRule(
			final FlowyEntity entity,
			final EntityActionType actionType,
			final boolean isSystem) {
		final var validationRuleName = getBodyValidationRuleName(
				entity,
				actionType,
				isSystem);
		return validationRuleRepository.findByName(validationRuleName);
	}

	@NonNull
	public List<String> getResourceNames(@NonNull final String entityName) {
		return Arrays
				.stream(ValidationRuleEntityType.values())
				.map(type -> {
					if (ValidationRuleEntityType.BODY.equals(type)) {
						return List.of(
								createBodyValidationRuleName(
										entityName,
										EntityActionType.CREATE,
										true,
										false),
								createBodyValidationRuleName(
										entityName,
										EntityActionType.UPDATE,
										true,
										false),
								createValidationRuleName(
										entityName,
										type,
										false));
					}
					return List.of(createValidationRuleName(
							entityName,
							type,
							false));
				})
				.flatMap(Collection::stream)
				.toList();
	}

	@NonNull
	private ValidationRuleEntity getBodyValidationRule(
			@NonNull final FlowyEntity entity,
			@NonNull final Set<ResourceDiff> resourceDiffs,
			@NonNull final EntityActionType actionType,
			final boolean isSystem,
			@NonNull final TransactionContext context) {
		final var validationRuleName = getBodyValidationRuleName(
				entity,
				actionType,
				isSystem);

		// For CREATE a field stays only when notPrimaryAutoIncrementedKey holds for it. For UPDATE
		// every primary key field is dropped, because the key is checked by the id rule that the
		// update rule includes.
		final List<RuleField> fields = prepareModifyingFields(
				entity.getFields(),
				EntityActionType.CREATE.equals(actionType)
						? entityFieldProcessor::notPrimaryAutoIncrementedKey
						: (f -> !f.isPrimaryKey()));

		final var validationRule = createValidationRule(
				validationRuleName,
				fields,
				entity,
				isSystem);

		return saveValidationRule(
				entity,
				resourceDiffs,
				validationRule,
				actionType,
				isSystem,
				context);
	}

	/**
	 * When the rule is found, only its fields and role grants change; name, entity and system flag
	 * stay. When it is absent, this falls back to getBodyValidationRule with isSystem true and a
	 * diff set that nobody reads.
	 */
	@NonNull
	private ValidationRuleEntity updateSystemBodyValidationRule(
			@NonNull final FlowyEntity entity,
			@NonNull final EntityActionType actionType,
			@NonNull final TransactionContext context) {
		final var validationRuleName = getBodyValidationRuleName(
				entity,
				actionType,
				true);

		final var optionalValidationRule = validationRuleRepository.findByName(validationRuleName);

		if (optionalValidationRule.isPresent()) {
			final var validationRule = optionalValidationRule.get();

			final List<RuleField> fields = prepareModifyingFields(
					entity.getFields(),
					EntityActionType.CREATE.equals(actionType)
							? entityFieldProcessor::notPrimaryAutoIncrementedKey
							: (f -> !f.isPrimaryKey()));

			validationRule.setFields(fields);

			updateSystemPermissionRoles(
					entity,
					actionType,
					ValidationRuleEntityType.BODY,
					validationRule.getId());

			// saveAndFlush writes the change to the database before the same instance is handed to
			// the cache.
			validationRuleRepository.saveAndFlush(validationRule);

			validationRuleCacheService.put(
					validationRule,
					context);
			return validationRule;
		}

		final var resourceDiffs = new HashSet<ResourceDiff>();

		return getBodyValidationRule(
				entity,
				resourceDiffs,
				actionType,
				true,
				context);
	}

	@NonNull
	private ValidationRuleEntity updateSystemIdValidationRule(
			@NonNull final FlowyEntity entity,
			@NonNull final EntityActionType actionType,
			@NonNull final TransactionContext context) {
		final var validationRuleName = createValidationRuleName(
				entity.getName(),
				ValidationRuleEntityType.ID,
				true);

		final var optionalValidationRule = validationRuleRepository.findByName(validationRuleName);

		if (optionalValidationRule.isPresent()) {
			final var validationRule = optionalValidationRule.get();

			// The identifier fields come from the helper for the entity's credential type, so
			// changing that type changes which fields the id rule checks.
			final var idFields = identifierHelpers
					.get(entityFinder.getCredential(entity).getType())
					.prepareIdentifierFields(entity.getFields());

			validationRule.setFields(idFields);

			updateSystemPermissionRoles(
					entity,
					actionType,
					ValidationRuleEntityType.ID,
					validationRule.getId());

			validationRuleRepository.saveAndFlush(validationRule);

			validationRuleCacheService.put(
					validationRule,
					context);
			return validationRule;
		}

		final var resourceDiffs = new HashSet<ResourceDiff>();

		return getIdValidationRule(
				entity,
				resourceDiffs,
				actionType,
				true,
				context);
	}

	private void updateSystemUpdateValidationRule(
			@NonNull final FlowyEntity entity,
			final List<String> includes,
			@NonNull final TransactionContext context) {
		final String validationRuleName = createValidationRuleName(
				entity.getName(),
				ValidationRuleEntityType.UPDATE,
				true);

		final var optionalValidationRule = validationRuleRepository.findByName(validationRuleName);

		if (optionalValidationRule.isPresent()) {
			final ValidationRuleEntity validationRule = optionalValidationRule.get();
			// Only includes is replaced; a null includes, meaning neither body nor id rule was
			// included, is written as null onto the stored rule.
			validationRule.setIncludes(includes);

			updateSystemPermissionRoles(
					entity,
					EntityActionType.UPDATE,
					ValidationRuleEntityType.UPDATE,
					validationRule.getId());

			validationRuleRepository.saveAndFlush(validationRule);

			validationRuleCacheService.put(
					validationRule,
					context);

			return;
		}

		final var resourceDiffs = new HashSet<ResourceDiff>();

		getUpdateValidationRule(
				entity,
				includes,
				resourceDiffs,
				true,
				context);
	}

	private void updateSystemSearchValidationRule(
			@NonNull final FlowyEntity entity,
			@NonNull final TransactionContext context) {
		final String validationRuleName = createValidationRuleName(
				entity.getName(),
				ValidationRuleEntityType.SEARCH,
				true);

		final var optionalValidationRule = validationRuleRepository.findByName(validationRuleName);

		if (optionalValidationRule.isPresent()) {
			final ValidationRuleEntity validationRule = optionalValidationRule.get();

			// Search fields are rebuilt with isSystem true, so none of them is required.
			validationRule.setFields(prepareSearchFields(
					entity.getFields(),
					true));

			updateSystemPermissionRoles(
					entity,
					EntityActionType.SEARCH,
					ValidationRuleEntityType.SEARCH,
					validationRule.getId());

			validationRuleRepository.saveAndFlush(validationRule);

			validationRuleCacheService.put(
					validationRule,
					context);

			return;
		}

		final var resourceDiffs = new HashSet<ResourceDiff>();

		getSearchValidationRule(
				entity,
				resourceDiffs,
				true,
				context);
	}

	private void updateSystemSearchOutputValidationRule(
			@NonNull final FlowyEntity entity,
			@NonNull final TransactionContext context) {
		final String validationRuleName = createOutputValidationRuleName(
				entity.getName(),
				ValidationRuleEntityType.SEARCH,
				true);

		final var optionalValidationRule = validationRuleRepository.findByName(validationRuleName);
		// Created before the branch because updateOutputSearchFields also records diffs when it
		// has to create a nested rule; the set is dropped in both branches.
		final var resourceDiffs = new HashSet<ResourceDiff>();

		if (optionalValidationRule.isPresent()) {
			final ValidationRuleEntity validationRule = optionalValidationRule.get();

			validationRule.setFields(updateOutputSearchFields(
					entity,
					resourceDiffs,
					context));

			validationRuleRepository.saveAndFlush(validationRule);

			validationRuleCacheService.put(
					validationRule,
					context);

			return;
		}

		getSearchOutputValidationRule(
				entity,
				resourceDiffs,
				true,
				context);
	}

	/**
	 * Two passes over the entity's system permission roles. First, each grant on the rule is
	 * deleted when its role has no entity role with a permission in getPermissionTypes(ruleType).
	 * Then a USE grant is added for each entity role whose permission is exactly the action's
	 * permission and whose role had no grant before. Example: type ID, entity roles R1 READ and R2
	 * CREATE, grants R2 and R3; R2 and R3 are deleted, and FIND_BY_ID adds USE for R1.
	 */
	private void updateSystemPermissionRoles(
			final FlowyEntity entity,
			final EntityActionType actionType,
			final ValidationRuleEntityType ruleType,
			final long resourceId) {
		// Fetched once and used by both passes, so the second pass still counts grants that the
		// first pass deleted.
		final List<ResourceRoleEntity> existResourceRoles = resourceRoleService.findByResourceIdAndResourceType(
				resourceId,
				ResourceType.VALIDATION_RULE);

		final List<EntitySystemPermissionRoleEntity> entityRoles = entitySystemPermissionRoleRepository.findByEntityId(entity.getId());

		existResourceRoles.stream()
				.filter(rr -> entityRoles.stream().noneMatch(er -> rr.getRole().equals(er.getRole())
						&& getPermissionTypes(ruleType).contains(er.getPermissionType())))
				.forEach(resourceRoleRepository::delete);

		final var permissionType = getPermissionType(actionType);

		final List<RoleIdPermission> roles = entityRoles.stream()
				.filter(er -> permissionType.equals(er.getPermissionType())
						&& existResourceRoles.stream()
								.noneMatch(rr -> rr.getRole().equals(er.getRole())))
				.map(spt -> new RoleIdPermission(
						spt.getRole().getId(),
						PermissionType.USE))
				.toList();

		resourceRoleService.insertNewResourceRoles(
				resourceId,
				ResourceType.VALIDATION_RULE,
				roles);
	}

	/**
	 * Same naming and field selection as getBodyValidationRule with isSystem false, but the rule
	 * is only built and diffed, so the returned instance is never saved and has no id.
	 */
	private ValidationRuleEntity getValidateBodyValidationRule(
			final FlowyEntity entity,
			final Set<ResourceDiff> resourceDiffs,
			final EntityActionType actionType) {
		final String validationRuleName = getBodyValidationRuleName(
				entity,
				actionType,
				false);

		final List<RuleField> fields = prepareModifyingFields(
				entity.getFields(),
				EntityActionType.CREATE.equals(actionType)
						? entityFieldProcessor::notPrimaryAutoIncrementedKey
						: (f -> !f.isPrimaryKey()));

		final ValidationRuleEntity validationRule = createValidationRule(validationRuleName, fields, entity, false);

		final ValidationRuleEntity existing = getExisting(validationRuleName);

		resourceDiffs.add(new ResourceDiff(
				EntityResourceType.VALIDATION_RULE,
				getDiffModel(validationRule),
				existing == null ? null : getDiffModel(existing)));

		return validationRule;
	}

	@NonNull
	private ValidationRuleEntity getIdValidationRule(
			@NonNull final FlowyEntity entity,
			@NonNull final Set<ResourceDiff> resourceDiffs,
			@NonNull final EntityActionType actionType,
			final boolean isSystem,
			@NonNull final TransactionContext context) {
		final String validationRuleName = createValidationRuleName(
				entity.getName(),
				ValidationRuleEntityType.ID,
				isSystem);

		final var idFields = identifierHelpers
				.get(entityFinder.getCredential(entity).getType())
				.prepareIdentifierFields(entity.getFields());

		final var validationRule = createValidationRule(
				validationRuleName,
				idFields,
				entity,
				isSystem);

		return saveValidationRule(
				entity,
				resourceDiffs,
				validationRule,
				actionType,
				isSystem,
				context);
	}

	/**
	 * Dry-run counterpart of getIdValidationRule: same name and identifier fields, a diff against
	 * the stored rule, and no write.
	 */
	private ValidationRuleEntity getValidateIdValidationRule(final FlowyEntity entity, final Set<ResourceDiff> resourceDiffs) {
		final String validationRuleName = createValidationRuleName(
				entity.getName(),
				ValidationRuleEntityType.ID,
				false);

		final var idFields = identifierHelpers
				.get(entityFinder.getCredential(entity).getType())
				.prepareIdentifierFields(entity.getFields());

		final var validationRule = createValidationRule(
				validationRuleName,
				idFields,
				entity,
				false);

		final var existing = getExisting(validationRuleName);

		resourceDiffs.add(new ResourceDiff(
				EntityResourceType.VALIDATION_RULE,
				getDiffModel(validationRule),
				existing == null ? null : getDiffModel(existing)));

		return validationRule;
	}

	/**
	 * Saved under the SEARCH action, so a system search rule is granted to the entity's READ
	 * roles.
	 */
	private void getSearchValidationRule(
			@NonNull final FlowyEntity entity,
			@NonNull final Set<ResourceDiff> resourceDiffs,
			final boolean isSystem,
			@NonNull final TransactionContext context) {
		final String validationRuleName = createValidationRuleName(
				entity.getName(),
				ValidationRuleEntityType.SEARCH,
				isSystem);

		final List<RuleField> fields = prepareSearchFields(
				entity.getFields(),
				isSystem);

		final var validationRule = createValidationRule(
				validationRuleName,
				fields,
				entity,
				isSystem);

		saveValidationRule(
				entity,
				resourceDiffs,
				validationRule,
				EntityActionType.SEARCH,
				isSystem,
				context);
	}

	/**
	 * prepareOutputSearchFields stores the fields and meta output rules as a side effect and adds
	 * their diffs first; the main output diff follows from saveValidationRule unless a system main
	 * rule is already stored.
	 */
	private void getSearchOutputValidationRule(
			@NonNull final FlowyEntity entity,
			@NonNull final Set<ResourceDiff> resourceDiffs,
			final boolean isSystem,
			@NonNull final TransactionContext context) {
		final String validationRuleName = createOutputValidationRuleName(
				entity.getName(),
				ValidationRuleEntityType.SEARCH,
				isSystem);

		final List<RuleField> fields = prepareOutputSearchFields(
				entity,
				resourceDiffs,
				isSystem,
				context);

		final var validationRule = createValidationRule(
				validationRuleName,
				fields,
				entity,
				isSystem);

		saveValidationRule(
				entity,
				resourceDiffs,
				validationRule,
				EntityActionType.SEARCH,
				isSystem,
				context);
	}

	/**
	 * Built with isSystem false, so search fields of type REQUIRED stay required in the previewed
	 * rule.
	 */
	private void validateSearchValidationRule(final FlowyEntity entity, final Set<ResourceDiff> resourceDiffs) {
		final String validationRuleName = createValidationRuleName(
				entity.getName(),
				ValidationRuleEntityType.SEARCH,
				false);

		final List<RuleField> fields = prepareSearchFields(entity.getFields(), false);

		final var validationRule = createValidationRule(validationRuleName, fields, entity, false);

		final var existing = getExisting(validationRuleName);

		resourceDiffs.add(new ResourceDiff(
				EntityResourceType.VALIDATION_RULE,
				getDiffModel(validationRule),
				existing == null ? null : getDiffModel(existing)));
	}

	private void validateSearchOutputValidationRule(
			@NonNull final FlowyEntity entity,
			@NonNull final Set<ResourceDiff> resourceDiffs) {
		// Diffs the main, meta and fields output rules in that order, one diff each.
		validateMainOutputValidationRule(
				entity,
				resourceDiffs);

		validateMetaOutputValidationRule(
				entity,
				resourceDiffs);

		validateFieldsOutputValidationRule(
				entity,
				resourceDiffs);
	}

	private void validateMainOutputValidationRule(
			@NonNull final FlowyEntity entity,
			@NonNull final Set<ResourceDiff> resourceDiffs) {
		final String validationRuleName = createOutputValidationRuleName(
				entity.getName(),
				ValidationRuleEntityType.SEARCH,
				false);

		// Holds just the result array and the meta object; the shapes of their contents live in
		// the fields and meta output rules.
		final var fields = new ArrayList<RuleField>();

		fields.add(getResultField());
		fields.add(getMetaField());

		final var validationRule = createValidationRule(
				validationRuleName,
				fields,
				entity,
				false);

		final var existing = getExisting(validationRuleName);

		resourceDiffs.add(new ResourceDiff(
				EntityResourceType.VALIDATION_RULE,
				getDiffModel(validationRule),
				existing == null ? null : getDiffModel(existing)));
	}

	private void validateMetaOutputValidationRule(
			@NonNull final FlowyEntity entity,
			@NonNull final Set<ResourceDiff> resourceDiffs) {
		final var validationRuleName = createOutputMetaValidationRuleName(
				entity.getName(),
				ValidationRuleEntityType.SEARCH,
				false);

		final var fields = getSearchMetaRuleFields();

		final var validationRule = createValidationRule(
				validationRuleName,
				fields,
				entity,
				false);

		final var existing = getExisting(validationRuleName);

		resourceDiffs.add(new ResourceDiff(
				EntityResourceType.VALIDATION_RULE,
				getDiffModel(validationRule),
				existing == null ? null : getDiffModel(existing)));
	}

	private void validateFieldsOutputValidationRule(
			@NonNull final FlowyEntity entity,
			@NonNull final Set<ResourceDiff> resourceDiffs) {
		final var validationRuleName = createOutputFieldsValidationRuleName(
				entity.getName(),
				ValidationRuleEntityType.SEARCH,
				false);

		final var fields = getOutputSearchRuleFields(entity.getFields());

		final var validationRule = createValidationRule(
				validationRuleName,
				fields,
				entity,
				false);

		final var existing = getExisting(validationRuleName);

		resourceDiffs.add(new ResourceDiff(
				EntityResourceType.VALIDATION_RULE,
				getDiffModel(validationRule),
				existing == null ? null : getDiffModel(existing)));
	}

	/**
	 * Saved under the UPDATE action, so a system update rule is granted to the entity's UPDATE
	 * roles.
	 */
	private void getUpdateValidationRule(
			@NonNull final FlowyEntity entity,
			final List<String> includes,
			@NonNull final Set<ResourceDiff> resourceDiffs,
			final boolean isSystem,
			@NonNull final TransactionContext context) {
		final String validationRuleName = createValidationRuleName(
				entity.getName(),
				ValidationRuleEntityType.UPDATE,
				isSystem);

		final var validationRule = createValidationRule(
				validationRuleName,
				includes,
				entity,
				isSystem);

		saveValidationRule(
				entity,
				resourceDiffs,
				validationRule,
				EntityActionType.UPDATE,
				isSystem,
				context);
	}

	/**
	 * Dry-run counterpart of getUpdateValidationRule: it builds the includes-only rule and diffs
	 * it against the stored one without saving.
	 */
	private void validateUpdateValidationRule(final FlowyEntity entity, final List<String> includes, final Set<ResourceDiff> resourceDiffs) {
		final String validationRuleName = createValidationRuleName(
				entity.getName(),
				ValidationRuleEntityType.UPDATE,
				false);

		final var updateValidationRule = createValidationRule(
				validationRuleName,
				includes,
				entity,
				false);

		final var existing = getExisting(validationRuleName);

		resourceDiffs.add(new ResourceDiff(
				EntityResourceType.VALIDATION_RULE,
				getDiffModel(updateValidationRule),
				existing == null ? null : getDiffModel(existing)));
	}

	/**
	 * Builds a transient rule by setting only name, fields, entity and system flag; callers decide
	 * whether it gets saved.
	 */
	private ValidationRuleEntity createValidationRule(
			final String validationRuleName,
			final List<RuleField> fields,
			final FlowyEntity entity,
			final boolean isSystem) {
		final var validationRuleEntity = new ValidationRuleEntity();
		validationRuleEntity.setName(validationRuleName);
		validationRuleEntity.setFields(fields);
		validationRuleEntity.setEntity(entity);
		validationRuleEntity.setSystem(isSystem);

		return validationRuleEntity;
	}

	/**
	 * The update rule carries no fields of its own; it validates only through the rules listed in
	 * includes. Taken as a Collection, as a List would erase to the same signature as the fields
	 * variant.
	 */
	private ValidationRuleEntity createValidationRule(
			final String validationRuleName,
			final Collection<String> includes,
			final FlowyEntity entity,
			final boolean isSystem) {
		final var validationRuleEntity = new ValidationRuleEntity();
		validationRuleEntity.setFields(List.of());
		validationRuleEntity.setEntity(entity);
		validationRuleEntity.setName(validationRuleName);
		// Copies includes into a new list, so later changes to the caller's list do not reach the
		// rule; a null includes stays null rather than becoming empty.
		validationRuleEntity.setIncludes(includes == null ? null : new ArrayList<>(includes));
		validationRuleEntity.setSystem(isSystem);

		return validationRuleEntity;
	}

	/**
	 * The name is the only key used to match a built rule with a stored one; an unknown name gives
	 * null.
	 */
	private ValidationRuleEntity getExisting(final String name) {
		return validationRuleRepository.findByName(name).orElse(null);
	}

	private ValidationRuleResource getDiffModel(final ValidationRuleEntity entity) {
		return new ValidationRuleResource(entity);
	}

	/**
	 * Three outcomes by stored state. If no rule has the name, the build is saved and recorded as
	 * new. If a system rule is stored, it gets USE grants and is returned with no diff. If a user
	 * rule is stored, nothing is written: the diff holds the stored rule alone when it equals the
	 * build, or the build against the stored rule otherwise. Only the first outcome creates a row.
	 */
	@NonNull
	private ValidationRuleEntity saveValidationRule(
			@NonNull final FlowyEntity entity,
			@NonNull final Set<ResourceDiff> resourceDiffs,
			@NonNull final ValidationRuleEntity validationRule,
			@NonNull final EntityActionType actionType,
			final boolean isSystem,
			@NonNull final TransactionContext context) {
		final var existing = getExisting(validationRule.getName());

		if (existing == null) {
			save(
					entity,
					validationRule,
					actionType,
					isSystem,
					context);

			resourceDiffs.add(new ResourceDiff(
					EntityResourceType.VALIDATION_RULE,
					getDiffModel(validationRule),
					null));
			return validationRule;
		}

		if (isSystem) {
			saveSystemValidationRules(
					entitySystemPermissionRoleRepository.findByEntityIdAndPermissionType(
							entity.getId(),
							getPermissionType(actionType)),
					existing.getId());

			return existing;
		}

		// Relies on the rule entity's equals; an equal build yields a diff with null as its old
		// side, the same form as a newly created rule.
		if (validationRule.equals(existing)) {
			resourceDiffs.add(new ResourceDiff(
					EntityResourceType.VALIDATION_RULE,
					getDiffModel(existing),
					null));

			return existing;
		}

		resourceDiffs.add(new ResourceDiff(
				EntityResourceType.VALIDATION_RULE,
				getDiffModel(validationRule),
				getDiffModel(existing)));

		return validationRule;
	}

	/**
	 * Every given role gets USE on the rule, whatever its permission type; the choice of roles by
	 * permission is made by the caller's query.
	 */
	private void saveSystemValidationRules(
			final List<EntitySystemPermissionRoleEntity> entitySystemPermissionRoles,
			final long validationRuleId) {
		final var roles = entitySystemPermissionRoles
				.stream().map(entityRole -> new RoleIdPermission(entityRole.getRole().getId(), PermissionType.USE))
				.toList();

		resourceRoleService.insertNewResourceRoles(
				validationRuleId,
				ResourceType.VALIDATION_RULE,
				roles);
	}

	/**
	 * Saves and caches first because the grant and history calls need the rule's id, which is read
	 * back from the same instance after save. System rules get USE grants from the entity's system
	 * roles for this action. User rules copy the entity's own resource roles with their permission
	 * types, and only they get a CREATE history entry here.
	 */
	private void save(
			@NonNull final FlowyEntity entity,
			@NonNull final ValidationRuleEntity validationRuleEntity,
			@NonNull final EntityActionType actionType,
			final boolean isSystem,
			@NonNull final TransactionContext context) {
		validationRuleRepository.save(validationRuleEntity);
		validationRuleCacheService.put(validationRuleEntity, context);

		if (isSystem) {
			saveSystemValidationRules(
					entitySystemPermissionRoleRepository.findByEntityIdAndPermissionType(
							entity.getId(),
							getPermissionType(actionType)),
					validationRuleEntity.getId());
		} else {
			final var roles = resourceRoleService
					.findByResourceIdAndResourceType(
							entity.getId(),
							ResourceType.ENTITY)
					.stream().map(r -> new RoleIdPermission(r.getRole().getId(), r.getPermissionType()))
					.toList();

			// insert returns the grants it created, and these go into the history record together
			// with the rule.
			final var resourceRoles = resourceRoleService.insert(
					validationRuleEntity.getId(),
					ResourceType.VALIDATION_RULE,
					roles);

			historyService.save(
					HistoryAction.CREATE,
					new ValidationRule(validationRuleEntity, resourceRoles),
					validationRuleEntity.getId(),
					ResourceType.VALIDATION_RULE,
					validationRuleEntity.getName());
		}
	}

	/**
	 * Makes one rule field per entity field that passes the filter, copying name and required flag
	 * and converting the data type; no value rules are attached.
	 */
	private List<RuleField> prepareModifyingFields(final List<FlowyEntityField> fields, final Predicate<FlowyEntityField> filter) {
		return fields.stream()
				.filter(filter)
				.map(f -> {
					final var ruleField = new RuleField();
					ruleField.setName(f.getName());
					ruleField.setIsRequired(f.isRequired());
					ruleField.setDataType(dataTypeConverter.entityDataTypeToDataType(f.getDataType()));
					return ruleField;
				})
				.toList();
	}

	/**
	 * Skips fields whose search type is NO, and splits a BETWEEN field into two bounds: price
	 * gives priceFrom and priceTill with the same type and required flag. Pagination and ordering
	 * parameters follow all entity fields. Each field needs a non-null search type, or the filter
	 * throws.
	 */
	private List<RuleField> prepareSearchFields(final List<FlowyEntityField> fields, final boolean isSystem) {
		final var result = new ArrayList<RuleField>();

		fields.stream()
				.filter(f -> !f.getSearchType().equals(SearchType.NO))
				.forEach(f -> {
					if (MatchingPattern.BETWEEN.equals(f.getMatchingPattern())) {
						result.add(getRuleField(
								f.getName() + "From",
								f.getSearchType(),
								f.getDataType(),
								isSystem));

						result.add(getRuleField(
								f.getName() + "Till",
								f.getSearchType(),
								f.getDataType(),
								isSystem));
					} else {
						result.add(getRuleField(
								f.getName(),
								f.getSearchType(),
								f.getDataType(),
								isSystem));
					}
				});

		setQueryParametersRuleFields(result, fields);

		return result;
	}

	/**
	 * The nested fields rule and meta rule are stored first, so their names can be linked into the
	 * "result" and "meta" fields of the output rule.
	 */
	@NonNull
	private List<RuleField> prepareOutputSearchFields(
			@NonNull final FlowyEntity entity,
			@NonNull final Set<ResourceDiff> resourceDiffs,
			final boolean isSystem,
			@NonNull final TransactionContext context) {
		final var result = new ArrayList<RuleField>();

		final var resultField = getResultField();

		resultField.setValidationRuleName(getSearchFieldsValidationRuleId(
				entity,
				resourceDiffs,
				isSystem,
				context));

		result.add(resultField);

		final var metaField = getMetaField();

		metaField.setValidationRuleName(getSearchMetaValidationRuleId(
				entity,
				resourceDiffs,
				isSystem,
				context));

		result.add(metaField);

		return result;
	}

	/**
	 * System counterpart of prepareOutputSearchFields: nested rules are refreshed when stored and
	 * created when absent, and the returned fields link to their SYSTEM names.
	 */
	@NonNull
	private List<RuleField> updateOutputSearchFields(
			@NonNull final FlowyEntity entity,
			@NonNull final Set<ResourceDiff> resourceDiffs,
			@NonNull final TransactionContext context) {
		final var result = new ArrayList<RuleField>();

		final var resultField = getResultField();

		resultField.setValidationRuleName(updateSearchFieldsValidationRule(
				entity,
				resourceDiffs,
				context));

		result.add(resultField);

		final var metaField = getMetaField();

		metaField.setValidationRuleName(updateSearchMetaValidationRule(
				entity,
				resourceDiffs,
				context));

		result.add(metaField);

		return result;
	}

	/**
	 * Describes the required result list of objects; the rule for each element is linked by name
	 * afterwards.
	 */
	@NonNull
	private RuleField getResultField() {
		final var resultField = new RuleField();
		resultField.setName("result");
		resultField.setIsRequired(true);
		resultField.setDataType(DataType.ARRAY);
		resultField.setGenericSubType(GenericSubType.OBJECT);
		return resultField;
	}

	/**
	 * Required object whose inner shape comes from the linked meta rule.
	 */
	@NonNull
	private RuleField getMetaField() {
		final var metaField = new RuleField();
		metaField.setName("meta");
		metaField.setIsRequired(true);
		metaField.setDataType(DataType.OBJECT);
		return metaField;
	}

	/**
	 * Returns the derived name whether or not anything was saved. It saves and caches only when
	 * the name is absent; otherwise the stored rule is kept and the diff pairs the new build with
	 * it.
	 */
	private String getSearchMetaValidationRuleId(
			@NonNull final FlowyEntity entity,
			@NonNull final Set<ResourceDiff> resourceDiffs,
			final boolean isSystem,
			@NonNull final TransactionContext context) {
		final var validationRuleName = createOutputMetaValidationRuleName(
				entity.getName(),
				ValidationRuleEntityType.SEARCH,
				isSystem);

		final var metaValidationRule = new ValidationRuleEntity();
		metaValidationRule.setName(validationRuleName);
		metaValidationRule.setSystem(isSystem);
		metaValidationRule.setFields(getSearchMetaRuleFields());
		metaValidationRule.setEntity(entity);

		final var existing = getExisting(validationRuleName);

		if (existing == null) {
			validationRuleRepository.save(metaValidationRule);
			validationRuleCacheService.put(metaValidationRule, context);
		}

		resourceDiffs.add(new ResourceDiff(
				EntityResourceType.VALIDATION_RULE,
				getDiffModel(metaValidationRule),
				existing == null ? null : getDiffModel(existing)));

		return metaValidationRule.getName();
	}

	/**
	 * The element rule lists every entity field, searchable or not, with its required flag.
	 */
	private String getSearchFieldsValidationRuleId(
			@NonNull final FlowyEntity entity,
			@NonNull final Set<ResourceDiff> resourceDiffs,
			final boolean isSystem,
			@NonNull final TransactionContext context) {
		final var validationRuleName = createOutputFieldsValidationRuleName(
				entity.getName(),
				ValidationRuleEntityType.SEARCH,
				isSystem);

		final var fieldsValidationRule = new ValidationRuleEntity();
		fieldsValidationRule.setName(validationRuleName);
		fieldsValidationRule.setSystem(isSystem);
		fieldsValidationRule.setFields(getOutputSearchRuleFields(entity.getFields()));
		fieldsValidationRule.setEntity(entity);

		final var existing = getExisting(validationRuleName);

		if (existing == null) {
			validationRuleRepository.save(fieldsValidationRule);
			validationRuleCacheService.put(fieldsValidationRule, context);
		}

		resourceDiffs.add(new ResourceDiff(
				EntityResourceType.VALIDATION_RULE,
				getDiffModel(fieldsValidationRule),
				existing == null ? null : getDiffModel(existing)));

		return fieldsValidationRule.getName();
	}

	/**
	 * Always works on the SYSTEM name. A stored rule gets fields rebuilt from the entity and is
	 * re-cached, while an absent one is created through getSearchFieldsValidationRuleId, which
	 * also adds a diff.
	 */
	private String updateSearchFieldsValidationRule(
			@NonNull final FlowyEntity entity,
			@NonNull final Set<ResourceDiff> resourceDiffs,
			@NonNull final TransactionContext context) {
		final var validationRuleName = createOutputFieldsValidationRuleName(
				entity.getName(),
				ValidationRuleEntityType.SEARCH,
				true);

		final var existing = getExisting(validationRuleName);

		if (existing == null) {
			return getSearchFieldsValidationRuleId(
					entity,
					resourceDiffs,
					true,
					context);
		}

		existing.setFields(getOutputSearchRuleFields(entity.getFields()));
		validationRuleCacheService.put(
				existing,
				context);

		return existing.getName();
	}

	/**
	 * Same flow as updateSearchFieldsValidationRule, for the meta rule with its fixed paging
	 * fields.
	 */
	private String updateSearchMetaValidationRule(
			@NonNull final FlowyEntity entity,
			@NonNull final Set<ResourceDiff> resourceDiffs,
			@NonNull final TransactionContext context) {
		final var validationRuleName = createOutputMetaValidationRuleName(
				entity.getName(),
				ValidationRuleEntityType.SEARCH,
				true);

		final var existing = getExisting(validationRuleName);

		if (existing == null) {
			return getSearchMetaValidationRuleId(
					entity,
					resourceDiffs,
					true,
					context);
		}

		existing.setFields(getSearchMetaRuleFields());
		validationRuleCacheService.put(
				existing,
				context);

		return existing.getName();
	}

	/**
	 * Three required numbers: pageNumber, totalItems and totalPages. Each call returns a new list,
	 * because callers attach it to different rule instances.
	 */
	@NonNull
	private ArrayList<RuleField> getSearchMetaRuleFields() {
		final var ruleFields = new ArrayList<RuleField>();

		final var pageNumberField = new RuleField();
		pageNumberField.setName("pageNumber");
		pageNumberField.setIsRequired(true);
		pageNumberField.setDataType(DataType.NUMBER);
		ruleFields.add(pageNumberField);

		final var totalItemsField = new RuleField();
		totalItemsField.setName("totalItems");
		totalItemsField.setIsRequired(true);
		totalItemsField.setDataType(DataType.NUMBER);
		ruleFields.add(totalItemsField);

		final var totalPagesField = new RuleField();
		totalPagesField.setName("totalPages");
		totalPagesField.setIsRequired(true);
		totalPagesField.setDataType(DataType.NUMBER);
		ruleFields.add(totalPagesField);

		return ruleFields;
	}

	/**
	 * Unlike prepareModifyingFields no filter applies, so primary keys and non-searchable fields
	 * are included too.
	 */
	private List<RuleField> getOutputSearchRuleFields(@NonNull final List<FlowyEntityField> fields) {
		final var ruleFields = new ArrayList<RuleField>();

		fields.forEach(f -> {
			final var ruleField = new RuleField();
			ruleField.setName(f.getName());
			ruleField.setIsRequired(f.isRequired());
			ruleField.setDataType(dataTypeConverter.entityDataTypeToDataType(f.getDataType()));
			ruleFields.add(ruleField);
		});

		return ruleFields;
	}

	/**
	 * Appends to result in place: size and page always, orderDirection and orderField only when at
	 * least one entity field is sortable.
	 */
	private void setQueryParametersRuleFields(final ArrayList<RuleField> result, final List<FlowyEntityField> fields) {
		result.add(getPaginationRuleField("size"));
		result.add(getPaginationRuleField("page"));

		if (fields.stream().anyMatch(FlowyEntityField::isSortable)) {
			result.add(getOrderDirectionRuleField());
			result.add(getOrderFieldRuleField(fields));
		}
	}

	/**
	 * An integer marked not required, with a MIN_VALUE rule of 1, so a size or page of 0 or below
	 * fails the rule.
	 */
	private RuleField getPaginationRuleField(final String fieldName) {
		final var rule = new RuleField();
		rule.setName(fieldName);
		rule.setDataType(DataType.INTEGER);
		rule.setIsRequired(false);

		final var ruleValue = new RuleValue();
		ruleValue.setType(RuleType.MIN_VALUE);
		ruleValue.setValue(1);

		rule.setRules(List.of(ruleValue));

		return rule;
	}

	private RuleField getOrderDirectionRuleField() {
		final var rule = new RuleField();
		rule.setName("orderDirection");
		rule.setDataType(DataType.STRING);
		rule.setIsRequired(false);

		final var ruleValue = new RuleValue();
		ruleValue.setType(RuleType.REGEX);
		// Accepts exactly asc or desc, lowercase only, because of the anchors.
		ruleValue.setValue("^(asc|desc)$");

		rule.setRules(List.of(ruleValue));

		return rule;
	}

	/**
	 * Builds an anchored alternation of the sortable names: sortable name and age give
	 * ^(name|age)$. It is only called when at least one field is sortable, so the group is never
	 * empty.
	 */
	private RuleField getOrderFieldRuleField(final List<FlowyEntityField> fields) {
		final var rule = new RuleField();
		rule.setName("orderField");
		rule.setDataType(DataType.STRING);
		rule.setIsRequired(false);

		final var ruleValue = new RuleValue();
		ruleValue.setType(RuleType.REGEX);
		final var sortableFields = fields.stream()
				.filter(FlowyEntityField::isSortable)
				.map(FlowyEntityField::getName).toList();
		ruleValue.setValue("^(%s)$".formatted(String.join("|", sortableFields)));

		rule.setRules(List.of(ruleValue));

		return rule;
	}

	/**
	 * Required only for user rules whose search type is REQUIRED: REQUIRED with isSystem true
	 * gives false, so system search rules make every field optional.
	 */
	private RuleField getRuleField(
			final String name,
			final SearchType searchType,
			final EntityDataType dataType,
			final boolean isSystem) {
		final var ruleField = new RuleField();
		ruleField.setName(name);
		ruleField.setIsRequired(!isSystem && SearchType.REQUIRED.equals(searchType));
		ruleField.setDataType(dataTypeConverter.entityDataTypeToDataType(dataType));
		return ruleField;
	}

	/**
	 * Maps an action to the entity permission whose roles a system rule receives; FIND_BY_ID and
	 * SEARCH both map to READ. The switch has no default and names every action constant.
	 */
	private EntityPermissionType getPermissionType(final EntityActionType actionType) {
		return switch (actionType) {
			case CREATE -> EntityPermissionType.CREATE;
			case UPDATE -> EntityPermissionType.UPDATE;
			case DELETE -> EntityPermissionType.DELETE;
			case FIND_BY_ID, SEARCH -> EntityPermissionType.READ;
		};
	}

	/**
	 * Lists the permissions that keep an existing grant on a rule of this type in
	 * updateSystemPermissionRoles; ID covers each action that takes an id.
	 */
	private List<EntityPermissionType> getPermissionTypes(final ValidationRuleEntityType validationRuleType) {
		return switch (validationRuleType) {
			case BODY -> List.of(EntityPermissionType.CREATE, EntityPermissionType.UPDATE);
			case ID -> List.of(EntityPermissionType.UPDATE, EntityPermissionType.DELETE, EntityPermissionType.READ);
			case SEARCH -> List.of(EntityPermissionType.READ);
			case UPDATE -> List.of(EntityPermissionType.UPDATE);
		};
	}

	/**
	 * Entity name, colon, an optional SYSTEM marker, the type's string form, then the suffix. The
	 * same entity and type therefore give distinct names for system and user rules, and a rule
	 * stored under an old entity name is no longer found by the new one.
	 */
	private String createValidationRuleName(final String entityName, final ValidationRuleEntityType type, final boolean isSystem) {
		return entityName + ": " + (isSystem ? "SYSTEM " : "") + type + " validation rule";
	}

	private String createOutputValidationRuleName(final String entityName, final ValidationRuleEntityType type, final boolean isSystem) {
		return entityName + ": " + (isSystem ? "SYSTEM " : "") + type + " output validation rule";
	}

	/**
	 * The suffixes output, output fields and meta keep the three search output rules apart under
	 * the same entity and type.
	 */
	@NonNull
	private String createOutputFieldsValidationRuleName(@NonNull final String entityName, @NonNull final ValidationRuleEntityType type, final boolean isSystem) {
		return entityName + ": " + (isSystem ? "SYSTEM " : "") + type + " output fields validation rule";
	}

	@NonNull
	private String createOutputMetaValidationRuleName(@NonNull final String entityName, @NonNull final ValidationRuleEntityType type, final boolean isSystem) {
		return entityName + ": " + (isSystem ? "SYSTEM " : "") + type + " meta validation rule";
	}

	/**
	 * Checks only the first primary key field. When notPrimaryAutoIncrementedKey holds for it,
	 * create and update get separate body rules, since CREATE keeps that key field while UPDATE
	 * drops it. Otherwise, including when there is no primary key, both actions share the plain
	 * BODY name.
	 */
	@NonNull
	private String getBodyValidationRuleName(@NonNull final FlowyEntity entity, @NonNull final EntityActionType actionType, @NonNull final boolean isSystem) {
		final var primaryField = entity.getFields().stream().filter(FlowyEntityField::isPrimaryKey).findFirst();

		return createBodyValidationRuleName(
				entity.getName(),
				actionType,
				primaryField.map(entityFieldProcessor::notPrimaryAutoIncrementedKey).orElse(false),
				isSystem);
	}

	@NonNull
	private String createBodyValidationRuleName(
			@NonNull final String entityName,
			@NonNull final EntityActionType actionType,
			@NonNull final boolean notPrimaryAutoIncrementedKey,
			@NonNull final boolean isSystem) {
		// The per-action form puts the action's string form before BODY, with the SYSTEM marker in
		// the same place as in the other names.
		return notPrimaryAutoIncrementedKey
				? entityName + ": " + (isSystem ? "SYSTEM " : "") + actionType + " BODY validation rule"
				: createValidationRuleName(entityName, ValidationRuleEntityType.BODY, isSystem);
	}
}
