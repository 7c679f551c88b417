/*
 * Filter set for listing events that adds trigger, process, instance, type and status criteria to
 * the inherited date range and ordering. None of these filters has a constraint, so each may be
 * left out.
 */
package at.lorrorix.flowy.admin.features.event.requests;

import at.lorrorix.flowy.admin.requests.SearchByDateAndOrderRequest;
import at.lorrorix.flowy.core.enums.EventStatus;
import at.lorrorix.flowy.core.enums.EventType;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public final class EventSearchRequest extends SearchByDateAndOrderRequest {

    private Long triggerId;
    private Long processId;
    private String instanceId;
    private EventType type;
    private EventStatus status;
}
