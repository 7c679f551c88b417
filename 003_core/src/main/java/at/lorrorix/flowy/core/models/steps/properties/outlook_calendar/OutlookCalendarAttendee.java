/*
 * One attendee of an Outlook event: the required address and name plus an optional type, each
 * given as a cache path or raw value.
 */
package at.lorrorix.flowy.core.models.steps.properties.outlook_calendar;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class OutlookCalendarAttendee implements Serializable {

    /**
     * Address and name must both be non-blank, so an attendee with an address alone fails
     * validation.
     */
    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String address;

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String name;

    /**
     * required, optional or resource; null leaves it to the server.
     */
    @Schema(description = "Supported: cache path, raw value.")
    private String type;

}
