/*
 * Event-handler search filters added to the base trigger search. As a springdoc @ParameterObject,
 * its fields are documented as separate query parameters. Unset object filters stay null, and
 * listenAllProcesses defaults to false.
 */
package at.lorrorix.flowy.admin.features.trigger.event_handler.requests;

import at.lorrorix.flowy.admin.features.trigger.cron.requests.TriggerSearchRequest;
import at.lorrorix.flowy.core.enums.ListenEventStatus;
import at.lorrorix.flowy.core.enums.ListenEventType;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public class TriggerEventHandlerSearchRequest extends TriggerSearchRequest {
    private ListenEventType listenType;
    private ListenEventStatus listenStatus;
    private Long listenProcessId;
    private boolean listenAllProcesses;
}
