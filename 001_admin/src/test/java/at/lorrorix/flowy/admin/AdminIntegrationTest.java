package at.lorrorix.flowy.admin;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.net.ServerSocket;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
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
import org.springframework.test.context.TestPropertySource;

/**
 * Base of the admin tests: the whole service started once (one shared context) on a random port
 * against the PostgreSQL test database, with a GreenMail SMTP server as the system SMTP credential.
 * Every call goes through HTTP as a user would make it; the first account (seeded by data.sql)
 * creates the others.
 */
@SpringBootTest(classes = FlowyAdminApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestPropertySource(locations = "classpath:admin-test.properties")
public abstract class AdminIntegrationTest {

    protected static final String ADMIN_EMAIL = "admin@flowy.local";
    protected static final String ADMIN_PASSWORD = "flowy-admin-1";
    protected static final GreenMail MAIL;
    private static final Pattern TOKEN = Pattern.compile("token=([0-9a-f-]{36})");
    private static volatile boolean smtpReady;

    static {
        createTestDatabase();
        MAIL = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        MAIL.setUser("flowy@flowy.local", "flowy", "mail-secret");
        MAIL.start();
    }

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected JdbcTemplate jdbc;

    @Autowired
    protected ObjectMapper objectMapper;

    protected static String unique(final String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Calls admin; the body of the answer is the JSON envelope {status, statusCode, statusText, data}.
     */
    protected ResponseEntity<JsonNode> call(final HttpMethod method, final String path, final String token, final Object body) {
        final var headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (token != null) {
            headers.set("X-Auth-Token", token);
        }
        return rest.exchange(path, method, new HttpEntity<>(body, headers), JsonNode.class);
    }

    /**
     * Like call, but the answer must be 200; returns its data.
     */
    protected JsonNode ok(final HttpMethod method, final String path, final String token, final Object body) {
        final var response = call(method, path, token, body);
        assertThat(response.getStatusCode()).as("%s %s: %s", method, path, response.getBody()).isEqualTo(HttpStatus.OK);
        return response.getBody() == null ? null : response.getBody().get("data");
    }

    protected ResponseEntity<JsonNode> login(final String email, final String password, final String otpCode) {
        final var body = new java.util.HashMap<String, Object>(Map.of("email", email, "password", password));
        if (otpCode != null) {
            body.put("otpCode", otpCode);
        }
        return call(HttpMethod.POST, "/login", null, body);
    }

    protected String loginToken(final String email, final String password) {
        final var response = login(email, password, null);
        assertThat(response.getStatusCode()).as("login %s: %s", email, response.getBody()).isEqualTo(HttpStatus.OK);
        return response.getBody().get("data").get("authToken").asText();
    }

    protected String adminToken() {
        return loginToken(ADMIN_EMAIL, ADMIN_PASSWORD);
    }

    protected long roleId(final String name) {
        return jdbc.queryForObject("select id from role where name = ?", Long.class, name);
    }

    /**
     * Creates a user through POST /user with the given system roles and sets its password with the
     * register token (as the link of the registration mail does). Returns the user's id.
     */
    protected long createUser(final String email, final String password, final String... roles) {
        final var roleIds = Arrays.stream(roles).map(this::roleId).toList();
        final var user = ok(HttpMethod.POST, "/user", adminToken(), Map.of(
                "name", email, "email", email, "status", "ACTIVE", "roles", roleIds,
                "allowedLoginAttempts", 3, "allowedApiAttempts", 3));
        final long id = user.get("id").asLong();
        final var registerToken = jdbc.queryForObject("select register_token from flowy_user where id = ?", String.class, id);
        ok(HttpMethod.POST, "/set-password", null, Map.of("registerToken", registerToken, "password", password));
        return id;
    }

    /**
     * Makes the GreenMail server the active system SMTP credential: created through the admin API
     * (password encrypted), then marked as system, as only imports may create system resources.
     */
    @BeforeEach
    protected void useGreenMailAsSystemSmtp() {
        if (smtpReady) {
            return;
        }
        jdbc.update("delete from process_credential where type = 'SMTP' and is_system");
        final var credential = ok(HttpMethod.POST, "/process-credential/smtp", adminToken(), Map.of(
                "name", unique("system-smtp"),
                "roles", List.of(),
                "status", "ACTIVE",
                "isGdprRelevant", false,
                "values", Map.of("host", "127.0.0.1", "port", MAIL.getSmtp().getPort(), "username", "flowy",
                        "password", "mail-secret", "senderAddress", "flowy@flowy.local"),
                "encryptedFields", List.of(Map.of("field", "password", "type", "ENCRYPT"))));
        jdbc.update("update process_credential set is_system = true where id = ?", credential.get("id").asLong());
        smtpReady = true;
    }

    /**
     * Waits until the address has received the given number of mails and returns the token of the
     * set-password link in the last one.
     */
    protected String tokenFromMailTo(final String email, final int mailCount) {
        final long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            final var mails = Arrays.stream(MAIL.getReceivedMessages()).filter(m -> isTo(m, email)).toList();
            if (mails.size() >= mailCount) {
                final var matcher = TOKEN.matcher(GreenMailUtil.getBody(mails.get(mailCount - 1)));
                assertThat(matcher.find()).as("set-password link in the mail to %s", email).isTrue();
                return matcher.group(1);
            }
            sleep(100);
        }
        throw new AssertionError("Not %s mails reached %s".formatted(mailCount, email));
    }

    private static boolean isTo(final MimeMessage message, final String email) {
        try {
            return Arrays.stream(message.getAllRecipients()).anyMatch(a -> a.toString().equals(email));
        } catch (final jakarta.mail.MessagingException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static int freePort() {
        try (var socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each run starts on a new, empty database: rows of an earlier run (events, triggers, Hazelcast
     * members of instances that are gone) must not reach this one.
     */
    private static void createTestDatabase() {
        final String host = env("FLOWY_DB_HOST", "127.0.0.1");
        final String port = env("FLOWY_DB_PORT", "5432");
        final String name = env("FLOWY_ADMIN_TEST_DB_NAME", "flowy_admin_test");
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
