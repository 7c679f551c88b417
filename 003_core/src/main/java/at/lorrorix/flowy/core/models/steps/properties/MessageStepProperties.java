package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.models.steps.ScriptEngineStepProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Common part of the steps that send a text message (SLACK, TWILIO): an inline message script, or
 * else a text template rendered with variables.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public abstract class MessageStepProperties extends ScriptEngineStepProperties {

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String credentialName;

    @Schema(description = "Supported: scripting, raw value.")
    private String message;

    @Schema(description = "Supported: cache path, raw value.")
    private String textTemplate;

    /**
     * A null locale passes; when set, it must be exactly two characters.
     */
    @Size(min = 2, max = 2)
    private String locale;

    @Schema(description = "Supported: cache paths, raw values.")
    private Map<String, String> variables = new HashMap<>();

}
