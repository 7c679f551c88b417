/*
 * Runs an MCP workflow step and stores its result in the step cache under the event's id and the
 * step's target object. It first resolves the named process credential, then picks the action
 * executor registered for that credential's type and runs the configured action. The credential
 * lookup and its active check come before the action switch, so a missing or disabled credential
 * fails the step even for an action that does nothing. RUN_TOOL, READ_RESOURCE and GET_PROMPT read
 * their inputs from action-specific field objects and resolve them through the step cache first.
 */
package at.lorrorix.flowy.processing.steps.mcp;

import at.lorrorix.flowy.core.cache.models.ProcessCredentialCache;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.exceptions.SecurityManagerException;
import at.lorrorix.flowy.core.models.steps.properties.McpStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.mcp.GetPromptMcpStepFields;
import at.lorrorix.flowy.core.models.steps.properties.mcp.ReadResourceMcpStepFields;
import at.lorrorix.flowy.core.models.steps.properties.mcp.RunToolMcpStepFields;
import at.lorrorix.flowy.processing.cache.services.ProcessCredentialCacheService;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.steps.StepExecutor;
import at.lorrorix.flowy.processing.models.StepArguments;
import at.lorrorix.flowy.processing.steps.mcp.action_executors.McpActionExecutor;

import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public final class McpStepExecutor implements StepExecutor<McpStepProperties> {

    private final StepsCache stepsCache;
    private final ProcessCredentialCacheService processCredentialCacheService;
    /**
     * This map is injected from McpOperationsConfig and holds only the types reported by
     * registered executors; get returns null for any other type.
     */
    private final Map<ProcessCredentialType, McpActionExecutor> mcpActionExecutors;

    @Override
    public void execute(final StepArguments<McpStepProperties> stepArguments) {
        final McpStepProperties properties = stepArguments.getStep().getProperties();

        // Throws SecurityManagerException if no MCP credential has this name or if the credential
        // is inactive.
        final var processCredential = findProcessCredential(properties.getCredentialName());

        final var actionExecutor = mcpActionExecutors.get(processCredential.getType());

        switch (properties.getAction()) {
            case GET_TOOLS -> {
                // return type: ListToolsResult
                stepsCache.set(
                        stepArguments.getEventEntity().getId(),
                        properties.getTargetObject(),
                        actionExecutor.getTools(processCredential)
                );
            }
            case GET_LIST_RESOURCES -> {
                // return type: ListResourcesResult
                stepsCache.set(
                        stepArguments.getEventEntity().getId(),
                        properties.getTargetObject(),
                        actionExecutor.getListResources(processCredential)
                );
            }
            case GET_LIST_PROMPTS -> {
                // return type: ListPromptsResult
                stepsCache.set(
                        stepArguments.getEventEntity().getId(),
                        properties.getTargetObject(),
                        actionExecutor.getListPrompts(processCredential)
                );
            }
            case RUN_TOOL -> {
                // return type: CallToolResult
                final RunToolMcpStepFields fields = (RunToolMcpStepFields) properties.getFields();

                // The operation name is not used as written; it is resolved through the step cache
                // for this event and must come back as a String.
                final var operation = stepsCache.safeGet(
                        stepArguments.getEventEntity().getId(),
                        fields.getOperation(),
                        String.class
                );

                // Parameters may be given inline or by reference. A Map is passed through as is,
                // with an unchecked cast to String keys. Anything else is turned into a string and
                // resolved through the step cache as a Map. For example, an inline {"q": "x"} goes
                // straight to runTool, while a text value is looked up.
                final var parameters = fields.getParameters() instanceof Map<?, ?> map
                        ? (Map<String, Object>) map
                        : stepsCache.safeGet(
                                stepArguments.getEventEntity().getId(),
                                fields.getParameters().toString(),
                                Map.class
                        );

                stepsCache.set(
                        stepArguments.getEventEntity().getId(),
                        properties.getTargetObject(),
                        actionExecutor.runTool(processCredential, operation, parameters)
                );
            }
            case READ_RESOURCE -> {
                // return type: ReadResourceResult
                final ReadResourceMcpStepFields fields = (ReadResourceMcpStepFields) properties.getFields();

                // Like the tool operation, the URI is resolved through the step cache and is
                // expected as a String.
                final var uri = stepsCache.safeGet(
                        stepArguments.getEventEntity().getId(),
                        fields.getUri(),
                        String.class
                );

                stepsCache.set(
                        stepArguments.getEventEntity().getId(),
                        properties.getTargetObject(),
                        actionExecutor.readResource(processCredential, uri)
                );
            }
            case GET_PROMPT -> {
                // return type: GetPromptResult
                final GetPromptMcpStepFields fields = (GetPromptMcpStepFields) properties.getFields();

                final var name = stepsCache.safeGet(
                        stepArguments.getEventEntity().getId(),
                        fields.getName(),
                        String.class
                );

                // Follows the same inline-or-reference rule as the RUN_TOOL parameters: a Map is
                // used directly, and any other value is turned into a string and resolved through
                // the step cache as a Map.
                final var arguments = fields.getArguments() instanceof Map<?, ?> map
                        ? (Map<String, Object>) map
                        : stepsCache.safeGet(
                                stepArguments.getEventEntity().getId(),
                                fields.getArguments().toString(),
                                Map.class
                        );

                stepsCache.set(
                        stepArguments.getEventEntity().getId(),
                        properties.getTargetObject(),
                        actionExecutor.getPrompt(processCredential, name, arguments)
                );
            }
            // Any other action stores nothing and raises no error, even though the credential has
            // already been checked.
            default -> {
                // not supported
            }
        }
    }

    @Override
    public StepType getType() {
        // Ties this executor to steps of type StepType.MCP.
        return StepType.MCP;
    }

    /**
     * Searches only credentials of the three MCP types, so a credential with the same name but
     * another type is not found.
     */
    private ProcessCredentialCache findProcessCredential(final String credentialName) {
        final var processCredential = processCredentialCacheService
                .getByNameAndTypeIn(
                        credentialName,
                        Set.of(
                                ProcessCredentialType.MCP_STDIO,
                                ProcessCredentialType.MCP_SSE,
                                ProcessCredentialType.MCP_HTTP
                        )
                )
                .orElseThrow(() -> new SecurityManagerException("Process credentials [%s] was not found".formatted(credentialName)));

        // Only INACTIVE is rejected; every other status is accepted.
        if (ActiveStatus.INACTIVE.equals(processCredential.getStatus())) {
            throw new SecurityManagerException("Process credentials [%s] was disabled".formatted(processCredential.getName()));
        }

        return processCredential;
    }
}
