package at.lorrorix.flowy.core.models.steps.properties.s3;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * With binary set, content names a cached file; otherwise it is read as text.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class CreateS3StepFields extends S3StepFields {

	@NotBlank
	@Schema(description = "Supported: cache path, raw value.")
	private String key;

	@NotNull
	@Schema(description = "Supported: cache path, raw value.")
	private String content;

	private boolean binary;
}
