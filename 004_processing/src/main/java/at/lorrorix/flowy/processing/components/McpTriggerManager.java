/*
 * Runs one MCP server per MCP trigger, keyed by the trigger URL, and routes incoming HTTP requests
 * to it. start builds a streamable HTTP transport and a sync server offering tools only, registers
 * one tool per configured tool through McpToolManager, and records both in two maps; stop removes
 * and closes them. handleMcpRequest looks the transport up by the request's servlet path, so a
 * trigger URL must equal that path, checks the trigger's authentication and then hands the request
 * to the transport. syncCache starts active triggers that have no server yet.
 */
package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.core.cache.models.TriggerMcpCache;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.exceptions.HttpException;
import at.lorrorix.flowy.core.trigger_mcp.TriggerMcpTool;
import at.lorrorix.flowy.processing.cache.services.TriggerMcpCacheService;
import at.lorrorix.flowy.processing.services.TriggerAuthService;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.server.transport.HttpServletStreamableServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class McpTriggerManager {

    /**
     * Reported as the server version in the server info of every started server.
     */
    private static final String VERSION = "1.0.0";

    private final McpToolManager mcpToolManager;
    private final ObjectMapper objectMapper;
    private final TriggerAuthService triggerAuthService;
    private final TriggerMcpCacheService triggerMcpCacheService;

    /**
     * Both maps use the trigger URL as key and are filled and cleared together by start and stop.
     */
    private final Map<String, McpSyncServer> servers = new ConcurrentHashMap<>();
    private final Map<String, HttpServletStreamableServerTransportProvider> transports = new ConcurrentHashMap<>();

    @SuppressWarnings("checkstyle:RedundantModifier")
    public void start(@NonNull final TriggerMcpCache trigger) {
        // Starting a URL that already has a server replaces it: the old server is closed first, so
        // a restart with changed tools or schemas takes effect.
        if (servers.containsKey(trigger.getUrl())) {
            log.info("The MCP [{}] server is stopping before the updating start", trigger.getName());
            stop(trigger.getUrl());
            log.info("The MCP [{}] server was stopped before the updating start", trigger.getName());
        }

        // With no tools the method returns after any stop above, leaving no server for this URL.
        if (trigger.getTools().isEmpty()) {
            log.warn("Missed tools for the MCP trigger [{}]", trigger.getName());
            return;
        }

        log.info("The MCP [{}] server is starting", trigger.getName());

        McpSchema.ServerCapabilities serverCapabilities = McpSchema.ServerCapabilities.builder()
                .resources(false, false)
                .prompts(false)
                .tools(true)
                .build();

        HttpServletStreamableServerTransportProvider transport = HttpServletStreamableServerTransportProvider.builder()
                .mcpEndpoint(trigger.getUrl())
                .objectMapper(objectMapper)
                .build();

        final McpSyncServer server = McpServer.sync(transport)
                .serverInfo(trigger.getName(), VERSION)
                .capabilities(serverCapabilities)
                .build();

        // Validation runs before tools are added and before the maps are written, so a tool
        // without a process id leaves no entry for this URL and the exception reaches the caller.
        validateTools(trigger.getTools());

        trigger.getTools().forEach(tool -> server.addTool(mcpToolManager.prepareMcpTool(trigger, tool)));

        // Storing the transport is what makes the URL reachable through handleMcpRequest.
        servers.put(trigger.getUrl(), server);
        transports.put(trigger.getUrl(), transport);

        log.info("The MCP [{}] server started", trigger.getName());
    }

    @SuppressWarnings("checkstyle:RedundantModifier")
    public void syncCache(@NonNull final List<TriggerMcpCache> mcpCaches) {
        mcpCaches.stream()
                .filter(mt -> !servers.containsKey(mt.getUrl()))
                .filter(mt -> mt.getStatus().equals(ActiveStatus.ACTIVE))
                .forEach(this::start);
    }

    @SuppressWarnings("checkstyle:RedundantModifier")
    public void stop(@NonNull final String url) {
        // Entries are removed before closing, so the URL stops receiving requests even if close
        // fails; an unknown URL does nothing.
        McpSyncServer server = servers.remove(url);
        transports.remove(url);
        if (server != null) {
            try {
                server.close();
                log.info("The MCP [{}] server stopped", server.getServerInfo().name());
            } catch (Exception e) {
                log.error("Error closing the MCP [{}] server", server.getServerInfo().name());
            }
        }
    }

    @SuppressWarnings("checkstyle:RedundantModifier")
    public ResponseEntity<Object> handleMcpRequest(@NonNull final HttpServletRequest request, @NonNull final HttpServletResponse response) {
        HttpServletStreamableServerTransportProvider transport = transports.get(request.getServletPath());
        // Both the running transport and the cached trigger are required; the trigger supplies the
        // authentication settings.
        Optional<TriggerMcpCache> optionalTriggerCache = triggerMcpCacheService.get(request.getServletPath());
        if (transport == null || optionalTriggerCache.isEmpty()) {
            return ResponseEntity.status(400).body("The MCP server does not exist");
        }

        try {
            triggerAuthService.checkMcpAuth(optionalTriggerCache.get(), request);
        } catch (HttpException e) {
            // Authentication failures are answered with the status and message of the thrown
            // HttpException.
            return ResponseEntity.status(e.getHttpStatus()).body(e.getMessage());
        }

        try {
            // The transport writes the MCP reply into the servlet response; the returned empty 200
            // entity only signals completion to the caller.
            transport.service(request, response);
            return ResponseEntity.ok().build();
        } catch (Exception e) {
            log.error("Error handling the MCP request", e);
            return ResponseEntity.status(500).body("Error processing the MCP request: " + e.getMessage());
        }
    }

    private void validateTools(@NonNull final List<TriggerMcpTool> tools) {
        if (tools.stream().anyMatch(t -> t.getProcessId() == null)) {
            throw new IllegalStateException("Missed process id for the tool");
        }
    }
}
