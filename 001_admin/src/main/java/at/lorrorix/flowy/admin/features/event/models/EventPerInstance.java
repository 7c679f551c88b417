package at.lorrorix.flowy.admin.features.event.models;

import java.time.OffsetDateTime;
import java.time.ZoneId;

import lombok.Data;

/**
 * Event count of one day on one receiving instance.
 */
@Data
public class EventPerInstance {

    private final String date;
    private final String instanceId;
    private final long count;

    /**
     * Keeps only the day, as yyyy-MM-dd in the JVM default time zone, like EventState.
     */
    public EventPerInstance(final OffsetDateTime date, final String instanceId, final long count) {
        this.date = date.atZoneSameInstant(ZoneId.systemDefault()).toLocalDate().toString();
        this.instanceId = instanceId;
        this.count = count;
    }
}
