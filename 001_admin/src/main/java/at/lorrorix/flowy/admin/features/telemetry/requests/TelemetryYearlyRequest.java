/*
 * Paged telemetry request for one year, inheriting page and size from PageableRequest.
 */
package at.lorrorix.flowy.admin.features.telemetry.requests;

import at.lorrorix.flowy.admin.requests.PageableRequest;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public final class TelemetryYearlyRequest extends PageableRequest {

	/**
	 * The year stays a String; callers must parse it themselves.
	 */
	@NotNull
	@Pattern(regexp = "\\d{4}")
	private String year;
}
