/*
 * Configures a loop step: a non-blank query plus a non-empty list of nested steps checked by the
 * custom step validator, with a required dollar path for the current record.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.components.ValidSteps;
import at.lorrorix.flowy.core.models.steps.Step;
import at.lorrorix.flowy.core.models.steps.StepProperties;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.util.List;

import lombok.Data;

@Data
public final class ForeachStepProperties implements StepProperties {

	@NotBlank
	private String query;

	@ValidSteps
	@NotNull
	@NotEmpty
	private List<Step<StepProperties>> steps;

	/**
	 * Must be non-blank and also match "$." followed by word characters or dots, such as "$.item".
	 */
	@NotBlank
	@Pattern(regexp = "\\$\\.[\\w.]+", message = "Record name is not valid path")
	private String recordName;

}
