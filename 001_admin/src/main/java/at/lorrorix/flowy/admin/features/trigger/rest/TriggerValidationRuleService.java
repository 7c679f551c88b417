/*
 * Manages the links between a REST trigger and its validation rules. `insert` creates links for a
 * new trigger, `update` reconciles the stored links with a requested list, and the finders read
 * links back. Each link stores the rule by name, not by id, so `update` resolves names to ids
 * through `validationRuleRepository` whenever it compares a stored link with a request entry.
 * Reads that take a `userId` go through `rolesSpecification`, so non-super users only see links of
 * triggers that share a role with them.
 */
package at.lorrorix.flowy.admin.features.trigger.rest;

import at.lorrorix.flowy.admin.features.validation_rule.ValidationRuleService;
import at.lorrorix.flowy.admin.features.validation_rule.requests.TriggerValidationRuleRequest;
import at.lorrorix.flowy.core.entities.BaseEntity_;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity_;
import at.lorrorix.flowy.core.entities.RoleEntity_;
import at.lorrorix.flowy.core.entities.TriggerRestEntity;
import at.lorrorix.flowy.core.entities.TriggerRestEntity_;
import at.lorrorix.flowy.core.entities.TriggerValidationRuleEntity;
import at.lorrorix.flowy.core.entities.TriggerValidationRuleEntity_;
import at.lorrorix.flowy.core.entities.UserRoleEntity_;
import at.lorrorix.flowy.core.entities.ValidationRuleEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.models.ResourceRelationUpdates;
import at.lorrorix.flowy.core.projections.IdNameProj;
import at.lorrorix.flowy.core.projections.IdProj;
import at.lorrorix.flowy.core.repositories.TriggerValidationRuleRepository;
import at.lorrorix.flowy.core.repositories.ValidationRuleRepository;
import at.lorrorix.flowy.core.services.RoleCoreService;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor
public class TriggerValidationRuleService {

    private final TriggerValidationRuleRepository triggerValidationRuleRepository;
    private final ValidationRuleRepository validationRuleRepository;
    private final ValidationRuleService validationRuleService;
    private final RoleCoreService roleCoreService;

    public List<TriggerValidationRuleEntity> findByUserIdAndTriggerId(final long userId, final long triggerId) {
        // Joins the role filter and the trigger filter with AND, so a non-super user gets an empty
        // list for a trigger outside their roles.
        return triggerValidationRuleRepository.findAll(rolesSpecification(userId).and(findByTriggerIdSpecification(triggerId)));
    }

    /**
     * Removes every link of the trigger with no role check, unlike `findByUserIdAndTriggerId`.
     */
    public void deleteByTriggerId(final long triggerId) {
        triggerValidationRuleRepository.deleteByTriggerId(triggerId);
    }

    /**
     * Each request entry becomes one saved link. A repeated entry yields two links, because only
     * the rule lookup is deduplicated.
     */
    List<TriggerValidationRuleEntity> insert(
        final long userId,
        final TriggerRestEntity triggerRestEntity,
        final List<TriggerValidationRuleRequest> triggerValidationRulesRequest
    ) {
        final ArrayList<TriggerValidationRuleEntity> result = new ArrayList<>();
        // A null or empty request returns an empty list without querying.
        if (triggerValidationRulesRequest != null && !triggerValidationRulesRequest.isEmpty()) {
            // The ids are collected into a set so all referenced rules are fetched in one call.
            final Set<Long> validationRulesIds = triggerValidationRulesRequest.stream()
                .map(TriggerValidationRuleRequest::getValidationRuleId)
                .collect(Collectors.toSet());
            // Any id absent from this result counts as not found for this user.
            final List<ValidationRuleEntity> validationRules = validationRuleService.findByIdIn(userId, validationRulesIds);
            triggerValidationRulesRequest.forEach(validationRuleRequest -> {
                final Optional<ValidationRuleEntity> validationRuleOptional = validationRules.stream()
                    .filter(vre -> vre.getId().equals(validationRuleRequest.getValidationRuleId()))
                    .findFirst();
                if (validationRuleOptional.isPresent()) {
                    final TriggerValidationRuleEntity triggerValidationRuleEntity = new TriggerValidationRuleEntity();
                    triggerValidationRuleEntity.setTrigger(triggerRestEntity);
                    // The link keeps the rule's name, and `validationRuleId` later maps it back to
                    // an id.
                    triggerValidationRuleEntity.setValidationRuleName(validationRuleOptional.get().getName());
                    triggerValidationRuleEntity.setType(validationRuleRequest.getType());
                    result.add(triggerValidationRuleRepository.save(triggerValidationRuleEntity));
                } else {
                    // Thrown partway through the loop, after the links of earlier entries were
                    // already saved.
                    throw new HttpNotFoundException(ResourceType.VALIDATION_RULE, validationRuleRequest.getValidationRuleId());
                }
            });
        }
        return result;
    }

