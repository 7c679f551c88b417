/*
 * Per-day event count for one status, with the day held as an ISO date string.
 */
package at.lorrorix.flowy.admin.features.event.models;

import at.lorrorix.flowy.core.enums.EventStatus;

import java.time.OffsetDateTime;
import java.time.ZoneId;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class EventState {

    private final String processingStartOn;
    private final EventStatus status;
    private final long count;

    public EventState(final OffsetDateTime processingStartOn, final EventStatus status, final long count) {
        // Converts to the server's default zone before dropping the time, so which day an event
        // lands on depends on that zone; a null timestamp throws NullPointerException.
        this.processingStartOn = processingStartOn.atZoneSameInstant(ZoneId.systemDefault()).toLocalDate().toString();
        this.status = status;
        this.count = count;
    }
}
