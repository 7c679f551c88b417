/*
 * Paged telemetry request for one required day, inheriting page and size from PageableRequest.
 */
package at.lorrorix.flowy.admin.features.telemetry.requests;

import at.lorrorix.flowy.admin.requests.PageableRequest;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;
import org.springframework.format.annotation.DateTimeFormat;

@Getter
@Setter
@ParameterObject
public final class TelemetryDailyRequest extends PageableRequest {

	@NotNull
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
	private LocalDate day;
}
