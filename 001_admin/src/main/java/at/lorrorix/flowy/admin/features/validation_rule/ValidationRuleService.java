/*
 * Manages validation rules on the admin side: creating, updating, listing, deleting, exporting and
 * importing them. Most methods build an operation object and pass it to LegacyResourceService or
 * ResourceDeleterService, supplying the lambdas that map requests or exports onto
 * ValidationRuleEntity. Rules refer to other rules by name, through a field's validationRuleName
 * and through the includes list. Export, import validation and import each resolve those names
 * against the repository. Create and update write the returned rule into
 * ValidationRuleCacheService, and delete removes it there, so the cache follows each change made
 * through this class.
 */
package at.lorrorix.flowy.admin.features.validation_rule;

import at.lorrorix.flowy.admin.cache.services.ValidationRuleCacheService;
import at.lorrorix.flowy.core.models.exports.EntityExport;
import at.lorrorix.flowy.admin.features.entity.repositories.EntityRepository;
import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.admin.features.resource.models.ResourcesExportResult;
import at.lorrorix.flowy.admin.features.resource.models.operations.DeleteOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ExportOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ImportOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.LegacyCreateOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.LegacyUpdateOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ListOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ResourceRoleSpecification;
import at.lorrorix.flowy.admin.features.resource.services.LegacyResourceService;
import at.lorrorix.flowy.admin.features.resource.services.Resource;
import at.lorrorix.flowy.admin.features.resource.services.ResourceDeleterService;
import at.lorrorix.flowy.admin.features.resource.services.SystemResource;
import at.lorrorix.flowy.core.models.exports.RuleFieldExport;
import at.lorrorix.flowy.admin.features.validation_rule.models.ValidationRule;
import at.lorrorix.flowy.core.models.exports.ValidationRuleExport;
import at.lorrorix.flowy.admin.features.validation_rule.requests.SearchValidationRuleRequest;
import at.lorrorix.flowy.admin.features.validation_rule.requests.ValidationRuleRequest;
import at.lorrorix.flowy.admin.functions.ResourceMapper;
import at.lorrorix.flowy.admin.functions.ResourceRolesFactory;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.models.ResourceImportResult;
import at.lorrorix.flowy.admin.models.Usage;
import at.lorrorix.flowy.admin.requests.PageableRequest;
import at.lorrorix.flowy.core.cache.models.ValidationRuleCache;
import at.lorrorix.flowy.core.entities.BaseEntity;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.entities.ValidationRuleEntity;
import at.lorrorix.flowy.core.entities.ValidationRuleEntity_;
import at.lorrorix.flowy.core.enums.GenericSubType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.models.ResourceIdName;
import at.lorrorix.flowy.core.models.ResourceName;
import at.lorrorix.flowy.core.models.RuleField;
import at.lorrorix.flowy.core.repositories.ProcessRepository;
import at.lorrorix.flowy.core.repositories.TriggerValidationRuleRepository;
import at.lorrorix.flowy.core.repositories.UserRoleRepository;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as the Resource implementation for ValidationRuleExport and marked as a
 * SystemResource; Lombok generates a constructor taking every final field below.
 */
@RequiredArgsConstructor
@Service
@Transactional
public class ValidationRuleService implements Resource<ValidationRuleExport>, SystemResource {

    private final ValidationRuleAdminRepository validationRuleRepository;
    /**
     * Links between triggers and rules, removed for a rule when that rule is deleted.
     */
    private final TriggerValidationRuleRepository triggerValidationRuleRepository;
    private final EntityRepository entityRepository;
    private final ProcessRepository processRepository;
    private final UserRoleRepository userRoleRepository;
    private final LegacyResourceService legacyResourceService;
    private final ResourceRoleService resourceRoleService;
    private final ResourceDeleterService resourceDeleterService;
    /**
     * Cache written by putInCache after create and update, and cleared by id inside the delete
     * instructions.
     */
    private final ValidationRuleCacheService validationRuleCacheService;

