/*
 * Holds only a required credential name, given as a cache path or raw value, and is serializable.
 */
package at.lorrorix.flowy.core.models.steps.properties.credential;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.io.Serializable;

import lombok.Data;

@Data
public class CredentialNameFields implements Serializable {

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String credentialName;
}
