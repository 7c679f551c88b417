/*
 * One chat message: a required role and non-blank content that may be a script or a literal.
 */
package at.lorrorix.flowy.core.models.steps.properties.chat_gpt;

import at.lorrorix.flowy.core.enums.steps.ChatGPTRole;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Equality compares role and content, so two messages with the same values are equal.
 */
@Getter
@Setter
@EqualsAndHashCode
public final class ChatGPTMessage implements Serializable {

    @NotNull
    private ChatGPTRole role;

    @NotBlank
    @Schema(description = "Supported: scripting, raw value.")
    private String content;

}
