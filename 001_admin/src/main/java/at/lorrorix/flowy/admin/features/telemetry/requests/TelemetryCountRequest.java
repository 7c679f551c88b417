/*
 * Request parameters for a telemetry count over an optional date range, both bounds may be absent.
 */
package at.lorrorix.flowy.admin.features.telemetry.requests;

import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public final class TelemetryCountRequest {

    private LocalDate dateFrom;

    private LocalDate dateTill;
}
