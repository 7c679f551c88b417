/*
 * Adds a required credential name to the inherited credential fields; equality and hash code
 * include the superclass fields too.
 */
package at.lorrorix.flowy.core.models.steps.properties.credential;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class UpdateCredentialFields extends CredentialFields {

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String credentialName;
}
