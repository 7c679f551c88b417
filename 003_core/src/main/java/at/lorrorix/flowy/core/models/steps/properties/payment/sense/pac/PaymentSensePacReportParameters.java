/*
 * Adds a required report type to the inherited terminal-id parameters, so validation rejects a
 * report step that names no report type. Equality also compares the superclass fields.
 */
package at.lorrorix.flowy.core.models.steps.properties.payment.sense.pac;

import jakarta.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class PaymentSensePacReportParameters extends PaymentSensePacTerminalIdParameters {

    @NotNull
    ReportType reportType;

    public enum ReportType {
        END_OF_DAY,
        BANKING,
        X_BALANCE,
        Z_BALANCE
    }
}
