/*
 * Holds settings for a step that sends a list of messages to a Claude model. Each field carries
 * Bean Validation rules and an OpenAPI description, and Lombok equality also compares the
 * inherited target-object fields.
 */
package at.lorrorix.flowy.core.models.steps.properties.claude;

import at.lorrorix.flowy.core.enums.ScriptEngineType;
import at.lorrorix.flowy.core.models.steps.properties.TargetObjectProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Positive;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public final class ClaudeStepProperties extends TargetObjectProperties {

    /**
     * Has no constraint, so it may stay null.
     */
    private ScriptEngineType scriptEngine;

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String credentialName;

    @NotBlank
    @Schema(description = "Claude model to use (e.g., claude-3-opus-20240229, claude-3-sonnet-20240229, claude-3-haiku-20240307). Default: claude-3-haiku-20240307")
    private String model = "claude-3-haiku-20240307";

    @Positive
    @Schema(description = "Maximum number of tokens to generate. Default: 1024")
    private int maxTokens = 1024;

    /**
     * Both bounds are inclusive, so 0.0 and 1.0 both pass.
     */
    @DecimalMin("0.0")
    @DecimalMax("1.0")
    @Schema(description = "Temperature for randomness (0.0 to 1.0). Default: 1.0")
    private double temperature = 1.0;

    @Schema(description = "System prompt to set context for Claude")
    private String system;

    @NotEmpty
    @Valid
    private List<ClaudeMessage> messages;
}
