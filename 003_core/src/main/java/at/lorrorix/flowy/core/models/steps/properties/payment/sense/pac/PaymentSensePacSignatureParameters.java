/*
 * Extends the request-id parameters with a required accept-or-decline flag, so a step carries a
 * terminal id, a request id and a decision.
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
public final class PaymentSensePacSignatureParameters extends PaymentSensePacRequestIdParameters {

    @NotNull
    Boolean accepted;
}
