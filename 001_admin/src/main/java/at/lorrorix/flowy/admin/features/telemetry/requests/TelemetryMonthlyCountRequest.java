/*
 * Request parameters for a telemetry count over one month, given as text rather than a date type.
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
public final class TelemetryMonthlyCountRequest {

    /**
     * The pattern checks only four digits, a hyphen and two digits, so a month number of 13 still
     * passes validation.
     */
    @NotNull
    @Pattern(regexp = "\\d{4}-\\d{2}")
    private String month;
}
