/*
 * Runs MCP actions over the stdio transport by reading McpStdioCredentialValues from the process
 * credential and passing them to the matching stdio* method of Mcp. It reads its own values class
 * rather than the one shared by the HTTP and SSE executors. Every failure, including one while
 * reading the values, surfaces as McpException with only the original message.
 */
package at.lorrorix.flowy.processing.steps.mcp.action_executors;

import at.lorrorix.flowy.core.cache.models.ProcessCredentialCache;
import at.lorrorix.flowy.core.components.CredentialsSecurity;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.models.credentials.values.McpStdioCredentialValues;
import at.lorrorix.flowy.core.steps.mcp.Mcp;
import at.lorrorix.flowy.processing.exceptions.McpException;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public class StdioActionExecutor implements McpActionExecutor {

    private final CredentialsSecurity credentialsSecurity;
    private final Mcp mcp;

    @Override
    @NonNull
    public ProcessCredentialType getType() {
        // McpStepExecutor selects this executor for credentials of type MCP_STDIO.
        return ProcessCredentialType.MCP_STDIO;
    }

    @Override
    @NonNull
    public McpSchema.ListToolsResult getTools(@NonNull final ProcessCredentialCache processCredential) {
        try {
            // getCredentialValues runs inside the try, so an exception thrown while reading the
            // credential values also ends as McpException.
            return mcp.stdioGetTools(getCredentialValues(processCredential));
        } catch (final Exception e) {
            throw new McpException(e.getMessage());
        }
    }

    @Override
    @NonNull
    public McpSchema.CallToolResult runTool(
            @NonNull final ProcessCredentialCache processCredential,
            @NonNull final String operation,
            @NonNull final Map<String, Object> parameters
    ) {
        try {
            // Receives the operation name and parameter map that McpStepExecutor resolved from the
            // step cache or the step's fields.
            return mcp.stdioRunTool(getCredentialValues(processCredential), operation, parameters);
        } catch (final Exception e) {
            throw new McpException(e.getMessage());
        }
    }

    @Override
    @NonNull
    public McpSchema.ListResourcesResult getListResources(@NonNull final ProcessCredentialCache processCredential) {
        try {
            // Listing resources needs only the credential.
            return mcp.stdioGetListResources(getCredentialValues(processCredential));
        } catch (final Exception e) {
            throw new McpException(e.getMessage());
        }
    }

    @Override
    @NonNull
    public McpSchema.ReadResourceResult readResource(
            @NonNull final ProcessCredentialCache processCredential,
            @NonNull final String uri
    ) {
        try {
            // The URI is forwarded unchanged, and the @NonNull annotations are not checked here at
            // runtime.
            return mcp.stdioReadResource(getCredentialValues(processCredential), uri);
        } catch (final Exception e) {
            throw new McpException(e.getMessage());
        }
    }

    @Override
    @NonNull
    public McpSchema.ListPromptsResult getListPrompts(@NonNull final ProcessCredentialCache processCredential) {
        try {
            return mcp.stdioGetListPrompts(getCredentialValues(processCredential));
        } catch (final Exception e) {
            throw new McpException(e.getMessage());
        }
    }

    @Override
    @NonNull
    public McpSchema.GetPromptResult getPrompt(
            @NonNull final ProcessCredentialCache processCredential,
            @NonNull final String name,
            @NonNull final Map<String, Object> arguments
    ) {
        try {
            // The prompt name and arguments are forwarded unchanged, and the McpSchema result is
            // returned as is.
            return mcp.stdioGetPrompt(getCredentialValues(processCredential), name, arguments);
        } catch (final Exception e) {
            throw new McpException(e.getMessage());
        }
    }

    @NonNull
    private McpStdioCredentialValues getCredentialValues(@NonNull final ProcessCredentialCache processCredential) {
        // This is the same lookup as in the other executors, but it uses the stdio values class.
        return credentialsSecurity.getValues(processCredential, McpStdioCredentialValues.class);
    }
}
