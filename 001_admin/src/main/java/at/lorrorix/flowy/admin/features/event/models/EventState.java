package at.lorrorix.flowy.admin.features.event.models;

import at.lorrorix.flowy.core.enums.EventStatus;

import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class EventState {

    private final String processingStartOn;
    private final EventStatus status;
    private final long count;

    /**
     * Keeps only the day, as yyyy-MM-dd in the JVM default time zone; a null date throws
     * NullPointerException.
     */
    public EventState(final Date processingStartOn, final EventStatus status, final long count) {
        this.processingStartOn = new SimpleDateFormat("yyyy-MM-dd").format(processingStartOn);
        this.status = status;
        this.count = count;
    }
}
