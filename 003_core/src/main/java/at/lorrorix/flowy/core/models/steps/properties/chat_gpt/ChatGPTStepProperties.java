/*
 * Configures a ChatGPT request with a stored credential name, a model and an ordered message list,
 * plus the inherited target-object settings.
 */
package at.lorrorix.flowy.core.models.steps.properties.chat_gpt;

import at.lorrorix.flowy.core.enums.ScriptEngineType;
import at.lorrorix.flowy.core.models.steps.properties.TargetObjectProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class ChatGPTStepProperties extends TargetObjectProperties {

    /**
     * No constraint, so it may be null.
     */
    private ScriptEngineType scriptEngine;

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String credentialName;

    @NotBlank
    @Schema(description = "OpenAI model to use, e.g. gpt-4o-mini.")
    private String model;

    @Valid
    @NotEmpty
    private List<ChatGPTMessage> messages;

}
