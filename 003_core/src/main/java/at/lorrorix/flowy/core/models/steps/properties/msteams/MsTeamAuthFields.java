/*
 * Holds a token lifetime in seconds as a serializable bean; Lombok generates the accessors and
 * value equality.
 */
package at.lorrorix.flowy.core.models.steps.properties.msteams;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class MsTeamAuthFields implements Serializable {

    /**
     * The default equals the upper bound, so an unset value still passes validation.
     */
    @Min(value = 1)
    @Max(value = 3599)
    private int expiresIn = 3599;

}
