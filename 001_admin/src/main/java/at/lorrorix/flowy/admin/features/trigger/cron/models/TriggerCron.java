/*
 * Builds the admin view of a cron trigger from its stored entity. The base class is filled from
 * the entity, optionally together with resource-role entities, and then the trigger condition is
 * copied in.
 */
package at.lorrorix.flowy.admin.features.trigger.cron.models;

import at.lorrorix.flowy.admin.features.trigger.Trigger;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.TriggerCronEntity;

import java.util.List;

import lombok.Getter;

@Getter
public final class TriggerCron extends Trigger {

    private String triggerCondition;

    public TriggerCron(final TriggerCronEntity triggerCronEntity) {
        super(triggerCronEntity);
        this.init(triggerCronEntity);
    }

    public TriggerCron(
        final TriggerCronEntity entity,
        final List<ResourceRoleEntity> resourceRoleEntities
    ) {
        super(entity, resourceRoleEntities);
        this.init(entity);
    }

    /**
     * Both constructors call this after super returns, so the condition is copied the same way on
     * either path.
     */
    private void init(final TriggerCronEntity entity) {
        this.triggerCondition = entity.getTriggerCondition();
    }

}
