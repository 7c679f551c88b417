/*
 * Request parameters for a telemetry count over one day; the day is required, so validation
 * rejects a request without it.
 */
package at.lorrorix.flowy.admin.features.telemetry.requests;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public final class TelemetryDailyCountRequest {

    @NotNull
    private LocalDate day;
}
