package at.lorrorix.flowy.core.models.credentials.values;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * MCP SSE / streamable HTTP credential values.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class McpSseHttpCredentialValues {

    /**
     * URL of the MCP server.
     */
    @NotBlank
    private String url;

}
