package at.lorrorix.flowy.core.models.credentials.values;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * MCP Stdio credential values.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class McpStdioCredentialValues {

    /**
     * Path or name of the program file to execute.
     */
    @NotBlank
    private String command;
    /**
     * Arguments to pass to the process.
     */
    @NotEmpty
    private List<String> arguments;
    /**
     * Environment variables to pass to the process.
     */
    private Map<String, String> variables;

}
