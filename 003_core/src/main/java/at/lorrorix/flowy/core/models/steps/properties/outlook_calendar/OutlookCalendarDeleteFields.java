/*
 * Delete-event parameters: the inherited calendar and user identifiers plus a required, non-blank
 * event id. Equality includes the superclass fields.
 */
package at.lorrorix.flowy.core.models.steps.properties.outlook_calendar;

import jakarta.validation.constraints.NotBlank;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class OutlookCalendarDeleteFields extends OutlookCalendarIdAndUserIdFields {

    @NotBlank
    private String eventId;

}
