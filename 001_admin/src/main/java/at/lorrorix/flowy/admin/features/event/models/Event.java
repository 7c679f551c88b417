/*
 * Read-only summary view of an event entity for the admin API. The copy constructor takes each
 * scalar field straight from the entity and reduces its process reference to an id, while the
 * all-args constructor builds the same view from separate values. Lombok generates one getter per
 * field.
 */
package at.lorrorix.flowy.admin.features.event.models;

import at.lorrorix.flowy.admin.annotations.OrderExclude;
import at.lorrorix.flowy.core.entities.EventEntity;
import at.lorrorix.flowy.core.enums.EventStatus;
import at.lorrorix.flowy.core.enums.EventType;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Event {

    private final Long id;

    @OrderExclude
    private final Long processId;
    private final String instanceId;
    private final OffsetDateTime processingStartOn;
    private final OffsetDateTime createdOn;
    private final OffsetDateTime modifiedOn;
    private final Long threadId;
    private final Long triggerId;
    private final EventType type;
    private final EventStatus status;

    /**
     * Copies the values once at construction, so later changes to the entity's fields do not show
     * up in this object.
     */
    public Event(final EventEntity eventEntity) {

        id = eventEntity.getId();
        // Only the process id is kept; an entity without a process yields a null process id.
        processId = eventEntity.getProcess() != null ? eventEntity.getProcess().getId() : null;
        instanceId = eventEntity.getInstanceId();
        processingStartOn = eventEntity.getProcessingStartOn();
        createdOn = eventEntity.getCreatedOn();
        modifiedOn = eventEntity.getModifiedOn();
        threadId = eventEntity.getThreadId();
        triggerId = eventEntity.getTriggerId();
        type = eventEntity.getType();
        status = eventEntity.getStatus();
    }
}
