/*
 * Event-id response for a triggered REST call that can also carry a response body of any type.
 */
package at.lorrorix.flowy.core.models;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public final class TriggerRestResponse extends EventIdResponse {

    private Object body;

    /**
     * Leaves the body null.
     */
    public TriggerRestResponse(long eventId) {
        super(eventId);
    }

    public TriggerRestResponse(long eventId, Object body) {
        super(eventId);
        this.body = body;
    }
}
