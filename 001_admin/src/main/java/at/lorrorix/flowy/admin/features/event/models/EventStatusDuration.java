package at.lorrorix.flowy.admin.features.event.models;

import at.lorrorix.flowy.core.enums.EventStatus;

import java.time.OffsetDateTime;
import java.time.ZoneId;

import lombok.Data;

/**
 * Average, maximum and minimum duration in seconds of one status on one day.
 */
@Data
public class EventStatusDuration {

    private final EventStatus status;
    private final String date;
    private final double average;
    private final double maxTime;
    private final double minTime;

    /**
     * Keeps only the day, as yyyy-MM-dd in the JVM default time zone, like EventState.
     */
    public EventStatusDuration(final EventStatus status, final OffsetDateTime date, final Double average, final Double maxTime,
            final Double minTime) {
        this.status = status;
        this.date = date.atZoneSameInstant(ZoneId.systemDefault()).toLocalDate().toString();
        this.average = average;
        this.maxTime = maxTime;
        this.minTime = minTime;
    }
}
