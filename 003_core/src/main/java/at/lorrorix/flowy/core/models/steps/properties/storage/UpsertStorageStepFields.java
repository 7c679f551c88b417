package at.lorrorix.flowy.core.models.steps.properties.storage;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public final class UpsertStorageStepFields implements Serializable {

	@NotBlank
	@Schema(description = "Supported: scripting, raw value.")
	private String value;

	/**
	 * Script giving the lifetime in seconds; null keeps the value without expiry.
	 */
	@Schema(description = "Supported: scripting, raw value.")
	private String expiresIn;
}
