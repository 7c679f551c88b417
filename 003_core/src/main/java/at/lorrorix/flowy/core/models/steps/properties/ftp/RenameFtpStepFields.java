/*
 * Serializable fields for an FTP rename step that validate only the source path, which may be a
 * raw path or a cache path.
 */
package at.lorrorix.flowy.core.models.steps.properties.ftp;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public final class RenameFtpStepFields implements Serializable {

    @NotNull
    @NotBlank
    @Pattern(regexp = "\\$\\.[\\w.]+|^((?!/\\./)(?!//).)*((?<!/\\.))$",
             message = "The 'oldPath' field must contain a valid path or a recognized cache path")
    @Schema(description = "Supported: cache path, raw value.")
    private String oldPath;
}
