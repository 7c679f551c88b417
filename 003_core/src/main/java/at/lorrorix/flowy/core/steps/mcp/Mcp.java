/*
 * Runs single MCP requests against a server reached over one of three transports: a launched child
 * process over stdio, server-sent events over HTTP, or streamable HTTP. Every public method
 * follows the same path: build a fresh transport from the credential values, wrap it in a
 * synchronous client with the shared request timeout, run the initialize handshake, issue at most
 * one further request and let try-with-resources close the client. No connection is kept between
 * calls, so each call pays for a full handshake, and the only state the methods share is the
 * timeout constant.
 */
package at.lorrorix.flowy.core.steps.mcp;

import at.lorrorix.flowy.core.models.credentials.values.McpSseHttpCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.McpStdioCredentialValues;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientSseClientTransport;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.client.transport.ServerParameters;
import io.modelcontextprotocol.client.transport.StdioClientTransport;
import io.modelcontextprotocol.spec.McpSchema.CallToolRequest;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.modelcontextprotocol.spec.McpSchema.GetPromptRequest;
import io.modelcontextprotocol.spec.McpSchema.GetPromptResult;
import io.modelcontextprotocol.spec.McpSchema.ListPromptsResult;
import io.modelcontextprotocol.spec.McpSchema.ListResourcesResult;
import io.modelcontextprotocol.spec.McpSchema.ListToolsResult;
import io.modelcontextprotocol.spec.McpSchema.ReadResourceRequest;
import io.modelcontextprotocol.spec.McpSchema.ReadResourceResult;

import java.net.URI;
import java.time.Duration;
import java.util.Map;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

/**
 * The bean has no mutable fields and every method builds and closes its own client, so concurrent
 * calls never share a connection.
 */
@Component
public final class Mcp {

    /**
     * Passed to every client built here, so each request sent through it, such as tools/list or
     * tools/call, waits at most ten seconds for its response.
     */
    private static final Duration DEFAULT_REQUEST_TIMEOUT = Duration.ofSeconds(10);

    /**
     * Succeeds only if the command starts and completes the handshake in time; nothing is caught,
     * so any failure reaches the caller as an exception from the client.
     */
    public void stdioCheckConnection(@NonNull final McpStdioCredentialValues credentialValues) {
        // The command is the program to launch and the arguments form its command line, e.g.
        // command node with arguments [server.js].
        final var params = ServerParameters.builder(credentialValues.getCommand())
                .args(credentialValues.getArguments());

        // Environment variables are optional; when they are null, env is not called and the
        // builder keeps its own default.
        if(credentialValues.getVariables() != null) {
            params.env(credentialValues.getVariables());
        }

        final var transport = new StdioClientTransport(params.build());

        // Try-with-resources closes the client on every exit path, including when initialize
        // throws; closing the client is the only cleanup done here.
        try(final McpSyncClient client = McpClient
                .sync(transport)
                .requestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .build()) {
            // The handshake is the whole check; once the server has answered it, no further
            // request is sent.
            client.initialize();
        }
    }

    /**
     * Same check as the stdio variant, but the server is reached at a URL over server-sent events,
     * so no command or environment is involved.
     */
    public void sseCheckConnection(@NonNull final McpSseHttpCredentialValues credentialValues) {
        // The URL is given to the builder as its base address; the SSE endpoint path is left at
        // the builder's default, unlike the streamable HTTP variant, which sets it from the URL.
        final var transport = HttpClientSseClientTransport
                .builder(credentialValues.getUrl())
                .build();

        try(final McpSyncClient client = McpClient
                .sync(transport)
                .requestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .build()) {
            client.initialize();
        }
    }

    /**
     * Streamable HTTP variant of the check; its transport comes from getHttpTransport, which takes
     * the endpoint from the URL path.
     */
    public void httpCheckConnection(@NonNull final McpSseHttpCredentialValues credentialValues) {
        final var transport = getHttpTransport(credentialValues.getUrl());

        try(final McpSyncClient client = McpClient
                .sync(transport)
                .requestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .build()) {
            client.initialize();
        }
    }

