/*
 * Carries the inputs for a step that runs an MCP tool, each accepting a cache path or a raw value.
 */
package at.lorrorix.flowy.core.models.steps.properties.mcp;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.HashMap;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public final class RunToolMcpStepFields implements Serializable {

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String operation;

    /**
     * Starts as an empty HashMap so NotNull passes when no parameters are set; Object also admits
     * a path string.
     */
    @NotNull
    @Schema(description = "Supported: cache path, raw value.")
    private Object parameters = new HashMap<>();

}
