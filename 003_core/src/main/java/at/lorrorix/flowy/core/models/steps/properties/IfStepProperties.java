/*
 * Configures a conditional step: a non-blank query and a non-empty list of nested steps checked by
 * the custom step validator; equality also covers the inherited script-engine fields.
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

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public final class IfStepProperties extends ScriptEngineStepProperties {

	@NotBlank
	private String query;

	@ValidSteps
	@NotEmpty
	@NotNull
	private List<Step<StepProperties>> steps;

}