    /**
     * Returns the server's tool list from one tools/list request sent right after the handshake;
     * the client closes only after the response has been received.
     */
    @NonNull
    public ListToolsResult stdioGetTools(@NonNull final McpStdioCredentialValues credentialValues) {
        final var params = ServerParameters.builder(credentialValues.getCommand())
                .args(credentialValues.getArguments());

        if(credentialValues.getVariables() != null) {
            params.env(credentialValues.getVariables());
        }

        final var transport = new StdioClientTransport(params.build());

        try(final var client = McpClient
                .sync(transport)
                .requestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .build()
        ) {
            // MCP requires the initialize handshake to finish before any other request is sent, so
            // every method here calls it first.
            client.initialize();
            return client.listTools();
        }
    }

    /**
     * Counterpart of stdioGetTools over SSE: the request and result are the same, only the
     * transport differs.
     */
    @NonNull
    public ListToolsResult sseGetTools(@NonNull final McpSseHttpCredentialValues credentialValues) {
        final var transport = HttpClientSseClientTransport
                .builder(credentialValues.getUrl())
                .build();

        try(final var client = McpClient
                .sync(transport)
                .requestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .build()
        ) {
            client.initialize();
            return client.listTools();
        }
    }

    /**
     * Counterpart of stdioGetTools over streamable HTTP, with the endpoint taken from the URL
     * path.
     */
    @NonNull
    public ListToolsResult httpGetTools(@NonNull final McpSseHttpCredentialValues credentialValues) {
        final var transport = getHttpTransport(credentialValues.getUrl());

        try(final var client = McpClient
                .sync(transport)
                .requestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .build()
        ) {
            client.initialize();
            return client.listTools();
        }
    }

    /**
     * Calls the tool named by operation with parameters as its argument map, e.g. operation add
     * with {a=1, b=2}; a tool that reports failure does so through the result's error flag, while
     * transport or protocol failures throw.
     */
    @NonNull
    public CallToolResult stdioRunTool(
            @NonNull final McpStdioCredentialValues credentialValues,
            @NonNull final String operation,
            @NonNull final Map<String, Object> parameters) {
        final var params = ServerParameters.builder(credentialValues.getCommand())
                .args(credentialValues.getArguments());

        if(credentialValues.getVariables() != null) {
            params.env(credentialValues.getVariables());
        }

        final var transport = new StdioClientTransport(params.build());

        try(final var client = McpClient
                .sync(transport)
                .requestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .build()
        ) {
            client.initialize();

            // The map is sent as given, so its keys are expected to match the input schema the
            // server reported for that tool in tools/list.
            final var toolRequest = new CallToolRequest(operation, parameters);
            return client.callTool(toolRequest);
        }
    }

    /**
     * Same tool call as stdioRunTool, sent over SSE to the server at the credential URL.
     */
    @NonNull
    public CallToolResult sseRunTool(
            @NonNull final McpSseHttpCredentialValues credentialValues,
            @NonNull final String operation,
            @NonNull final Map<String, Object> parameters) {
        final var transport = HttpClientSseClientTransport
                .builder(credentialValues.getUrl())
                .build();

        try(final var client = McpClient
                .sync(transport)
                .requestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .build()
        ) {
            client.initialize();
            final var toolRequest = new CallToolRequest(operation, parameters);
            return client.callTool(toolRequest);
        }
    }

    /**
     * Same tool call as stdioRunTool, sent over streamable HTTP; no check of the tool name or
     * arguments is made before the request.
     */
    @NonNull
    public CallToolResult httpRunTool(
            @NonNull final McpSseHttpCredentialValues credentialValues,
            @NonNull final String operation,
            @NonNull final Map<String, Object> parameters) {
        final var transport = getHttpTransport(credentialValues.getUrl());

        try(final var client = McpClient
                .sync(transport)
                .requestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .build()
        ) {
            client.initialize();
            final var toolRequest = new CallToolRequest(operation, parameters);
            return client.callTool(toolRequest);
        }
    }

