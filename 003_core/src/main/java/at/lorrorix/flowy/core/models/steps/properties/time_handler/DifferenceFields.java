/*
 * Validated settings for a time-difference step: two input time paths and the result format.
 */
package at.lorrorix.flowy.core.models.steps.properties.time_handler;

import at.lorrorix.flowy.core.enums.steps.TimeDifferenceResultFormat;
import at.lorrorix.flowy.core.models.steps.properties.TargetObjectProperties;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class DifferenceFields extends TargetObjectProperties {

	/**
	 * Both time paths must be non-blank and start with $., for example $.order.created.
	 */
	@NotBlank
	@Pattern(regexp = "\\$\\.[\\w.]+", message = "Base time is not valid path")
	private String baseTime;

	@NotBlank
	@Pattern(regexp = "\\$\\.[\\w.]+", message = "Compare time is not valid path")
	private String compareTime;

	@NotNull
	private TimeDifferenceResultFormat format = TimeDifferenceResultFormat.TIME;

}
