package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.components.ValidSteps;
import at.lorrorix.flowy.core.models.steps.Step;
import at.lorrorix.flowy.core.models.steps.StepProperties;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.io.Serializable;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * One branch of a SWITCH step: a script condition, or ELSE, and the steps it runs.
 */
@Getter
@Setter
@EqualsAndHashCode
public final class SwitchCondition implements Serializable {

    @NotBlank
    private String query;

    @ValidSteps
    @NotEmpty
    private List<Step<StepProperties>> steps;

}
