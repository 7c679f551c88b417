package at.lorrorix.flowy.core.models.credentials.values;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * PaymentSense PAC credential values.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class PaymentSensePacCredentialValues implements Serializable {

    /**
     * Host URL used to reach the PaymentSense POS device.
     */
    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String hostUrl;

    /**
     * POS account username.
     */
    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String username;

    /**
     * API key used to authenticate against the POS device.
     */
    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String apiKey;

    /**
     * Software house identifier.
     */
    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String softwareHouseId;

    /**
     * Installer identifier.
     */
    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String installerId;

}
