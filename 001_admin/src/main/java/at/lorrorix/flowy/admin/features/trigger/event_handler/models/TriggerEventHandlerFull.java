/*
 * Extends the event-handler read model with the listen start date, which the base constructors do
 * not copy, and offers only the constructor that takes resource roles.
 */
package at.lorrorix.flowy.admin.features.trigger.event_handler.models;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.TriggerEventHandlerEntity;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Getter;

@Getter
public final class TriggerEventHandlerFull extends TriggerEventHandler {
    private final OffsetDateTime listenStartDate;

    public TriggerEventHandlerFull(final TriggerEventHandlerEntity entity, final List<ResourceRoleEntity> resourceRoleEntities) {
        super(entity, resourceRoleEntities);
        this.listenStartDate = entity.getListenStartDate();
    }
}
