package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.enums.SecurityMethod;
import at.lorrorix.flowy.core.enums.steps.SecurityAction;
import at.lorrorix.flowy.core.models.steps.StepProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Encrypts, decrypts or signs cache values with the passphrase of a SECURITY credential.
 */
@Getter
@Setter
@EqualsAndHashCode
public final class SecurityStepProperties implements StepProperties {

    @NotNull
    private SecurityAction action;

    @NotNull
    private SecurityMethod method = SecurityMethod.AES;

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String credentialName;

    /**
     * Target path to source path; each source value is processed and stored at its target.
     */
    @NotEmpty
    @Schema(description = "Target cache path: source cache path.")
    private Map<String, String> variables;

}
