/*
 * Checks that an MCP trigger serves a process as a tool through the MCP Java SDK client. The test
 * creates a trigger with its tools and a user, puts the trigger into the Hazelcast cache, then
 * shows that clients without a login token are refused and that an unknown /mcp path is rejected.
 * With a token it lists the tool, checks its schema, calls it once with valid and once with
 * invalid input, and finally reads both resulting MCP events from the database in order.
 */
package at.lorrorix.flowy.processing.triggers;

import at.lorrorix.flowy.core.cache.models.TriggerMcpCache;
import at.lorrorix.flowy.core.enums.ActiveStatus;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * MCP trigger: the trigger's URL under /mcp serves its processes as MCP tools (MCP Java SDK client);
 * the tool's input schema comes from the process's input validation rule.
 */
class McpTriggerTest extends TriggerTestSupport {

    /**
     * The Hazelcast map from which the MCP endpoint looks up triggers.
     */
    private static final String CACHE = "trigger-mcp-cache";

    /**
     * The random port of the running test server, needed because the SDK client makes real HTTP
     * calls.
     */
    @LocalServerPort
    private int port;

    /**
     * A null token sends the request without the X-Auth-Token header, which is how the anonymous
     * client is built.
     */
    private McpSyncClient client(final String url, final String token) {
        final var transport = HttpClientStreamableHttpTransport.builder("http://localhost:" + port)
                .endpoint(url)
                .customizeRequest(request -> {
                    if (token != null) {
                        request.header("X-Auth-Token", token);
                    }
                })
                .build();
        return McpClient.sync(transport).requestTimeout(Duration.ofSeconds(20)).build();
    }

    @Test
    void processIsOfferedAndCalledAsAnMcpTool() throws Exception {
        final McpTrigger trigger = createSumMcpTrigger();
        final long triggerId = trigger.id();
        final String url = trigger.url();
        final var tools = trigger.tools();
        // The process behind the first tool, whose events are checked at the end.
        final long processId = tools.get(0).getProcessId();
        final String email = unique("mcp-user") + "@test.local";
        createUser(email, "secret", null);
        try {
            hazelcastInstance.getMap(CACHE).put(triggerId, new TriggerMcpCache(triggerId, OffsetDateTime.now(), "mcp-" + triggerId,
                    ActiveStatus.ACTIVE, null, (short) 64, Set.of(), url, tools));

            // without login the trigger (no UNAUTHENTICATED role) refuses the client
            try (var anonymous = client(url, null)) {
                // Without a token the MCP handshake fails, and the SDK surfaces this as a runtime
                // exception.
                assertThatThrownBy(anonymous::initialize).isInstanceOf(RuntimeException.class);
            }
            assertThat(call(HttpMethod.POST, url, """
                    {"jsonrpc":"2.0","id":1,"method":"tools/list"}""", null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
            // A path under /mcp with no matching trigger gets 400 rather than 401.
            assertThat(call(HttpMethod.POST, "/mcp/" + unique("none"), "{}", null).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);

            // The token from logging in is sent on every request of this client.
            try (var mcp = client(url, login(email, "secret"))) {
                mcp.initialize();
                final var tool = mcp.listTools().tools().getFirst();
                assertThat(tool.name()).isEqualTo("sum");
                // The required fields and their type and description come from the process's input
                // validation rule.
                assertThat(tool.inputSchema().required()).containsExactlyInAnyOrder("a", "b");
                assertThat(tool.inputSchema().properties().get("a")).isEqualTo(Map.of("type", "integer", "description", "first"));

                // Traced: a of 2 and b of 40 should make the process return a sum of 42.
                final var result = mcp.callTool(new McpSchema.CallToolRequest("sum", Map.of("a", 2, "b", 40)));
                assertThat(result.isError()).isFalse();
                // The tool result's first content item is text holding the process output as JSON.
                final String text = ((McpSchema.TextContent) result.content().getFirst()).text();
                assertThat(objectMapper.readTree(text).get("sum").asInt()).isEqualTo(42);

                // input against the process's rule: a string for an integer fails the event
                final var invalid = mcp.callTool(new McpSchema.CallToolRequest("sum", Map.of("a", "two", "b", 40)));
                // The string for an integer field fails validation, which the tool call reports as
                // an error result and not as an exception.
                assertThat(invalid.isError()).isTrue();
            }
            // Ordered by id, the valid call's event comes first as SUCCESSFUL and the invalid
            // call's second as FAILED.
            assertThat(jdbc.queryForList("select status from event where process_id = ? and type = 'MCP' order by id", String.class, processId))
                    .containsExactly("SUCCESSFUL", "FAILED");
        } finally {
            deleteTrigger(CACHE, triggerId);
        }
    }
}
