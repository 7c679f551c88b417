/*
 * Describes a step that starts another process by name, synchronously by default, passing input
 * and output maps and optionally storing the child event id at a dollar path; Lombok generates
 * accessors and equality.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.enums.steps.ExecuteProcessAction;
import at.lorrorix.flowy.core.models.steps.StepProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Positive;

import java.util.Map;

import lombok.Data;

@Data
public final class ExecuteProcessStepProperties implements StepProperties {

	@NotBlank
	private String processName;

	private ExecuteProcessAction action = ExecuteProcessAction.SYNC;

	@Schema(description = "Supported: cache paths, raw values.")
	private Map<String, Object> input;

	@Schema(description = "Supported: cache paths, raw values.")
	private Map<String, Object> output;

	@Pattern(regexp = "\\$\\.[\\w.]+", message = "Child event id path is not valid path")
	private String childEventIdPath;

	/**
	 * Must be above zero, so the default 64 passes and 0 fails; as a short it cannot exceed 32767.
	 */
	@Positive
	private short priority = 64;

}
