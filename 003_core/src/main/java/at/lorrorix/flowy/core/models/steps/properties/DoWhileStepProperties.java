/*
 * Configures a do-while step with a non-blank query and nested child steps, on top of inherited
 * script-engine settings that equals and hashCode include.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.components.ValidSteps;
import at.lorrorix.flowy.core.models.steps.ScriptEngineStepProperties;
import at.lorrorix.flowy.core.models.steps.Step;
import at.lorrorix.flowy.core.models.steps.StepProperties;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class DoWhileStepProperties extends ScriptEngineStepProperties {

    @NotBlank
    private String query;

    /**
     * NotEmpty alone rejects both a null and an empty list, so at least one child step is
     * required.
     */
    @ValidSteps
    @NotEmpty
    private List<Step<StepProperties>> steps;

}
