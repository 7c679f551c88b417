/*
 * Holds a trigger's shared fields in export form, for concrete trigger types to extend. The
 * constructor hands the name and role entities to the parent, records the linked process by name
 * rather than by id, and turns the instance links into a set of instance ids; the no-args
 * constructor and setters let the object be filled field by field instead.
 */
package at.lorrorix.flowy.admin.features.trigger;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.TriggerBase;
import at.lorrorix.flowy.core.entities.TriggerInstanceEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.models.ResourceExport;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public abstract class TriggerExport extends ResourceExport {
  private String processName;
  @NotNull
  private ActiveStatus status;
  private Boolean isGdprRelevant;
  private String comment;
  private short priority;
  private Set<String> instanceIds;

  protected TriggerExport(
    final TriggerBase triggerBase,
    final List<ResourceRoleEntity> resourceRoleEntities) {
    super(triggerBase.getName(), resourceRoleEntities);
    if (triggerBase.getProcess() != null) {
      this.processName = triggerBase.getProcess().getName();
    }
    this.status = triggerBase.getStatus();
    this.isGdprRelevant = triggerBase.getIsGdprRelevant();
    this.comment = triggerBase.getComment();
    this.priority = triggerBase.getPriority();
    // Duplicate instance ids collapse into one set entry.
    this.instanceIds = triggerBase.getInstances().stream()
      .map(TriggerInstanceEntity::getInstanceId)
      .collect(Collectors.toSet());
  }
}
