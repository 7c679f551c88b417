/*
 * Abstract serializable base for S3 step settings; subclass equality also compares these fields.
 */
package at.lorrorix.flowy.core.models.steps.properties.s3;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Pattern;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public abstract class S3StepFields implements Serializable {

	@Schema(description = "Supported: cache path, raw value.")
	private String path;

	@Pattern(regexp = "\\$\\.[\\w.]+", message = "Target object is not valid path")
	private String targetObject;

}
