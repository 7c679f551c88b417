/*
 * Builds the map that McpStepExecutor uses to pick an MCP action executor by credential type. It
 * collects every McpActionExecutor bean that Spring injects into an enum-keyed map.
 */
package at.lorrorix.flowy.processing.steps.mcp;

import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.processing.steps.mcp.action_executors.McpActionExecutor;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
class McpOperationsConfig {

    @Bean
    Map<ProcessCredentialType, McpActionExecutor> configMcpOperationExecutors(final List<McpActionExecutor> operations) {
        final var executors = new EnumMap<ProcessCredentialType, McpActionExecutor>(ProcessCredentialType.class);
        // Each executor is keyed by getType(); if two executors report the same type, the later
        // one in the list replaces the earlier one.
        operations.forEach(operation -> executors.put(operation.getType(), operation));
        return executors;
    }
}
