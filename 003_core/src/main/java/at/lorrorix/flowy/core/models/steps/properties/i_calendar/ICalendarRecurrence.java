/*
 * Holds a recurrence frequency and its interval as strings, each given as a cache path or a raw
 * value.
 */
package at.lorrorix.flowy.core.models.steps.properties.i_calendar;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.io.Serializable;

import lombok.Data;

@Data
public class ICalendarRecurrence implements Serializable {

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String frequency;

    /**
     * This is a string rather than a number because it may hold a cache path, and it must be
     * non-blank like the frequency.
     */
    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String frequencyInterval;

}
