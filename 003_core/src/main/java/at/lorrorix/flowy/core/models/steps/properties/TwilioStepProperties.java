/*
 * Adds a sender and a recipient to the inherited message step settings, each given as a script or
 * a literal.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class TwilioStepProperties extends MessageStepProperties {

    @NotBlank
    @Schema(description = "Supported: scripting, raw value.")
    private String from;

    @NotBlank
    @Schema(description = "Supported: scripting, raw value.")
    private String to;

}
