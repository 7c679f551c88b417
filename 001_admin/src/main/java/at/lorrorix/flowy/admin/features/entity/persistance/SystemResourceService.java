/*
 * Creates, updates and deletes the system resources of an entity. These are five actions (create,
 * update, delete, search, find by id) for each of three resource types: validation rule, process
 * and REST trigger. Generate and update walk all fifteen pairs in list order and hand each to the
 * generator for its resource type, together with the caller's Hazelcast transaction context.
 * Delete reduces the list to its three distinct resource types and calls each generator's
 * deleteSystem once, by entity id and without a transaction context.
 */
package at.lorrorix.flowy.admin.features.entity.persistance;

import static at.lorrorix.flowy.admin.features.entity.enums.EntityActionType.CREATE;
import static at.lorrorix.flowy.admin.features.entity.enums.EntityActionType.DELETE;
import static at.lorrorix.flowy.admin.features.entity.enums.EntityActionType.FIND_BY_ID;
import static at.lorrorix.flowy.admin.features.entity.enums.EntityActionType.SEARCH;
import static at.lorrorix.flowy.admin.features.entity.enums.EntityActionType.UPDATE;
import static at.lorrorix.flowy.admin.features.entity.enums.EntityResourceType.PROCESS;
import static at.lorrorix.flowy.admin.features.entity.enums.EntityResourceType.TRIGGER_REST;
import static at.lorrorix.flowy.admin.features.entity.enums.EntityResourceType.VALIDATION_RULE;

import at.lorrorix.flowy.admin.features.entity.enums.EntityResourceType;
import at.lorrorix.flowy.admin.features.entity.models.ResourceAction;
import at.lorrorix.flowy.admin.features.entity.resources.generators.ResourceGenerator;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;

import com.hazelcast.transaction.TransactionContext;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class SystemResourceService {

  /**
   * Must contain generators for VALIDATION_RULE, PROCESS and TRIGGER_REST. Any other key is never
   * looked up.
   */
  private final Map<EntityResourceType, ResourceGenerator> generators;

  /**
   * List order fixes call order in generate and update: all validation rule actions, then process,
   * then REST trigger.
   */
  private static final List<ResourceAction> SYSTEM_RESOURCES = List.of(
      new ResourceAction(VALIDATION_RULE, CREATE),
      new ResourceAction(VALIDATION_RULE, UPDATE),
      new ResourceAction(VALIDATION_RULE, DELETE),
      new ResourceAction(VALIDATION_RULE, SEARCH),
      new ResourceAction(VALIDATION_RULE, FIND_BY_ID),
      new ResourceAction(PROCESS, CREATE),
      new ResourceAction(PROCESS, UPDATE),
      new ResourceAction(PROCESS, DELETE),
      new ResourceAction(PROCESS, SEARCH),
      new ResourceAction(PROCESS, FIND_BY_ID),
      new ResourceAction(TRIGGER_REST, CREATE),
      new ResourceAction(TRIGGER_REST, UPDATE),
      new ResourceAction(TRIGGER_REST, DELETE),
      new ResourceAction(TRIGGER_REST, SEARCH),
      new ResourceAction(TRIGGER_REST, FIND_BY_ID));

  /**
   * Package-private and called only from PersistenceContext inside an open transaction, which the
   * caller commits or rolls back. Makes fifteen generateSystem calls.
   */
  void generate(@NonNull final FlowyEntity entity, @NonNull final TransactionContext context) {
    SYSTEM_RESOURCES.forEach(ra -> generators.get(ra.resourceType()).generateSystem(entity, ra.actionType(), context));
  }

  /**
   * Mirrors generate, making fifteen updateSystem calls in the same order and inside the caller's
   * transaction.
   */
  void update(@NonNull final FlowyEntity entity, @NonNull final TransactionContext context) {
    SYSTEM_RESOURCES.forEach(ra -> generators.get(ra.resourceType()).updateSystem(entity, ra.actionType(), context));
  }

  /**
   * Collectors.toSet leaves three resource types, so each generator deletes all of its actions in
   * one call. The set's iteration order is not specified, so deletion order across types is not
   * fixed.
   */
  public void delete(final long entityId) {
    SYSTEM_RESOURCES.stream().map(ResourceAction::resourceType).collect(Collectors.toSet())
        .forEach(ra -> generators.get(ra).deleteSystem(entityId));
  }

}
