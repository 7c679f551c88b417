/*
 * Holds an alarm's time and description, each given as a cache path or a raw value string.
 */
package at.lorrorix.flowy.core.models.steps.properties.i_calendar;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.io.Serializable;

import lombok.Data;

@Data
public class ICalendarAlarm implements Serializable {

    /**
     * The alarm time must not be blank, while the description below has no such check.
     */
    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String alarmTime;

    @Schema(description = "Supported: cache path, raw value.")
    private String alarmDescription;

}
