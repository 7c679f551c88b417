/*
 * Date-range search that also requires an event status; validation rejects any request without
 * one.
 */
package at.lorrorix.flowy.admin.features.event.requests;

import at.lorrorix.flowy.admin.requests.SearchByDateRequest;
import at.lorrorix.flowy.core.enums.EventStatus;

import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EventSearchByStatusRequest extends SearchByDateRequest {

    @NotNull
    private EventStatus status;
}
