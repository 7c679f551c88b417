/*
 * Incoming event-handler trigger data on top of the shared TriggerRequest fields. Event type,
 * status and the set of listened process ids must each be present to pass @NotNull validation,
 * though the set may be empty.
 */
package at.lorrorix.flowy.admin.features.trigger.event_handler.requests;

import at.lorrorix.flowy.admin.features.trigger.TriggerRequest;
import at.lorrorix.flowy.core.enums.ListenEventStatus;
import at.lorrorix.flowy.core.enums.ListenEventType;

import jakarta.validation.constraints.NotNull;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class TriggerEventHandlerRequest extends TriggerRequest {
    @NotNull
    private ListenEventType listenType;

    @NotNull
    private ListenEventStatus listenStatus;

    @NotNull
    private Set<Long> listenProcessIds;
}
