/*
 * Export form of a cron trigger. TriggerExport copies the shared trigger fields, and this class
 * adds the cron condition and the linked process name.
 */
package at.lorrorix.flowy.core.models.exports;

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

    private String processName;

    @NotEmpty
    private String triggerCondition;

    public TriggerCronExport(TriggerCronEntity entity, List<ResourceRoleEntity> resourceRoleEntities) {
        super(
                entity,
                resourceRoleEntities
        );

        triggerCondition = entity.getTriggerCondition();

        // Without a linked process, processName stays null rather than failing.
        if (entity.getProcess() != null) {
            processName = entity.getProcess().getName();
        }
    }

}
