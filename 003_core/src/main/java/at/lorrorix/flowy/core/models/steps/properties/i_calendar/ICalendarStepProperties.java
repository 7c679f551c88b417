/*
 * Collects the fields needed to build one calendar event, each text value given as a cache path or
 * a literal. Organizer, summary, start and end must be non-blank; alarm and recurrence are
 * optional but validated when present.
 */
package at.lorrorix.flowy.core.models.steps.properties.i_calendar;

import at.lorrorix.flowy.core.models.steps.properties.TargetObjectProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Builds one iCalendar event; the text is stored at targetObject. Start and end times resolve to
 * ISO-8601 instants such as 2024-05-01T10:00:00Z.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public final class ICalendarStepProperties extends TargetObjectProperties {

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String organizer;

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String summary;

    /**
     * Optional text with no constraint.
     */
    @Schema(description = "Supported: cache path, raw value.")
    private String description;

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String startTime;

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String endTime;

    @Valid
    @NotNull
    private List<ICalendarParticipant> participants = new ArrayList<>();

    @Valid
    private ICalendarAlarm alarm;

    @Valid
    private ICalendarRecurrence recurrence;

    @Schema(description = "Supported: cache path, raw value.")
    private String status;

    @Schema(description = "Supported: cache path, raw value.")
    private String url;

    @Schema(description = "Supported: cache path, raw value.")
    private String location;

}
