package at.lorrorix.flowy.core.models.steps.properties.outlook_calendar;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Dates as yyyy-MM-dd; without an end date the series has no end.
 */
@Getter
@Setter
@EqualsAndHashCode
public class OutlookCalendarRecurrenceRange implements Serializable {

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String startDate;

    @Schema(description = "Supported: cache path, raw value.")
    private String endDate;

}
