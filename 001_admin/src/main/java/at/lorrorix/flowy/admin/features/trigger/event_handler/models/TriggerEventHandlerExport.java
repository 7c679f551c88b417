/*
 * Export form of an event-handler trigger, built from the entity and its resource roles, with
 * @NotNull validation on each added field. Unlike the read model, it identifies listened processes
 * by name instead of id and also carries the listen start date. The no-args constructor and the
 * setters let it be filled field by field.
 */
package at.lorrorix.flowy.admin.features.trigger.event_handler.models;

import at.lorrorix.flowy.admin.features.trigger.TriggerExport;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.TriggerEventHandlerEntity;
import at.lorrorix.flowy.core.enums.ListenEventStatus;
import at.lorrorix.flowy.core.enums.ListenEventType;

import jakarta.validation.constraints.NotNull;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.lang.NonNull;

import static java.util.stream.Collectors.toSet;

@Getter
@Setter
@NoArgsConstructor
public final class TriggerEventHandlerExport extends TriggerExport {
    @NotNull
    private ListenEventType listenType;

    @NotNull
    private ListenEventStatus listenStatus;

    @NotNull
    private Set<String> listenProcessNames;

    @NotNull
    private OffsetDateTime listenStartDate;

    public TriggerEventHandlerExport(@NonNull final TriggerEventHandlerEntity entity,
                                     @NonNull final List<ResourceRoleEntity> resourceRoleEntities) {
        super(entity, resourceRoleEntities);

        this.listenType = entity.getListenType();
        this.listenStatus = entity.getListenStatus();
        // Names go into a set, so two listened processes that share a name such as "A" end up as
        // one entry.
        this.listenProcessNames = entity.getTriggerEventHandlerListenProcesses().stream()
                .map(lp -> lp.getListenProcess().getName())
                .collect(toSet());
        this.listenStartDate = entity.getListenStartDate();
    }
}
