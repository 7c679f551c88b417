package at.lorrorix.flowy.core.models.credentials.values;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * PaymentSense ConnectE credential values.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class PaymentSenseConnectECredentialValues implements Serializable {

    /**
     * Host URL used to reach the PaymentSense POS device.
     */
    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String hostUrl;

    /**
     * JSON Web Token used to authenticate against the POS device.
     */
    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String jwt;

    /**
     * Merchant URL.
     */
    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String merchantUrl;

}
