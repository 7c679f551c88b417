/*
 * Paged telemetry request over an optional date range; either bound may be null.
 */
package at.lorrorix.flowy.admin.features.telemetry.requests;

import at.lorrorix.flowy.admin.requests.PageableRequest;

import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;
import org.springframework.format.annotation.DateTimeFormat;

@Getter
@Setter
@ParameterObject
public final class TelemetryRequest extends PageableRequest {

	/**
	 * Both bounds are parsed as ISO dates; whether the range is inclusive is left to the code that
	 * reads them.
	 */
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
	private LocalDate dateFrom;

	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
	private LocalDate dateTill;
}
