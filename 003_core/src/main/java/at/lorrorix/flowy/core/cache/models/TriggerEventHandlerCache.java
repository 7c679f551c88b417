/*
 * Caches an event-handler trigger. To the shared TriggerCache fields it adds the event type and
 * status it listens for, the ids of the processes it listens to, a listen start date and its own
 * process id. Either constructor fills every field of this class; the entity constructor flattens
 * the instance rows and the listen-process join rows into id sets.
 */
package at.lorrorix.flowy.core.cache.models;

import at.lorrorix.flowy.core.entities.TriggerEventHandlerEntity;
import at.lorrorix.flowy.core.entities.TriggerInstanceEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ListenEventStatus;
import at.lorrorix.flowy.core.enums.ListenEventType;

import java.time.OffsetDateTime;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.springframework.lang.NonNull;

@Setter
@Getter
@EqualsAndHashCode(callSuper = true)
public final class TriggerEventHandlerCache extends TriggerCache {

    private Long processId;
    private final ListenEventType listenType;
    private final ListenEventStatus listenStatus;
    private final Set<Long> listenProcessIds;
    private final OffsetDateTime listenStartDate;

    public TriggerEventHandlerCache(final long id, final OffsetDateTime modifiedOn, final String name, final ActiveStatus status,
                                    final String comment, final Long processId, final short priority, final Set<String> instanceIds,
                                    final ListenEventType listenType, final ListenEventStatus listenStatus,
                                    final Set<Long> listenProcessIds, final OffsetDateTime listenStartDate) {
        super(id, modifiedOn, name, status, comment, priority, instanceIds);
        this.listenType = listenType;
        this.listenStatus = listenStatus;
        this.listenProcessIds = listenProcessIds;
        this.listenStartDate = listenStartDate;
        this.processId = processId;
    }

    public TriggerEventHandlerCache(@NonNull final TriggerEventHandlerEntity triggerEventHandlerEntity) {
        // Collectors.toSet drops duplicate instance ids, so two instance rows with id "a" give a
        // one-element set; the instances collection must be non-null.
        super(triggerEventHandlerEntity.getId(), triggerEventHandlerEntity.getModifiedOn(), triggerEventHandlerEntity.getName(), triggerEventHandlerEntity.getStatus(), triggerEventHandlerEntity.getComment(), triggerEventHandlerEntity.getPriority(),
          triggerEventHandlerEntity.getInstances().stream().map(TriggerInstanceEntity::getInstanceId).collect(Collectors.toSet()));
        this.listenType = triggerEventHandlerEntity.getListenType();
        this.listenStatus = triggerEventHandlerEntity.getListenStatus();
        // Each join row adds its listen process's id, so every row must reference a process; rows
        // pointing at processes 7, 7 and 9 collapse to {7, 9}.
        this.listenProcessIds = triggerEventHandlerEntity.getTriggerEventHandlerListenProcesses().stream().map(lp -> lp.getListenProcess().getId()).collect(Collectors.toSet());
        this.listenStartDate = triggerEventHandlerEntity.getListenStartDate();
        // A missing process maps to null instead of failing on getId().
        this.processId = triggerEventHandlerEntity.getProcess() == null ? null : triggerEventHandlerEntity.getProcess().getId();
    }



}
