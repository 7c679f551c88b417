/*
 * Export form of an event handler trigger. TriggerExport copies the shared trigger fields, then
 * this class adds the listened event type and status, the start date, the names of the watched
 * processes and the linked process name.
 */
package at.lorrorix.flowy.core.models.exports;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.TriggerEventHandlerEntity;
import at.lorrorix.flowy.core.enums.ListenEventStatus;
import at.lorrorix.flowy.core.enums.ListenEventType;

import jakarta.validation.constraints.NotNull;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.lang.NonNull;

@Getter
@Setter
@NoArgsConstructor
public final class TriggerEventHandlerExport extends TriggerExport {

    private String processName;

    @NotNull
    private ListenEventType listenType;

    @NotNull
    private ListenEventStatus listenStatus;

    @NotNull
    private Set<String> listenProcessNames;

    @NotNull
    private OffsetDateTime listenStartDate;

    public TriggerEventHandlerExport(
        final @NonNull TriggerEventHandlerEntity entity,
        final @NonNull List<ResourceRoleEntity> resourceRoleEntities
    ) {
        super(
                entity,
                resourceRoleEntities
        );
        listenType = entity.getListenType();
        listenStatus = entity.getListenStatus();
        // Each listen link is reduced to its process name and collected into a set. So links to
        // two processes both named "a" give just {"a"}. Every link must have a listen process, or
        // this throws NullPointerException.
        listenProcessNames = entity.getTriggerEventHandlerListenProcesses().stream().map(lp -> lp.getListenProcess().getName()).collect(Collectors.toSet());
        listenStartDate = entity.getListenStartDate();

        if (entity.getProcess() != null) {
            processName = entity.getProcess().getName();
        }
    }

}
