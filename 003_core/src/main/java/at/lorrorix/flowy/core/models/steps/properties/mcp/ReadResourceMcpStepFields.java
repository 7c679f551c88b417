/*
 * Holds the URI of the MCP resource to read, given as a cache path or raw value; blank fails
 * validation.
 */
package at.lorrorix.flowy.core.models.steps.properties.mcp;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public final class ReadResourceMcpStepFields implements Serializable {

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String uri;

}