    @Override
    public DeleteResourceResult delete(final long id, final boolean force) {

        final var operation = DeleteOperation.<ValidationRule, ValidationRuleEntity>builder()
                .id(id)
                .force(force)
                .beforeDelete(e -> {
                    // The flag is read from the loaded entity, so a system rule produces a bad
                    // request here rather than reaching the delete instructions.
                    if (e.isSystem()) {
                        throw new HttpBadRequestException("System resource can't be deleted");
                    }
                })
                .resourceType(ResourceType.VALIDATION_RULE)
                .checkUsageInstructions(() -> this.getUsages(id))
                .deleteInstructions(() -> {
                    // Other rules, triggers and processes are detached from the rule first, so no
                    // stored record still names it; the cached copy is dropped last.
                    this.validationRuleRepository.removeInclusionId(id);
                    this.triggerValidationRuleRepository.deleteByValidationRuleId(id);
                    this.processRepository.unsetInputValidationRule(id);
                    this.processRepository.unsetOutputValidationRule(id);
                    this.validationRuleCacheService.delete(id);
                })
                .historyFactory(ValidationRule::new)
                .build();

        return this.resourceDeleterService.delete(operation);
    }

    @Override
    public ResourceType getType() {
        return ResourceType.VALIDATION_RULE;
    }

    @Override
    public ResourcesExportResult<ValidationRuleExport> export(final long userId, final Set<Long> resourceIds) {

        final ResourceRolesFactory<ValidationRuleExport, ValidationRuleEntity> factory = (entity, resourceRoleEntities) -> {

            // Stored references are names; export keeps those of existing rules so that import can look
            // them up again with findByName. A referenced rule that no longer exists leaves
            // validationRuleName null on that field.
            final var fields = entity.getFields().stream()
                    .map(rf -> {
                        final var ruleField = new RuleFieldExport(rf);
                        if (rf.getValidationRuleName() != null) {
                            final var validationRuleOptional = validationRuleRepository.findByName(rf.getValidationRuleName());
                            validationRuleOptional.ifPresent(validationRuleEntity ->
                                    ruleField.setValidationRuleName(validationRuleEntity.getName()));
                        }
                        return ruleField;
                    })
                    .collect(Collectors.toList());

            // Includes are resolved by name with one query per name; a name matching no stored
            // rule is dropped rather than kept. An entity with includes ['a', 'b'] where only 'a'
            // exists therefore exports ['a'].
            final var includesNames = new ArrayList<String>();
            if (entity.getIncludes() != null) {
                entity.getIncludes()
                        .forEach(validationRuleName -> validationRuleRepository.findByName(validationRuleName).ifPresent(validationRule ->
                                includesNames.add(validationRule.getName())));
            }

            return new ValidationRuleExport(entity, resourceRoleEntities, includesNames, fields);
        };

        return this.legacyResourceService.export(new ExportOperation<>(
                userId,
                resourceIds,
                ResourceType.VALIDATION_RULE,
                factory,
                ValidationRuleEntity.class
        ));
    }

    @Override
    public List<ResourceImportResult> validateImport(final long userId, final List<ValidationRuleExport> resourcesToImport) {

        final var result = this.legacyResourceService.validate(userId, resourcesToImport, ResourceType.VALIDATION_RULE, List.of());
        resourcesToImport.forEach(resourceToImport -> {
            // Results are matched back to inputs by name with findFirst, so among duplicate names
            // only the first result collects missed references, and an input without a matching
            // result is skipped.
            final var resourceImportOptional = result.stream()
                    .filter(r -> (resourceToImport.getName().equals(r.getName())))
                    .findFirst();
            if (resourceImportOptional.isPresent()) {
                final var resourceImport = resourceImportOptional.get();

                if (resourceToImport.getFields() != null) {
                    resourceToImport.getFields().forEach(ruleFieldExport -> {
                        if (ruleFieldExport.getValidationRuleName() != null) {
                            // The batch is checked before the database, so a rule that arrives
                            // with the same import needs no repository query.
                            final var isNotExistInImportList = resourcesToImport.stream().noneMatch(rti ->
                                    rti.getName().equals(ruleFieldExport.getValidationRuleName()));
                            if (isNotExistInImportList) {
                                final var isExistInDb = validationRuleRepository.existsByName(ruleFieldExport.getValidationRuleName());
                                if (!isExistInDb) {
                                    resourceImport.getMissedRequiredResources()
                                            .add(new ResourceName(ruleFieldExport.getValidationRuleName(), ResourceType.VALIDATION_RULE));
                                }
                            }
                        }
                    });
                }

                if (resourceToImport.getIncludes() != null) {
                    // Includes here are plain names, unlike the id list in ValidationRuleRequest,
                    // and get the same batch-then-database check as field references.
                    resourceToImport.getIncludes().forEach(inclusionName -> {
                        final var isNotExistInImportList = resourcesToImport.stream().noneMatch(rti ->
                                rti.getName().equals(inclusionName));
                        if (isNotExistInImportList) {
                            final var isExistInDb = validationRuleRepository.existsByName(inclusionName);
                            if (!isExistInDb) {
                                resourceImport.getMissedRequiredResources().add(new ResourceName(inclusionName, ResourceType.VALIDATION_RULE));
                            }
                        }
                    });
                }

            }
        });

        return result;
    }

