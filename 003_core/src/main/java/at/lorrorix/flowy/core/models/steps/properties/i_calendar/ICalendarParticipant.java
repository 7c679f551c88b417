/*
 * Name and email of one attendee, each a cache path or a literal.
 */
package at.lorrorix.flowy.core.models.steps.properties.i_calendar;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.io.Serializable;

import lombok.Data;

/**
 * An attendee of the event.
 */
@Data
public class ICalendarParticipant implements Serializable {

    /**
     * Only email is required; a null name passes validation.
     */
    @Schema(description = "Supported: cache path, raw value.")
    private String name;

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String email;

}
