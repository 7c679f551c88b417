/*
 * Adds a required request id to the inherited terminal-id parameters. The class is non-final
 * because the signature and start-transaction parameter classes extend it.
 */
package at.lorrorix.flowy.core.models.steps.properties.payment.sense.pac;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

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
public class PaymentSensePacRequestIdParameters extends PaymentSensePacTerminalIdParameters {

    /**
     * Null or whitespace-only ids fail validation, and the string is stored as given.
     */
    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    String requestId;
}
