/*
 * Paged telemetry request for one month, inheriting page and size from PageableRequest.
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
public final class TelemetryMonthlyRequest extends PageableRequest {

	@NotNull
	@Pattern(regexp = "\\d{4}-\\d{2}")
	private String month;
}