    /**
     * Entries are matched by the pair (rule id, type). For example, with stored {(1,X)} and a
     * request [(1,X),(2,Y)], nothing is deleted, (1,X) is reused, (2,Y) is saved, and `updated`
     * becomes true. The returned relations list mirrors the request order.
     */
    ResourceRelationUpdates<TriggerValidationRuleEntity> update(
        final long userId,
        final TriggerRestEntity triggerRestEntity,
        @NonNull final List<TriggerValidationRuleRequest> request
    ) {
        final ResourceRelationUpdates<TriggerValidationRuleEntity> result = new ResourceRelationUpdates<>();

        // Only links visible to this user take part in the comparison.
        final List<TriggerValidationRuleEntity> currentEntities = findByUserIdAndTriggerId(userId, triggerRestEntity.getId());

        // An empty request clears all current links at once.
        if (request.isEmpty() && !currentEntities.isEmpty()) {
            triggerValidationRuleRepository.deleteAll(currentEntities);
            result.setUpdated(true);
        }

        // A stored link with no request entry of the same rule id and type is deleted. Each
        // comparison calls `validationRuleId`, so each one costs a repository lookup.
        currentEntities.forEach(currentEntity -> {
            final Optional<TriggerValidationRuleRequest> triggerValidationRuleRequest = request.stream()
                .filter(r ->
                    Objects.equals(r.getValidationRuleId(), validationRuleId(currentEntity)) && currentEntity.getType().equals(r.getType())
                )
                .findFirst();
            if (triggerValidationRuleRequest.isEmpty()) {
                triggerValidationRuleRepository.delete(currentEntity);
                result.setUpdated(true);
            }
        });

        final Set<Long> idsFromRequest = request.stream()
            .map(TriggerValidationRuleRequest::getValidationRuleId)
            .collect(Collectors.toSet());

        // Rules are resolved once for the whole request, as in `insert`.
        final List<ValidationRuleEntity> availableEntitiesFromRequest = validationRuleService.findByIdIn(userId, idsFromRequest);

        request.forEach(triggerValidationRuleRequest -> {
            // An id that is not found aborts the update, after the deletions above have already
            // run.
            final ValidationRuleEntity validationRuleEntity = availableEntitiesFromRequest
                .stream()
                .filter(e -> e.getId().equals(triggerValidationRuleRequest.getValidationRuleId()))
                .findFirst()
                .orElseThrow(() -> new HttpNotFoundException(ResourceType.VALIDATION_RULE, triggerValidationRuleRequest.getValidationRuleId()));

            // A matching stored link is reused unchanged and not saved again. Only new pairs set
            // the `updated` flag.
            final Optional<TriggerValidationRuleEntity> triggerValidationRuleOptional = currentEntities
                .stream()
                .filter(e -> Objects.equals(validationRuleId(e), triggerValidationRuleRequest.getValidationRuleId()) && e.getType().equals(triggerValidationRuleRequest.getType()))
                .findFirst();
            if (triggerValidationRuleOptional.isEmpty()) {
                final TriggerValidationRuleEntity triggerValidationRule = new TriggerValidationRuleEntity();
                triggerValidationRule.setTrigger(triggerRestEntity);
                triggerValidationRule.setValidationRuleName(validationRuleEntity.getName());
                triggerValidationRule.setType(triggerValidationRuleRequest.getType());
                triggerValidationRuleRepository.save(triggerValidationRule);
                result.getResourceRelations().add(triggerValidationRule);
                result.setUpdated(true);
            } else {
                result.getResourceRelations().add(triggerValidationRuleOptional.get());
            }
        });

        return result;
    }

    List<TriggerValidationRuleEntity> findByTriggerId(final long triggerId) {
        return triggerValidationRuleRepository.findByTriggerId(triggerId);
    }

    void save(final TriggerValidationRuleEntity entity) {
        triggerValidationRuleRepository.save(entity);
    }

    List<IdNameProj> findValidationRulesByTriggerId(final long triggerId) {
        return triggerValidationRuleRepository.findValidationRulesByTriggerId(triggerId);
    }

    /**
     * The link holds the rule by name; null when no rule has that name.
     */
    private Long validationRuleId(final TriggerValidationRuleEntity entity) {
        // Each call runs one repository lookup by name.
        return validationRuleRepository.findIdByName(entity.getValidationRuleName()).map(IdProj::getId).orElse(null);
    }

    private Specification<TriggerValidationRuleEntity> findByTriggerIdSpecification(final long triggerId) {
        return (root, criteriaQuery, criteriaBuilder) -> criteriaBuilder.and(
            criteriaBuilder.equal(
                root.get(TriggerValidationRuleEntity_.trigger).get(BaseEntity_.id), triggerId
            )
        );
    }

    /**
     * Super users get no predicate at all. For everyone else, the query walks trigger → resource
     * roles → role → user roles and keeps rows whose user is `userId`.
     */
    private Specification<TriggerValidationRuleEntity> rolesSpecification(final long userId) {
        return (root, query, builder) -> {
            final var predicates = new ArrayList<Predicate>();
            if (!roleCoreService.hasRole(userId, SystemRole.SUPER_USER)) {
                // `distinct` is needed because a link reachable through several shared roles would
                // otherwise appear once per role path.
                query.distinct(true);
                final var userRoleJoin = root
                    .join(TriggerValidationRuleEntity_.trigger, JoinType.INNER)
                    .join(TriggerRestEntity_.resourceRoles, JoinType.INNER)
                    .join(ResourceRoleEntity_.role, JoinType.INNER)
                    .join(RoleEntity_.userRoles, JoinType.INNER);
                predicates.add(
                    builder.equal(userRoleJoin.get(UserRoleEntity_.user).get(BaseEntity_.id),
                        userId)
                );
            }
            // With no predicates, `and()` of an empty array is an always-true conjunction, so
            // super users see every link.
            return builder.and(predicates.toArray(new Predicate[0]));
        };
    }

}
