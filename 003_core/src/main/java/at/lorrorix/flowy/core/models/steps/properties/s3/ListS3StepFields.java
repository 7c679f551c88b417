/*
 * Validated settings for an S3 list step, built on the shared S3 step fields.
 */
package at.lorrorix.flowy.core.models.steps.properties.s3;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class ListS3StepFields extends S3StepFields {

	/**
	 * Required here, and must be $. followed by word characters or dots, for example $.files.
	 */
	@NotNull
	@Pattern(regexp = "\\$\\.[\\w.]+", message = "Target object is not valid path")
	private String targetObject;

}
