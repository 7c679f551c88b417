/*
 * Request parameters for a telemetry count over one year, given as a four-digit string.
 */
package at.lorrorix.flowy.admin.features.telemetry.requests;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public final class TelemetryYearlyCountRequest {

    /**
     * Only the digit count is checked, so any four digits pass, including 0000.
     */
    @NotNull
    @Pattern(regexp = "\\d{4}")
    private String year;
}
