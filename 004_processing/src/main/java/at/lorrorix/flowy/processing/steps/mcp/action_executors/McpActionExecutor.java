/*
 * Defines the operations an MCP step can run against one server. Each operation takes the process
 * credential that says how to reach the server and returns the matching McpSchema result type.
 */
package at.lorrorix.flowy.processing.steps.mcp.action_executors;

import at.lorrorix.flowy.core.cache.models.ProcessCredentialCache;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.Map;

public interface McpActionExecutor {

    /**
     * This is the key under which McpOperationsConfig registers the implementation;
     * McpStepExecutor looks it up by the credential's type.
     */
    ProcessCredentialType getType();

    McpSchema.ListToolsResult getTools(ProcessCredentialCache processCredential);

    McpSchema.CallToolResult runTool(ProcessCredentialCache processCredential, String operation, Map<String, Object> parameters);

    McpSchema.ListResourcesResult getListResources(ProcessCredentialCache processCredential);

    McpSchema.ReadResourceResult readResource(ProcessCredentialCache processCredential, String uri);

    McpSchema.ListPromptsResult getListPrompts(ProcessCredentialCache processCredential);

    McpSchema.GetPromptResult getPrompt(ProcessCredentialCache processCredential, String name, Map<String, Object> arguments);
}
