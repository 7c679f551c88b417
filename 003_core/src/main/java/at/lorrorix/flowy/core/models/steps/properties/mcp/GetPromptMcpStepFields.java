/*
 * Names an MCP prompt and the arguments to send with it. The arguments default to an empty
 * HashMap, so omitting them still passes @NotNull.
 */
package at.lorrorix.flowy.core.models.steps.properties.mcp;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.HashMap;
import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public final class GetPromptMcpStepFields implements Serializable {

    /**
     * A cache path or a literal prompt name; blank fails validation.
     */
    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String name;

    /**
     * A map of arguments, or a cache path to one.
     */
    @NotNull
    @Schema(description = "Supported: cache path, raw value.")
    private Object arguments = new HashMap<>();

}
