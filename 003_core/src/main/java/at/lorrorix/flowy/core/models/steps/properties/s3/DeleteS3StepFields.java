/*
 * Input of an S3 delete step: the inherited S3 fields plus a key that must not be blank.
 */
package at.lorrorix.flowy.core.models.steps.properties.s3;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class DeleteS3StepFields extends S3StepFields {

	@NotBlank
	@Schema(description = "Supported: cache path, raw value.")
	private String key;
}
