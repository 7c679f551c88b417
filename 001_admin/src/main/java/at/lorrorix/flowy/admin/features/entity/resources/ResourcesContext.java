/*
 * Checks, creates, lists and removes the resources generated for an entity. Each action is routed
 * to a ResourceGenerator chosen by its resource type, and the generators fill one shared set of
 * ResourceDiff records. Creation runs inside a Hazelcast transaction that commits only when no
 * diff reports an existing resource. Listing and removal first gather the entity's process, REST
 * trigger and validation rule names from their generators, then ask the repository for the
 * matching resources, and removal checks each one's usages through the SystemResource for its
 * type.
 */
package at.lorrorix.flowy.admin.features.entity.resources;

import at.lorrorix.flowy.admin.features.entity.components.EntityFinder;
import at.lorrorix.flowy.admin.features.entity.enums.EntityResourceType;
import at.lorrorix.flowy.admin.features.entity.models.DeleteEntityResourceResult;
import at.lorrorix.flowy.admin.features.entity.models.EntityResourceIdName;
import at.lorrorix.flowy.admin.features.entity.models.ResourceAction;
import at.lorrorix.flowy.admin.features.entity.repositories.EntityRepository;
import at.lorrorix.flowy.admin.features.entity.resources.generators.ResourceGenerator;
import at.lorrorix.flowy.admin.features.entity.resources.models.ResourceDiff;
import at.lorrorix.flowy.admin.features.resource.services.SystemResource;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.projections.IdNameProj;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.transaction.TransactionOptions;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import static java.util.Comparator.comparing;

/**
 * Class-level Transactional puts every public method in a Spring transaction.
 */
@Component
@Transactional
@RequiredArgsConstructor
public class ResourcesContext {

    private final EntityFinder entityFinder;
    private final EntityRepository entityRepository;
    private final HazelcastInstance hazelcastInstance;
    private final Map<EntityResourceType, ResourceGenerator> generators;
    private final Map<ResourceType, SystemResource> systemResources;

    /**
     * Validates without saving; the actions are sorted by resource type so the generators run in a
     * fixed order, each seeing the diffs added before it.
     */
    public Set<ResourceDiff> validate(
            final long id,
            final Set<ResourceAction> resources) {
        final var entity = entityFinder.findActiveEntity(id);
        final var result = new HashSet<ResourceDiff>();
        resources.stream().sorted(comparing(ResourceAction::resourceType)).forEach(ra ->
                generators.get(ra.resourceType()).validate(entity, ra.actionType(), result)
        );
        return result;
    }

    public Set<ResourceDiff> generate(
            final long id,
            final Set<ResourceAction> resources) {
        final var entity = entityFinder.findActiveEntity(id);
        // One-phase transactions commit without a prepare step.
        final var options = new TransactionOptions().setTransactionType(TransactionOptions.TransactionType.ONE_PHASE);
        final var context = hazelcastInstance.newTransactionContext(options);
        context.beginTransaction();
        try {
            final var result = new HashSet<ResourceDiff>();
            resources.stream().sorted(comparing(ResourceAction::resourceType)).forEach(ra ->
                    generators.get(ra.resourceType()).save(entity, ra.actionType(), result, context)
            );
            // A non-null existing value marks a resource that already exists; throwing here lands
            // in the catch below, so this transaction is rolled back instead of committed, and the
            // error carries every diff.
            if (result.stream().anyMatch(r -> r.existing() != null)) {
                throw new HttpBadRequestException(
                        "Resources for %s already exists".formatted(entity.getName()),
                        result
                );
            }
            context.commitTransaction();
            return result;
        } catch (final Exception e) {
            context.rollbackTransaction();
            throw e;
        }
    }

    public List<EntityResourceIdName> getResources(final long id) {
        return getEntityResources(id);
    }

    /**
     * Resources are handled in descending type order; only those still used by something outside
     * this entity are returned, and unless force is set any such resource fails the call with that
     * list.
     */
    public List<DeleteEntityResourceResult> deleteResources(final long id, final boolean force) {
        final var entityResources = getEntityResources(id);
        final var result = entityResources.stream()
                .sorted(comparing(EntityResourceIdName::getResourceType).reversed())
                .map(r -> {
                    // Maps between the two enums by constant name; a name missing from
                    // ResourceType throws IllegalArgumentException.
                    final var resourceType = ResourceType.valueOf(r.getResourceType().name());
                    // The usages returned by delete are filtered to drop those coming from this
                    // entity's own resources, matched on id and type name, so only outside
                    // references remain.
                    final var usages = systemResources.get(resourceType).delete(r.getResourceId(), true).usages()
                            .stream()
                            .filter(u ->
                                    entityResources.stream().noneMatch(er ->
                                            er.getResourceId() == u.getResourceId() &&
                                            er.getResourceType().name().equals(u.getResourceType().name())
                                    )
                            )
                            .toList();
                    return new DeleteEntityResourceResult(r, usages);
                })
                .filter(r -> !r.getUsages().isEmpty())
                .toList();
        if (!result.isEmpty() && !force) {
            throw new HttpBadRequestException("Entity resource is using", result);
        }
        return result;
    }

    /**
     * Throws not found when the id has no entity; otherwise the entity name keys the name lookups
     * in three generators, whose results narrow the repository query.
     */
    private List<EntityResourceIdName> getEntityResources(final long id) {
        final IdNameProj entityName = entityRepository.findNameById(id)
                .orElseThrow(() -> new HttpNotFoundException(ResourceType.ENTITY, id));

        final var processesNames = generators.get(EntityResourceType.PROCESS)
                .getResourceNames(entityName.getName());

        final var triggerRestNames = generators.get(EntityResourceType.TRIGGER_REST)
                .getResourceNames(entityName.getName());

        final var validationRulesNames = generators.get(EntityResourceType.VALIDATION_RULE)
                .getResourceNames(entityName.getName());

        return entityRepository.findResources(id, processesNames, triggerRestNames, validationRulesNames);
    }
}
