/*
 * Parameters for sending a message to a team channel. The class extends the script-engine step
 * properties, so equality also compares the inherited fields. It carries both a direct message and
 * templating inputs (template, locale, variables), and validation requires none of them.
 */
package at.lorrorix.flowy.core.models.steps.properties.msteams;

import at.lorrorix.flowy.core.models.steps.ScriptEngineStepProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class MsTeamsSendFields extends ScriptEngineStepProperties {

    /**
     * Only the team and channel identifiers are mandatory, and each must be non-blank.
     */
    @NotBlank
    @Schema(description = "ID of the Microsoft Teams team. Supported: cache path, raw value.")
    private String teamId;

    @NotBlank
    @Schema(description = "ID of the Microsoft Teams channel. Supported: cache path, raw value.")
    private String channelId;

    @Schema(description = "Message content to send. Supported: scripting, raw value.")
    private String message;

    @Size(min = 2, max = 2)
    @Schema(description = "Locale for message templating. Supported: raw value.")
    private String locale;

    @Schema(description = "Text template for message templating. Supported: cache path, raw value.")
    private String textTemplate;

    @Schema(description = "Variables for message templating. Optional.")
    private Map<String, String> variables;

}