    /**
     * Returns the resources the server advertises through resources/list; their URIs are the
     * values the ReadResource methods take.
     */
    @NonNull
    public ListResourcesResult stdioGetListResources(@NonNull final McpStdioCredentialValues credentialValues) {
        final var params = ServerParameters.builder(credentialValues.getCommand())
                .args(credentialValues.getArguments());

        if(credentialValues.getVariables() != null) {
            params.env(credentialValues.getVariables());
        }

        final var transport = new StdioClientTransport(params.build());

        try(final var client = McpClient
                .sync(transport)
                .requestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .build()
        ) {
            client.initialize();
            return client.listResources();
        }
    }

    /**
     * SSE counterpart of stdioGetListResources.
     */
    @NonNull
    public ListResourcesResult sseGetListResources(@NonNull final McpSseHttpCredentialValues credentialValues) {
        final var transport = HttpClientSseClientTransport
                .builder(credentialValues.getUrl())
                .build();

        try(final var client = McpClient
                .sync(transport)
                .requestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .build()
        ) {
            client.initialize();
            return client.listResources();
        }
    }

    /**
     * Streamable HTTP counterpart of stdioGetListResources.
     */
    @NonNull
    public ListResourcesResult httpGetListResources(@NonNull final McpSseHttpCredentialValues credentialValues) {
        final var transport = getHttpTransport(credentialValues.getUrl());

        try(final var client = McpClient
                .sync(transport)
                .requestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .build()
        ) {
            client.initialize();
            return client.listResources();
        }
    }

    /**
     * Fetches the contents of one resource by its URI, such as a URI returned by
     * stdioGetListResources.
     */
    @NonNull
    public ReadResourceResult stdioReadResource(
            @NonNull final McpStdioCredentialValues credentialValues,
            @NonNull final String uri) {
        final var params = ServerParameters.builder(credentialValues.getCommand())
                .args(credentialValues.getArguments());

        if(credentialValues.getVariables() != null) {
            params.env(credentialValues.getVariables());
        }

        final var transport = new StdioClientTransport(params.build());

        try(final var client = McpClient
                .sync(transport)
                .requestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .build()
        ) {
            // The request object is built before the handshake; constructing it sends nothing, and
            // only the readResource call puts it on the wire.
            final var resourceRequest = new ReadResourceRequest(uri);

            client.initialize();
            return client.readResource(resourceRequest);
        }
    }

    /**
     * SSE counterpart of stdioReadResource; the URI is passed through unchanged.
     */
    @NonNull
    public ReadResourceResult sseReadResource(
            @NonNull final McpSseHttpCredentialValues credentialValues,
            @NonNull final String uri) {
        final var transport = HttpClientSseClientTransport
                .builder(credentialValues.getUrl())
                .build();

        try(final var client = McpClient
                .sync(transport)
                .requestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .build()
        ) {
            final var resourceRequest = new ReadResourceRequest(uri);

            client.initialize();
            return client.readResource(resourceRequest);
        }
    }

    /**
     * Streamable HTTP counterpart of stdioReadResource.
     */
    @NonNull
    public ReadResourceResult httpReadResource(
            @NonNull final McpSseHttpCredentialValues credentialValues,
            @NonNull final String uri) {
        final var transport = getHttpTransport(credentialValues.getUrl());

        try(final var client = McpClient
                .sync(transport)
                .requestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .build()
        ) {
            final var resourceRequest = new ReadResourceRequest(uri);

            client.initialize();
            return client.readResource(resourceRequest);
        }
    }

