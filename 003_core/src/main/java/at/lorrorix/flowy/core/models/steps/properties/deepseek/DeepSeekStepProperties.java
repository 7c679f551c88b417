/*
 * Holds the validated settings for a DeepSeek chat-completion step, on top of the fields inherited
 * from TargetObjectProperties. Lombok generates the getters and setters, and equality also
 * compares the superclass fields. Bean Validation requires a credential name, a model and a
 * non-empty message list. The numeric sampling settings are nullable, and null passes their range
 * checks, so a step may leave any of them out.
 */
package at.lorrorix.flowy.core.models.steps.properties.deepseek;

import at.lorrorix.flowy.core.enums.ScriptEngineType;
import at.lorrorix.flowy.core.models.steps.properties.TargetObjectProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class DeepSeekStepProperties extends TargetObjectProperties {
    /**
     * Has no constraint, so it may be left null.
     */
    @Schema(description = "Script engine type for dynamic content generation")
    private ScriptEngineType scriptEngine;

    @NotBlank
    @Schema(description = "Credential name for DeepSeek API access. Supported: cache path, raw value.")
    private String credentialName;

    @NotBlank
    @Schema(description = "DeepSeek model to use for completion", defaultValue = "deepseek-chat")
    private String model = "deepseek-chat";

    @Valid
    @NotEmpty
    @Schema(description = "List of messages for the conversation")
    private List<DeepSeekMessage> messages;

    /**
     * Both bounds are inclusive, so 2.0 passes and 2.01 fails with the shared message.
     */
    @DecimalMin(value = "0.0", message = "Temperature must be between 0.0 and 2.0")
    @DecimalMax(value = "2.0", message = "Temperature must be between 0.0 and 2.0")
    @Schema(description = "Sampling temperature between 0.0 and 2.0")
    private Double temperature;

    @Min(value = 1, message = "Max tokens must be between 1 and 8192")
    @Max(value = 8192, message = "Max tokens must be between 1 and 8192")
    @Schema(description = "Maximum number of tokens to generate")
    private Integer maxTokens;

    @DecimalMin(value = "0.0", message = "Top P must be between 0.0 and 1.0")
    @DecimalMax(value = "1.0", message = "Top P must be between 0.0 and 1.0")
    @Schema(description = "Nucleus sampling parameter between 0.0 and 1.0")
    private Double topP;

    @DecimalMin(value = "-2.0", message = "Frequency penalty must be between -2.0 and 2.0")
    @DecimalMax(value = "2.0", message = "Frequency penalty must be between -2.0 and 2.0")
    @Schema(description = "Frequency penalty between -2.0 and 2.0")
    private Double frequencyPenalty;

    @DecimalMin(value = "-2.0", message = "Presence penalty must be between -2.0 and 2.0")
    @DecimalMax(value = "2.0", message = "Presence penalty must be between -2.0 and 2.0")
    @Schema(description = "Presence penalty between -2.0 and 2.0")
    private Double presencePenalty;
}
