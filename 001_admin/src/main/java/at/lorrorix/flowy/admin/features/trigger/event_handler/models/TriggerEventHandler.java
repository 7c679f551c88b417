/*
 * Read model for an event-handler trigger that adds the listened event type, the status and the
 * ids of the processes it listens to on top of the Trigger base state. Both constructors first
 * pass the entity to the matching Trigger constructor, then run the same init step, so both paths
 * fill the same fields.
 */
package at.lorrorix.flowy.admin.features.trigger.event_handler.models;

import at.lorrorix.flowy.admin.annotations.OrderExclude;
import at.lorrorix.flowy.admin.features.trigger.Trigger;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.TriggerEventHandlerEntity;
import at.lorrorix.flowy.core.enums.ListenEventStatus;
import at.lorrorix.flowy.core.enums.ListenEventType;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public class TriggerEventHandler extends Trigger {
    private ListenEventType listenType;
    private ListenEventStatus listenStatus;
    @OrderExclude
    private Set<Long> listenProcessIds;

    public TriggerEventHandler(final TriggerEventHandlerEntity entity) {
        super(entity);
        init(entity);
    }

    public TriggerEventHandler(final TriggerEventHandlerEntity entity, final List<ResourceRoleEntity> resourceRoleEntities) {
        super(entity, resourceRoleEntities);
        init(entity);
    }

    private void init(final TriggerEventHandlerEntity entity) {
        this.listenType = entity.getListenType();
        this.listenStatus = entity.getListenStatus();
        // Collecting into a set means a process linked twice appears once, and a handler with no
        // links gets an empty set.
        this.listenProcessIds = entity.getTriggerEventHandlerListenProcesses().stream()
                .map(pl -> pl.getListenProcess().getId())
                .collect(Collectors.toSet());
    }
}
