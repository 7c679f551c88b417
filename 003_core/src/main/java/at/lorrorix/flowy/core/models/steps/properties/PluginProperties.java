/*
 * Configures a step that calls a named plugin action, passing an input map and mapping results
 * through an output map whose values may be cache paths or raw values.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.models.steps.StepProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public final class PluginProperties implements StepProperties {

    @NotBlank
    private String action;

    @NotBlank
    private String pluginName;

    /**
     * Unlike action and pluginName, this and credentialName carry no constraint and may be null.
     */
    private String pluginSettingName;

    @Schema(description = "Supported: cache path, raw value.")
    private String credentialName;

    @Schema(description = "Supported: cache paths, raw values.")
    private Map<String, Object> input;

    @Schema(description = "Supported: cache paths, raw values.")
    private Map<String, Object> output;

}