    /**
     * Extends validateImport with the entity check: a rule's entityName must be in the entity
     * batch or in EntityRepository, otherwise an ENTITY entry is added to that rule's missed list.
     * Rules without an entityName pass this step unchanged.
     */
    public List<ResourceImportResult> validate(final long userId, final List<ValidationRuleExport> validationRuleToImport, final List<EntityExport> entityToImport) {

        final var result = this.validateImport(userId, validationRuleToImport);
        validationRuleToImport.forEach(vri -> {
            final var resourceImportOptional = result.stream()
                    .filter(r -> (vri.getName().equals(r.getName())))
                    .findFirst();
            if (resourceImportOptional.isPresent()) {
                final var resourceImport = resourceImportOptional.get();

                // The batch check runs before existsByName, so the database is queried only for
                // names the entity batch lacks.
                if (vri.getEntityName() != null
                        && entityToImport.stream().noneMatch(e -> e.getName().equals(vri.getEntityName()))
                        && !entityRepository.existsByName(vri.getEntityName())) {
                    resourceImport.getMissedRequiredResources().add(new ResourceName(vri.getEntityName(), ResourceType.ENTITY));
                }
            }
        });

        return result;
    }

    /**
     * Boolean.compare orders false before true, and List.sort is stable, so rules without
     * references keep their relative order ahead of those with references; [A(refs), B, C(refs)]
     * becomes [B, A, C]. Rules that refer to each other still import in their given order. The
     * caller's list is reordered in place, so it must be mutable.
     */
    @Override
    public void importResources(final List<RoleEntity> userRoles, final List<ValidationRuleExport> resources) {
        // move resources which has fields with ValidationRuleName or includes to the end of the list
        resources.sort((r1, r2) -> {
            // This comparator looks at the fields and the includes of each pair.
            // mapExportToEntity resolves a field's validationRuleName with findByName, and a rule
            // that is not yet in the repository leaves that field's validationRuleId unset.
            return Boolean.compare(hasReferences(r1), hasReferences(r2));
        });

        // The operation carries constructors for a fresh entity and for the response, and
        // mapExportToEntity to fill each entity from its export.
        final ImportOperation<ValidationRuleExport, ValidationRule, ValidationRuleEntity> operation = new ImportOperation<>(
                userRoles,
                resources,
                ResourceType.VALIDATION_RULE,
                ValidationRuleEntity::new,
                ValidationRule::new,
                this::mapExportToEntity
        );

        this.legacyResourceService.importResources(operation);
    }

    /**
     * Joins the user's role specification with an id IN filter, so only rules passing both are
     * returned; ids with no stored rule are simply absent from the result.
     */
    public List<ValidationRuleEntity> findByIdIn(final long userId, final Set<Long> ids) {

        final var specification = this.legacyResourceService
                .resourceRolesSpecification(new ResourceRoleSpecification<>(userId, ValidationRuleEntity.class))
                .and(findByIdInSpecification(ids));
        return validationRuleRepository.findAll(specification);
    }

    /**
     * The mapper fills a fresh entity, and the created rule is cached afterwards; if the mapper
     * throws, nothing reaches the cache.
     */
    ValidationRule create(final ValidationRuleRequest request) {

        final var operation = LegacyCreateOperation.<ValidationRuleRequest, ValidationRule, ValidationRuleEntity>builder()
                .entity(new ValidationRuleEntity())
                .resourceType(ResourceType.VALIDATION_RULE)
                .request(request)
                .responseFactory(ValidationRule::new)
                .resourceMapper(this.getResourceMapper())
                .build();

        final var result = this.legacyResourceService.create(operation);
        this.putInCache(result);
        return result;
    }

