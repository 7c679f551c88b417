/*
 * Binds a JWT step: a required, non-blank credential name and an optional payload map of cache
 * paths or raw values; equals and hashCode also cover inherited TargetObjectProperties state.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class JwtStepProperties extends TargetObjectProperties {

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String credentialName;

    @Schema(description = "Supported: cache paths, raw values.")
    private Map<String, String> payload;

}