    /**
     * Returns the prompt templates the server offers through prompts/list; their names and
     * declared arguments are the inputs the GetPrompt methods expect.
     */
    @NonNull
    public ListPromptsResult stdioGetListPrompts(@NonNull final McpStdioCredentialValues credentialValues) {
        final var params = ServerParameters.builder(credentialValues.getCommand())
                .args(credentialValues.getArguments());

        if(credentialValues.getVariables() != null) {
            params.env(credentialValues.getVariables());
        }

        final var transport = new StdioClientTransport(params.build());

        try(final var client = McpClient
                .sync(transport)
                .requestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .build()
        ) {
            client.initialize();
            return client.listPrompts();
        }
    }

    /**
     * SSE counterpart of stdioGetListPrompts.
     */
    @NonNull
    public ListPromptsResult sseGetListPrompts(@NonNull final McpSseHttpCredentialValues credentialValues) {
        final var transport = HttpClientSseClientTransport
                .builder(credentialValues.getUrl())
                .build();

        try(final var client = McpClient
                .sync(transport)
                .requestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .build()
        ) {
            client.initialize();
            return client.listPrompts();
        }
    }

    /**
     * Streamable HTTP counterpart of stdioGetListPrompts.
     */
    @NonNull
    public ListPromptsResult httpGetListPrompts(@NonNull final McpSseHttpCredentialValues credentialValues) {
        final var transport = getHttpTransport(credentialValues.getUrl());

        try(final var client = McpClient
                .sync(transport)
                .requestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .build()
        ) {
            client.initialize();
            return client.listPrompts();
        }
    }

    /**
     * Asks the server to fill the named prompt with the given arguments, e.g. name summarize with
     * {text=...}, and returns the messages it produces.
     */
    @NonNull
    public GetPromptResult stdioGetPrompt(
            @NonNull final McpStdioCredentialValues credentialValues,
            @NonNull final String name,
            @NonNull final Map<String, Object> arguments) {
        final var params = ServerParameters.builder(credentialValues.getCommand())
                .args(credentialValues.getArguments());

        if(credentialValues.getVariables() != null) {
            params.env(credentialValues.getVariables());
        }

        final var transport = new StdioClientTransport(params.build());

        try(final var client = McpClient
                .sync(transport)
                .requestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .build()
        ) {
            // As with resource reads, building the request before initialize sends nothing; only
            // getPrompt transmits it.
            final var promptRequest = new GetPromptRequest(name, arguments);

            client.initialize();
            return client.getPrompt(promptRequest);
        }
    }

    /**
     * SSE counterpart of stdioGetPrompt.
     */
    @NonNull
    public GetPromptResult sseGetPrompt(
            @NonNull final McpSseHttpCredentialValues credentialValues,
            @NonNull final String name,
            @NonNull final Map<String, Object> arguments) {
        final var transport = HttpClientSseClientTransport
                .builder(credentialValues.getUrl())
                .build();

        try(final var client = McpClient
                .sync(transport)
                .requestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .build()
        ) {
            final var promptRequest = new GetPromptRequest(name, arguments);

            client.initialize();
            return client.getPrompt(promptRequest);
        }
    }

    /**
     * Streamable HTTP counterpart of stdioGetPrompt.
     */
    @NonNull
    public GetPromptResult httpGetPrompt(
            @NonNull final McpSseHttpCredentialValues credentialValues,
            @NonNull final String name,
            @NonNull final Map<String, Object> arguments) {
        final var transport = getHttpTransport(credentialValues.getUrl());

        try(final var client = McpClient
                .sync(transport)
                .requestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .build()
        ) {
            final var promptRequest = new GetPromptRequest(name, arguments);

            client.initialize();
            return client.getPrompt(promptRequest);
        }
    }

    @NonNull
    private HttpClientStreamableHttpTransport getHttpTransport(@NonNull final String url) {
        // URI.create throws IllegalArgumentException for a malformed URL, so such input fails
        // here, before any transport or client exists.
        final var uri = URI.create(url);

        return HttpClientStreamableHttpTransport
                .builder(url)
                .endpoint(uri.getPath())
                .build();
    }

}
