/*
 * Recurrence definition made of a pattern and a range, both mandatory and both validated in depth.
 */
package at.lorrorix.flowy.core.models.steps.properties.outlook_calendar;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class OutlookCalendarRecurrence implements Serializable {

    @Valid
    @NotNull
    private OutlookCalendarRecurrencePattern pattern;

    @Valid
    @NotNull
    private OutlookCalendarRecurrenceRange range;

}
