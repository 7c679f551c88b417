/*
 * Checks the REST and GRAPHQL step types end to end. Each test runs a process definition through
 * run from StepTestSupport against a local HTTP server and reads back the response body the
 * process builds. startServer binds the server once for the whole class to a free loopback port
 * and records baseUrl, which each test formats into its step JSON, and stopServer shuts it down
 * after all tests. The /echo handler reflects what reached the server (method, raw query, decoded
 * Basic user, one header and the JSON body), so the assertions check how the step built its
 * request, not only that it got an answer.
 */
package at.lorrorix.flowy.processing.steps;

import at.lorrorix.flowy.core.enums.ProcessCredentialType;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * REST and GRAPHQL steps against a JDK HTTP server started by the test: /echo answers with what it
 * received, /graphql runs a one-field "hello(name)" query.
 */
class HttpStepsTest extends StepTestSupport {

    /**
     * One Jackson mapper shared by all handlers, to parse request bodies and to serialise answers.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static HttpServer server;
    private static String baseUrl;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the OS pick a free port, and a backlog of 0 takes the system default; the
        // real port is read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            final Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("method", exchange.getRequestMethod());
            // getRawQuery keeps the percent-encoding, so the test sees exactly how the step
            // encoded each parameter value.
            answer.put("query", exchange.getRequestURI().getRawQuery());
            answer.put("user", basicUser(exchange));
            answer.put("header", exchange.getRequestHeaders().getFirst("X-Test"));
            // Parses the body as a JSON object into a Map, so every request to /echo has to carry
            // a JSON object body.
            answer.put("body", MAPPER.readValue(exchange.getRequestBody(), Map.class));
            respond(exchange, 200, MAPPER.writeValueAsString(answer));
        });
        // Always answers 404 with a JSON error, so the test can see how a step handles a non-2xx
        // response.
        server.createContext("/missing", exchange -> respond(exchange, 404, "{\"error\":\"no such thing\"}"));
        server.createContext("/graphql", exchange -> {
            final JsonNode request = MAPPER.readTree(exchange.getRequestBody());
            // Accepts only a query that contains the text hello(name: $name); any other query gets
            // a 400 with an errors array in GraphQL error shape.
            if (!request.path("query").asText().contains("hello(name: $name)")) {
                respond(exchange, 400, "{\"errors\":[{\"message\":\"unknown query\"}]}");
                return;
            }
            // at("/variables/name") reads the variable the step sent; when it is missing, asText
            // gives an empty string and the answer becomes "Hello ".
            final String name = request.at("/variables/name").asText();
            respond(exchange, 200, MAPPER.writeValueAsString(Map.of("data", Map.of("hello", "Hello " + name))));
        });
        server.start();
        // Read after start, so the port is the one the OS bound and not the 0 passed in.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    /**
     * Returns the decoded "user:password" text of a Basic Authorization header, or null when the
     * header is missing or uses another scheme.
     */
    private static String basicUser(final HttpExchange exchange) {
        final String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        // substring(6) drops the six-character "Basic " prefix before base64-decoding the rest as
        // UTF-8.
        return new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
    }

    private static void respond(final HttpExchange exchange, final int status, final String json) throws IOException {
        final byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The length sent is the byte count, not the string length, so non-ASCII text is framed
        // correctly.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        // Closing the exchange ends the response; without it the client would keep waiting for
        // more body.
        exchange.close();
    }

    @Test
    void restStepSendsRequestWithCredentialAndStoresResponse() throws Exception {
        // The REST_BASIC credential holds the username and password that the first step sends with
        // authType BASIC.
        final String credential = createCredential(ProcessCredentialType.REST_BASIC,
                Map.of("username", "api-user", "password", "s3cret"), "password");

        // Property values are JS expressions: quoted ones such as 'fast' are string literals, and
        // unquoted ones read the request body, so qty 3 * 2 becomes 6. %1$s is the credential
        // name, %2$s the server URL, and %% turns into a single % after formatted.
        final var body = run("""
                {"scriptEngine":"JS","steps":[
                  {"id":1,"name":"post","type":"REST","properties":{"action":"POST","credentialName":"%1$s","authType":"BASIC",
                    "targetUrl":"'%2$s/echo'","queryParams":{"mode":"'fast'","note":"'1+1=2 & 50%%'"},"headers":{"X-Test":"'yes'"},
                    "body":{"name":"restRequest.requestBody.name","qty":"restRequest.requestBody.qty * 2"},
                    "targetObject":"$.restResponse.body.echo","restResponseCode":"$.restResponse.body.code"}},
                  {"id":2,"name":"missing","type":"REST","properties":{"action":"GET","targetUrl":"'%2$s/missing'",
                    "targetObject":"$.restResponse.body.missing","restResponseCode":"$.restResponse.body.missingCode"}}
                ]}""".formatted(credential, baseUrl), """
                {"name":"Anna","qty":3}""");

        assertThat(body.at("/code").asText()).isEqualTo("OK");
        assertThat(body.at("/echo/method").asText()).isEqualTo("POST");
        // Parameter order is not fixed, so the raw query is split and compared in any order. The
        // note '1+1=2 & 50%' must arrive with +, =, space, & and % encoded as %2B, %3D, %20, %26
        // and %25, so none of them is read as a separator.
        assertThat(body.at("/echo/query").asText().split("&")).containsExactlyInAnyOrder("mode=fast", "note=1%2B1%3D2%20%26%2050%25");
        assertThat(body.at("/echo/user").asText()).isEqualTo("api-user:s3cret");
        assertThat(body.at("/echo/header").asText()).isEqualTo("yes");
        assertThat(body.at("/echo/body/name").asText()).isEqualTo("Anna");
        assertThat(body.at("/echo/body/qty").asInt()).isEqualTo(6);
        // The GET to /missing still stores its status as NOT_FOUND and the error JSON in its
        // target, and the process carries on to produce the body.
        assertThat(body.at("/missingCode").asText()).isEqualTo("NOT_FOUND");
        assertThat(body.at("/missing").asText()).contains("no such thing");
    }

    @Test
    void graphqlStepPostsQueryWithVariables() throws Exception {
        // The query text is sent as given, and each variables value is a JS expression, so name
        // resolves to Anna from the request body.
        final var body = run("""
                {"scriptEngine":"JS","steps":[
                  {"id":1,"name":"graphql","type":"GRAPHQL","properties":{"targetUrl":"'%s/graphql'",
                    "query":"query Hello($name: String) { hello(name: $name) }",
                    "variables":{"name":"restRequest.requestBody.name"},
                    "targetObject":"$.restResponse.body.result","responseCode":"$.restResponse.body.code"}}
                ]}""".formatted(baseUrl), """
                {"name":"Anna"}""");

        // The GRAPHQL step takes its status target from the responseCode property, where the REST
        // step uses restResponseCode.
        assertThat(body.at("/code").asText()).isEqualTo("OK");
        assertThat(body.at("/result/data/hello").asText()).isEqualTo("Hello Anna");
    }
}
