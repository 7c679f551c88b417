/*
 * Holds a cached snapshot of a cron trigger: the shared trigger fields go to TriggerCache, and
 * this class adds the trigger condition and the owning process id. It can be built from raw values
 * or from a TriggerCronEntity, whose instance rows are reduced to a set of distinct instance ids.
 */
package at.lorrorix.flowy.core.cache.models;

import at.lorrorix.flowy.core.entities.TriggerCronEntity;
import at.lorrorix.flowy.core.entities.TriggerInstanceEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;

import java.time.OffsetDateTime;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@EqualsAndHashCode(callSuper = true)
public final class TriggerCronCache extends TriggerCache {

  /**
   * Only mutable field; since equals and hashCode include it, changing it changes the hash, so
   * don't set it while the object sits in a hash-based collection.
   */
  @Getter
  @Setter
  private Long processId;

  @Getter
  private final String triggerCondition;

  public TriggerCronCache(final long id, final OffsetDateTime modifiedOn, final String name, final ActiveStatus status, final String comment, final Long processId, final short priority, final Set<String> instanceIds, final String triggerCondition) {
    super(id, modifiedOn, name, status, comment, priority, instanceIds);
    this.triggerCondition = triggerCondition;
    this.processId = processId;
  }

  public TriggerCronCache(TriggerCronEntity triggerCronEntity) {
    super(triggerCronEntity.getId(), triggerCronEntity.getModifiedOn(), triggerCronEntity.getName(), triggerCronEntity.getStatus(), triggerCronEntity.getComment(), triggerCronEntity.getPriority(),
      triggerCronEntity.getInstances().stream().map(TriggerInstanceEntity::getInstanceId).collect(Collectors.toSet()));
    this.triggerCondition = triggerCronEntity.getTriggerCondition();
    // A missing process maps to null instead of failing on getId().
    this.processId = triggerCronEntity.getProcess() == null ? null : triggerCronEntity.getProcess().getId();
  }



}
