package at.lorrorix.flowy.processing;

import at.lorrorix.flowy.core.cache.models.TriggerRestCache;
import at.lorrorix.flowy.core.components.AesEncryptor;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.RequestMethodType;
import at.lorrorix.flowy.core.trigger_mcp.TriggerMcpTool;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.core.HazelcastInstance;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.context.TestPropertySource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Base of the processing tests: the whole application started once (one shared context) on a random
 * port against the PostgreSQL test database. Helpers write users, processes and triggers the way
 * admin writes them: rows in the database, and the REST trigger also into the shared
 * "trigger-rest-cache" map.
 */
@SpringBootTest(classes = FlowyProcessingApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestPropertySource(locations = "classpath:processing-test.properties")
public abstract class ProcessingIntegrationTest {

    static {
        createTestDatabase();
        // the stand-ins of the remote services (stubs module); processing-test.properties points the settings at them
        System.setProperty("flowy.stubs.url", at.lorrorix.flowy.stubs.StubServer.shared().url());
    }

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected JdbcTemplate jdbc;

    @Autowired
    protected HazelcastInstance hazelcastInstance;

    @Autowired
    protected PasswordEncoder passwordEncoder;

    @Autowired
    protected AesEncryptor aesEncryptor;

    @Autowired
    protected ObjectMapper objectMapper;

    protected static String unique(final String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * An active user with the given password and, when not null, API key (stored encrypted).
     */
    protected long createUser(final String email, final String password, final String apiKey) {
        return jdbc.queryForObject("""
                insert into flowy_user (name, email, password, status, api_key, created_on, modified_on)
                values (?, ?, ?, 'ACTIVE', ?, now(), now()) returning id""",
                Long.class, email, email, passwordEncoder.encode(password), apiKey == null ? null : aesEncryptor.encrypt(apiKey));
    }

    /** A row of trigger_mcp with its URL and tools, as admin writes it. */
    protected record McpTrigger(long id, String url, List<TriggerMcpTool> tools) {
    }

    /**
     * An active MCP trigger with one tool "sum", whose process adds the integers a and b of its
     * input rule and answers {"sum": a + b}. Callers add its roles and put it into the cache.
     */
    protected McpTrigger createSumMcpTrigger() throws JsonProcessingException {
        final String rule = unique("sum-input");
        jdbc.update("insert into validation_rule (name, fields, created_on, modified_on) values (?, ?::jsonb, now(), now())", rule, """
                [{"name":"a","isRequired":true,"dataType":"INTEGER","description":"first"},
                 {"name":"b","isRequired":true,"dataType":"INTEGER","description":"second"}]""");
        final long processId = createProcess(unique("sum"), ActiveStatus.ACTIVE, 60000, """
                {"scriptEngine":"GROOVY","steps":[
                  {"id":1,"name":"sum","type":"GROOVY","properties":{"set":{"$.mcpResponse.sum":"$.a + $.b"}}}]}""");
        jdbc.update("update process set input_validation_rule_name = ? where id = ?", rule, processId);
        final String url = "/mcp/" + unique("tools");
        final var tools = List.of(new TriggerMcpTool("sum", "adds a and b", processId));
        final long triggerId = jdbc.queryForObject("""
                insert into trigger_mcp (name, status, url, tools, created_on, modified_on)
                values (?, 'ACTIVE', ?, ?::jsonb, now(), now()) returning id""",
                Long.class, unique("mcp"), url, objectMapper.writeValueAsString(tools));
        return new McpTrigger(triggerId, url, tools);
    }

    protected long createProcess(final String name, final ActiveStatus status, final int maxProcessingDurationInMSec, final String stepsJson) {
        final Long id = jdbc.queryForObject("""
                insert into process (name, status, overall_simultaneous_executions, simultaneous_executions_per_instance,
                                     max_processing_duration_in_msec, steps, created_on, modified_on)
                values (?, ?, 10, 10, ?, ?::jsonb, now(), now()) returning id""",
                Long.class, name, status.name(), maxProcessingDurationInMSec, stepsJson);
        jdbc.update("insert into process_lock (process_id) values (?)", id);
        return id;
    }

    /**
     * A REST trigger open to callers without login (UNAUTHENTICATED role) unless secured.
     */
    protected long createRestTrigger(final long processId, final String url, final RequestMethodType method, final boolean secured) {
        final String name = unique("trigger");
        final Long id = jdbc.queryForObject("""
                insert into trigger_rest (name, status, process_id, url, method, max_request_size, created_on, modified_on)
                values (?, 'ACTIVE', ?, ?, ?, 1000000, now(), now()) returning id""",
                Long.class, name, processId, url, method.name());
        if (!secured) {
            jdbc.update("""
                    insert into resource_role (role_id, resource_id, resource_type, permission_type, created_on, modified_on)
                    select id, ?, 'TRIGGER_REST', 'USE', now(), now() from role where name = 'UNAUTHENTICATED'""", id);
        }
        hazelcastInstance.getMap("trigger-rest-cache").put(id, new TriggerRestCache(
                id, name, ActiveStatus.ACTIVE, processId, (short) 64, Set.of(), url, method, 1000000, false, false));
        return id;
    }

    protected void addBodyValidationRule(final long triggerId, final String fieldsJson) {
        final String name = unique("rule");
        jdbc.update("insert into validation_rule (name, fields, created_on, modified_on) values (?, ?::jsonb, now(), now())",
                name, fieldsJson);
        jdbc.update("""
                insert into trigger_validation_rule (type, trigger_id, validation_rule_name, created_on, modified_on)
                values ('BODY', ?, ?, now(), now())""", triggerId, name);
    }

    protected ResponseEntity<String> call(final HttpMethod method, final String path, final String jsonBody, final HttpHeaders headers) {
        final HttpHeaders allHeaders = new HttpHeaders();
        if (headers != null) {
            allHeaders.addAll(headers);
        }
        if (jsonBody != null) {
            allHeaders.setContentType(MediaType.APPLICATION_JSON);
        }
        return rest.exchange(path, method, new HttpEntity<>(jsonBody, allHeaders), String.class);
    }

    /**
     * Runs the steps over a POST REST trigger with the given body and gives the whole answer
     * (eventId, body); an answer other than 200 fails the test with the event's step logs.
     */
    protected JsonNode runAnswer(final String stepsJson, final String requestBody) throws Exception {
        final String url = "/" + unique("steps");
        final long processId = createProcess(unique("steps"), ActiveStatus.ACTIVE, 60000, stepsJson);
        createRestTrigger(processId, url, RequestMethodType.POST, false);
        final var response = call(HttpMethod.POST, url, requestBody == null ? "{}" : requestBody, null);
        final long eventId = json(response).at("/data/eventId").asLong();
        assertThat(response.getStatusCode())
                .withFailMessage(() -> "status " + response.getStatusCode() + ", step logs: " + jdbc.queryForList(
                        "select step_id, status, exception_name, exception_message, exception_stack_trace from process_step_log where event_id = ?",
                        eventId))
                .isEqualTo(HttpStatus.OK);
        return json(response).at("/data");
    }

    /** The process's answer body ($.restResponse.body) of runAnswer. */
    protected JsonNode run(final String stepsJson, final String requestBody) throws Exception {
        return runAnswer(stepsJson, requestBody).at("/body");
    }

    /** POSTs the body to each path at once, each call on a connection of its own; the answers in the paths' order. */
    protected List<HttpResponse<String>> postAtOnce(final List<String> paths, final String jsonBody) throws Exception {
        final var client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        final var calls = paths.stream().map(path -> client.sendAsync(HttpRequest.newBuilder(URI.create(rest.getRootUri() + path))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(jsonBody)).build(),
                HttpResponse.BodyHandlers.ofString())).toList();
        final List<HttpResponse<String>> answers = new ArrayList<>();
        for (final var call : calls) {
            answers.add(call.get());
        }
        return answers;
    }

    protected JsonNode json(final ResponseEntity<String> response) throws Exception {
        return objectMapper.readTree(response.getBody());
    }

    protected String login(final String email, final String password) throws Exception {
        final var response = rest.withBasicAuth(email, password).postForEntity("/system/login", null, String.class);
        return json(response).at("/data/body/token").asText();
    }

    /** An embedded AMQP 1.0 broker (for JMS) on a free port, reached at uri; stop its server when done. */
    protected record AmqpBroker(EmbeddedActiveMQ server, String uri) {
    }

    protected static AmqpBroker startAmqpBroker() throws Exception {
        final int port;
        try (var socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final var server = new EmbeddedActiveMQ().setConfiguration(new ConfigurationImpl()
                .setPersistenceEnabled(false)
                .setSecurityEnabled(false)
                .addAcceptorConfiguration("amqp", "tcp://127.0.0.1:%d?protocols=AMQP".formatted(port)));
        server.start();
        return new AmqpBroker(server, "amqp://127.0.0.1:" + port);
    }

    protected static HttpHeaders authHeader(final String token) {
        final HttpHeaders headers = new HttpHeaders();
        headers.set("X-Auth-Token", token);
        return headers;
    }

    /**
     * Each run starts on a new, empty database: rows of an earlier run (events, triggers, Hazelcast
     * members of instances that are gone) must not reach this one.
     */
    private static void createTestDatabase() {
        final String host = env("FLOWY_DB_HOST", "127.0.0.1");
        final String port = env("FLOWY_DB_PORT", "5432");
        final String name = env("FLOWY_TEST_DB_NAME", "flowy_processing_test");
        try (var connection = DriverManager.getConnection("jdbc:postgresql://%s:%s/postgres".formatted(host, port),
                env("FLOWY_DB_USER", "postgres"), env("FLOWY_DB_PASSWORD", ""));
             var statement = connection.createStatement()) {
            statement.execute("drop database if exists \"" + name + "\" with (force)");
            statement.execute("create database \"" + name + "\"");
        } catch (final SQLException e) {
            throw new IllegalStateException("The PostgreSQL test database cannot be prepared", e);
        }
    }

    private static String env(final String key, final String defaultValue) {
        final String value = System.getenv(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
