/*
 * Bean holding one access token string for a payment step; Lombok supplies a no-arg constructor,
 * accessors and value-based equals and hashCode.
 */
package at.lorrorix.flowy.core.models.steps.properties.payment.sense.connect;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * The access token of a payment, as returned by ACCESS_TOKEN.
 */
@EqualsAndHashCode
@NoArgsConstructor
@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
public class PaymentSenseConnectEParameters implements Serializable {

    /**
     * Rejects null, empty and whitespace-only tokens when the object is validated.
     */
    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    String accessToken;
}
