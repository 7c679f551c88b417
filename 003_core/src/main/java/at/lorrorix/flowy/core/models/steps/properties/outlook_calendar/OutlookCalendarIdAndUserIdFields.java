/*
 * Base fields for Outlook calendar settings: the user whose calendar is used and, optionally, a
 * calendar id.
 */
package at.lorrorix.flowy.core.models.steps.properties.outlook_calendar;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * A null calendar id means the user's default calendar.
 */
@Getter
@Setter
@EqualsAndHashCode
public class OutlookCalendarIdAndUserIdFields implements Serializable {

    @Schema(description = "Supported: cache path, raw value.")
    private String calendarId;

    /**
     * Required; subclasses such as OutlookCalendarCreateFields inherit this check.
     */
    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String userId;

}
