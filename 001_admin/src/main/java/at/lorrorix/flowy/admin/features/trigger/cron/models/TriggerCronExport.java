/*
 * Export form of a cron trigger. The entity constructor fills it from stored data. The no-argument
 * constructor and setters let the same object be populated field by field.
 */
package at.lorrorix.flowy.admin.features.trigger.cron.models;

import at.lorrorix.flowy.admin.features.trigger.TriggerExport;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.TriggerCronEntity;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public final class TriggerCronExport extends TriggerExport {

    @NotEmpty
    private String triggerCondition;

    public TriggerCronExport(
        final TriggerCronEntity entity,
        final List<ResourceRoleEntity> resourceRoleEntities
    ) {
        super(entity, resourceRoleEntities);
        this.triggerCondition = entity.getTriggerCondition();
    }

}
