/*
 * Update parameters: every field inherited from the create-fields superclass, plus a required,
 * non-blank id naming the event. Equality includes the inherited fields.
 */
package at.lorrorix.flowy.core.models.steps.properties.outlook_calendar;

import jakarta.validation.constraints.NotBlank;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class OutlookCalendarUpdateFields extends OutlookCalendarCreateFields {

    @NotBlank
    private String eventId;

}
