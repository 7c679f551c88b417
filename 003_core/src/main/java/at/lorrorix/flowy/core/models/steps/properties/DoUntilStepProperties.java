/*
 * Configures a do-until step: a non-blank query and a nested list of child steps, added to the
 * inherited script-engine settings, which equality also compares.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.components.ValidSteps;
import at.lorrorix.flowy.core.models.steps.ScriptEngineStepProperties;
import at.lorrorix.flowy.core.models.steps.Step;
import at.lorrorix.flowy.core.models.steps.StepProperties;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class DoUntilStepProperties extends ScriptEngineStepProperties {

    /**
     * The query must contain at least one non-whitespace character.
     */
    @NotBlank
    private String query;

    /**
     * The custom ValidSteps constraint also checks the child steps; a null list and an empty list
     * both fail.
     */
    @ValidSteps
    @NotNull
    @NotEmpty
    private List<Step<StepProperties>> steps;

}
