/*
 * Serializable recurrence pattern whose fields are all required. Each field may be given as a
 * cache path or a raw value, as its schema description states.
 */
package at.lorrorix.flowy.core.models.steps.properties.outlook_calendar;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class OutlookCalendarRecurrencePattern implements Serializable {

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String type;

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String interval;

    /**
     * The field is typed as Object so it can hold either a path string or a list. Only non-null is
     * enforced.
     */
    @NotNull
    @Schema(description = "Supported: cache path, raw List<String> object.")
    private Object daysOfWeek;

}
