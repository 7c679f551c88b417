/*
 * Settings for creating an Outlook event, extending the calendar and user ids with subject, body,
 * times, attendees, reminder and recurrence. Body, start and end are required and validated in
 * depth.
 */
package at.lorrorix.flowy.core.models.steps.properties.outlook_calendar;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * The created event is stored at targetObject when one is named.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class OutlookCalendarCreateFields extends OutlookCalendarIdAndUserIdFields {

    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Target object is not valid path")
    private String targetObject;

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String subject;

    @Valid
    @NotNull
    private OutlookCalendarBody body;

    @Valid
    @NotNull
    private OutlookCalendarTime start;

    @Valid
    @NotNull
    private OutlookCalendarTime end;

    @Schema(description = "Supported: cache path, raw value.")
    private String location;

    /**
     * Defaults to an empty list, so omitting the key passes, but an explicit null does not.
     */
    @Valid
    @NotNull
    private List<OutlookCalendarAttendee> attendees = new ArrayList<>();

    /**
     * Held as text so it can be a cache path; nothing here checks that it is numeric.
     */
    @Schema(description = "Supported: cache path, raw value.")
    private String reminderMinutesBeforeStart;

    @Valid
    private OutlookCalendarRecurrence recurrence;

}
