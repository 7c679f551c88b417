/*
 * Holds a token lifetime in seconds as a serializable bean; Lombok generates the accessors and
 * value equality.
 */
package at.lorrorix.flowy.core.models.steps.properties.outlook_calendar;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class OutlookCalendarAuthFields implements Serializable {

    /**
     * The default sits at the maximum, so an unset value passes validation. The allowed range is 1
     * to 3599.
     */
    @Min(value = 1)
    @Max(value = 3599)
    private int expiresIn = 3599;

}
