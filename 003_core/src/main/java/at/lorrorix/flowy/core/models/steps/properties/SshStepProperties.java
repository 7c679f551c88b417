/*
 * Settings for an SSH step: the credential and the command are required, and the path for the
 * result is optional.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.models.steps.StepProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Positive;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public final class SshStepProperties implements StepProperties {

    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Target object is not valid path")
    private String targetObject;
    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String credentialName;
    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String command;
    @Positive
    private int timeout;
}