    /**
     * Same flow as create, applied to the stored entity with this id; a system rule fails inside
     * the mapper before caching.
     */
    ValidationRule update(final long id, final ValidationRuleRequest request) {

        final var operation = LegacyUpdateOperation.<ValidationRuleRequest, ValidationRule, ValidationRuleEntity>builder()
                .id(id)
                .resourceType(ResourceType.VALIDATION_RULE)
                .request(request)
                .responseFactory(ValidationRule::new)
                .resourceMapper(this.getResourceMapper())
                .build();

        final var result = this.legacyResourceService.update(operation);
        this.putInCache(result);
        return result;
    }

    /**
     * Loads the entity and its role entities directly, with no user-role filter as in list and
     * findByIdIn; an unknown id raises HttpNotFoundException.
     */
    ValidationRule findById(final long id) {

        final var validationRuleEntity = this.validationRuleRepository.findById(id)
                .orElseThrow(() -> new HttpNotFoundException(ResourceType.VALIDATION_RULE, id));
        final var resourceRoleEntities = resourceRoleService.findByResourceIdAndResourceType(id, ResourceType.VALIDATION_RULE);
        return new ValidationRule(validationRuleEntity, resourceRoleEntities);
    }

    /**
     * legacyResourceService runs the listing, with listSpecification as the extra filter built
     * from the request.
     */
    PageResponse<ValidationRule> list(final long userId, final SearchValidationRuleRequest request) {

        return this.legacyResourceService.list(new ListOperation<>(
                userId,
                request,
                ResourceType.VALIDATION_RULE,
                ValidationRule.class,
                ValidationRuleEntity.class,
                ValidationRule::new,
                listSpecification(request)
        ));
    }

    /**
     * Super users see every usage, other users only those returned by findUsagesByIdAndUserId. The
     * request page is 1-based and converted for PageRequest, so page 1 with size 20 reads rows 0
     * to 19, ordered by type then id. A page of 0 gives PageRequest.of a negative index, which it
     * rejects.
     */
    PageResponse<Usage> getValidationRuleUsagesById(final long id, final long userId, @NonNull final PageableRequest request) {

        // Checking existence first makes an unknown id a not-found error instead of an empty page.
        if (!validationRuleRepository.existsById(id)) {
            throw new HttpNotFoundException(ResourceType.VALIDATION_RULE, id);
        }

        if (userRoleRepository.existsByUserIdAndRoleName(userId, SystemRole.SUPER_USER.name())) {
            final var page = validationRuleRepository.findUsagesById(id, PageRequest.of(
                    request.getPage() - 1, request.getSize(), Sort.by("type", "id")
            ));
            return new PageResponse<>(page);
        }

        final var page = validationRuleRepository.findUsagesByIdAndUserId(id, userId, PageRequest.of(
                request.getPage() - 1, request.getSize(), Sort.by("type", "id")
        ));
        return new PageResponse<>(page);
    }

    /**
     * Copies id, modification time, name, fields and includes of the returned rule into the cache
     * entry.
     */
    private void putInCache(@NonNull final ValidationRule validationRule) {
        this.validationRuleCacheService.put(new ValidationRuleCache(
                validationRule.getId(),
                validationRule.getModifiedOn(),
                validationRule.getName(),
                validationRule.getFields(),
                validationRule.getIncludes()
        ));
    }

    /**
     * True when any field names a nested rule or includes has at least one entry. A rule with
     * includes [] and no named fields gives false and is imported early.
     */
    private static boolean hasReferences(final ValidationRuleExport resource) {
        return (resource.getFields() != null && resource.getFields().stream().anyMatch(f -> f.getValidationRuleName() != null))
                || (resource.getIncludes() != null && !resource.getIncludes().isEmpty());
    }

    private ResourceMapper<ValidationRuleRequest, ValidationRuleEntity> getResourceMapper() {

        return (from, to) -> {
            // Checked on the target entity, so updating a stored system rule is refused before
            // anything is copied.
            if (to.isSystem()) {
                throw new HttpBadRequestException("System resource can't be modified");
            }
            to.setName(from.getName());
            // from.getFields() must not be null, since forEach runs on it directly.
            from.getFields().forEach(ruleField -> {
                if (ruleField.getValidationRuleName() != null) {
                    // A field that nests another rule by name is forced to the OBJECT subtype. This
                    // changes the request's own field objects before they are copied onto the
                    // entity.
                    ruleField.setGenericSubType(GenericSubType.OBJECT);
                }
            });
            to.setFields(from.getFields());
            // Request includes are ids, stored as names: nulls are dropped, each remaining id must
            // exist or HttpNotFoundException is thrown, and its name is stored. Includes [5,
            // null], with rule 5 named 'address', store ['address']. Each id costs an existence
            // query and a load.
            if (from.getIncludes() != null) {
                final var includes = from.getIncludes()
                        .stream()
                        .filter(Objects::nonNull)
                        .peek(l -> {
                            if (!validationRuleRepository.existsById(l)) {
                                throw new HttpNotFoundException(ResourceType.VALIDATION_RULE, l);
                            }
                        })
                        .map(l -> validationRuleRepository.findById(l).orElseThrow().getName())
                        .toList();
                to.setIncludes(includes);
            } else {
                // A null includes list clears the stored includes instead of leaving them as they
                // were.
                to.setIncludes(null);
            }
        };
    }

