package at.lorrorix.flowy.core.models.steps;

import at.lorrorix.flowy.core.components.ValidSteps;

import jakarta.validation.constraints.NotEmpty;

import java.io.Serializable;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * A named block of steps, such as the try and finally blocks of a TRY_CATCH step.
 */
@Getter
@Setter
@EqualsAndHashCode
public class NamedSteps implements Serializable {

    private String name;

    @ValidSteps
    @NotEmpty
    private List<Step<StepProperties>> steps;

}
