/*
 * Builds the read-only admin view of a trigger from its persisted base entity, for concrete
 * trigger types to extend. Both constructors pass the entity to the parent and then copy the
 * shared trigger fields through init, replacing the linked process with its id and the instance
 * links with their instance ids.
 */
package at.lorrorix.flowy.admin.features.trigger;

import at.lorrorix.flowy.admin.annotations.OrderExclude;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.TriggerBase;
import at.lorrorix.flowy.core.entities.TriggerInstanceEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.models.BaseResource;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public abstract class Trigger extends BaseResource {
  @OrderExclude
  private Long processId;
  private ActiveStatus status;
  @OrderExclude
  private Boolean isGdprRelevant;
  private String comment;
  @OrderExclude
  private short priority;
  @OrderExclude
  private Set<String> instanceIds;

  protected Trigger(
    final TriggerBase triggerBase,
    final List<ResourceRoleEntity> resourceRoleEntities) {
    super(triggerBase, resourceRoleEntities);
    init(triggerBase);
  }

  protected Trigger(final TriggerBase triggerBase) {
    super(triggerBase);
    init(triggerBase);
  }

  /**
   * Shared by both constructors so each copies the same fields; getInstances() must not be null,
   * since it is streamed.
   */
  private void init(final TriggerBase triggerBase) {
    // Without a process, processId stays null.
    if (triggerBase.getProcess() != null) {
      this.processId = triggerBase.getProcess().getId();
    }
    this.status = triggerBase.getStatus();
    this.isGdprRelevant = triggerBase.getIsGdprRelevant();
    this.comment = triggerBase.getComment();
    this.priority = triggerBase.getPriority();
    this.instanceIds = triggerBase.getInstances().stream()
      .map(TriggerInstanceEntity::getInstanceId)
      .collect(Collectors.toSet());
  }
}
