/*
 * Bean holding the terminal id a payment step works with; Lombok gives it a no-arg constructor,
 * accessors and value equality.
 */
package at.lorrorix.flowy.core.models.steps.properties.payment.sense.pac;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@EqualsAndHashCode
@NoArgsConstructor
@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
public class PaymentSensePacTerminalIdParameters implements Serializable {

    /**
     * A missing id fails validation, and so does one that is empty or only whitespace.
     */
    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    String terminalId;
}
