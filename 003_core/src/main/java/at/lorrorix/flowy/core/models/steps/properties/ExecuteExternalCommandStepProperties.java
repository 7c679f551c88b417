/*
 * Holds the validated settings of a step that runs an external command, with dollar paths naming
 * where its code, errors and output go; Lombok generates accessors, equality and text form, and
 * equality also compares the inherited script-engine fields.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.models.steps.ScriptEngineStepProperties;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public final class ExecuteExternalCommandStepProperties extends ScriptEngineStepProperties {

	@NotBlank
	private String command;

	private String input;

	/**
	 * Accepts "$." followed by word characters or dots, such as "$.run.code"; a null value passes,
	 * so each of these paths stays optional.
	 */
	@Pattern(regexp = "\\$\\.[\\w.]+", message = "Result code is not valid path")
	private String resultCode;

	@Pattern(regexp = "\\$\\.[\\w.]+", message = "Result errors is not valid path")
	private String resultErrors;

	@Pattern(regexp = "\\$\\.[\\w.]+", message = "Target object is not valid path")
	private String targetObject;

	@Min(500)
	private long timeout = 60000;

}
