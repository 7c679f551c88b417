/*
 * List parameters that add a result path to the inherited calendar and user identifiers.
 */
package at.lorrorix.flowy.core.models.steps.properties.outlook_calendar;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class OutlookCalendarListFields extends OutlookCalendarIdAndUserIdFields {

    @NotNull
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Target object is not valid path")
    private String targetObject;

}