    /**
     * Matches rows whose id is in ids; criteriaBuilder.and wraps this single predicate.
     */
    private Specification<ValidationRuleEntity> findByIdInSpecification(final Set<Long> ids) {

        return (Specification<ValidationRuleEntity>) (root, criteriaQuery, criteriaBuilder) -> criteriaBuilder.and(
                root.get("id").in(ids));
    }

    /**
     * Reads all usages as one page of Integer.MAX_VALUE rows and maps each type string to
     * ResourceType; a string with no matching constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Set<ResourceIdName> getUsages(long id) {
        return this.validationRuleRepository.findUsagesById(id, PageRequest.of(0, Integer.MAX_VALUE))
                .stream()
                .map(u -> new ResourceIdName(u.id(), u.name(), ResourceType.valueOf(u.type())))
                .collect(Collectors.toSet());
    }

    /**
     * Fills an entity from an export, resolving names against rules already stored, which is why
     * importResources moves rules with references to the end.
     */
    private void mapExportToEntity(final ValidationRuleExport from, final ValidationRuleEntity to) {
        to.setName(from.getName());
        if (from.getIncludes() == null) {
            to.setIncludes(null);
        } else {
            // One findByNameIn query over the distinct names: names not yet stored are dropped,
            // duplicates collapse, and the order follows the query result rather than the export.
            final var includes = this.validationRuleRepository.findByNameIn(new HashSet<>(from.getIncludes()))
                    .stream()
                    .map(ValidationRuleEntity::getName)
                    .toList();
            to.setIncludes(includes);
        }
        // With no entityName the entity keeps whatever value it already had.
        if (from.getEntityName() != null) {
            to.setEntity(entityRepository.getReferenceByName(from.getEntityName()));
        }
        // Missing fields become an empty list, never null.
        if (from.getFields() == null) {
            to.setFields(List.of());
        } else {
            final var fields = from.getFields().stream()
                    .map(ruleFieldExport -> {
                        final var ruleField = new RuleField();
                        ruleField.setName(ruleFieldExport.getName());
                        ruleField.setDataType(ruleFieldExport.getDataType());
                        ruleField.setIsRequired(ruleFieldExport.getIsRequired());
                        ruleField.setGenericSubType(ruleFieldExport.getGenericSubType());
                        ruleField.setRules(ruleFieldExport.getRules());
                        // A nested rule name is kept only if that rule is already stored;
                        // otherwise the field's validationRuleName stays unset.
                        if (ruleFieldExport.getValidationRuleName() != null) {
                            final var validationRuleOptional = validationRuleRepository.findByName(ruleFieldExport.getValidationRuleName());
                            validationRuleOptional.ifPresent(entity -> ruleField.setValidationRuleName(entity.getName()));
                        }
                        return ruleField;
                    })
                    .collect(Collectors.toList());
            to.setFields(fields);
        }
        // A missing isSystem flag is stored as false.
        to.setSystem(from.getIsSystem() == null ? false : from.getIsSystem());
    }

    private Specification<ValidationRuleEntity> listSpecification(final SearchValidationRuleRequest request) {

        // With isSystem null the predicate list is empty, and criteriaBuilder.and of no predicates
        // matches every row.
        return (Specification<ValidationRuleEntity>) (root, criteriaQuery, criteriaBuilder) -> {
            final var predicates = new ArrayList<Predicate>();
            if (request.getIsSystem() != null) {
                predicates.add(
                        criteriaBuilder.equal(root.get(ValidationRuleEntity_.isSystem), request.getIsSystem())
                );
            }
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
    }
}
